package com.beltevan.apps;

final class Audio587777$17 implements TrackInfoCallback {
    final AudioItem item;
    final Audio587780 audio;

    Audio587777$17(Audio587780 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
	public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed rather than only dismissed, so it is rebuilt the next time it is
        // shown.
        audio.removeDialog(3);
        Audio587780.access$4500(audio);
        audio.trackInfoTitle = item.title;

        // Without track info the fields are blanked, so values from an earlier item never show for
        // this one.
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        // The Shoutcast field is always cleared on this path.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        Audio587780.access$4300(audio);

        // Every field is set before showDialog(2), so dialog 2 is built from this item's values.
        audio.showingTrackInfo = true;

        Audio587780.access$4700(audio);
        audio.showDialog(2);
    }
}

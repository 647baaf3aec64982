package com.beltevan.apps;

/**
 * Fallback that shows dialog 2 with only the item's title and description.
 */
final class Audio587777$18 implements Runnable {
    final AudioItem item;
    final Audio587780 audio;

    Audio587777$18(Audio587780 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
	public final void run() {
        audio.removeDialog(3);
        Audio587780.access$4500(audio);
        Audio587780.access$4700(audio);

        audio.trackInfoTitle = item.title;
        // Blanking these fields keeps values from a previously shown item out of the dialog.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        Audio587780.access$4300(audio);

        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}

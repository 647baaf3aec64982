package com.beltevan.apps;

final class Audio587780$17 implements TrackInfoCallback {
    final Audio587780 this$0;
    final AudioItem item;
    
    Audio587780$17(Audio587780 paramAudio587780, AudioItem paramAudioItem) {
        this.this$0 = paramAudio587780;
        this.item = paramAudioItem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this$0.removeDialog(3);
        Audio587780.access$4500(this.this$0);
        this$0.trackInfoTitle = item.title;
        // A null result blanks artist, album and year rather than leaving the previous track's
        // values in the dialog.
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // Title and description always come from the item, and the Shoutcast field is always
        // cleared, whatever the lookup returned.
        this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        Audio587780.access$4300(this.this$0);
        this$0.showingTrackInfo = true;
        Audio587780.access$4700(this.this$0);
        this$0.showDialog(2);
    }
}

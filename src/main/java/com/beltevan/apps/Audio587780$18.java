package com.beltevan.apps;

final class Audio587780$18 implements Runnable {
    final Audio587780 this$0;
    final AudioItem item;
    
    Audio587780$18(Audio587780 paramAudio587780, AudioItem paramAudioItem) {
        this.this$0 = paramAudio587780;
        this.item = paramAudioItem;
    }
    
    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audio587780.access$4500(this.this$0);
        // Runs before the track fields are filled in, unlike the callback in Audio587780$17.
        Audio587780.access$4700(this.this$0);
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        Audio587780.access$4300(this.this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}

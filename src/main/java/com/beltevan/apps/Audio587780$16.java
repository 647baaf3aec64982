package com.beltevan.apps;

/**
 * Callback for a Shoutcast fetch started for one item; the item is kept so a successful load can
 * be passed on with it.
 */
final class Audio587780$16 implements ShoutcastFetchTask.LoadCallback {
    final Audio587780 this$0;
    final AudioItem item;
    
    Audio587780$16(Audio587780 paramAudio587780, AudioItem paramAudioItem) {
        this.this$0 = paramAudio587780;
        this.item = paramAudioItem;
    }
    
    @Override
    public final void onLoaded(ShoutcastInfo shoutcastInfo) {
        Audio587780.access$2900(this.this$0, this.item, shoutcastInfo);
    }
    
    @Override
    public final void onError(String lowerHtml, int status) {
        // Only statuses -3 and -1 keep the returned HTML in lastHtml; any other error leaves the
        // earlier value in place.
        if ((status != -3) && (status != -1)) {
            return;
        }
        this$0.lastHtml = lowerHtml;
    }
}

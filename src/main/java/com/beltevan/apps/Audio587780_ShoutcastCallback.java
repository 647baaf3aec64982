package com.beltevan.apps;

/**
 * Callback for a Shoutcast fetch started for one item; the item is kept so a successful load can
 * be passed on with it.
 */
final class Audio587780_ShoutcastCallback implements ShoutcastFetchTask.LoadCallback {
    final Audio587780 audio;
    final AudioItem item;
    
    Audio587780_ShoutcastCallback(Audio587780 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onLoaded(ShoutcastInfo shoutcastInfo) {
        audio.onShoutcastInfo(item, shoutcastInfo);
    }
    
    @Override
    public final void onError(String lowerHtml, int status) {
        // Only an HTTP error page or an unreadable page keeps the returned HTML in lastHtml; any
        // other error leaves the earlier value in place.
        if ((status != ShoutcastFetchTask.STATUS_ERROR_PAGE) && (status != ShoutcastFetchTask.STATUS_UNREADABLE)) {
            return;
        }
        audio.lastHtml = lowerHtml;
    }
}

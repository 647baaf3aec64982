/*
 * Relays one track's stream status fetch back to its Audio587780 screen: a loaded result goes with
 * the track to onShoutcastInfo, and some failures set the screen's lastHtml.
 */
package com.beltevan.apps;

final class Audio587777_ShoutcastCallback implements ShoutcastFetchTask.LoadCallback {
    final AudioItem item;
    final Audio587780 audio;

    Audio587777_ShoutcastCallback(Audio587780 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;

    }

    @Override
	public final void onLoaded(ShoutcastInfo info) {
        // The stored item is passed back so the screen can match the figures to the track they
        // were fetched for.
        audio.onShoutcastInfo(item, info);
    }

    @Override
	public final void onError(String desc, int type) {
        // Only error pages and unreadable pages keep their description. Other failures are ignored.
        if (type == ShoutcastFetchTask.STATUS_ERROR_PAGE || type == ShoutcastFetchTask.STATUS_UNREADABLE) {
            audio.lastHtml = desc;
        }
    }
}

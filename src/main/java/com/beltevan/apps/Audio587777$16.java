package com.beltevan.apps;

/**
 * Shoutcast load callback bound to one AudioItem.
 */
final class Audio587777$16 implements ShoutcastFetchTask.LoadCallback {
    final AudioItem item;
    final Audio587780 audio;

    Audio587777$16(Audio587780 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;

    }

    @Override
	public final void onLoaded(ShoutcastInfo info) {
        Audio587780.access$2900(audio, item, info);
    }

    @Override
	public final void onError(String desc, int type) {
        // Only failure types -3 and -1 keep their description. Other failures are ignored.
        if (type == -3 || type == -1) {
            audio.lastHtml = desc;
        }
    }
}

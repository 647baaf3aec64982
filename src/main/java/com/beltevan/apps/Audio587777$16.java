package com.beltevan.apps;

/**
 * Shoutcast load callback bound to one AudioItem.
 */
final class Audio587777$16 implements ShoutcastFetchTask.LoadCallback {
    final AudioItem item;
    final Audio587777 audio;

    Audio587777$16(Audio587777 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;

    }

    @Override
	public final void onTrackLoaded(ShoutcastInfo info) {
        Audio587777.access$2900(audio, item, info);
    }

    @Override
	public final void onFailure(String desc, int type) {
        // Only failure types -3 and -1 keep their description. Other failures are ignored.
        if (type == -3 || type == -1) {
            audio.lastBadHtml = desc;
        }
    }
}

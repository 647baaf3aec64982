/*
 * A Runnable that closes the track-info progress dialog and shows a long toast saying the track
 * info could not be obtained.
 */
package com.beltevan.apps;

import android.widget.Toast;

final class Audio587777_ShowTrackInfoError implements Runnable {
    final Audio587780 audio;

    Audio587777_ShowTrackInfoError(Audio587780 audio) {
        this.audio = audio;
    }

    @Override
	public final void run() {
        audio.removeDialog(Audio587780.TRACK_INFO_PROGRESS_DIALOG);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

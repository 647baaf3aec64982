package com.beltevan.apps;

import android.widget.Toast;

final class Audio587780$19 implements Runnable {
    final Audio587780 this$0;
    
    Audio587780$19(Audio587780 paramAudio587780) {
        this.this$0 = paramAudio587780;
    }
    
    @Override
    public final void run() {
        this$0.removeDialog(3);
        // The duration argument 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}

package com.beltevan.apps;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad service, which is not part of this build: it serves no ads, so the ad
 * space stays hidden. The screens call it as they would call the real one.
 */
public final class AdManager {

    private AdManager() {
    }

    /** Fills the screen's ad space; with no ad service the space is hidden. */
    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    /** Forgets the ads shown so far; with no ad service none are held. */
    public static void reset() {
    }
}

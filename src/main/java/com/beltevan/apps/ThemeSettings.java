package com.beltevan.apps;

import android.content.Context;

/**
 * The app's look: the theme its screens run under and the name it shows.
 */
public final class ThemeSettings {

    private ThemeSettings() {
    }

    /** The resource id of the app's colour theme. */
    public static int getColorTheme(Context context) {
        return context.getApplicationInfo().theme;
    }

    /** The name the app shows, its label; every colour theme shows the same one. */
    public static String getDisplayName(Context context, int colorTheme) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}

package com.beltevan.apps;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The frame of the app's screens: it sets the layout, makes the layout's Toolbar the action bar,
 * shows Up when a parent screen can be reached, and tells the screen the toolbar's colours.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    private boolean restarted;

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null && isToolbarEnabled()) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null && isParentReachable()) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Told once the screen has built its views, so it can colour them.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            int background = -1;
            Drawable drawable = toolbar.getBackground();
            if (drawable instanceof ColorDrawable) {
                background = ((ColorDrawable) drawable).getColor();
                if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    getWindow().setStatusBarColor(background);
                }
            }
            int textColor = ThemeUtils.getForegroundColor(toolbar.getContext());
            onToolbarSwatchReady(background, textColor != 0 ? textColor : -1);
        }
    }

    /** The toolbar's background colour (-1 none) and text colour (-1 none). */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        restarted = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // An ad shown before the screen was left is loaded again on its return.
        if (restarted) {
            restarted = false;
            onDelayedAdLoad();
        }
    }

    /** Loads the screen's ads again; screens with ads override it. */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        }
    }

    /** The screen inflates its own items; the frame adds none of its own. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addFrameItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Tells whether a screen's parent screens name another screen of this app. */
    static class ParentChecker {

        /**
         * @param style the look of the Up arrow the screen asks for; one look is drawn here
         */
        boolean isReachable(Activity activity, String style) {
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
            if (names == null) {
                return false;
            }
            PackageManager pm = activity.getPackageManager();
            for (String name : names) {
                if (name == null || name.equals(activity.getClass().getName())) {
                    continue;
                }
                try {
                    pm.getActivityInfo(new ComponentName(activity.getPackageName(), name), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // Not a screen of this app
                }
            }
            return false;
        }
    }
}

/*
 * Gives every screen the same start-up sequence. onCreate has the subclass set its layout, sets up
 * the action bar through two boolean hooks, and passes the theme's primary and accent colours to
 * onToolbarSwatchReady. It then posts onDelayedAdLoad to run later. Up navigation tries the names
 * from getParentClassNamesArray in order and opens the first class that loads.
 */
package com.mivorio.dev449071.app469452;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the subclass's layout, titles the action bar and takes Up to
 * the first parent screen that can be found.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Any name other than "material" is reported unavailable, whatever the API level.
     */
    static class ThemeChecker {
        // "material" needs the device's material theme, which API 21 brought.
        public boolean isThemeAvailable(Context context, String themeName) {
            return "material".equals(themeName) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        }
    }

    /** Sets the screen's layout; called by onCreate. */
    protected abstract void setContentView();

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (!isToolbarEnabled()) {
                actionBar.hide();
            }
            // The Up arrow appears only when isParentReachable is true, which is also what
            // onOptionsItemSelected checks before handling Home. By default it is false, so there
            // is no arrow and no handling.
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
        // A missing attribute gives -1 through getColor's default. The array is recycled right
        // after use.
        TypedArray colors = obtainStyledAttributes(new int[]{R.attr.colorPrimary, R.attr.colorAccent});
        onToolbarSwatchReady(colors.getColor(0, -1), colors.getColor(1, -1));
        colors.recycle();
        // Posting to the decor view runs the ad load after onCreate returns. The isFinishing check
        // skips it for a screen already closing.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.app_name);
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /** Called with the theme's colours (-1 where one is missing). */
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
    }

    /** Called once the screen is up, when its ads may load. */
    public void onDelayedAdLoad() {
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // For example, with parents {"A", "B"} where A cannot be loaded, A is skipped and B is
            // opened. If none loads, Home falls through to the superclass.
            for (String className : getParentClassNamesArray()) {
                try {
                    Intent intent = new Intent(this, Class.forName(className));
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                    return true;
                } catch (ClassNotFoundException e) {
                    // try the next parent
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }
}

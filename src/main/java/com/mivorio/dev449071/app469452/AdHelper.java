package com.mivorio.dev449071.app469452;

import android.app.Activity;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

/**
 * Loads the app's ads: a banner is offered to each banner provider in order until one places it.
 */
final class AdHelper {
    private static final BannerHelperBase[] BANNERS = {
            new NoOpBanner(), new NoOpBanner2(), new NoOpBanner3(), new NoOpBanner4()};

    // The last banner asked for, so that it can be loaded again when its screen comes back
    private static WeakReference<Activity> lastActivity = new WeakReference<Activity>(null);
    private static WeakReference<LinearLayout> lastContainer = new WeakReference<LinearLayout>(null);
    private static AdSettings.AdPlacement lastPlacement;

    private AdHelper() {}

    static void loadAd(Activity activity, LinearLayout container, AdSettings.AdPlacement placement) {
        lastActivity = new WeakReference<Activity>(activity);
        lastContainer = new WeakReference<LinearLayout>(container);
        lastPlacement = placement;
        for (int order = 0; order < BANNERS.length; order++) {
            if (BANNERS[order].loadInto(activity, container, order)) {
                return;
            }
        }
    }

    /** Called when a screen comes back to the front: the last banner asked for loads again. */
    static void onActivityRestart() {
        Activity activity = lastActivity.get();
        if (activity != null && !activity.isFinishing()) {
            loadAd(activity, lastContainer.get(), lastPlacement);
        }
    }
}

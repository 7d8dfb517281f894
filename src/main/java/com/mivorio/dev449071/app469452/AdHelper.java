package com.mivorio.dev449071.app469452;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Loads the app's ads: a banner is offered to each banner provider in order until one places it.
 */
final class AdHelper {
    private static final BannerHelperBase[] BANNERS = {
            new NoOpBanner(), new NoOpBanner2(), new NoOpBanner3(), new NoOpBanner4()};

    private AdHelper() {}

    static void loadAd(Activity activity, LinearLayout container, AdSettings.AdPlacement placement) {
        for (int order = 0; order < BANNERS.length; order++) {
            if (BANNERS[order].loadInto(activity, container, order)) {
                return;
            }
        }
    }
}

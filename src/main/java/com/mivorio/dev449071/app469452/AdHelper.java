package com.mivorio.dev449071.app469452;

import android.app.Activity;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

/**
 * Loads the app's ads: a banner is offered to each banner provider in order until one places it;
 * interstitials are loaded from the first enabled provider and shown from the first loaded one.
 */
final class AdHelper {
    private static final BannerHelperBase[] BANNERS = {
            new NoOpBanner(), new NoOpBanner2(), new NoOpBanner3(), new NoOpBanner4()};

    // The last banner asked for, so that it can be loaded again when its screen comes back
    private static WeakReference<Activity> lastActivity = new WeakReference<Activity>(null);
    private static WeakReference<LinearLayout> lastContainer = new WeakReference<LinearLayout>(null);
    private static AdSettings.AdPlacement lastPlacement;

    /** Made once, on the first load, since the AdMob unit id is a resource. */
    static InterstitialHelperBase[] interstitials;

    private AdHelper() {}

    static void loadAd(Activity activity, LinearLayout container, AdSettings.AdPlacement placement) {
        lastActivity = new WeakReference<Activity>(activity);
        lastContainer = new WeakReference<LinearLayout>(container);
        lastPlacement = placement;
        // order is the banner's place in BANNERS. The first helper that returns true ends the
        // search, and later helpers are not asked.
        for (int order = 0; order < BANNERS.length; order++) {
            if (BANNERS[order].loadInto(activity, container, order)) {
                return;
            }
        }
    }

    /** Called when a screen comes back to the front: the last banner asked for loads again. */
    static void onActivityRestart() {
        // The screen may be gone or finishing; then nothing loads.
        Activity activity = lastActivity.get();
        if (activity != null && !activity.isFinishing()) {
            loadAd(activity, lastContainer.get(), lastPlacement);
        }
    }

    static void loadInterstitial(Activity activity) {
        // The first call opens AdConsent before any interstitial helper is made.
        if (interstitials == null) {
            AdConsent.init(activity);
            interstitials = new InterstitialHelperBase[]{
                    new AdMobInterstitial(activity.getString(R.string.admob_interstitial_ad_unit_id)),
                    new NoOpInterstitial(), new NoOpInterstitial2(), new NoOpInterstitial3()};
        }
        // Only the first enabled provider loads; the rest are not asked, even if its load fails.
        for (InterstitialHelperBase interstitial : interstitials) {
            if (interstitial.isEnabled()) {
                interstitial.load(activity);
                return;
            }
        }
    }

    /** Shows the first loaded interstitial, if any. */
    static void showInterstitial(Activity activity) {
        // No load was ever asked for, so there is nothing to show.
        if (interstitials == null) {
            return;
        }
        for (InterstitialHelperBase interstitial : interstitials) {
            if (interstitial.showAd(activity)) {
                return;
            }
        }
    }
}

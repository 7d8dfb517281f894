/*
 * Interstitial helper with no network behind it. loadAd, showAd, isEnabled and isLoaded all return
 * false, release has no work, and the ad type is AdType.NONE.
 */
package com.mivorio.dev449071.app469452;

import android.app.Activity;

public final class NoOpInterstitial2 extends InterstitialHelperBase {
    @Override
    protected final boolean loadAd(Activity activity) {
        return false;
    }

    @Override
    protected final boolean isEnabled() {
        return false;
    }

    @Override
    protected final boolean showAd(Activity activity) {
        return false;
    }

    @Override
    protected final void release() {

    }

    @Override
    protected final int getAdType() {
        return AdType.NONE;
    }

    @Override
    protected final boolean isLoaded() {
        return false;
    }


}

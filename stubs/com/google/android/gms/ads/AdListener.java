/*
 * Stand-in for the Google Mobile Ads SDK (play-services-ads 17), which is not served to this build:
 * the callbacks InterstitialAd reports, each doing nothing unless overridden.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }
}

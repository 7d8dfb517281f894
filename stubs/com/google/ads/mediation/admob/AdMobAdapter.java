/*
 * Stand-in for the Google Mobile Ads SDK (play-services-ads 17), which is not served to this build.
 * Only the class itself is used, as the key of the AdMob network extras in an AdRequest.
 */
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}

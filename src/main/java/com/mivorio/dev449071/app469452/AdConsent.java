package com.mivorio.dev449071.app469452;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's stored answer on personalised ads. No answer stored counts as no consent.
 */
final class AdConsent {
    private static final String PREFERENCES = "AdConsent";
    private static final String PERSONALIZED_ADS = "personalizedAds";

    private static SharedPreferences preferences;

    private AdConsent() {}

    /** Opens the stored answers; AdHelper calls it before the first ad is asked for. */
    static void init(Context context) {
        // The application context, so the static field holds no screen.
        preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Throws NullPointerException until init has run, since preferences is still null.
     */
    static boolean hasPersonalizedAdsConsent() {
        return preferences.getBoolean(PERSONALIZED_ADS, false);
    }
}

package com.mivorio.dev449071.app469452;

/**
 * The ad networks an interstitial helper reports from getAdType().
 */
final class AdType {
    static final int NONE = 0;
    static final int ADMOB = 1;

    /**
     * Constants only; the private constructor keeps the class from being made.
     */
    private AdType() {}
}

package com.mivorio.dev449071.app469452;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * A banner ad provider. AdHelper offers a container to each in turn.
 */
public abstract class BannerHelperBase {
    /** Places a banner into container; false if nothing was placed. */
    public abstract boolean loadInto(Activity activity, ViewGroup container, int order);

    /**
     * Returns whether this provider can offer a banner now.
     */
    protected abstract boolean isAvailable();

    /**
     * Returns whether adView was shown in the activity.
     */
    protected abstract boolean show(Activity activity, View adView);

    protected abstract int getHeight();
}

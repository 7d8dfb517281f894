/*
 * Banner helper with no ad behind it. Every operation declines: loadInto, isAvailable and show
 * return false for any arguments and getHeight returns zero.
 */
package com.mivorio.dev449071.app469452;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NoOpBanner4 extends BannerHelperBase {
        @Override
        public final boolean loadInto(Activity activity, ViewGroup container, int order) {
                return false;
        }

        @Override
        protected final boolean isAvailable() {
                return false;
        }

        @Override
        protected final boolean show(Activity activity, View adView) {
                return false;
        }

        @Override
        protected final int getHeight() {
                return 0;
        }
}

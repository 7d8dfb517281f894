package com.mivorio.dev449071.app469452;

import android.content.Context;

/**
 * The app's name, as a string resource.
 */
final class AppName {
    private AppName() {}

    /**
     * The context is not used; the id is always R.string.app_name.
     */
    static int getResourceId(Context context) {
        return R.string.app_name;
    }

    static String getString(Context context, int resId) {
        return context.getString(resId);
    }
}

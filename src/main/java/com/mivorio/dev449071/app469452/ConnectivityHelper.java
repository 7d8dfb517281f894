package com.mivorio.dev449071.app469452;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state for code that holds no Context. The application context is the one Android's
 * ActivityThread keeps for this process.
 */
final class ConnectivityHelper {
  private ConnectivityHelper() {}

  static boolean isConnected() {
    ConnectivityManager manager =
        (ConnectivityManager) applicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    // No ConnectivityManager, or no active network, counts as not connected.
    NetworkInfo network = (null == manager) ? null : manager.getActiveNetworkInfo();
    return null != network && network.isConnected();
  }

  static Context applicationContext() {
    try {
      // Any reflection failure is rethrown as an unchecked IllegalStateException, so callers need
      // no try block.
      return (Context) Class.forName("android.app.ActivityThread")
          .getMethod("currentApplication").invoke(null);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }
}

package com.mivorio.dev449071.app469452;

import android.app.PendingIntent;

/**
 * The download request AudioCacheService takes from its callers.
 */
interface AudioCacheEvents {
  /**
   * One request per track URI; autoplayIntent goes with autoplay.
   */
  boolean startDownload(String fromURI, boolean force, boolean autoplay, PendingIntent autoplayIntent);
}

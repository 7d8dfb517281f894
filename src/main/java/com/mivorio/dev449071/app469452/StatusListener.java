package com.mivorio.dev449071.app469452;

/**
 * Told of every status change in an AudioCacheMap. file is the entry's key, the track URI.
 */
interface StatusListener {
  /**
   * This is called once per change, so one file may be reported many times.
   */
  void onStatusChanged(String file, CacheItem.CacheStatus status);
}

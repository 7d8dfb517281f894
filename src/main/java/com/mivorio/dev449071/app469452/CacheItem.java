package com.mivorio.dev449071.app469452;

/**
 * One entry of an AudioCacheMap: the state of one track in the offline cache.
 */
public class CacheItem {

  /**
   * The statuses cover both download states and playback states of the track.
   */
  public enum CacheStatus {
    NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
  }

  /**
   * Starts at NONE, which empty() relies on for a track the map does not hold.
   */
  public CacheStatus status = CacheStatus.NONE;
  /** True while the track's file is in the cache. */
  public boolean cached;
  /** Name of the track's file in the cache directory; "" before the first download. */
  public String fileName = "";
  public int size;

  /** A new entry with no file and status NONE, for a track the map does not hold. */
  public static CacheItem empty() {
    return new CacheItem();
  }
}

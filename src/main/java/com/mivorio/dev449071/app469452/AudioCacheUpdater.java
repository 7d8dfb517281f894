package com.mivorio.dev449071.app469452;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (the map
 * registered under that name, else the file read from the app's files folder) and writes the file.
 * It broadcasts SAVED, or ERROR, with the request's extras. It is started with
 * startForegroundService, so each start puts it in the foreground.
 */
public class AudioCacheUpdater extends IntentService {

  public AudioCacheUpdater() {
    super("AudioCacheUpdater");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Same id as the saver, so both services share one notification.
    startForeground(R.id.audio_cache_file_notification, AudioCacheSaver.fileNotification(this));
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    final String fileName =
        intent.getStringExtra("com.mivorio.dev449071.app469452.extra.AUDIO_CACHE_FILENAME");
    final String key = intent.getStringExtra("com.mivorio.dev449071.app469452.extra.KEY");
    final String path = intent.getStringExtra("com.mivorio.dev449071.app469452.extra.PATH");
    boolean saved = false;
    try {
      AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
      // With no registered map, a new one is filled from the file if it exists, so a first update
      // makes the file.
      if (null == map) {
        map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        if (getFileStreamPath(fileName).exists()) {
          map.readFrom(this, fileName);
        }
      }
      // The pending path must be set before DOWNLOADED, since only setStatus moves it into
      // fileName.
      map.setPendingPath(key, path);
      map.setFlag(key, true);
      map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
      map.writeTo(this, fileName);
      saved = true;
    } catch (IOException | IllegalArgumentException e) {
      e.printStackTrace();
    }

    Intent resultMsg = new Intent(saved
        ? "com.mivorio.dev449071.app469452.AudioCacheUpdater.broadcast.SAVED"
        : "com.mivorio.dev449071.app469452.AudioCacheUpdater.broadcast.ERROR");
    resultMsg.addCategory(Intent.CATEGORY_DEFAULT);
    resultMsg.putExtras(intent);
    LocalBroadcastManager.getInstance(this).sendBroadcast(resultMsg);
  }
}

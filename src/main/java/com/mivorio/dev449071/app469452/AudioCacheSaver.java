package com.mivorio.dev449071.app469452;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.registerCacheMap) to that file in
 * the app's files folder, then broadcasts SAVED, or ERROR. It is started with
 * startForegroundService, so each start puts it in the foreground.
 */
public class AudioCacheSaver extends IntentService {

  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  /** The foreground notification of the saver and the updater, on the "audio_cache" channel. */
  static Notification fileNotification(Context context) {
    // Ongoing, so the notification cannot be swiped away while a file is written.
    return new NotificationCompat.Builder(context, "audio_cache")
        .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
        .setSmallIcon(android.R.drawable.stat_notify_sync)
        .setOngoing(true)
        .setShowWhen(false)
        .build();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A service started with startForegroundService must call startForeground soon, or the system
    // ends the app. It is called on every start, before the work is queued.
    startForeground(R.id.audio_cache_file_notification, fileNotification(this));
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    final String fileName = intent.getStringExtra("com.mivorio.dev449071.app469452.extra.FILENAME");
    // null when no map is registered under the name; then no file is written and ERROR goes out.
    final AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
    boolean saved = false;
    if (null != map) {
      try {
        map.writeTo(this, fileName);
        saved = true;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    Intent resultMsg = new Intent(saved
        ? "com.mivorio.dev449071.app469452.AudioCacheSaver.broadcast.SAVED"
        : "com.mivorio.dev449071.app469452.AudioCacheSaver.broadcast.ERROR");
    resultMsg.addCategory(Intent.CATEGORY_DEFAULT);
    // Only FILENAME goes back; the loader and the updater echo every extra.
    resultMsg.putExtra("com.mivorio.dev449071.app469452.extra.FILENAME", fileName);
    LocalBroadcastManager.getInstance(this).sendBroadcast(resultMsg);
  }
}

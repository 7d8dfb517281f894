/*
 * Runs a background service that caches downloaded audio files by source URI, holding one current
 * AudioCacheMap plus a static registry of maps keyed by cache file name. Start commands and bound
 * callers ask for downloads, deletes, saves and loads. Each request goes out as an Intent to
 * FileDownloader, AudioCacheSaver, AudioCacheLoader or AudioCacheUpdater, and results come back as
 * local broadcasts caught by four inner receivers. The receivers update item status in the map,
 * keep the in-flight URI set and the foreground count in step, and re-broadcast events on the
 * AudioCache actions. Saves and loads are tracked by file name, and the cache counts as changed
 * while lastChangeTime is later than lastSaveTime.
 */
package com.mivorio.dev449071.app469452;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheEvents {

  /**
   * Capacity given to every AudioCacheMap this class creates, in the constructor, switchToFile and
   * onCreate, and reported by getDefaultCacheSize.
   */
  private static final int CACHE_CAPACITY = 1024;

  /**
   * Static, so it is shared across service instances and outlives onDestroy. It is created lazily
   * by registerCacheMap, and startSaver registers the map under the same name it puts in the saver
   * Intent.
   */
  private static Map<String, AudioCacheMap> cacheMaps;

  /**
   * Assigned in onCreate; every broadcast in this class is sent through it, so none can be sent
   * before onCreate has run.
   */
  LocalBroadcastManager broadcastManager;
  /**
   * Optional second receiver of status changes; statusListener forwards each change to it when it
   * is non-null.
   */
  private StatusListener listener;
  private AudioCacheMap cacheMap;
  /**
   * An empty value means no cache file has been chosen yet, and setCurrentCache then takes the
   * merging path instead of saving first.
   */
  private String currentFileName = "";
  /**
   * Name of the save in progress, or empty. startSaver refuses a second save of the same name, and
   * the saver receiver ignores results for any other name.
   */
  private String savingFileName;
  /**
   * Name of the plain load in progress, or empty. startLoader refuses a repeat of the same name,
   * and setCurrentCache skips saving while the current file is still loading.
   */
  private String loadingFileName;
  /**
   * Load to start once the running save ends. Each saver result that matches savingFileName starts
   * it when it is non-empty and then clears it.
   */
  private String pendingFileName = "";
  /**
   * Stamped by every status change and by applied load results; compared with lastSaveTime by
   * isChangedSinceSave.
   */
  private long lastChangeTime;
  private long lastSaveTime;
  /**
   * Time the current save was started; a successful save copies it into lastSaveTime.
   */
  private long saveStartTime;
  private AudioCacheSaverReceiver saverReceiver;
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  private NotificationManager notificationManager;
  private NotificationCompat.Builder notificationBuilder;
  /**
   * URIs with a download in flight. Created on the first add and set back to null when it empties,
   * so null means none.
   */
  private Set<String> downloadingUris;
  /**
   * Foreground holds: showForegroundNotification adds one and finishDownload removes one, leaving
   * foreground at zero.
   */
  private int activeDownloads;

  /**
   * Field initializers run before this body, so deleteListener is already set when the first map
   * is built.
   */
  public AudioCacheService() {
    cacheMap = new AudioCacheMap(CACHE_CAPACITY, deleteListener);
  }

  /**
   * Each call adds a hold, while startForeground with the same id only replaces the one
   * notification. Three calls therefore need three finishDownload calls before it is taken down.
   */
  private void showForegroundNotification(Notification notification) {
    activeDownloads++;
    startForeground(R.id.audio_download_notification, notification);
  }

  /**
   * Asks AudioCacheUpdater to record a finished download in a cache file other than the current
   * one. Any null or empty argument drops the request without sending anything.
   */
  private void updateDownloadedEntry(String filename, String fromUri, String toPath,
                                         Intent extrasSource) {
    if (filename == null || filename.isEmpty()) return;
    if (fromUri == null || fromUri.isEmpty()) return;
    if (toPath == null || toPath.isEmpty()) return;

    Context context = getApplicationContext();
    Intent updateIntent = new Intent("com.mivorio.dev449071.app469452.AudioCacheUpdater.action.SET_DOWNLOADED",
        null, context, AudioCacheUpdater.class);

    // Copying the source extras first carries items such as the autoplay flag and its
    // PendingIntent along with the update.
    if (extrasSource != null) {
      Bundle extras = extrasSource.getExtras();
      updateIntent.putExtras(extras);
    }

    // Set after putExtras, so these three values win over any same keys copied from extrasSource.
    updateIntent.putExtra("com.mivorio.dev449071.app469452.extra.AUDIO_CACHE_FILENAME", filename);
    updateIntent.putExtra("com.mivorio.dev449071.app469452.extra.KEY", fromUri);
    updateIntent.putExtra("com.mivorio.dev449071.app469452.extra.PATH", toPath);

    ContextCompat.startForegroundService(this, updateIntent);
  }

  /**
   * Given to every map this service creates. It turns a map's own file deletion into a DELETED
   * broadcast, or into an ERROR broadcast whose message names the path.
   */
  private final AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
    @Override
    public void onFileDeleted(String fromUri, final String path, boolean success) {
      if (success) {
        broadcastDeleted(fromUri, path);
      } else {
        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
      }
    }
  };

  /**
   * Attached to the current map. Each status change stamps lastChangeTime, so the cache counts as
   * unsaved until a save started after this moment succeeds. It then broadcasts STATUS_CHANGE with
   * the enum name and forwards the change to listener.
   */
  private final StatusListener statusListener = new StatusListener() {
    @Override
    public void onStatusChanged(String file, CacheItem.CacheStatus status) {
      lastChangeTime = System.currentTimeMillis();
      Intent resultMsg = new Intent();
      resultMsg.setAction("com.mivorio.dev449071.app469452.AudioCache.broadcast.STATUS_CHANGE");
      resultMsg.addCategory(Intent.CATEGORY_DEFAULT);
      resultMsg.putExtra("com.mivorio.dev449071.app469452.extra.STATUS", status.name());
      resultMsg.putExtra("com.mivorio.dev449071.app469452.extra.FILE", file);
      broadcastManager.sendBroadcast(resultMsg);
      if (listener != null) {
        listener.onStatusChanged(file, status);
      }
    }
  };

  /**
   * An empty name is ignored; a null map removes the name's entry instead of storing it.
   */
  public static void registerCacheMap(String fileName, AudioCacheMap map) {
    if (fileName == null || fileName.length() <= 0) return;

    if (null == cacheMaps) {
      cacheMaps = new ConcurrentHashMap<>();
    }
    if (null != cacheMaps) {
      if (null != map) {
        cacheMaps.put(fileName, map);
      } else {
        cacheMaps.remove(fileName);
      }
    }
  }

  /**
   * Returns null for an empty name, before anything has been registered, or when the name has no
   * entry.
   */
  public static AudioCacheMap getCacheMap(String fileName) {
    if (fileName == null || fileName.length() <= 0) return null;
    if (null == cacheMaps) return null;

    return cacheMaps.get(fileName);
  }

  /**
   * Stores a notfound_ flag for the name in the private "AudioCacheService" preferences.
   * loadAndMerge checks the flag, so that file is never merge-loaded again, and nothing in this
   * class clears it.
   */
  private static void markNotFound(Context context, String fileName) {
    if (fileName == null || fileName.length() <= 0) return;

    SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
        Context.MODE_PRIVATE);
    if (null == prefs) return;

    SharedPreferences.Editor editor = prefs.edit();
    if (null == editor) return;

    editor.putBoolean("notfound_" + fileName, true);
    // apply writes to disk asynchronously, so the call does not block on storage.
    editor.apply();
  }

  /**
   * Reads the flag that markNotFound writes, defaulting to false when the name has never been
   * marked.
   */
  private static boolean isMarkedNotFound(Context context, String fileName) {
    if (fileName == null || fileName.length() <= 0) return false;

    SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
        Context.MODE_PRIVATE);
    if (null == prefs) return false;

    return prefs.getBoolean("notfound_" + fileName, false);
  }


  /**
   * Example: with savingFileName "a", a call for "a" returns at once, while a call for "b" goes
   * ahead and replaces savingFileName. A later SAVED for "a" is then ignored by the saver
   * receiver.
   */
  private void startSaver(String cacheFileName, AudioCacheMap saveMap) {
    if (cacheFileName == null || cacheFileName.length() <= 0) return;
    if (null == saveMap) return;
    if (cacheFileName.equals(savingFileName)) return;
    final Intent intent = new Intent(this, AudioCacheSaver.class);

    // The map is registered under the name before the saver starts, so the registry holds this map
    // under the name the Intent carries.
    registerCacheMap(cacheFileName, saveMap);
    intent.putExtra("com.mivorio.dev449071.app469452.extra.FILENAME", cacheFileName);
    savingFileName = cacheFileName;
    // Taken before the saver starts; on SAVED it becomes lastSaveTime, so a change stamped after
    // this point still counts as unsaved.
    saveStartTime = System.currentTimeMillis();

    ContextCompat.startForegroundService(this, intent);
  }

  /**
   * Applies a merge-and-delete load. The map registered under fileName takes in the current map's
   * entries, becomes current and is re-registered under currentFileName. The old file is then
   * deleted, marked not found and dropped from the registry. Returns false for an empty name, the
   * current name, or a name with no map.
   */
  private boolean mergeAndDelete(String fileName) {
    if (fileName == null || fileName.length() <= 0) return false;
    if (fileName.equals(currentFileName)) return false;
    final AudioCacheMap loadMap = getCacheMap(fileName);
    if (null == loadMap) {
      return false;
    }

    if (null != loadMap) {
      // Hooking both listeners lets later changes on the adopted map stamp lastChangeTime and
      // reach broadcasts.
      loadMap.deleteListener = deleteListener;
      loadMap.statusListener = statusListener;

      // Entries flow from the current map into the loaded one; the same object is never merged
      // into itself.
      if (loadMap != cacheMap && null != cacheMap) {
        loadMap.mergeFrom(cacheMap);
      }

      cacheMap = loadMap;
      // Re-registering under currentFileName makes a later save by that name write the merged map.
      registerCacheMap(currentFileName, cacheMap);
    }

    // getFileStreamPath resolves the name inside the app's private files directory.
    File file = getFileStreamPath(fileName);
    final String path = file.getAbsolutePath();
    if (file.exists()) {
      // The delete result is not acted on; the entry is marked not found whether or not the file
      // goes away.
      FileDeleteTask fileDeleter = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
        @Override
        public void onDeleteResult(boolean success) {

        }
      });
      fileDeleter.execute(path);
    }

    // Mark fileName as not found, so we don't reload it
    markNotFound(this, fileName);

    // fileName differs from currentFileName, as checked at the top, so only the old entry is
    // removed and the merged map stays registered.
    if (fileName != null && fileName.length() > 0 && null != cacheMaps) {
      cacheMaps.remove(fileName);
    }

    return true;
  }

  /**
   * Makes cacheFileName current. An unregistered name gets a fresh empty map (with merge true,
   * the current map, so its entries are kept), and a load is started for it; the loader's LOADED
   * broadcast later swaps in the loaded map through this same method. With merge true, the
   * current entries are folded into an already registered map.
   */
  private void switchToFile(String cacheFileName, boolean merge) {
    AudioCacheMap switchMap = getCacheMap(cacheFileName);
    if (null == switchMap) {
      // Example: with merge true and a current map, that same object is reused and registered
      // under the new name as well. Both names then point to one map until the LOADED result is
      // applied.
      if (!merge || null == cacheMap) {
        cacheMap = new AudioCacheMap(CACHE_CAPACITY, deleteListener);
      }
      cacheMap.statusListener = statusListener;
      registerCacheMap(cacheFileName, cacheMap);
      // startLoader does nothing if this name is already loading, so switching back and forth does
      // not queue duplicate loads.
      startLoader(cacheFileName);

    } else {
      switchMap.deleteListener = deleteListener;
      switchMap.statusListener = statusListener;

      if (merge && null != cacheMap && switchMap != cacheMap) {
        switchMap.mergeFrom(cacheMap);
      }

      cacheMap = switchMap;
    }
    // Set last; the loader receiver applies a plain LOADED result only when its name equals this
    // value.
    currentFileName = cacheFileName;
  }

  private void saveCache(String fileName) {
    // startSaver returns without saving for an empty name or a null map.
    startSaver(fileName, cacheMap);
  }

  /**
   * Saves only when a change has been stamped since the last successful save began.
   */
  private void saveCacheIfChanged() {
    if (!isChangedSinceSave()) return;
    saveCache(currentFileName);
  }

  /**
   * Registering first makes the saver's name point to the map that is current now, even if another
   * map was stored under it.
   */
  private void persistCurrentCache() {
    registerCacheMap(currentFileName, cacheMap);
    saveCache(currentFileName);
  }

  /**
   * Example: lastChangeTime 5000 and lastSaveTime 4000 give true; after a save started at 6000
   * succeeds, lastSaveTime is 6000 and this gives false until the next change.
   */
  private boolean isChangedSinceSave() {
    return lastChangeTime > lastSaveTime;
  }

  static int getDefaultCacheSize() {
    return CACHE_CAPACITY;
  }

  final void broadcastDownloaded(String fromURI, String toPath) {
    Intent resultMsg = new Intent();
    resultMsg.setAction("com.mivorio.dev449071.app469452.AudioCache.broadcast.DOWNLOADED");
    resultMsg.addCategory(Intent.CATEGORY_DEFAULT);
    resultMsg.putExtra("com.mivorio.dev449071.app469452.extra.FROM_URI", fromURI);
    resultMsg.putExtra("com.mivorio.dev449071.app469452.extra.TO_PATH", toPath);
    broadcastManager.sendBroadcast(resultMsg);
  }

  /**
   * Sent when a non-forced download finds the entry cached and its file still on disk.
   */
  private void broadcastAlreadyInCache(String fromURI, String toPath) {
    Intent resultMsg = new Intent();
    resultMsg.setAction("com.mivorio.dev449071.app469452.AudioCache.broadcast.ALREADY_IN_CACHE");
    resultMsg.addCategory(Intent.CATEGORY_DEFAULT);
    resultMsg.putExtra("com.mivorio.dev449071.app469452.extra.FROM_URI", fromURI);
    resultMsg.putExtra("com.mivorio.dev449071.app469452.extra.TO_PATH", toPath);
    broadcastManager.sendBroadcast(resultMsg);
  }

  /**
   * Sent after a loaded map has been applied, either by switchToFile or by mergeAndDelete.
   */
  final void broadcastLoaded(String fileName) {
    Intent resultMsg = new Intent();
    resultMsg.setAction("com.mivorio.dev449071.app469452.AudioCache.broadcast.LOADED");
    resultMsg.addCategory(Intent.CATEGORY_DEFAULT);
    resultMsg.putExtra("com.mivorio.dev449071.app469452.extra.FILENAME", fileName);
    broadcastManager.sendBroadcast(resultMsg);
  }

  final void broadcastDeleted(String fromURI, String toPath) {
    Intent resultMsg = new Intent();
    resultMsg.setAction("com.mivorio.dev449071.app469452.AudioCache.broadcast.DELETED");
    resultMsg.addCategory(Intent.CATEGORY_DEFAULT);
    resultMsg.putExtra("com.mivorio.dev449071.app469452.extra.FROM_URI", fromURI);
    resultMsg.putExtra("com.mivorio.dev449071.app469452.extra.TO_PATH", toPath);
    broadcastManager.sendBroadcast(resultMsg);
  }

  /**
   * Used for saver and loader cancellations whose name matches the one being tracked.
   */
  final void broadcastCancelled(String fileName) {
    Intent resultMsg = new Intent();
    resultMsg.setAction("com.mivorio.dev449071.app469452.AudioCache.broadcast.CANCELLED");
    resultMsg.addCategory(Intent.CATEGORY_DEFAULT);
    resultMsg.putExtra("com.mivorio.dev449071.app469452.extra.FILENAME", fileName);
    broadcastManager.sendBroadcast(resultMsg);
  }

  /**
   * Carries an empty FILE and no message; used for saver errors and for loader errors or missing
   * files on plain loads.
   */
  final void broadcastError() {
    Intent resultMsg = new Intent();
    resultMsg.setAction("com.mivorio.dev449071.app469452.AudioCache.broadcast.ERROR");
    resultMsg.addCategory(Intent.CATEGORY_DEFAULT);
    resultMsg.putExtra("com.mivorio.dev449071.app469452.extra.FILE", "");
    broadcastManager.sendBroadcast(resultMsg);
  }

  /**
   * Used for file deletion failures; carries the URI as FILE and a readable message.
   */
  final void broadcastErrorMessage(String fromURI, String message) {
    Intent resultMsg = new Intent();
    resultMsg.setAction("com.mivorio.dev449071.app469452.AudioCache.broadcast.ERROR");
    resultMsg.addCategory(Intent.CATEGORY_DEFAULT);
    resultMsg.putExtra("com.mivorio.dev449071.app469452.extra.ERROR_MESSAGE", message);
    resultMsg.putExtra("com.mivorio.dev449071.app469452.extra.FILE", fromURI);
    broadcastManager.sendBroadcast(resultMsg);
  }

  /**
   * Takes the text after the last '/', or after the last '\' only when there is no '/'. Examples:
   * "/a/b/c.mp3" gives "c.mp3", "x\y.mp3" gives "y.mp3", "song" stays "song", and null gives "".
   */
  static String fileNameOf(String path) {
    if (null == path) return "";

    int lastSlash = path.lastIndexOf('/');
    if (lastSlash < 0) lastSlash = path.lastIndexOf('\\');
    String filename;
    if (lastSlash >= 0) {
      filename = path.substring(lastSlash + 1);
    } else {
      filename = path;
    }
    return filename;
  }

  /**
   * Built once and reused, so values set on it persist between builds; the progress from the last
   * PROGRESS broadcast stays until another one sets it. The "audio_cache" channel id is the one
   * onCreate creates on O and later.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if (null == notificationBuilder) {
      notificationBuilder =
          new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
              .setContentTitle(getString(R.string.status_downloading))
              .setCategory(NotificationCompat.CATEGORY_SERVICE)
              .setSmallIcon(android.R.drawable.stat_sys_download)
              .setTicker("")
              .setOnlyAlertOnce(true)
              .setOngoing(true)
              .setShowWhen(false);
    }
    return notificationBuilder;
  }

  /**
   * False when nothing is in flight or fromURI is null.
   */
  final boolean isDownloading(String fromURI) {
    return (null != downloadingUris && null != fromURI)
        && downloadingUris.contains(fromURI);
  }

  /**
   * A set, so a URI reported twice, first by startDownload and then by the DOWNLOADING broadcast,
   * is counted once.
   */
  private void trackDownload(String fromURI) {
    if (null == downloadingUris) {
      downloadingUris = new ArraySet<>();
    }
    downloadingUris.add(fromURI);
  }

  /**
   * Dropping the set when it empties keeps the rule that null means nothing is in flight.
   */
  private void untrackDownload(String fromURI) {
    if (null == downloadingUris) return;
    downloadingUris.remove(fromURI);
    if (downloadingUris.isEmpty()) {
      downloadingUris = null;
    }
  }

  /**
   * The count never goes below zero. When the last hold goes, unsaved changes are saved and the
   * service leaves foreground, removing its notification.
   */
  private void finishDownload() {
    activeDownloads--;
    if (activeDownloads <= 0) {
      activeDownloads = 0;
      saveCacheIfChanged();
      stopForeground(true);
    }
  }

  /**
   * Returns true when the URI is already in flight, is already cached, or has had its download
   * started. Returns false for a null or empty URI, a missing map, or no connectivity.
   */
  @Override
  public final boolean startDownload(String fromURI, boolean force, boolean autoplay,
                                     PendingIntent autoplayIntent) {
    // Returns before showing the notification, so a repeat request adds no foreground hold.
    if (isDownloading(fromURI)) return true;
    Notification notification =
        getNotificationBuilder()
            .setContentText("")
            .build();
    // The foreground notification is shown before the argument checks, so every early return
    // below lowers the count again with finishDownload.
    showForegroundNotification(notification);

    // The foreground notification is already up, so the hold is released on this path too.
    if (null == cacheMap || null == fromURI) { finishDownload(); return false; }
    if (fromURI.length() <= 0) { finishDownload(); return false; }

    // Don't download what we already have
    Intent downloadIntent;
    // force skips the cache check. A cached entry whose file has gone from disk falls through to a
    // fresh download.
    if (!force && cacheMap.isCached(fromURI)) {
      String filePath = cacheMap.getFilePath(fromURI);
      File file = new File(filePath);
      if (file.exists()) {
        cacheMap.setStatus(fromURI, CacheItem.CacheStatus.READY);
        broadcastAlreadyInCache(fromURI, filePath);
        finishDownload();
        return true;
      }
    }

    // Without a connection the hold is released and no status is changed.
    if (!ConnectivityHelper.isConnected()) { finishDownload(); return false; }

    // QUEUED is one of the two statuses cancelDownload acts on, so a download can be cancelled
    // from here on.
    cacheMap.setStatus(fromURI, CacheItem.CacheStatus.QUEUED);

    File cacheDirectory = new File(cacheMap.getDirectory());
    // The mkdirs result is not checked; the directory only needs to exist before the downloader
    // writes into it.
    cacheDirectory.mkdirs();

    // The generated path is stored as pending, and the target sent to the downloader is read back
    // from the map with getFilePath.
    String toPath = cacheMap.generatePath(fromURI);
    cacheMap.setPendingPath(fromURI, toPath);

    downloadIntent = new Intent(this, FileDownloader.class);
    downloadIntent.putExtra(FileDownloader.EXTRA_FROM_URI, fromURI);
    downloadIntent.putExtra(FileDownloader.EXTRA_TO_PATH, cacheMap.getFilePath(fromURI));
    downloadIntent.putExtra(FileDownloader.EXTRA_ACCEPT_HEADER, "audio/*");
    downloadIntent.putExtra("com.mivorio.dev449071.app469452.extra.AUTOPLAY", autoplay);
    // FileDownloaderReceiver compares this name with currentFileName to decide whether results
    // belong to the current map or go to the updater for another cache file.
    downloadIntent.putExtra("com.mivorio.dev449071.app469452.extra.AUDIO_CACHE_FILENAME", currentFileName);
    downloadIntent.putExtra(FileDownloader.EXTRA_TIMESTAMP, System.currentTimeMillis());
    if (autoplayIntent != null) {
      downloadIntent.putExtra("com.mivorio.dev449071.app469452.extra.AUTOPLAY_INTENT", autoplayIntent);
    }
    downloadIntent.putExtra(FileDownloader.EXTRA_OVERWRITE, false);
    // Responses of type text/html are listed as unacceptable to the downloader.
    ArrayList<String> mimeTypes = new ArrayList<>();
    mimeTypes.add("text/html");
    downloadIntent.putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, mimeTypes);
    startService(downloadIntent);
    // Tracked after starting, so a repeat call for the URI returns early at the top. This call's
    // hold is released later by a downloader or updater result.
    trackDownload(fromURI);

    return true;
  }

  /**
   * Starts a plain load, not merge-and-delete, and records it in loadingFileName so the loader
   * receiver can match its results.
   */
  final void startLoader(String cacheFileName) {
    if (cacheFileName == null || cacheFileName.length() <= 0) return;
    if (cacheFileName.equals(loadingFileName)) return;
    final Intent intent = new Intent(this, AudioCacheLoader.class);

    intent.putExtra("com.mivorio.dev449071.app469452.extra.FILENAME", cacheFileName);
    loadingFileName = cacheFileName;

    startService(intent);

    // If we had been asked to load it before, we don't have a pending load now
    if (cacheFileName.equals(pendingFileName)) {
      pendingFileName = "";
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Wraps this instance so bound callers can call the public methods directly.
    return new ServiceBinder<AudioCacheService>(this);
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // Returning true makes the system call onRebind when a client binds again after all had
    // unbound.
    return true;
  }

  /**
   * Dispatches on the Intent action. Every branch returns START_NOT_STICKY, so the system does not
   * recreate the service after killing it unless more start requests are pending.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    final String action = intent.getAction();

    // START only brings the service up, so onCreate has registered the receivers.
    if (action.equals("com.mivorio.dev449071.app469452.AudioCache.action.START")) {
      return START_NOT_STICKY;
    }

    if (action.equals("com.mivorio.dev449071.app469452.AudioCache.action.SAVE_CACHE")) {
      String cacheFileName = intent.getStringExtra("com.mivorio.dev449071.app469452.extra.FILENAME");
      // A missing name falls back to the current file. If both are empty, startSaver receives an
      // empty name and returns without saving.
      if ((cacheFileName == null || cacheFileName.length() == 0) && (null != currentFileName)
          && currentFileName.length() > 0) {
        cacheFileName = currentFileName;
      }
      final boolean onlyIfChanged =
          intent.getBooleanExtra("com.mivorio.dev449071.app469452.extra.ONLY_IF_CHANGED", false);
      // With ONLY_IF_CHANGED set, the save happens only when a change was stamped after the last
      // successful save began.
      if (!onlyIfChanged || isChangedSinceSave()) {
        saveCache(cacheFileName);
      }
      return START_NOT_STICKY;
    }

    if (action.equals("com.mivorio.dev449071.app469452.AudioCache.action.LOAD_CACHE")) {
      String cacheFileName = intent.getStringExtra("com.mivorio.dev449071.app469452.extra.FILENAME");
      if ((cacheFileName == null || cacheFileName.length() == 0) && (null != currentFileName)
          && currentFileName.length() > 0) {
        cacheFileName = currentFileName;
      }
      // Same fallback as for saves; startLoader ignores an empty name and a load of a name already
      // loading.
      startLoader(cacheFileName);
      return START_NOT_STICKY;
    }

    if (action.equals("com.mivorio.dev449071.app469452.AudioCache.action.DOWNLOAD")) {
      boolean force = intent.getBooleanExtra("com.mivorio.dev449071.app469452.extra.OVERWRITE", false);
      boolean autoplay = intent.getBooleanExtra("com.mivorio.dev449071.app469452.extra.AUTOPLAY", false);
      PendingIntent autoplayIntent =
          intent.getParcelableExtra("com.mivorio.dev449071.app469452.extra.AUTOPLAY_INTENT");
      // The Intent's OVERWRITE extra becomes startDownload's force flag.
      startDownload(intent.getStringExtra("com.mivorio.dev449071.app469452.extra.FROM_URI"), force,
          autoplay, autoplayIntent);
      return START_NOT_STICKY;
    }

    // Delegates to deleteCacheFile, which needs connectivity and a cached entry and otherwise does
    // nothing.
    if (action.equals("com.mivorio.dev449071.app469452.AudioCache.action.DELETE")) {
      // Delete file from cache
      deleteCacheFile(intent.getStringExtra("com.mivorio.dev449071.app469452.extra.FROM_URI"));
      return START_NOT_STICKY;
    }

    return START_NOT_STICKY;
  }

  @Override
  public void onCreate() {
    super.onCreate();

    // Must run before any broadcast, since every send in this class uses this manager.
    broadcastManager = LocalBroadcastManager.getInstance(this);

    notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

    // Notification channels exist only on O and later, and the foreground notification needs this
    // channel there.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Create channels that never vibrate, never show badges and are low importance,
      NotificationChannel fgChannel = new NotificationChannel("audio_cache",
          getString(R.string.audio_manager_notification_channel),
          NotificationManager.IMPORTANCE_LOW);
      fgChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      fgChannel.setShowBadge(false);
      fgChannel.enableLights(false);
      fgChannel.enableVibration(false);
      notificationManager.createNotificationChannel(fgChannel);
    }


    // A missing map or the shared EMPTY_MAP is replaced with a fresh map of the default capacity.
    if (null == cacheMap || cacheMap == AudioCacheMap.EMPTY_MAP) {
      cacheMap = new AudioCacheMap(CACHE_CAPACITY, deleteListener);
    }

    cacheMap.statusListener = statusListener;

    // Each receiver is registered once; the null checks keep a repeated onCreate from registering
    // twice.
    if (null == downloaderReceiver) {
      IntentFilter filter =
          new IntentFilter(FileDownloader.BROADCAST_DOWNLOADED);
      filter.addAction(FileDownloader.BROADCAST_DOWNLOADING);
      filter.addAction(FileDownloader.BROADCAST_PROGRESS);
      filter.addAction(FileDownloader.BROADCAST_CANCELLED);
      filter.addAction(FileDownloader.BROADCAST_ERROR);
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if (null != downloaderReceiver) {
        broadcastManager.registerReceiver(downloaderReceiver, filter);
      }
    }

    if (null == saverReceiver) {
      IntentFilter filter =
          new IntentFilter("com.mivorio.dev449071.app469452.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("com.mivorio.dev449071.app469452.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev449071.app469452.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if (null != saverReceiver) {
        broadcastManager.registerReceiver(saverReceiver, filter);
        // Clearing the name ensures that no stale save blocks startSaver for the same file.
        savingFileName = "";
      }
    }

    if (null == loaderReceiver) {
      IntentFilter filter =
          new IntentFilter("com.mivorio.dev449071.app469452.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("com.mivorio.dev449071.app469452.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction("com.mivorio.dev449071.app469452.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev449071.app469452.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (null != loaderReceiver) {
        broadcastManager.registerReceiver(loaderReceiver, filter);
        // Cleared for the same reason, so startLoader does not skip the first load.
        loadingFileName = "";
      }
    }

    if (null == updaterReceiver) {
      IntentFilter filter =
          new IntentFilter("com.mivorio.dev449071.app469452.AudioCacheUpdater.broadcast.SAVED");
      filter.addAction("com.mivorio.dev449071.app469452.AudioCacheUpdater.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev449071.app469452.AudioCacheUpdater.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (null != updaterReceiver) {
        broadcastManager.registerReceiver(updaterReceiver, filter);
      }
    }
  }

  /**
   * Receivers are unregistered first, so no result changes state during teardown.
   */
  @Override
  public void onDestroy() {
    if (null != downloaderReceiver) {
      broadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (null != saverReceiver) {
      broadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFileName = "";
    }
    if (null != loaderReceiver) {
      broadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFileName = "";
    }
    if (null != updaterReceiver) {
      broadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }

    // Starts a save of unsaved changes. With the saver receiver gone, its result is no longer
    // heard here.
    saveCacheIfChanged();

    // The map can stay in the static registry after this service ends, so its listeners are
    // detached to stop it calling into this instance.
    if (null != cacheMap) {
      cacheMap.statusListener = null;
      cacheMap.deleteListener = null;
    }

    cacheMap = null;

    super.onDestroy();
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  public final boolean downloadFile(String fromURI) {
    // A plain request: not forced, no autoplay, no PendingIntent.
    return startDownload(fromURI, false, false, null);
  }

  /**
   * Sends a cancel to FileDownloader only for QUEUED or DOWNLOADING entries. The outcome arrives
   * later as a BROADCAST_CANCELLED that FileDownloaderReceiver handles.
   */
  public final void cancelDownload(String fromURI) {
    if (null == cacheMap || null == fromURI || fromURI.length() <= 0) return;

    CacheItem.CacheStatus status = cacheMap.getStatus(fromURI);
    if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
      Context context = getApplicationContext();
      Intent cancel = new Intent(FileDownloader.ACTION_CANCEL, null,
          context, FileDownloader.class);
      cancel.putExtra(FileDownloader.EXTRA_FROM_URI, fromURI);
      cancel.putExtra(FileDownloader.EXTRA_TIMESTAMP, System.currentTimeMillis());
      cancel.putExtra("com.mivorio.dev449071.app469452.extra.AUDIO_CACHE_FILENAME", currentFileName);

      // Send Intent to download service
      startService(cancel);
    }
  }

  public final String getCacheDirectory() {
    // Returns "" when there is no map, as after onDestroy.
    return (null == cacheMap) ? "" : cacheMap.getDirectory();
  }

  /**
   * Starts a merge-and-delete load of another cache file. It skips names marked not found and the
   * current name, and it does not set loadingFileName, so repeat calls are not deduplicated.
   * cacheFileName must not be null.
   */
  public final void loadAndMerge(String cacheFileName) {
    if (cacheFileName.length() <= 0) return;
    if (isMarkedNotFound(this, cacheFileName)) return;
    if (cacheFileName.equals(currentFileName)) return;
    final Intent intent = new Intent(this, AudioCacheLoader.class);

    intent.putExtra("com.mivorio.dev449071.app469452.extra.FILENAME", cacheFileName);
    intent.putExtra("com.mivorio.dev449071.app469452.extra.MERGE_AND_DELETE", true);

    startService(intent);
  }

  /**
   * Returns false when there is no connectivity or the URI is not cached. Returns true when the
   * entry has no path, when the file is already gone (the entry is then marked absent), or once an
   * async delete has been started.
   */
  public final boolean deleteCacheFile(String fromURI) {
    // Delete file from cache if cached
    if (null == cacheMap || null == fromURI || fromURI.length() <= 0) return false;

    if (!ConnectivityHelper.isConnected()) return false;
    if (!cacheMap.isCached(fromURI)) return false;

    final String path = cacheMap.getFilePath(fromURI);
    if (null == path || path.length() <= 0) return true;

    File file = new File(path);
    if (file.exists()) {
      // The callback runs after the delete finishes and works on whatever map is current at that
      // time.
      FileDeleteTask fileDeleter = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
        @Override
        public void onDeleteResult(boolean success) {
          if (success) {
            // Mark fromURI as not existing
            cacheMap.setFlag(fromURI, false);
            cacheMap.setStatus(fromURI, CacheItem.CacheStatus.READY);
            broadcastDeleted(fromURI, path);
          } else {
            broadcastErrorMessage(fromURI, getString(R.string.unable_to_delete_file, path));
          }
        }
      });
      fileDeleter.execute(path);
    } else {
      // Mark fromURI as not existing
      cacheMap.setFlag(fromURI, false);
      cacheMap.setStatus(fromURI, CacheItem.CacheStatus.READY);
    }

    return true;
  }

  public final CacheItem getCacheItem(String fromURI) {
    // Returns CacheItem.empty() when there is no map, so callers never get null from this path.
    return (null == cacheMap) ? CacheItem.empty() : cacheMap.getItem(fromURI);
  }

  public final boolean hasCacheItem(String fromURI) {
    return (null != cacheMap) && cacheMap.hasItem(fromURI);
  }

  public final boolean isFileCached(String fromURI) {
    return (null != cacheMap) && cacheMap.isCached(fromURI);
  }

  public final String getFilePath(String fromURI) {
    return (null == cacheMap) ? "" : cacheMap.getFilePath(fromURI);
  }

  public final String getFileName(String fromURI) {
    return (null == cacheMap) ? "" : cacheMap.getFileName(fromURI);
  }

  /**
   * These setters do nothing while there is no map, as after onDestroy.
   */
  public final void setItemFlag(String fromURI, boolean value) {
    if (null != cacheMap) {
      cacheMap.setFlag(fromURI, value);
    }
  }

  public final void setItemSize(String fromURI, int value) {
    if (null != cacheMap) {
      cacheMap.setSize(fromURI, value);
    }
  }

  public final void setItemSizeAndStatus(String fromURI, int value, CacheItem.CacheStatus status) {
    if (null != cacheMap) {
      cacheMap.setSizeAndStatus(fromURI, value, status);
    }
  }

  public final void setItemStatus(String fromURI, CacheItem.CacheStatus status) {
    if (null != cacheMap) {
      cacheMap.setStatus(fromURI, status);
    }
  }

  /**
   * Handles AudioCacheSaver results. Only results for savingFileName count; each one clears it and
   * starts any pending load.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    // Respond to saver events
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();


      if ("com.mivorio.dev449071.app469452.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        final String fileName = intent.getStringExtra("com.mivorio.dev449071.app469452.extra.FILENAME");
        if (fileName != null && fileName.equals(savingFileName)) {
          Intent resultMsg;
          // The save counts from when it was started, so changes made while it ran stay unsaved
          lastSaveTime = saveStartTime;

          resultMsg = new Intent();
          resultMsg.setAction("com.mivorio.dev449071.app469452.AudioCache.broadcast.SAVED");
          resultMsg.addCategory(Intent.CATEGORY_DEFAULT);
          resultMsg.putExtra("com.mivorio.dev449071.app469452.extra.FILENAME", fileName);
          broadcastManager.sendBroadcast(resultMsg);
          // Cleared so the next save of the same file can start.
          savingFileName = "";

          // If there's a pending load request, initiate it
          if (null != pendingFileName && pendingFileName.length() > 0) {
            startLoader(pendingFileName);
            pendingFileName = "";
          }
        }
        return;
      }

      // lastSaveTime is left unchanged, so the changes still count as unsaved.
      if ("com.mivorio.dev449071.app469452.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        final String fileName = intent.getStringExtra("com.mivorio.dev449071.app469452.extra.FILENAME");
        if (fileName != null && fileName.equals(savingFileName)) {
          broadcastCancelled(fileName);
          savingFileName = "";

          // If there's a pending load request, initiate it
          if (null != pendingFileName && pendingFileName.length() > 0) {
            startLoader(pendingFileName);
            pendingFileName = "";
          }
        }
        return;
      }

      // As with a cancel, nothing is marked saved, and the error goes out without a message.
      if ("com.mivorio.dev449071.app469452.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        final String fileName = intent.getStringExtra("com.mivorio.dev449071.app469452.extra.FILENAME");
        if (fileName != null && fileName.equals(savingFileName)) {
          broadcastError();
          savingFileName = "";

          // If there's a pending load request, initiate it
          if (null != pendingFileName && pendingFileName.length() > 0) {
            startLoader(pendingFileName);
            pendingFileName = "";
          }
        }
      }
    }
  }

  /**
   * Handles AudioCacheLoader results for both plain loads and merge-and-delete loads, using the
   * MERGE_AND_DELETE extra to tell them apart.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    // Respond to loader events
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();

      if ("com.mivorio.dev449071.app469452.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        final String fileName = intent.getStringExtra("com.mivorio.dev449071.app469452.extra.FILENAME");
        if (fileName != null && fileName.length() > 0) {
          final boolean isMergeAndDelete =
              intent.getBooleanExtra("com.mivorio.dev449071.app469452.extra.MERGE_AND_DELETE", false);
          if (isMergeAndDelete) {
            if (mergeAndDelete(fileName)) {
              // The merged map now holds entries from two sources, so it is stamped as changed and
              // the next save writes it.
              lastChangeTime = System.currentTimeMillis();
              broadcastLoaded(fileName);
            }

          } else {
            // A plain load result is applied only if its file is still current. A load for a file
            // that was switched away from is dropped; its map stays registered under its name.
            if (fileName.equals(currentFileName)) {
              // Picks the map registered under fileName; with merge true, the current entries are
              // folded into it when it is a different object.
              switchToFile(fileName, true);

              // If we had been asked to load it before, we don't have a pending load now
              if (fileName.equals(pendingFileName)) {
                pendingFileName = "";
              }

              // Record the change time
              lastChangeTime = System.currentTimeMillis();

              broadcastLoaded(fileName);
              loadingFileName = "";
            } else if (fileName.equals(loadingFileName)) {
              // The stale load only clears its tracking name, so the same file can be loaded again
              // later.
              loadingFileName = "";
            }
          }
        }
        return;
      }

      if ("com.mivorio.dev449071.app469452.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        final String fileName = intent.getStringExtra("com.mivorio.dev449071.app469452.extra.FILENAME");
        // Only the load being tracked is reported; other cancellations are ignored.
        if (fileName != null && fileName.equals(loadingFileName)) {
          broadcastCancelled(fileName);
          loadingFileName = "";
        }
        return;
      }

      if ("com.mivorio.dev449071.app469452.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        final String fileName = intent.getStringExtra("com.mivorio.dev449071.app469452.extra.FILENAME");

        // Remember that this particular file is not found, so we don't
        // search for it again
        final boolean isMergeAndDelete =
            intent.getBooleanExtra("com.mivorio.dev449071.app469452.extra.MERGE_AND_DELETE", false);

        // A missing file on a merge-and-delete load is marked not found, so loadAndMerge will not
        // request it again.
        if (isMergeAndDelete) {
          AudioCacheService.markNotFound(AudioCacheService.this, fileName);
        } else {
          if (fileName != null && fileName.equals(loadingFileName)) {
            broadcastError();
            loadingFileName = "";
          }
        }
        return;
      }

      if ("com.mivorio.dev449071.app469452.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        final String fileName = intent.getStringExtra("com.mivorio.dev449071.app469452.extra.FILENAME");
        boolean mergeAndDelete =
            intent.getBooleanExtra("com.mivorio.dev449071.app469452.extra.MERGE_AND_DELETE", false);
        // Errors on merge-and-delete loads are ignored; plain-load errors are reported only for
        // the tracked load.
        if (!mergeAndDelete) {
          if (fileName != null && fileName.equals(loadingFileName)) {
            broadcastError();
            loadingFileName = "";
          }
        }
        return;
      }
    }
  }

  /**
   * Handles results from AudioCacheUpdater, which records downloads belonging to cache files other
   * than the current one.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    // Respond to updater events
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ("com.mivorio.dev449071.app469452.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        final String fromURI = intent.getStringExtra("com.mivorio.dev449071.app469452.extra.KEY");
        if (fromURI != null && fromURI.length() > 0) {
          final String toPath = intent.getStringExtra("com.mivorio.dev449071.app469452.extra.PATH");
          final boolean autoplay =
              intent.getBooleanExtra("com.mivorio.dev449071.app469452.extra.AUTOPLAY", false);
          // Autoplay is fired after the updater reports SAVED; a cancelled PendingIntent is
          // ignored.
          if (autoplay) {
            PendingIntent pi =
                intent.getParcelableExtra("com.mivorio.dev449071.app469452.extra.AUTOPLAY_INTENT");
            if (null != pi) {
              try {
                pi.send();
              } catch (PendingIntent.CanceledException e) {
                ;
              }
            }
          }

          // DOWNLOADED goes out in both cases; a foreground hold is released only when the URI was
          // tracked here.
          if (isDownloading(fromURI)) {
            untrackDownload(fromURI);
            broadcastDownloaded(fromURI, toPath);
            finishDownload();
          } else {
            broadcastDownloaded(fromURI, toPath);
          }
        }
        return;
      }

      // A cancelled or failed update only releases the hold of a tracked download; nothing is
      // broadcast.
      if ("com.mivorio.dev449071.app469452.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        final String fromURI = intent.getStringExtra("com.mivorio.dev449071.app469452.extra.KEY");
        if (fromURI != null && fromURI.length() > 0) {
          if (isDownloading(fromURI)) {
            untrackDownload(fromURI);
            finishDownload();
          }
        }
        return;
      }

      if ("com.mivorio.dev449071.app469452.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        final String fromURI = intent.getStringExtra("com.mivorio.dev449071.app469452.extra.KEY");
        if (fromURI != null && fromURI.length() > 0) {
          if (isDownloading(fromURI)) {
            untrackDownload(fromURI);
            finishDownload();
          }
        }
      }
    }
  }

  /**
   * Handles FileDownloader results. Events for the current cache file, or for URIs the current map
   * already knows, update that map. Completions for other cache files are also passed to the
   * updater.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    // Respond to downloader events
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      final String cacheFileName =
          intent.getStringExtra("com.mivorio.dev449071.app469452.extra.AUDIO_CACHE_FILENAME");
      // Compares the cache name that startDownload or cancelDownload attached with the current
      // one; a missing extra counts as not current.
      final boolean isCurrentFile =
          cacheFileName != null && cacheFileName.equals(currentFileName);

      if (FileDownloader.BROADCAST_DOWNLOADING.equals(action)) {
        final String fromURI = intent.getStringExtra(FileDownloader.EXTRA_FROM_URI);
        if (fromURI != null && fromURI.length() > 0) {
          // The URI is tracked, so isDownloading is true from here and a repeat startDownload
          // returns early.
          if (isCurrentFile || cacheMap.hasItem(fromURI)) {
            final String toPath = intent.getStringExtra(FileDownloader.EXTRA_TO_PATH);

            // Mark the file as downloading
            cacheMap.setStatus(fromURI, CacheItem.CacheStatus.DOWNLOADING);

            // Mark it is ongoing
            trackDownload(fromURI);

            // Broadcast the downloading event
            Intent resultMsg = new Intent();
            resultMsg.setAction("com.mivorio.dev449071.app469452.AudioCache.broadcast.DOWNLOADING");
            resultMsg.addCategory(Intent.CATEGORY_DEFAULT);
            resultMsg.putExtra("com.mivorio.dev449071.app469452.extra.FROM_URI", fromURI);
            resultMsg.putExtra("com.mivorio.dev449071.app469452.extra.TO_PATH", toPath);
            broadcastManager.sendBroadcast(resultMsg);
          }
        }
      }

      if (FileDownloader.BROADCAST_DOWNLOADED.equals(action)) {
        final String fromURI = intent.getStringExtra(FileDownloader.EXTRA_FROM_URI);
        if (fromURI != null && fromURI.length() > 0) {
          if (isCurrentFile || cacheMap.hasItem(fromURI)) {
            final String toPath = intent.getStringExtra(FileDownloader.EXTRA_TO_PATH);

            // Mark the file as downloaded
            cacheMap.setFlag(fromURI, true);
            cacheMap.setStatus(fromURI, CacheItem.CacheStatus.DOWNLOADED);

            // If autoplay is requested, fire off the autoplay request
            final boolean autoplay =
                intent.getBooleanExtra("com.mivorio.dev449071.app469452.extra.AUTOPLAY", false);
            if (autoplay) {
              PendingIntent pi =
                  intent.getParcelableExtra("com.mivorio.dev449071.app469452.extra.AUTOPLAY_INTENT");
              if (null != pi) {
                try {
                  pi.send();
                } catch (PendingIntent.CanceledException e) {
                  ;
                }
              }
            }

            // Mark it as no longer downloading if it had been before
            boolean currentOrDownloading = isCurrentFile || isDownloading(fromURI);
            untrackDownload(fromURI);

            // Broadcast the downloaded event
            Intent resultMsg = new Intent();
            resultMsg.setAction("com.mivorio.dev449071.app469452.AudioCache.broadcast.DOWNLOADED");
            resultMsg.addCategory(Intent.CATEGORY_DEFAULT);
            resultMsg.putExtra("com.mivorio.dev449071.app469452.extra.FROM_URI", fromURI);
            resultMsg.putExtra("com.mivorio.dev449071.app469452.extra.TO_PATH", toPath);
            broadcastManager.sendBroadcast(resultMsg);

            if (currentOrDownloading) {
              finishDownload();
            }
          }
          // Runs even when the block above updated the current map, so the file named by the
          // download also gets the entry.
          if (!isCurrentFile) {
            // Not the currently loaded cache file: have the updater record the
            // download in the cache file it belongs to.
            final String toPath = intent.getStringExtra(FileDownloader.EXTRA_TO_PATH);
            updateDownloadedEntry(cacheFileName, fromURI, toPath, intent);
          }
        }
        return;
      }

      if (FileDownloader.BROADCAST_PROGRESS.equals(action)) {
        final String fromURI = intent.getStringExtra(FileDownloader.EXTRA_FROM_URI);
        if (fromURI != null && fromURI.length() > 0) {
          if (isCurrentFile || cacheMap.hasItem(fromURI)) {
            final long size =
                intent.getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0);
            final long total =
                intent.getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0);

            final String pathMessage;
            final String path = intent.getStringExtra(FileDownloader.EXTRA_TO_PATH);
            // Example: a path "/cache/song.mp3" shows "song.mp3" as the notification text.
            final String filename = fileNameOf(path);
            if (filename != null) {
              pathMessage = filename;
            } else {
              pathMessage = "";
            }
            Notification notification =
                getNotificationBuilder()
                    .setContentText(pathMessage)
                    .setProgress((int) total, (int) size, false)
                    .build();
            // Notifying with the foreground id updates that same notification in place.
            notificationManager.notify(R.id.audio_download_notification, notification);
          }
        }

        return;
      }

      if (FileDownloader.BROADCAST_CANCELLED.equals(action)) {
        final String fromURI = intent.getStringExtra(FileDownloader.EXTRA_FROM_URI);
        if (fromURI != null && fromURI.length() > 0) {
          if (isCurrentFile || cacheMap.hasItem(fromURI)) {
            // CANCELLED is recorded even when the URI was not tracked; the hold is released only
            // for the current file or a tracked URI.
            cacheMap.setStatus(fromURI, CacheItem.CacheStatus.CANCELLED);

            if (isCurrentFile || isDownloading(fromURI)) {
              // No longer downloading
              untrackDownload(fromURI);
              finishDownload();
            }
          }
        }
        return;
      }

      if (FileDownloader.BROADCAST_ERROR.equals(action)) {
        // Broadcast a error occurred message
        final String fromURI = intent.getStringExtra(FileDownloader.EXTRA_FROM_URI);
        if (fromURI != null && fromURI.length() > 0) {
          if (isCurrentFile || cacheMap.hasItem(fromURI)) {
            cacheMap.setStatus(fromURI, CacheItem.CacheStatus.ERROR);
            final String message =
                intent.getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE);
            // A non-empty message goes out with the URI; otherwise the generic error with an empty
            // FILE is sent.
            if (null != message && message.length() > 0) {
              Intent resultMsg = new Intent();
              resultMsg.setAction("com.mivorio.dev449071.app469452.AudioCache.broadcast.ERROR");
              resultMsg.addCategory(Intent.CATEGORY_DEFAULT);
              resultMsg.putExtra("com.mivorio.dev449071.app469452.extra.ERROR_MESSAGE", message);
              resultMsg.putExtra("com.mivorio.dev449071.app469452.extra.FILE", fromURI);
              broadcastManager.sendBroadcast(resultMsg);
            } else {
              broadcastError();
            }

            // Same release rule as for cancellation, so each started download gives back its one
            // hold.
            if (isCurrentFile || isDownloading(fromURI)) {
              // No longer downloading
              untrackDownload(fromURI);
              finishDownload();
            }
          }
        }
      }
    }
  }

  /**
   * The first current file is adopted with a merge, so entries gathered before it keep their
   * place. Later switches save the current cache under its name first (not while its load is
   * still running) and switch without merging.
   * cacheFileName must not be null.
   */
  public final void setCurrentCache(final String cacheFileName) {
    if (cacheFileName.length() <= 0) return;

    // With no map, as after onDestroy, this skips to switchToFile without merging, which creates a
    // fresh map or adopts a registered one.
    if (null != cacheMap) {
      // if we're setting the current cache file to the same value,
      // there's nothing to do
      if (cacheFileName.equals(currentFileName)) return;

      // First choice of a file: entries gathered while no file was set are kept by merging them
      // into it.
      if (null == currentFileName || currentFileName.length() <= 0) {
        switchToFile(cacheFileName, true);
        return;
      }

      // Persist the current cache, unless its load is still running: the map is then only a
      // stand-in, and saving it would overwrite the entries stored in the file.
      if (!currentFileName.equals(loadingFileName)) persistCurrentCache();
    }

    // Switches without merging, so entries from the previous file do not leak into the new one.
    switchToFile(cacheFileName, false);
  }

}

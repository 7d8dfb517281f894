package com.mivorio.dev449071.app469452;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files folder into a new AudioCacheMap, registers
 * it under that name (AudioCacheService.registerCacheMap) and then broadcasts LOADED, or
 * FILE_NOT_FOUND or ERROR. The answer echoes the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    final String fileName = intent.getStringExtra("com.mivorio.dev449071.app469452.extra.FILENAME");
    String action;
    try {
      // A fresh map is registered only after a full read, so a half-read file never replaces the
      // registered map.
      final AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
      map.readFrom(this, fileName);
      AudioCacheService.registerCacheMap(fileName, map);
      action = "com.mivorio.dev449071.app469452.AudioCacheLoader.broadcast.LOADED";
    } catch (FileNotFoundException e) {
      action = "com.mivorio.dev449071.app469452.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    } catch (IOException | IllegalArgumentException e) {
      e.printStackTrace();
      action = "com.mivorio.dev449071.app469452.AudioCacheLoader.broadcast.ERROR";
    }

    Intent resultMsg = new Intent(action);
    resultMsg.addCategory(Intent.CATEGORY_DEFAULT);
    // All request extras go back, so a receiver can match the answer to its request.
    resultMsg.putExtras(intent);
    LocalBroadcastManager.getInstance(this).sendBroadcast(resultMsg);
  }
}

package com.mivorio.dev449071.app469452;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The entries of one cache file, keyed by track URI. It holds at most capacity entries: one more
 * drops the entry used longest ago and deletes its file, which deleteListener hears of. Every status
 * change goes to statusListener. Each method locks the map, so two threads may share it.
 */
public class AudioCacheMap {

  /**
   * Capacity 0: trim drops every entry as soon as it is added, so this map stays empty.
   */
  static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

  interface DeleteListener {
    void onFileDeleted(String fromUri, String path, boolean success);
  }

  /**
   * Volatile, so a listener set on one thread is seen on others without the lock; each is read
   * once into a local before it is called.
   */
  volatile DeleteListener deleteListener;
  volatile StatusListener statusListener;
  private final int capacity;
  // In access order, so the first entry is the one used longest ago.
  private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);
  /**
   * Only URIs with a download in progress. An entry leaves here when it turns DOWNLOADED or is
   * trimmed.
   */
  private final Map<String, String> pendingPaths = new HashMap<>();

  AudioCacheMap(int capacity, DeleteListener deleteListener) {
    this.capacity = capacity;
    this.deleteListener = deleteListener;
  }

  /** The cache folder, under the app's own files folder. */
  String getDirectory() {
    return new File(ConnectivityHelper.applicationContext().getFilesDir(), "audio_cache")
        .getAbsolutePath();
  }

  /** A path in getDirectory() for the track: its file name, after a hash of the whole URI. */
  String generatePath(String fromUri) {
    // For example, the hash keeps …/a/song.mp3 and …/b/song.mp3 apart, unless their hashCodes are
    // equal.
    String name = Integer.toHexString(fromUri.hashCode()) + "_" + URLUtil.guessFileName(fromUri, null, null);
    return new File(getDirectory(), name).getAbsolutePath();
  }

  /** The path a download is writing to; it becomes the entry's file when the entry is DOWNLOADED. */
  synchronized void setPendingPath(String fromUri, String path) {
    // The entry is made first, so the path belongs to a counted entry; making it may trim an older
    // one.
    itemFor(fromUri);
    pendingPaths.put(fromUri, path);
  }

  /** The pending path if there is one, else the entry's file; "" when there is neither. */
  synchronized String getFilePath(String fromUri) {
    String pending = pendingPaths.get(fromUri);
    // While a download runs, its path wins over an older file.
    if (null != pending) return pending;
    CacheItem item = items.get(fromUri);
    if (null == item || item.fileName.length() <= 0) return "";
    return new File(getDirectory(), item.fileName).getAbsolutePath();
  }

  synchronized String getFileName(String fromUri) {
    return getItem(fromUri).fileName;
  }

  synchronized boolean hasItem(String fromUri) {
    return items.containsKey(fromUri);
  }

  synchronized CacheItem getItem(String fromUri) {
    // In access order get counts as a use, so reading an entry makes it the last to be trimmed;
    // containsKey in hasItem does not.
    CacheItem item = items.get(fromUri);
    return (null == item) ? CacheItem.empty() : item;
  }

  synchronized boolean isCached(String fromUri) {
    return getItem(fromUri).cached;
  }

  synchronized CacheItem.CacheStatus getStatus(String fromUri) {
    return getItem(fromUri).status;
  }

  void setStatus(String fromUri, CacheItem.CacheStatus status) {
    synchronized (this) {
      CacheItem item = itemFor(fromUri);
      item.status = status;
      String pending = pendingPaths.get(fromUri);
      // Only DOWNLOADED with a pending path sets fileName. Only the last name part is kept, since
      // getFilePath puts it back under getDirectory().
      if (status == CacheItem.CacheStatus.DOWNLOADED && null != pending) {
        item.fileName = new File(pending).getName();
        pendingPaths.remove(fromUri);
      }
    }
    // The listener is called after the lock is released, so it may call into the map.
    StatusListener listener = statusListener;
    if (null != listener) {
      listener.onStatusChanged(fromUri, status);
    }
  }

  synchronized void setFlag(String fromUri, boolean value) {
    itemFor(fromUri).cached = value;
  }

  synchronized void setSize(String fromUri, int value) {
    itemFor(fromUri).size = value;
  }

  /**
   * Two locked steps, not one: another thread may see the new size before the new status.
   */
  void setSizeAndStatus(String fromUri, int value, CacheItem.CacheStatus status) {
    setSize(fromUri, value);
    setStatus(fromUri, status);
  }

  /** Takes in other's entries; where both hold a URI, other's entry wins. */
  void mergeFrom(AudioCacheMap other) {
    Map<String, CacheItem> otherItems;
    Map<String, String> otherPaths;
    // Other is copied under its own lock, and that lock is released before this one is taken. The
    // two locks are never held together, so two maps merging each other cannot deadlock.
    synchronized (other) {
      otherItems = new LinkedHashMap<>(other.items);
      otherPaths = new HashMap<>(other.pendingPaths);
    }
    synchronized (this) {
      // put counts as a use, so merged entries become the newest and trim drops this map's own
      // older entries first.
      items.putAll(otherItems);
      pendingPaths.putAll(otherPaths);
      trim();
    }
  }

  /** Writes the map to the cache file fileName in the app's files folder. */
  synchronized void writeTo(Context context, String fileName) throws IOException {
    // MODE_PRIVATE replaces the whole file. Pending paths are not written.
    DataOutputStream data = new DataOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE));
    try {
      // Entries go out in access order, oldest first, and readFrom puts them back in the same
      // order.
      data.writeInt(items.size());
      for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
        CacheItem item = entry.getValue();
        // writeUTF throws UTFDataFormatException for a string over 65535 encoded bytes, and then
        // the whole write fails.
        data.writeUTF(entry.getKey());
        data.writeUTF(item.status.name());
        data.writeBoolean(item.cached);
        data.writeUTF(item.fileName);
        data.writeInt(item.size);
      }
    } finally {
      data.close();
    }
  }

  /**
   * Reads what writeTo wrote. A missing file throws FileNotFoundException, a bad status name
   * IllegalArgumentException.
   */
  synchronized void readFrom(Context context, String fileName) throws IOException {
    DataInputStream data = new DataInputStream(context.openFileInput(fileName));
    try {
      // Reads add to what the map holds. Each new entry may trim, so a file with more entries than
      // capacity keeps only its newest ones. A failure partway leaves the entries read so far.
      for (int count = data.readInt(); count > 0; count--) {
        CacheItem item = itemFor(data.readUTF());
        item.status = CacheItem.CacheStatus.valueOf(data.readUTF());
        item.cached = data.readBoolean();
        item.fileName = data.readUTF();
        item.size = data.readInt();
      }
    } finally {
      data.close();
    }
  }

  /** The entry for the URI, made (status NONE) when missing. Called with the lock held. */
  private CacheItem itemFor(String fromUri) {
    // This get also counts as a use, so any setter moves the entry to the newest end.
    CacheItem item = items.get(fromUri);
    if (null == item) {
      item = new CacheItem();
      items.put(fromUri, item);
      // Trimming after the put: the new entry is the newest, so it goes last; only capacity 0
      // drops it.
      trim();
    }
    return item;
  }

  /** Drops the entries used longest ago until capacity is kept, deleting their files. */
  private void trim() {
    Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
    while (items.size() > capacity && eldest.hasNext()) {
      Map.Entry<String, CacheItem> entry = eldest.next();
      String fromUri = entry.getKey();
      CacheItem item = entry.getValue();
      // Removing through the iterator is allowed while LinkedHashMap is being iterated.
      eldest.remove();
      pendingPaths.remove(fromUri);
      File file = new File(getDirectory(), item.fileName);
      // A file is deleted only when the entry is cached and its file is named and present. The
      // listener hears even a failed delete, with success false.
      if (item.cached && item.fileName.length() > 0 && file.exists()) {
        boolean success = file.delete();
        DeleteListener listener = deleteListener;
        if (null != listener) {
          listener.onFileDeleted(fromUri, file.getAbsolutePath(), success);
        }
      }
    }
  }
}

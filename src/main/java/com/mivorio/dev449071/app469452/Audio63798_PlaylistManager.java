package com.mivorio.dev449071.app469452;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio63798_PlaylistManager extends IntentService
{
   /**
    * This is static, so the playlist is shared by every instance of the service and by the static
    * accessors, and it survives the service being destroyed.
    */
   private static Playlist currentPlaylist = null;

   /**
    * This is written on the worker thread and read in onDestroy() on the main thread, hence
    * volatile.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   private volatile Playlist.PlaylistLoader loader = null;
   private volatile Playlist.PlaylistExpander expander = null;
   private volatile boolean cancelled = false;
   private LocalBroadcastManager broadcastManager;

   /**
    * An IntentService must always have a constructor that calls the super constructor. The
    * string supplied to the super constructor is used to give a name to the IntentService's
    * background thread.
    */
   public Audio63798_PlaylistManager() {
      super("Audio63798_PlaylistManager");
   }

   /**
    * Creates an intent with standard data fields for a playlist load operation.
    *
    * @param context
    *    The Context in which the intent is being created.
    * @param filename
    *    Filename from which to load the playlist.
    * @return
    *    The newly created Intent object.
    */
   static Intent createLoadIntent(Context context, String filename) {
      final Intent intent = new Intent(
         "com.mivorio.dev449071.app469452.Audio63798.PlaylistManager.action.LOAD",
         null,
         context,
         Audio63798_PlaylistManager.class
      );
      intent.putExtra("com.mivorio.dev449071.app469452.PlaylistManager.extra.FILENAME", filename);
      // A max age of 0 disables the freshness test. The 24-hour default in onHandleIntent applies
      // only when this extra is absent.
      intent.putExtra("com.mivorio.dev449071.app469452.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   /**
    * Loads playlist information from a file, leaving behind a
    * ready-to-use copy of the Playlist object.  The time interval between
    * the load start and the file's modification time is the file's age.  Only a
    * playlist that's relatively 'fresh' is returned.  The default criterion is
    * that the age must be between zero and 24 hours.
    *
    * @param filename
    *    The playlist file to be loaded.
    * @param maxAgeMillisecs
    *    Maximum age in milliseconds relative to the file modification time.
    *    Zero or a negative number disables this age test.
    * @return
    *    The loaded Playlist, or null on failure.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
      Playlist playlist = null;
      loader = new Playlist.PlaylistLoader();
      if (loader != null)
         try {
            final long loadStartMillisecs = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancelled or failed open returns null without changing the status. The caller then
            // reports the cancellation or the NOT_LOADED broadcast.
            if (
               (false == loader.isCancelled())
               &&
               (false == loader.hasFailed())
            ) {
               final long fileModTimeMillisecs = loader.timestamp;
               // The age is the load start time minus the file modification time. For example, a
               // start of 1,000,000 and a modification time of 400,000 give an age of 600,000 ms,
               // which is within the 24-hour default of 86,400,000 ms.
               final long ageDiffMillisecs = loadStartMillisecs - fileModTimeMillisecs;
               // A file whose timestamp lies in the future has a negative age. It counts as STALE
               // unless the age test is disabled by a value of zero or less.
               if (
                  (maxAgeMillisecs <= 0)
                  ||
                  ((ageDiffMillisecs >= 0) && (ageDiffMillisecs <= maxAgeMillisecs))
               ) {
                  // FRESH is recorded only after createPlaylist() returns. An IOException from it leaves
                  // the status at ERROR_LOADING and the result null.
                  playlist = loader.createPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);
                  AudioService.playlistLoaded(playlist);
               }
               else {
                  setStatus(PlaylistStatus.STALE);
               }
            }
         }
         catch (FileNotFoundException fnf) { setStatus(PlaylistStatus.NOT_FOUND); }
         catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      return playlist;
   }

   /**
    * Retrieves the latest playlist loading status from a persistent store
    * associated with the given Context.
    *
    * @param context
    *    A ContextWrapper with a getSharedPreferences() method.
    * @return
    *    A PlaylistStatus value describing the latest status.
    */
   static PlaylistStatus readStatus(ContextWrapper context) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev449071.app469452.Audio63798.PlaylistManager", Context.MODE_PRIVATE);
      if ((prefs != null) && prefs.contains("STATUS")) {
         String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
         // valueOf() throws IllegalArgumentException if the stored name matches no PlaylistStatus
         // constant.
         status = PlaylistStatus.valueOf(statusName);
      }
      return status;
   }

   /**
    * The prefix of the manager's actions and broadcasts. It ends with a dot, unlike the
    * preferences file name used by readStatus() and writeStatus().
    */
   public static String getActionPrefix() {
      return "com.mivorio.dev449071.app469452.Audio63798.PlaylistManager.";
   }

   /**
    * Sets the 'current' playlist.
    *
    * @param playlist
    *    A Playlist object to which currentPlaylist will refer.
    */
   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   /**
    * Saves the playlist to the given file.
    *
    * @param playlist
    *    Playlist to save.
    * @param filename
    *    Path of the file where this should be written.
    */
   private void savePlaylist(Playlist playlist, String filename) {
      // A null or empty filename and a null playlist both end as ERROR_SAVING. The error broadcast
      // then carries whatever filename was given, which may be null.
      if ((playlist == null) || (filename == null) || "".equals(filename)) {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      }
      else {
         setStatus(PlaylistStatus.SAVING);
         // The save loader replaces the field, so a cancel that arrives during a save targets it.
         // onDestroy() skips it while the status is SAVING.
         loader = new Playlist.PlaylistLoader(playlist);
         if (loader != null) {
            boolean bOK = true;
            try {
               loader.save(this, filename);
               setStatus(PlaylistStatus.SAVED);
               broadcastPlaylistSaved(filename);
            }
            catch (IOException ioe) {
               ioe.printStackTrace();
               setStatus(PlaylistStatus.ERROR_SAVING);
               bOK = false;
            }
            if (!bOK)
               broadcastError(filename, null);
         }
      }
   }

   /**
    * The status is kept in the field and also persisted. broadcastError() reads the field, so
    * setStatus() must come before any error broadcast.
    */
   private void setStatus(PlaylistStatus status) {
      this.status = status;
      writeStatus("STATUS", status);
   }

   @Override
   public void onCreate() {
      super.onCreate();
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // A save that is underway is left to finish, so the file is not left half written. Expansion
      // is cancelled either way.
      if (status != PlaylistStatus.SAVING) {
         /*
          * Interrupt loading only if not currently saving.
          */
         if (
            (loader != null)
            &&
            (
               loader.isPending()
               ||
               loader.isRunning()
            )
         )
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (
         (expander != null)
         &&
         (expander.isPending() || expander.isRunning())
      )
         expander.cancel();
      super.onDestroy();
   }

   /**
    * Broadcast an error that happened during playlist loading, expansion or saving.
    *
    * @param filename
    *    Pathname of the file being loaded or saved; may be null for
    *    non-loading errors.
    * @param playlistId
    *    Playlist ID associated with the error; may be null.
    */
   private void broadcastError(String filename, String playlistId) {
      Intent intent = new Intent();
      intent.setAction("com.mivorio.dev449071.app469452.Audio63798.PlaylistManager.broadcast.ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // This expects setStatus() to have been called already and the field to be non-null.
      intent.putExtra("com.mivorio.dev449071.app469452.PlaylistManager.extra.STATUS", status.name());
      if (filename != null)
         intent.putExtra("com.mivorio.dev449071.app469452.PlaylistManager.extra.FILENAME", filename);
      if (playlistId != null)
         intent.putExtra("com.mivorio.dev449071.app469452.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      // broadcastManager is set in onCreate(), so this must not run before onCreate().
      broadcastManager.sendBroadcast(intent);
   }

   /**
    * Broadcast successful completion of playlist saving operation.
    *
    * @param filename
    *    Pathname of the file to which the playlist was saved.
    */
   private void broadcastPlaylistSaved(String filename) {
      Intent intent = new Intent();
      intent.setAction("com.mivorio.dev449071.app469452.Audio63798.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.mivorio.dev449071.app469452.PlaylistManager.extra.FILENAME", filename);
      broadcastManager.sendBroadcast(intent);
   }

   /**
    * Writes a real playlist loading status (representing either in-progress or
    * completed loading) to a store associated with this service.  This makes it
    * independently available to other services or activities even if this
    * service is not actually running.
    *
    * @param key
    *    Persistent store key under which the status code should be stored.
    * @param status
    *    Status value to be recorded.
    */
   private void writeStatus(String key, PlaylistStatus status) {
      SharedPreferences prefs = getSharedPreferences("com.mivorio.dev449071.app469452.Audio63798.PlaylistManager", Context.MODE_PRIVATE);
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString(key, status.name());
            // commit() writes synchronously, so a status read from another component right
            // afterwards sees the new value.
            editor.commit();
         }
      }
   }

   /**
    * @return
    *    The current Playlist object or null.
    */
   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   /**
    * Determines from the persistent playlist status record whether playlist
    * expansion is currently in progress.
    *
    * @param context
    *    Context from which to obtain an activity preferences object.
    * @return
    *    True if expansion is in progress, false otherwise.
    */
   static boolean isExpanding(ContextWrapper context) {
      return (readStatus(context) == PlaylistStatus.EXPANDING);
   }

   /**
    * Determines from the persistent playlist status record whether playlist
    * loading or expansion is currently in progress.
    *
    * @param context
    *    Context from which to obtain an activity preferences object.
    * @return
    *    True if loading or expansion is in progress, false otherwise.
    */
   static boolean isLoadingOrExpanding(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      return (
         (status == PlaylistStatus.LOADING)
         ||
         (status == PlaylistStatus.EXPANDING)
      );
   }

   /**
    * Determines from the persistent playlist status record whether playlist
    * saving or expansion is currently in progress.
    *
    * @param context
    *    Context from which to obtain an activity preferences object.
    * @return
    *    True if saving or expansion is in progress, false otherwise.
    */
   static boolean isSavingOrExpanding(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      return (
         (status == PlaylistStatus.SAVING)
         ||
         (status == PlaylistStatus.EXPANDING)
      );
   }

   /**
    * This method is invoked on the worker thread with a request to process.
    * Only one Intent is processed at a time, but the processing happens on a
    * worker thread that runs independently from other application logic.
    *
    * @param intent
    *    Intent describing the operation to be performed.
    */
   @Override
   protected void onHandleIntent(Intent intent) {
      String filename;
      String action;

      if (intent != null) {
         action = intent.getAction();
         if ("com.mivorio.dev449071.app469452.Audio63798.PlaylistManager.action.LOAD".equals(action)) {

            /*
             * Playlist loading.
             */
            setStatus(PlaylistStatus.LOADING);

            filename = intent.getStringExtra("com.mivorio.dev449071.app469452.PlaylistManager.extra.FILENAME");
            // The one-day default is used only when the intent has no MAX_AGE_MILLISECS
            // extra.
            long maxAgeMilliSecs = intent.getLongExtra("com.mivorio.dev449071.app469452.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            Playlist playlist = null;
            if ((filename == null) || "".equals(filename)) {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }
            else {
               playlist = loadPlaylist(filename, maxAgeMilliSecs);
               // Cancellation is checked before the null result. A cancelled load always ends as
               // CANCELLED_LOADING, even if a playlist was read.
               if (
                  cancelled
                  ||
                  (
                     (loader != null)
                     &&
                     loader.isCancelled()
                  )
               ) {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               }
               else if (expander != null && expander.isCancelled()) {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               }
               else {
                  if (playlist == null) {
                     Intent msgIntent = new Intent();
                     msgIntent.setAction("com.mivorio.dev449071.app469452.Audio63798.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                     msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // The status here is whatever loadPlaylist() left, such as STALE, NOT_FOUND
                     // or ERROR_LOADING, so receivers can tell why loading failed.
                     msgIntent.putExtra("com.mivorio.dev449071.app469452.PlaylistManager.extra.STATUS", status.name());
                     msgIntent.putExtra("com.mivorio.dev449071.app469452.PlaylistManager.extra.FILENAME", filename);
                     broadcastManager.sendBroadcast(msgIntent);
                  }
                  else {
                     // Notify listeners.
                     Intent msgIntent = new Intent();
                     msgIntent.setAction("com.mivorio.dev449071.app469452.Audio63798.PlaylistManager.broadcast.PLAYLIST_LOADED");
                     msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // The current playlist is replaced before the broadcast, so receivers calling
                     // getCurrentPlaylist() see the new one.
                     setCurrentPlaylist(playlist);
                     msgIntent.putExtra("com.mivorio.dev449071.app469452.PlaylistManager.extra.FILENAME", filename);
                     msgIntent.putExtra("com.mivorio.dev449071.app469452.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                     broadcastManager.sendBroadcast(msgIntent);
                  }
               }
            }
         }
         else if ("com.mivorio.dev449071.app469452.Audio63798.PlaylistManager.action.EXPAND".equals(action)) {

            /*
             * Playlist expansion.
             */
            setStatus(PlaylistStatus.EXPANDING);

            // Expansion works on the playlist that a previous LOAD or EXPAND made current. With
            // none, it fails at once.
            Playlist tocList = Audio63798_PlaylistManager.getCurrentPlaylist();
            if (tocList == null) {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
            else {
               boolean bOK = true;
               String tocPlaylistId = tocList.id;
               // The resource IDs default to 0. getStringArray() throws
               // Resources.NotFoundException for an invalid ID, so senders must supply all four.
               int trackFilesRes = intent.getIntExtra("com.mivorio.dev449071.app469452.PlaylistManager.extra.FILES_RES_ID", 0);
               int trackTitlesRes = intent.getIntExtra("com.mivorio.dev449071.app469452.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descriptionsRes = intent.getIntExtra("com.mivorio.dev449071.app469452.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int trackTypesRes = intent.getIntExtra("com.mivorio.dev449071.app469452.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               String saveFilename = intent.getStringExtra("com.mivorio.dev449071.app469452.PlaylistManager.extra.FILENAME");
               // A missing filename (null) passes the empty-string check. If saving is requested,
               // savePlaylist() then reports ERROR_SAVING.
               final boolean bSaveAfter = (!"".equals(saveFilename)) && intent.getBooleanExtra("com.mivorio.dev449071.app469452.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
               Playlist resultList = null;
               // A cancel that arrives before expansion starts is caught here, and no expander is
               // created.
               if (cancelled) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, tocList.id);
                  return;
               }
               else if (tocList != null) {
                  Resources res = getResources();
                  if (res != null) {
                     expander = new Playlist.PlaylistExpander(
                        tocList.id,
                        tocList.title
                     );
                     if (expander != null) {
                        final String trackFiles[] = res.getStringArray(trackFilesRes);
                        final String trackTitles[] = res.getStringArray(trackTitlesRes);
                        final String descriptions[] = res.getStringArray(descriptionsRes);
                        final String trackTypes[] = res.getStringArray(trackTypesRes);
                        // These fields are copied from the current playlist, so the expanded list
                        // keeps its metadata. Only the tracks come from the resource arrays.
                        expander.description = tocList.description;
                        expander.genre = tocList.genre;
                        expander.artist = tocList.artist;
                        expander.source = tocList.source;
                        resultList = expander.
                           addTracks(
                              trackFiles, trackTitles, descriptions, trackTypes
                           ).
                        build();
                     }
                  }
               }
               // A cancel during build() is detected only here, after build() has returned. bOK
               // then suppresses both the success and the error-expanding paths.
               if (
                  (expander != null)
                  &&
                  expander.isCancelled()
               ) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, tocPlaylistId);
                  bOK = false;
               }
               if (bOK) {
                  if (resultList != null) {
                     setStatus(PlaylistStatus.EXPANDED);
                     // The callback receives the expanded list, which becomes current only on the
                     // next step.
                     AudioService.playlistExpanded(resultList);
                     if (resultList != null) {
                        // Notify listeners.
                        Intent msgIntent = new Intent();
                        msgIntent.setAction("com.mivorio.dev449071.app469452.Audio63798.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced before the broadcast so receivers read
                        // the expanded list.
                        setCurrentPlaylist(resultList);
                        msgIntent.putExtra("com.mivorio.dev449071.app469452.PlaylistManager.extra.PLAYLIST_ID", resultList.id);
                        broadcastManager.sendBroadcast(msgIntent);
                     }

                     // Saving happens on this same worker thread, after the EXPANDED broadcast.
                     // Its status overwrites EXPANDED.
                     if (bSaveAfter)
                        savePlaylist(resultList, saveFilename);
                  }
                  else {
                     setStatus(PlaylistStatus.ERROR_EXPANDING);
                     broadcastError(null, tocPlaylistId);
                  }
               }
            }
         }
         else if ("com.mivorio.dev449071.app469452.Audio63798.PlaylistManager.action.SAVE".equals(action)) {

            /*
             * Playlist saving.
             */
            setStatus(PlaylistStatus.SAVING);

            savePlaylist(
               Audio63798_PlaylistManager.getCurrentPlaylist(),
               intent.getStringExtra("com.mivorio.dev449071.app469452.PlaylistManager.extra.FILENAME")
            );
         }
         else if ("com.mivorio.dev449071.app469452.Audio63798.PlaylistManager.action.CANCEL".equals(action)) {
         }
      }
   }

   /**
    * Handles a cancel request immediately, then passes the Intent on to be
    * queued for onHandleIntent().
    *
    * @param intent
    *    The Intent to be processed
    * @param flags
    *    Start flags, passed on to the superclass.
    * @param startId
    *    Start identifier, passed on to the superclass.
    * @return
    *    Status code indicating how the requested job is being handled.
    * @see
    *    android.app.Service#onStartCommand
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // This runs on the main thread before the intent is queued, so a cancel reaches the loader
      // and expander while the worker thread is still busy with an earlier intent. The volatile
      // fields make these writes visible to that thread.
      if ((intent != null) && ("com.mivorio.dev449071.app469452.Audio63798.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
         // This flag is never cleared in this class, so every later LOAD or EXPAND handled by the
         // same instance is also reported as cancelled.
         cancelled = true;

         if (loader != null)
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

         if (expander != null)
            expander.cancel();

         // stopSelf() leads to onDestroy(), which applies the same cancellation again, unless a
         // save is in progress.
         stopSelf();
      }

      return super.onStartCommand(intent, flags, startId);
   }
}

/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a playlist file, EXPAND builds
 * a larger playlist from the shared one plus four string-array resources, and SAVE writes the
 * shared playlist to a file. The static sharedPlaylist links these steps: LOAD and EXPAND replace
 * it, and EXPAND and SAVE read it, so those two need a prior load or setSharedPlaylist. Each step
 * records progress through setStatus, which keeps the status in memory and in private shared
 * preferences for readStatus and the status queries, and results go out as local broadcasts.
 * CANCEL is acted on in onStartCommand on the main thread, where it flags cancellation and cancels
 * the running loader or expander.
 */
package com.mivorio.dev449071.app469452;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio63797_PlaylistManager extends IntentService
{

	/**
	 * Created in onCreate, so it exists before any intent is handled and every result or error
	 * broadcast goes through it.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread assigns these in loadPlaylist, savePlaylist and EXPAND,
	 * while onStartCommand and onDestroy read them on the main thread to cancel work in progress.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by a CANCEL intent and never cleared here, so LOAD and EXPAND intents handled later
	 * by the same instance take their cancelled branches.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status; broadcastError and the not-loaded broadcast read it for
	 * EXTRA_STATUS, and onDestroy reads it to avoid cancelling a save.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives a single service instance and can be shared with other classes
	 * through getSharedPlaylist and setSharedPlaylist.
	 */
	private static Playlist sharedPlaylist;

	// action names, extra names, etc. 
	private static final String ACTION_PREFIX = "com.mivorio.dev449071.app469452.Audio63797.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev449071.app469452.PlaylistManager.";
	private static final String PREFS_NAME = "com.mivorio.dev449071.app469452.Audio63797.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000, which fits in int arithmetic before widening; used only
	 * when a LOAD intent carries no max-age extra.
	 */
	public static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 24 hours

	public Audio63797_PlaylistManager()
	{
		super("Audio63797_PlaylistManager");
	}

	/**
	 * Creates an intent for loading a playlist from a file
	 * No maximum age
	 *
	 * @param context
	 * @param filename
	 * @return intent
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		// The explicit 0L overrides the 24-hour default in onHandleIntent, so a file loaded this
		// way is never reported as stale.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio63797_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads the playlist using the filename as the source
	 *
	 * @param filename
	 * @param maxAgeMilliSecs: maximum age in milliseconds (0 for no maximum age)
	 * @return playlist
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
	{

		Playlist playlist = null;

		// Stored in the field rather than a local so a CANCEL or onDestroy on the main thread can
		// mark this loader cancelled mid-load.
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {

				// The clock is read before loading, so the age is measured from when the request
				// started.
				long timeStamp = System.currentTimeMillis();

				playlistFile.load(this, filename);

				// Don't actually create playlist if cancelled or failed
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {

					// Example: with a 86,400,000 ms limit and a file stamped 90,000,000 ms before
					// the start, the age exceeds the limit and the result is STALE with a null
					// playlist. A negative age means the file's stamp is later than the start, and
					// that also counts as stale.
					long playlistAgeMilliSecs = timeStamp - playlistFile.timestamp;

					if ((maxAgeMilliSecs > 0)
							&& ((playlistAgeMilliSecs < 0) || (playlistAgeMilliSecs > maxAgeMilliSecs))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistFile.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

                        // If the loader was cancelled or failed, no status is set here and null is
                        // returned, so the status stays LOADING from onHandleIntent.
                        AudioService.playlistLoaded(playlist);
					}
				}

			} catch (FileNotFoundException e) {
				// Caught before IOException because FileNotFoundException is its subclass; a
				// missing file gets its own status rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Gets the status of the intent service for use by other classes
	 *
	 * @param context
	 * @return service status
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		// Absent key gives UNKNOWN. A stored string that names no PlaylistStatus constant makes
		// valueOf throw IllegalArgumentException.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(STATUS_KEY)) {
				status =
						PlaylistStatus.valueOf(preferences.getString(STATUS_KEY,
								PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	static void setSharedPlaylist(Playlist playlist)
	{
		sharedPlaylist = playlist;
	}

	/**
	 * Saves the supplied playlist to the filename
	 *
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// Null or empty input sets ERROR_SAVING and broadcasts an error; nothing is written.
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The playlist is wrapped in a loader and kept in playlistFile, but onDestroy skips
			// cancelling it while the status is SAVING.
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Sets the status both in memory and in shared preferences so that other components can access it
	 *
	 * @param newStatus: new status
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		// The field must be updated before any broadcast, since the broadcasts read it for
		// EXTRA_STATUS.
		status = newStatus;
		writeStatus(STATUS_KEY, status);
	}

	/**
	 * Broadcasts when the playlist is saved to a file
	 *
	 * @param filename
	 */
	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Writes new string values to application shared preferences
	 *
	 * @param name:  shared preference key
	 * @param value: status to write
	 */
	private void writeStatus(String name, PlaylistStatus value)
	{
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(name, value.name());
				// commit writes synchronously, so a readStatus from another component right after
				// setStatus returns sees the new value.
				editor.commit();
			}
		}
	}//writeStatus

	/**
	 * Broadcasts a playlist error of the supplied type has occurred
	 *
	 * @param filename   (if applicable)
	 * @param playlistId (if applicable)
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is taken from the field, so callers set the failure status first and then
		// broadcast.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getSharedPlaylist()
	{
		return sharedPlaylist;
	}

	/**
	 * Whether is is currently expanding
	 *
	 * @param context
	 * @return expanding?
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		// These queries read the persisted value, not the running service, so they report the last
		// status written, even one left over from an earlier run that never finished.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Whether is is currently loading or expanding
	 *
	 * @param context
	 * @return loading or expanding?
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status;
		status = readStatus(context);
		return (status == PlaylistStatus.LOADING ) || ( status== PlaylistStatus.EXPANDING);
	}

	/**
	 * Whether is is currently saving or expanding
	 *
	 * @param context
	 * @return saving or expanding?
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status;
		status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || ( status== PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish; only a pending or running load is marked
		// cancelled.
		if ((status != PlaylistStatus.SAVING) && (playlistFile != null)
				&& (playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((playlistExpander != null)
				&& (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null) {
			String action = intent.getAction();
			// Intents are handled one at a time in arrival order on the worker thread.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// A cancel can arrive while loadPlaylist runs, so the flag and both workers
					// are checked after it returns. playlistExpander may still hold the one from
					// an earlier EXPAND, and its cancellation also counts.
					if (!cancelled
							&& ((playlistFile == null) || !playlistFile.isCancelled())
							&& ((playlistExpander == null) || !playlistExpander.isCancelled())) {
						if (playlist != null) {

							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// Set before the broadcast, so receivers that call
								// getSharedPlaylist get the new playlist.
								sharedPlaylist = playlist;

								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}

						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// The status here is STALE, NOT_FOUND, ERROR_LOADING, or LOADING when
							// the loader itself failed or was cancelled.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				Playlist newPlaylist = null;
				// The expansion starts from whatever playlist the last load, expand or
				// setSharedPlaylist left.
				Playlist originalPlaylist = sharedPlaylist;
				boolean saveAfterExpanding = false;

				if (originalPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String originalPlaylistId = originalPlaylist.id;
					// A missing resource extra defaults to 0, so the caller must supply all four
					// string-array IDs for getStringArray to find them.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename counts as present here; if saving is then requested,
					// savePlaylist rejects it with ERROR_SAVING.
					boolean hasFilename = !"".equals(filename);
					if (hasFilename) {
						saveAfterExpanding =
								intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					if (cancelled) {
						newPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					} else if ((originalPlaylist == null) || (getResources() == null)) {
						newPlaylist = null;
					} else {
						// The expander gets the original id and title, then the artist, image URL,
						// album and genre are copied over, so the new playlist keeps the
						// original's metadata.
						playlistExpander =
								new Playlist.PlaylistExpander(originalPlaylist.id,
										originalPlaylist.title
								);
						if (playlistExpander != null) {

							String[] files = getResources().getStringArray(filesResId);
							String[] titles = getResources().getStringArray(titlesResId);
							String[] descriptions = getResources().getStringArray(descriptionsResId);
							String[] trackTypes = getResources().getStringArray(trackTypesResId);

							playlistExpander.artist = originalPlaylist.artist;
							playlistExpander.imageUrl = originalPlaylist.imageUrl;
							playlistExpander.album = originalPlaylist.album;
							playlistExpander.genre = originalPlaylist.genre;

							// The four arrays are passed in the same order as their resource IDs.
							newPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}

					// A cancel during addTracks or build discards the result, even if one was
					// built.
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						newPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
					} else {

						if (newPlaylist != null) {

							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is told about the expanded playlist, which replaces
							// sharedPlaylist only after this call.
							AudioService.playlistExpanded(newPlaylist);

							if (newPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// Replaced before the broadcast, so receivers reading
								// getSharedPlaylist see the expanded playlist.
								sharedPlaylist = newPlaylist;

								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}

							if (saveAfterExpanding) {
								// savePlaylist sets SAVING and then SAVED or ERROR_SAVING, so the
								// EXPANDED status is overwritten when saving follows.
								savePlaylist(newPlaylist, filename);
								newPlaylist = null;
							}

						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, originalPlaylistId);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again and validates the playlist and filename; a
				// missing filename extra ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread as each intent arrives, before it is queued, so a cancel
		// reaches work that onHandleIntent is already doing instead of waiting behind it.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}

			// tell the intent service to stop
			stopSelf();
		}

		// The CANCEL intent is still passed on and queued; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}

package com.mivorio.dev449071.app469452;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */
public class Audio63799_PlaylistManager extends IntentService {
	/**
	 * Static so the playlist outlives this service, which stops once its queue is empty. Each
	 * successful load or expand replaces it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Written by the worker thread and read by broadcast methods; setStatus keeps it in step with
	 * the stored copy, so the STATUS extra in broadcasts matches what readStatus returns.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set from onStartCommand on the main thread while onHandleIntent runs on the worker thread,
	 * hence volatile.
	 */
	private volatile boolean cancelled;

	// Used to broadcast results back to the app
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Replaced by every load and save. onStartCommand and onDestroy reach it from another thread
	 * to mark it cancelled.
	 */
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Reads the status that setStatus persisted, so callers without a service instance can still
	 * query it. If no status was ever stored, this returns UNKNOWN. valueOf throws if the stored
	 * string is not a PlaylistStatus constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = ctx.getSharedPreferences(
			"com.mivorio.dev449071.app469452.Audio63799.PlaylistManager", Context.MODE_PRIVATE);
		if ( sp != null && sp.contains("STATUS") ) {
			status = PlaylistStatus.valueOf(sp.getString("STATUS",
				PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Creates an intent to load the specified file replacing the current
	 * playlist in memory with the loaded playlist.
	 * @param ctx {@link Context}
	 * @param filename Name of the playlist file
	 * @return The newly created {@link Intent}
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(
			getActionPrefix() + "action.LOAD",
			null,
			ctx,
			Audio63799_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev449071.app469452.PlaylistManager.extra.FILENAME", filename);
		// Zero makes loadPlaylist accept a file of any age. An intent without this extra falls
		// back to DateUtils.DAY_IN_MILLIS, which is 24 hours.
		intent.putExtra("com.mivorio.dev449071.app469452.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return intent;
	}

	/**
	 * Creates an instance.
	 */
	public Audio63799_PlaylistManager() {
		super("Audio63799_PlaylistManager");
	}

	/**
	 * Handles intents for loading, expanding and saving the playlist.
	 * @param intent The intent
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist;  // Current playlist in local scope
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				// Set before any work so that isLoadingOrExpanding reports true while the file is
				// read.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(
					"com.mivorio.dev449071.app469452.PlaylistManager.extra.FILENAME");
				long maxAge = intent.getLongExtra(
					"com.mivorio.dev449071.app469452.PlaylistManager.extra.MAX_AGE_MILLISECS",
					DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
					// A cancel can arrive during loadPlaylist. It is checked here before the
					// result is used, so a cancelled load is reported as an error even when a
					// playlist was read.
					if (cancelled || (storage != null && storage.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError( filename, null);
					} else if (playlist != null) {
						broadcastPlaylistLoaded(playlist, filename);
					} else {
						broadcastPlaylistNotLoaded(filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				playlist = currentPlaylist;  // Original (to be replaced)
				if (playlist != null) {
					String origPlId = playlist.id;
					int filesArrayRid = intent.getIntExtra(
							"com.mivorio.dev449071.app469452.PlaylistManager.extra.FILES_RES_ID",
							0);
					int titlesArrayRid = intent.getIntExtra(
							"com.mivorio.dev449071.app469452.PlaylistManager.extra.TITLES_RES_ID",
							0);
					int descrArrayRid = intent.getIntExtra(
							"com.mivorio.dev449071.app469452.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							0);
					int typesArrayRid = intent.getIntExtra(
							"com.mivorio.dev449071.app469452.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							0);
					String saveFilename = intent.getStringExtra(
							"com.mivorio.dev449071.app469452.PlaylistManager.extra.FILENAME");
					// Needs the flag and a non-empty filename. A missing (null) filename still
					// passes this test, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding =
							intent.getBooleanExtra(
									"com.mivorio.dev449071.app469452.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false) && !"".equals(saveFilename);
					Playlist newPlaylist = null;  // New expanded playlist
					if (cancelled) {
						newPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,
								origPlId);
						return;
					} else if (playlist != null) {
						final Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(playlist.id,
									playlist.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesArrayRid);
								String[] titles = res.getStringArray(titlesArrayRid);
								String[] descriptions = res.getStringArray(descrArrayRid);
								String[] types = res.getStringArray(typesArrayRid);
								expander.artist = playlist.artist;
								expander.imageUrl = playlist.imageUrl;
								expander.description = playlist.description;
								expander.genre = playlist.genre;
								newPlaylist = expander.addTracks(files, titles,
										descriptions,
										types).build();
							}
						}
					}
					// Checked after building because expander.cancel() can run from onStartCommand
					// while tracks are being added.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,
								origPlId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist, which becomes current only
						// inside broadcastPlaylistExpanded.
						AudioService.playlistExpanded(newPlaylist);
						broadcastPlaylistExpanded(newPlaylist);
						// Saving runs only after the expanded broadcast, so receivers see EXPANDED
						// before SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, saveFilename);
						}
					} else {
						// A build that failed returns newPlaylist == null
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null,
								origPlId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(
					"com.mivorio.dev449071.app469452.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// CANCEL never does work here: onStartCommand already handled it before the intent
				// was queued.
				;	// Must have been intercepted by onStartCommand().
			}
		}
	}

	/**
	 * Cancels an ongoing {@link Playlist} generation.
	 * @param intent Intent to cancel creation
	 * @param flags Start flags
	 * @param startId Unique integer representing this specific request to start
	 * @return Superclass implementation
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Get an early notification that the user wants to quit
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent joins the serial queue, so
			// this cancel reaches work already in progress instead of waiting behind it.
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (storage != null) {
					storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still passed on, so it reaches onHandleIntent later, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left alone so the write in progress is not cut short.
		if (status != PlaylistStatus.SAVING && storage != null) {
			if (storage.isPending() || storage.isRunning()) {
				storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev449071.app469452.Audio63799.PlaylistManager.";
	}

	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		// Stored as well as held in the field, so the static readers see the same value.
		saveStatus("STATUS", newStatus);
	}

	/**
	 * Loads a playlist from the given file.
	 * @param filename Name of the playlist file
	 * @param maxAge Maximum age of the playlist file in millisecs; zero or
	 *               less means no limit
	 * @return The loaded {@link Playlist}
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist pl = null;
		storage = new Playlist.PlaylistLoader();
		if (storage != null) {
			try {
				long start = System.currentTimeMillis();
				storage.load(this, filename);
				// On cancel or failure no status is set here, so the caller decides what to
				// report.
				if (!storage.isCancelled() && !storage.hasFailed()) {
					// Measured from the moment before opening, so time spent reading does not
					// count. Example: maxAge 86400000, timestamp two hours before start, age
					// 7200000, accepted as FRESH.
					long age = start - storage.timestamp;
					// A negative age, meaning a timestamp later than start, is treated as STALE
					// unless maxAge is zero or less.
					if (maxAge <= 0 ||
						(age >= 0 && age <= maxAge)) {
						pl = storage.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.playlistLoaded(pl);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}

	/**
	 * Saves a playlist to the given file.
	 * @param playlist The {@link Playlist} to save
	 * @param filename Name of the playlist file
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Starts true so that a null playlist or an empty filename also ends in ERROR_SAVING.
		boolean broadcastError = true;
		// Kept so the error broadcast carries the requested name, even when it is null.
		String errFilename = filename;
		if (playlist == null) {
		} else if (filename == null || "".equals(filename)) {
		} else {
			setStatus(PlaylistStatus.SAVING);
			storage = new Playlist.PlaylistLoader(playlist);
			if ( storage == null ) {
				return;
			}
			try {
				storage.save(this, filename);
				broadcastError = false;
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if ( broadcastError ) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(errFilename, null);
		}
	}

	/**
	 * Stores named value in shared preferences.
	 */
	private void saveStatus(String name, PlaylistStatus value) {
		SharedPreferences sp = getSharedPreferences(
			"com.mivorio.dev449071.app469452.Audio63799.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if ( editor != null ) {
				editor.putString(name, value.name());
				// commit() writes synchronously, so the stored status is updated before the
				// following broadcast is sent.
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Broadcasts action that a playlist has been loaded.
	 * @param playlist The loaded playlist, which becomes the current one
	 * @param filename Filename of the new playlist
	 */
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Assigned before the broadcast so receivers calling getCurrentPlaylist get the new
		// playlist.
		Audio63799_PlaylistManager.currentPlaylist = playlist;
		intent.putExtra("com.mivorio.dev449071.app469452.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev449071.app469452.PlaylistManager.extra.PLAYLIST_ID",
				playlist.id);

		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() +
				"broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Extras
		intent.putExtra("com.mivorio.dev449071.app469452.PlaylistManager.extra.STATUS",
				status.name());
		intent.putExtra("com.mivorio.dev449071.app469452.PlaylistManager.extra.FILENAME",
				filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcasts action that a playlist has been expanded.
	 * @param playlist Currently expanded playlist (old one should be
	 *                 discarded by clients)
	 */
	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Replaces the original playlist before receivers are told, as with a load.
		Audio63799_PlaylistManager.currentPlaylist = playlist;
		intent.putExtra("com.mivorio.dev449071.app469452.PlaylistManager.extra.PLAYLIST_ID",
				playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcasts action that a playlist has been saved.
	 * @param filename Name of the saved file
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev449071.app469452.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcasts error while loading/expanding/saving playlist.
	 * @param filename Name of the playlist file
	 * @param playlistId Id of playlist
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the current status field, so callers must call setStatus before this.
		intent.putExtra("com.mivorio.dev449071.app469452.PlaylistManager.extra.STATUS", status.name());
		// Absent values are left out rather than sent as null extras.
		if (filename != null) {
			intent.putExtra("com.mivorio.dev449071.app469452.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev449071.app469452.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
}

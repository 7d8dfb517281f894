package com.mivorio.dev449071.app469452;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays a playlist's tracks with MediaPlayer: an asset from the playlist's folder, a remote file
 * or a live stream by its URL. It is started for each command and bound by the screens; while a
 * track plays it stays in the foreground with a notification that opens the playlist's screen.
 * Its state goes out as local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/**
	 * Every action, broadcast and extra below starts with this prefix.
	 */
	static final String PREFIX = "com.mivorio.dev449071.app469452.";
	public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	public static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
	/** Pauses whichever player plays, then broadcasts PAUSED with the paused item. */
	public static final String ACTION_PAUSE_IF_PLAYING = PREFIX + "audio.action.PAUSE_IF_PLAYING";
	/** Resumes the player paused on the item in EXTRA_AUDIO_ITEM, if it is still paused there. */
	public static final String ACTION_PLAY_IF_PAUSED = PREFIX + "audio.action.PLAY_IF_PAUSED";
	public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
	public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
	public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
	public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	public static final String BROADCAST_PAUSED = PREFIX + "broadcast.PAUSED";
	public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	public static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
	public static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
	public static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
	public static final String EXTRA_STATE = PREFIX + "extra.STATE";
	public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
	public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
	public static final String EXTRA_AUDIO_ITEM = PREFIX + "extra.AUDIO_ITEM";
	private static final String CHANNEL_ID = "playback";

	/**
	 * PREPARING lasts from prepareAsync until onPrepared.
	 */
	private enum State {
		STOPPED,
		PREPARING,
		PLAYING,
		PAUSED
	}

	/** The services alive in the process (main thread only), so any of them can reach the one that plays. */
	private static final List<AudioService> services = new ArrayList<AudioService>();

	public int playerType;
	private Playlist playlist;
	private boolean autoPlay;
	private MediaPlayer player;
	private State state = State.STOPPED;
	private AudioItem currentItem;
	private int notificationId;
	private Handler handler;
	private LocalBroadcastManager broadcastManager;
	// A PLAY for a playlist this service does not hold waits here until the playlist is loaded.
	private String pendingPlaylistId;
	/**
	 * -1 means no track is waiting.
	 */
	private int pendingTrackIndex = -1;
	private String pendingTitle;
	private PendingIntent pendingLoadIntent;
	private BroadcastReceiver managerReceiver;

	/**
	 * Runs once a second while PLAYING and stops itself in any other state. releasePlayer removes
	 * it.
	 */
	private final Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			if (state == State.PLAYING) {
				broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, getCurrentPosition()));
				handler.postDelayed(this, 1000);
			}
		}
	};

	/**
	 * Called by a playlist manager, on its worker thread, with a playlist it loaded. A PLAY that
	 * waits for this playlist plays now.
	 */
	static void playlistLoaded(final Playlist playlist) {
		// Posted to the main thread, since services and each service's player are used only there.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// A copy, so the loop holds if the list changes while it runs.
				for (AudioService service : new ArrayList<AudioService>(services)) {
					if (playlist != null && playlist.id != null && playlist.id.equals(service.pendingPlaylistId)) {
						int index = service.pendingTrackIndex;
						// The index is read before clearPending resets it. The wait is cleared
						// before play, so a play that fails can stop the service.
						service.clearPending();
						service.setPlaylist(playlist);
						service.play(index);
					}
				}
			}
		});
	}

	/**
	 * Called by a playlist manager, on its worker thread, with a playlist it expanded: a PLAY that
	 * waits for this playlist plays it as a loaded one.
	 */
	static void playlistExpanded(final Playlist playlist) {
		playlistLoaded(playlist);
	}

	/**
	 * Whether a player plays, or is about to play, the track at index of this playlist.
	 */
	static boolean isPlayingTrack(Playlist playlist, int index) {
		for (AudioService service : services) {
			// isPlaying includes PREPARING, so a track still loading counts.
			if (service.isPlaying() && playlist != null && playlist.isSameAs(service.playlist) && service.playlist.isCurrentIndex(index)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * onStartCommand matches commands through these getters.
	 */
	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Made in onCreate, so the handler runs on the main thread.
		handler = new Handler();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// One id per service, so two services' notifications do not replace each other.
		notificationId = NotificationIds.nextId();
		services.add(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Without the extra, playerType keeps its value.
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent matches no command.
		String action = intent != null ? intent.getAction() : null;
		if (getPlayAction().equals(action)) {
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
			String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			// A PLAY naming a playlist other than the one held waits for it. No id, or the held
			// id, plays at once.
			if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
				waitForPlaylist(intent, playlistId, index);
			} else {
				play(index);
			}
		} else if (getPauseAction().equals(action)) {
			pause();
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (getNextAction().equals(action)) {
			if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
				startTrack();
			}
		} else if (getPreviousAction().equals(action)) {
			if (playlist != null && playlist.previous()) {
				startTrack();
			}
		} else if (ACTION_PAUSE_IF_PLAYING.equals(action)) {
			// Every paused service sends its own PAUSED, with its own item.
			for (AudioService service : services) {
				if (service.isPlaying()) {
					service.pause();
					broadcast(new Intent(BROADCAST_PAUSED).putExtra(EXTRA_AUDIO_ITEM, service.getCurrentItem()));
				}
			}
		} else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
			AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
			for (AudioService service : services) {
				// Only a service still paused on the same track resumes; a null item resumes none.
				if (service.isPaused() && AudioItem.isSameTrack(service.getCurrentItem(), item)) {
					service.resume();
				}
			}
		}
		// Nothing plays and nothing waits. stopSelf(startId) does not stop the service while a
		// later start is still to come.
		if (state == State.STOPPED && pendingPlaylistId == null) {
			stopSelf(startId);
		}
		// After being killed, the service is not restarted by the system.
		return START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Stops only when idle. Returning false means onRebind is never called.
		if (state == State.STOPPED && pendingPlaylistId == null) {
			stopSelf();
		}
		return false;
	}

	@Override
	public void onDestroy() {
		// clearPending unregisters the manager receiver, which must happen before the service
		// goes.
		clearPending();
		releasePlayer();
		services.remove(this);
		super.onDestroy();
	}

	/**
	 * Asks the playlist's manager to load it (the load intent of the PLAY) and keeps the track to
	 * play when playlistLoaded brings it; a manager that cannot load it cancels the wait.
	 */
	private void waitForPlaylist(Intent intent, String playlistId, int index) {
		// Clears any earlier wait first, so at most one manager receiver is registered.
		clearPending();
		pendingPlaylistId = playlistId;
		pendingTrackIndex = index;
		pendingTitle = intent.getStringExtra(EXTRA_TITLE);
		pendingLoadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
		String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
		if (managerPrefix != null) {
			// For example, a prefix "x." listens for "x.broadcast.PLAYLIST_NOT_LOADED" and
			// "x.broadcast.ERROR".
			IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(managerPrefix + "broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			managerReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// Either broadcast cancels the wait, whatever playlist it names.
					clearPending();
					broadcastError(getString(R.string.error_playlist_not_loaded));
					// A track that still plays keeps the service running.
					if (state == State.STOPPED) {
						stopSelf();
					}
				}
			};
			broadcastManager.registerReceiver(managerReceiver, filter);
		}
		// Screens can show pendingTitle while the playlist loads.
		broadcastNowPlayingText();
		// Sent last, after the receiver is registered, so a failure answer from the manager is not
		// missed.
		sendPendingLoadIntent();
	}

	private void sendPendingLoadIntent() {
		if (pendingLoadIntent != null) {
			try {
				pendingLoadIntent.send();
			} catch (PendingIntent.CanceledException e) {
				clearPending();
				broadcastError(getString(R.string.error_playlist_not_loaded));
			}
		}
	}

	private void clearPending() {
		pendingPlaylistId = null;
		pendingTrackIndex = -1;
		pendingTitle = null;
		pendingLoadIntent = null;
		if (managerReceiver != null) {
			broadcastManager.unregisterReceiver(managerReceiver);
			managerReceiver = null;
		}
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Whether a track that played to its end is followed by the next one. Under a repeat mode it
	 * always is.
	 */
	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public int getPlayerType() {
		return playerType;
	}

	public Playlist.RepeatMode getRepeatMode() {
		// With no playlist, OFF and SEQUENTIAL are reported.
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	/**
	 * With no playlist, the mode is dropped.
	 */
	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/**
	 * The track being played or paused, or null.
	 */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public boolean hasCurrentTrack() {
		return currentItem != null;
	}

	/**
	 * The current track's title, what a PLAY waits for, or the no_track text.
	 */
	public String getNowPlayingText() {
		if (currentItem != null) {
			// A null or empty title shows the URI instead.
			return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
		}
		if (pendingTitle != null) {
			return pendingTitle;
		}
		return getString(R.string.no_track);
	}

	/**
	 * The position in the current track in milliseconds, -1 when nothing is playing or paused.
	 */
	public int getCurrentPosition() {
		// Also -1 while PREPARING, before the player can report a position.
		return player != null && (state == State.PLAYING || state == State.PAUSED) ? player.getCurrentPosition() : -1;
	}

	public boolean isPlaying() {
		return state == State.PLAYING || state == State.PREPARING;
	}

	public boolean isPaused() {
		return state == State.PAUSED;
	}

	public boolean isStopped() {
		return state == State.STOPPED;
	}

	/**
	 * Playing from the network rather than from the app.
	 */
	public boolean isStreaming() {
		return isPlaying() && currentItem != null && currentItem.isRemote();
	}

	/**
	 * Plays the track at index. The paused current track resumes; an index outside the list plays
	 * the first track.
	 */
	void play(int index) {
		// With nothing to play, the state does not change.
		if (playlist == null || playlist.size() == 0) {
			return;
		}
		// Resumes only when paused on the same index and the same track; anything else restarts
		// from the beginning.
		if (state == State.PAUSED && playlist.isCurrentIndex(index) && AudioItem.isSameTrack(currentItem, playlist.getItem(index))) {
			resume();
			return;
		}
		// For example, a PLAY without TRACK_INDEX arrives as -1 and plays track 0.
		playlist.setCurrentIndex(playlist.isValidIndex(index) ? index : 0);
		startTrack();
	}

	private void startTrack() {
		// The old player is released first, so only one MediaPlayer exists at a time.
		releasePlayer();
		currentItem = playlist.getCurrentItem();
		// With no current item, the service is left STOPPED and nothing is broadcast.
		if (currentItem == null) {
			return;
		}
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (currentItem.isAsset()) {
				String folder = playlist.assetFolder;
				// For example, folder "sounds" and uri "a.mp3" give "sounds/a.mp3".
				String path = folder != null && folder.length() > 0 ? folder + "/" + currentItem.uri : currentItem.uri;
				AssetFileDescriptor afd = getAssets().openFd(path);
				try {
					player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				} finally {
					// The descriptor may be closed once setDataSource returns.
					afd.close();
				}
			} else {
				player.setDataSource(currentItem.uri);
			}
			// Asynchronous, so a network track does not block the main thread; onPrepared starts
			// it.
			player.prepareAsync();
			// Set only after prepareAsync. A failing setDataSource leaves the STOPPED state that
			// releasePlayer set.
			state = State.PREPARING;
		} catch (IOException e) {
			e.printStackTrace();
			fail(getString(R.string.error_cannot_play, getNowPlayingText()));
			return;
		}
		broadcast(new Intent(BROADCAST_TRACK_CHANGED));
		broadcastNowPlayingText();
		broadcastState();
		// Foreground already while preparing, so the service is not killed during the network
		// wait.
		startForeground(notificationId, buildNotification());
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
		state = State.PLAYING;
		broadcastState();
		handler.post(positionUpdater);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// A repeat mode advances even without autoPlay. next returning false stops playback.
		if (playlist != null && (autoPlay || playlist.repeatMode != Playlist.RepeatMode.OFF)
				&& playlist.next(Playlist.AdvanceReason.COMPLETED)) {
			startTrack();
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail(getString(R.string.error_cannot_play, getNowPlayingText()));
		// Returning true marks the error handled, so onCompletion does not follow it.
		return true;
	}

	private void fail(String message) {
		// Stopping first, so receivers see STOPPED before the error.
		stop();
		broadcastError(message);
	}

	void pause() {
		if (state == State.PLAYING) {
			player.pause();
			state = State.PAUSED;
			// Keeps the notification but lets the system stop the paused service.
			stopForeground(false);
			broadcastState();
		}
	}

	void resume() {
		if (state == State.PAUSED) {
			player.start();
			state = State.PLAYING;
			startForeground(notificationId, buildNotification());
			broadcastState();
			handler.post(positionUpdater);
		}
	}

	void stop() {
		releasePlayer();
		currentItem = null;
		broadcastNowPlayingText();
		broadcastState();
		// While a playlist is awaited, the service keeps running.
		if (pendingPlaylistId == null) {
			stopSelf();
		}
	}

	/**
	 * Drops the media player, so that the next play starts the track from its beginning.
	 */
	public void releasePlayer() {
		handler.removeCallbacks(positionUpdater);
		if (player != null) {
			player.release();
			player = null;
		}
		state = State.STOPPED;
		// true also removes the notification.
		stopForeground(true);
	}

	private android.app.Notification buildNotification() {
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Channels exist only from Android O; the channel is made on the first notification.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL_ID) == null) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.playback_channel_name), NotificationManager.IMPORTANCE_LOW));
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getNowPlayingText())
				.setOngoing(true);
		if (playlist != null && playlist.managerClass != null) {
			Intent intent = new Intent().setClassName(this, playlist.managerClass)
					.putExtra("fromNotification", true)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// notificationId as request code keeps each service's intent apart.
			// FLAG_UPDATE_CURRENT replaces its extras.
			builder.setContentIntent(PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT));
		}
		return builder.build();
	}

	private void broadcastState() {
		// The state goes out by name, for example "PAUSED".
		broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, state.name()).putExtra(EXTRA_PLAYER_TYPE, playerType));
	}

	private void broadcastNowPlayingText() {
		broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED));
	}

	private void broadcastError(String message) {
		broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
	}

	private void broadcast(Intent intent) {
		broadcastManager.sendBroadcast(intent);
	}
}

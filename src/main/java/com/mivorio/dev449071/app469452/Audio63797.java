/*
 * Runs a soundboard screen that lists audio tracks in a RecyclerView and plays them through a
 * bound AudioService. From each track's menu a track can be set as ringtone, notification or alarm
 * sound, shared, cached or shown with its details. The playlist is either built at once from
 * resource arrays or, when expandable, loaded, expanded and saved by Audio63797_PlaylistManager.
 * That manager hands playlists over through a static shared slot and answers by local broadcast.
 * onStart binds the service and registers three receivers, and onStop saves, unbinds and
 * unregisters them, so the two must stay paired.
 */
package com.mivorio.dev449071.app469452;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as its own listener for the player buttons and for the adapter's track clicks and context
 * menus, so PlaylistAdapter calls back into onTrackClick and onCreateTrackContextMenu.
 */
public class Audio63797 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {

	/**
	 * Shared by all instances; isParentReachable asks it whether the "material" theme is
	 * available.
	 */
	private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();
	private static boolean enabled = true;
	/**
	 * These four flags decide both which items onCreateTrackContextMenu adds and whether
	 * onContextItemSelected acts on groups 1 to 4.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * When true the share item is pinned to the toolbar with its icon; when false
	 * onCreateOptionsMenu removes it from the menu.
	 */
	private boolean showShareAction = true;
	private View trackInfoView;
	private LocalBroadcastManager broadcastManager;
	/**
	 * -1 means not yet looked up; onCreate fills it once from AppName, and the share fallbacks
	 * pass it to AppName.getString.
	 */
	int appNameId = -1;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * True while the details dialog is open; it is saved across recreation, cleared by that
	 * dialog's OK and cancel handlers, and onPrepareDialog fills the dialog only while it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * The dialog's contents live in these fields rather than only in its views, so
	 * onSaveInstanceState can store them and onPrepareDialog can bind them again after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Stream URL whose Shoutcast lookup last failed with code -3 or -1. It is volatile, so a write
	 * from the task callback is visible whichever thread runs that callback.
	 */
	volatile String lastFailedStreamUri;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause; while set,
	 * onUserLeaveHint and onDestroy leave playback running.
	 */
	private boolean retainingInstance;
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made before the options menu exists; onCreateOptionsMenu starts
	 * the spinner once it has found refreshMenuItem.
	 */
	private boolean startProgressWhenActionReady;
	/**
	 * True when the track arrays must be expanded by the playlist manager. It chooses between the
	 * asynchronous load path and the in-place build in onCreate, and gates the save in onStop and
	 * the reload in onRestart.
	 */
	private boolean playlistIsExpandable;
	private boolean autoPlayFirst;
	/**
	 * Whether the refresh menu action is kept; onCreate sets it for expandable playlists.
	 */
	private boolean needRefreshAction;
	private int toolbarSwatch;
	/**
	 * Display rotation read in onCreate; onPause compares the rotation at pause time with it. It
	 * stays -1 when no display was returned.
	 */
	private int initialRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1. It is consumed once, by
	 * refreshList or by the service connection, whichever first finds both playlist and service
	 * present.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Menu sound type (1 ringtone, 2 notification, 3 alarm) and track index waiting on a
	 * permission answer; -1 in both means nothing is pending. They must stay set while a rationale
	 * dialog, permission prompt or the settings screen is open.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Replaced as a whole by loaded or expanded playlists, and by the service's own instance when
	 * the service already holds the same playlist.
	 */
	private Playlist playlist;
	private String statusText;
	private TextView timeCurrentView;
	/**
	 * Created lazily and reused by setRepeatMode, so rapid taps on the repeat indicator update one
	 * toast instead of queueing several.
	 */
	private Toast toast = null;
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * infoTask is the running details lookup, kept so a cancel or onDestroy can stop it;
	 * gettingInfoItem is the track being looked up, saved across recreation so onPrepareDialog can
	 * start the lookup again.
	 */
	BaseInfoTask infoTask;
	AudioItem gettingInfoItem;
	/**
	 * Created on the main thread with the activity, so runnables posted to it run on that thread,
	 * where dialogs are shown and removed.
	 */
	private final Handler handler = new Handler();
	/**
	 * serviceBinding is set as soon as bindService is called and serviceConnected once the
	 * connection arrives; onStart skips binding while either is set and onStop unbinds whenever
	 * serviceBinding is set.
	 */
	private boolean serviceConnected = false;
	private boolean serviceBinding = false;
	private boolean cacheServiceBound;
	private AudioCacheTask cacheTask;
	private SeekBar seekBar;
	private TextView trackTitleView;

	/**
	 * Builds the share text for one track. With a title, artist, album and year follow in
	 * brackets, in that order, comma-joined, skipping empty ones: title "Song", album "Live", year
	 * "1999" gives "Song (Live, 1999)". When shouldShareUri holds, the URI follows after a space.
	 * Without a title the URI alone is used, and with neither an empty title goes into the
	 * listening_to format.
	 */
	private String getListeningText(AudioItem audioItem) {
		String title = "";
		if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
			title = audioItem.title;
			String artist = audioItem.artist;
			String album = audioItem.album;
			String year = audioItem.year;
			boolean hasArtist = artist != null && artist.length() > 0;
			boolean hasAlbum = album != null && album.length() > 0;
			boolean hasYear = year != null && year.length() > 0;
			if (hasArtist || hasAlbum || hasYear) {
				title += " (";
				if (hasArtist) {
					title += artist;
					if (hasAlbum) {
						title += ", " + album;
					}
					if (hasYear) {
						title += ", " + year;
					}
				} else if (hasAlbum) {
					title += album;
					if (hasYear) {
						title += ", " + year;
					}
				} else if (hasYear) {
					title += year;
				}
				title += ")";
			}
			if (audioItem.shouldShareUri()) {
				if (title.length() > 0) {
					title += " ";
				}
				title += audioItem.uri;
			}
		} else if (audioItem != null && audioItem.uri != null && audioItem.uri.length() > 0) {
			title = audioItem.uri;
		}
		return getString(R.string.listening_to, title);
	}

	/**
	 * Accepts only RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. Any other value,
	 * including the menu's alarm type 3, throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		int stringResId = 0;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				stringResId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				stringResId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				stringResId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return getString(stringResId);
	}

	/**
	 * The saved preference wins. loadSavedRepeatMode already falls back to OFF when the key is
	 * missing, so the playlist, service and OFF fallbacks here apply only when it returns null,
	 * that is when getSharedPreferences returned null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode value = loadSavedRepeatMode();
		if (value == null) {
			if (playlist != null) {
				value = playlist.repeatMode;
			} else if (audioService != null) {
				value = audioService.getRepeatMode();
			} else {
				value = Playlist.RepeatMode.OFF;
			}
		}
		return value;
	}

	/**
	 * Reads the name written by setRepeatMode; the preference file name must match the one built
	 * there. valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
	 */
	private Playlist.RepeatMode loadSavedRepeatMode() {
		Playlist.RepeatMode value = null;
		String prefName = "com.mivorio.dev449071.app469452" + ".SoundBoardActivity";
		SharedPreferences pref = getSharedPreferences(prefName, MODE_PRIVATE);
		if (pref != null) {
			value = Playlist.RepeatMode.valueOf(pref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return value;
	}

	/**
	 * Applies the mode to the service and the playlist when present, then persists it with a
	 * synchronous commit so a following getRepeatMode reads it. A null or empty message shows no
	 * toast: the menu items pass null, the repeat indicator passes a text.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		String prefName = "com.mivorio.dev449071.app469452" + ".SoundBoardActivity";
		SharedPreferences pref = getSharedPreferences(prefName, MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Supplies the shuffle mode given to playlists built in onCreate and expandPlaylist and to
	 * those received by PlaylistManagerReceiver.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode value = Playlist.ShuffleMode.SEQUENTIAL;
		if (value == null) {
			if (playlist != null) {
				value = playlist.shuffleMode;
			} else if (audioService != null) {
				value = audioService.getShuffleMode();
			} else {
				value = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return value;
	}

	/**
	 * Reads the row saved by saveListScroll from this activity's own preference file, defaulting
	 * to 0, and scrolls there; refreshList calls it after each adapter creation or playlist swap.
	 */
	private void restoreListScroll() {
		SharedPreferences pref = getPreferences(MODE_PRIVATE);
		if (pref != null) {
			int listIndex = pref.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row. NO_POSITION, as on an empty list or when no row is fully
	 * visible, is stored as 0. Called in onPause and before a manual refresh, so the rebuilt list
	 * can return to the same row.
	 */
	private void saveListScroll() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences pref = getPreferences(MODE_PRIVATE);
			if (pref != null) {
				SharedPreferences.Editor editor = pref.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only for the MEDIA_MOUNTED state; read-only, removed or unmounted storage all count as
	 * not mounted.
	 */
	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Takes a RingtoneManager type, not a menu type. It checks in order: storage mounted, playlist
	 * present, valid index, not a live stream, and for ringtones a phone radio; the first failing
	 * check shows its toast. Only when all pass are the item, the playlist's asset folder and the
	 * type handed to SetRingtoneService.
	 */
	private void setSoundFromTrack(int index, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(index)) {
					audioItem = playlist.getItem(index);
				}
				if (audioItem != null) {
					if (audioItem.sourceType.isLiveStream()) {
						Toast.makeText(
								Audio63797.this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
								Toast.LENGTH_LONG
						).show();
					} else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(
								Audio63797.this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG
						).show();
					} else {
						Intent intent = new Intent(Audio63797.this, SetRingtoneService.class);
						intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, audioItem);
						intent.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, playlist.assetFolder);
						intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					Audio63797.this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
					Toast.LENGTH_LONG
			).show();
		}
	}

	/**
	 * Takes the menu type 1 to 3. The pending pair is stored first, because the permission answer
	 * arrives later in onRequestPermissionsResult, which reads pendingTrackIndex. Without
	 * WRITE_EXTERNAL_STORAGE it asks, with the menu type as request code, directly or after a
	 * rationale dialog, and returns. With the permission it sets the sound at once and clears the
	 * pair.
	 */
	private void setRingtoneWithPermission(final int type, final int trackIndex) {
		pendingRingtoneType = type;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// pendingRingtoneType still equals type here, so the
										// request code is again 1, 2 or 3 and
										// onRequestPermissionsResult maps it back to the sound
										// type.
										ActivityCompat.requestPermissions(
												Audio63797.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRingtoneType
										);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										// A negative answer or any other button drops the pending
										// request, as does dismissing the dialog below.
										pendingRingtoneType = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
							}
						}
				);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
			return;
		}
		// Turns the menu type into the sound type that setSoundFromTrack takes. Alarm is menu type
		// 3 but sound type TYPE_ALARM, and a raw 3 would make getSoundTypeName throw.
		switch (type) {
			case 1:
				setSoundFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setSoundFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setSoundFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Reports false only when a TelephonyManager exists and says PHONE_TYPE_NONE; a missing
	 * TelephonyManager counts as having a phone. Used to hide and refuse the ringtone action on
	 * devices without a phone radio.
	 */
	private boolean hasPhone() {
		boolean hasPhone = true;
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			hasPhone = false;
		}
		return hasPhone;
	}

	@Override
	protected boolean isParentReachable() {
		return themeChecker.isThemeAvailable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int accentColor) {
		// A vibrant color of -1 is ignored, so the previous swatch is kept.
		if (vibrantColor != -1) {
			toolbarSwatch = vibrantColor;
		}
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Lowercases "Soundboard" and adds the suffix, giving "soundboard_event".
	 */
	private static String getEventName() {
		return "Soundboard".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Soundboard";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio63797_activity_title);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		boolean showingInfo = false;

		// The broadcast manager must exist before onStart registers the three receivers with it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio63797_activity_title);

		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Get app name id
		if (appNameId == -1) {
			appNameId = AppName.getResourceId(this);
		}

		// Restores the dialog and menu state written by onSaveInstanceState; the keys read here
		// must match those written there.
		if (savedInstanceState != null) {
			showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showingInfo;
			lastFailedStreamUri = savedInstanceState.getString("LastBad7Html");
			// A saved lookup in progress counts as showing info, so the playlist below is loaded
			// without the expiry limit and the lookup can restart for the restored item.
			gettingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingInfoItem != null) {
				showingInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// Only a non-null saved status replaces the text of the title view.
			if (statusText != null) {
				setStatusText(statusText);
			}

			startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// When present, AutoPlayTrack names a track to start once both playlist and service
			// are ready; -1 means none.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayFirst = false;
		// When the manager is already loading or expanding, as after recreation during that work,
		// no new request is made and the result still arrives through PlaylistManagerReceiver.
		if (!Audio63797_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio63797_track_types, R.array.Audio63797_track_files);
			if (playlistIsExpandable) {
				if (showingTrackInfo || showingInfo) {
					// Don't expire playlist if showing or refreshing track info
					loadPlaylist(0);
				} else {
					// A saved playlist older than one day is treated as expired.
					loadPlaylist(Audio63797_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
				}
				needRefreshAction = true;
			} else {
				// Non-expandable playlists are built synchronously from the four parallel resource
				// arrays, with the same id string that expandPlaylist uses, and are shown at once.
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.id = "Audio63797/playlist_0";
				Playlist.Builder tracksBuilder = builder
						.loadTracks(
								this,
								R.array.Audio63797_track_files,
								R.array.Audio63797_track_titles,
								R.array.Audio63797_track_descriptions,
								R.array.Audio63797_track_types
						);
				tracksBuilder.source = Playlist.PlaylistSource.MANUAL;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.managerClass = getClass().getName();
				playlist = tracksBuilder.build();
				refreshList();
			}
		} else {
			// Only on a fresh start are the flags computed here; after recreation they were
			// restored from the saved state above.
			if (savedInstanceState == null) {
				playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio63797_track_types, R.array.Audio63797_track_files);
				needRefreshAction = playlistIsExpandable;
			}
			// An expansion in progress restarts the refresh spinner, deferred until the menu
			// exists if need be.
			if (Audio63797_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		final LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
		// Loads the content placement ad into contentAdLayout; onDelayedAdLoad repeats this load
		// later.
		AdHelper.loadAd(this, contentAdLayout, AdSettings.AdPlacement.CONTENT);

		// Save initial rotation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			initialRotation = display.getRotation();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
		// The playback type is read again from PodcastPreferences on every start.
		playbackType = PodcastPreferences.getPlaybackType(this);

		// Bind to the soundboard service
		if (!serviceConnected && !serviceBinding) {
			serviceBinding = true;
			Intent serviceIntent = new Intent(SoundboardService.ACTION_START, null, this, SoundboardService.class);
			serviceIntent.putExtra(AudioService.EXTRA_PLAYER_TYPE, 1);
			bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
		}

		// Listen for AudioService broadcasts
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
			filter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
			filter.addAction(AudioService.BROADCAST_POSITION_CHANGED);
			filter.addAction(AudioService.BROADCAST_TRACK_CHANGED);
			filter.addAction(AudioService.BROADCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
			filter.addAction(SetRingtoneService.BROADCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(Audio63797_PlaylistManager.ACTION_PLAYLIST_LOADED);
			filter.addAction(Audio63797_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
			filter.addAction(Audio63797_PlaylistManager.ACTION_PLAYLIST_SAVED);
			filter.addAction(Audio63797_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
			filter.addAction(Audio63797_PlaylistManager.ACTION_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
	}

	/**
	 * Asks the playlist manager to read the saved JSON file, passing the age limit through as
	 * EXTRA_MAX_AGE_MILLISECS. The outcome arrives as ACTION_PLAYLIST_LOADED or
	 * ACTION_PLAYLIST_NOT_LOADED; the latter makes PlaylistManagerReceiver expand instead.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent(Audio63797_PlaylistManager.ACTION_LOAD, null, this, Audio63797_PlaylistManager.class);
		intent.putExtra(Audio63797_PlaylistManager.EXTRA_FILENAME, "Audio63797_playlist.json");
		intent.putExtra(Audio63797_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
		startService(intent);
	}

	private void savePlaylistToFile() {
		Intent intent = new Intent(Audio63797_PlaylistManager.ACTION_SAVE, null, this, Audio63797_PlaylistManager.class);
		intent.putExtra(Audio63797_PlaylistManager.EXTRA_FILENAME, "Audio63797_playlist.json");
		// The playlist goes into the manager's static shared slot before startService, because the
		// save request itself carries only the file name.
		Audio63797_PlaylistManager.setSharedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Puts a playlist built without tracks, carrying the fixed id, source and current repeat and
	 * shuffle modes, in the shared slot. It then asks the manager to fill it from the four
	 * resource arrays and to save it afterwards. The filled playlist returns through
	 * getSharedPlaylist on ACTION_PLAYLIST_EXPANDED, and the spinner started here stops on that
	 * broadcast or on ERROR_EXPANDING.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				Audio63797_PlaylistManager.ACTION_EXPAND,
				null,
				getApplicationContext(),
				Audio63797_PlaylistManager.class
		);
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.id = "Audio63797/playlist_0";
		builder.source = Playlist.PlaylistSource.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.managerClass = getClass().getName();
		Audio63797_PlaylistManager.setSharedPlaylist(builder.build());
		intent.putExtra(Audio63797_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio63797_track_files);
		intent.putExtra(Audio63797_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio63797_track_titles);
		intent.putExtra(Audio63797_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio63797_track_descriptions);
		intent.putExtra(Audio63797_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio63797_track_types);
		intent.putExtra(Audio63797_PlaylistManager.EXTRA_FILENAME, "Audio63797_playlist.json");
		intent.putExtra(Audio63797_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
		startService(intent);
		startRefreshProgress();
	}

	/**
	 * With the menu item present the action view is expanded as the spinner; otherwise the request
	 * is only recorded for onCreateOptionsMenu.
	 */
	private void startRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenActionReady = false;
		} else {
			startProgressWhenActionReady = true;
		}
	}

	/**
	 * The pending flag is cleared in every case, so a later menu build does not restart a spinner
	 * for work that has ended.
	 */
	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenActionReady = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// onPrepareDialog runs every time a managed dialog is shown, including when recreation
		// restores one, so both cases below run again on each show.
		switch (id) {
			case DIALOG_TRACK_INFO: {
				// trackInfoView is the view inflated in onCreateDialog. Each of the five sections
				// below shows its heading, divider line and text only when its field is non-empty,
				// and hides all three otherwise.
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView;
					View heading;
					View line;

					// Set track title
					TextView text = trackInfoView.findViewById(R.id.title_text);
					if (text != null) {
						String trackTitle;
						// An empty title shows the track_has_no_title string instead of hiding the
						// row.
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							trackTitle = trackInfoTitle;
						} else {
							trackTitle = getString(R.string.track_has_no_title);
						}
						text.setText(trackTitle);
					}

					// Set artist
					heading = trackInfoView.findViewById(R.id.artist_heading);
					line = trackInfoView.findViewById(R.id.artist_line);
					textView = trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					// Set album
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					// Set year
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					// Set shoutcast
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					// Set description
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							// The scroll is posted so it runs after the new description has been
							// laid out.
							final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;
			}

			case DIALOG_TRACK_INFO_FROM_INTERNET: {
				// Starting the lookup here lets a restored progress dialog restart it from the
				// saved gettingInfoItem. Live streams query Shoutcast status, assets read their
				// own file, and all other tracks go through RemoteInfoTask.
				final AudioItem item = gettingInfoItem;
				if (item != null) {
					if (item.sourceType.isLiveStream()) {
						// A URL equal to the last failed one skips the network and opens the
						// details at once with empty Shoutcast info.
						if (differsFromLastBad(item.uri)) {
							gettingInfoItem = item;
							ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new ShoutcastInfoTask.Callback() {
								@Override
								public void onInfo(ShoutcastInfo info) {
									httpComplete(item, info);
								}

								@Override
								public void onError(String url, int code) {
									// Only error codes -3 and -1 are remembered in lastFailedStreamUri.
									if (code == -3 || code == -1) {
										// Remembering the URL makes differsFromLastBad false for
										// it, so the next request for the same stream skips the
										// query.
										lastFailedStreamUri = url;
									}
								}
							});
							infoTask = shoutcastTask;
							shoutcastTask.execute(new String[]{item.uri});
						} else {
							httpComplete(item, ShoutcastInfo.empty());
						}
						break;
					}
					gettingInfoItem = item;
					// Shared by the asset and remote tasks: it closes the progress dialog, copies
					// artist, album and year from the result or blanks them when it is null, keeps
					// the item's own title and description, and opens the details dialog scrolled
					// to the top.
					TrackInfoCallback callback = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(TrackInfo info) {
							removeDialog(DIALOG_TRACK_INFO_FROM_INTERNET);
							gettingInfoItem = null;
							trackInfoTitle = item.title;
							if (info != null) {
								trackInfoArtist = info.artist;
								trackInfoAlbum = info.album;
								trackInfoYear = info.year;
							} else {
								trackInfoArtist = "";
								trackInfoAlbum = "";
								trackInfoYear = "";
							}
							trackInfoShoutcast = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							infoTask = null;
							showDialog(DIALOG_TRACK_INFO);
						}
					};
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						infoTask = assetTask;
						try {
							String fileName = item.uri;
							String folder = playlist != null ? playlist.assetFolder : null;
							// Joins the playlist's asset folder and the track URI: folder "sounds"
							// with uri "a.mp3" gives "sounds/a.mp3", while a null or empty folder
							// leaves just "a.mp3".
							String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch (IOException e) {
							// When the asset cannot be opened the details still open, with title
							// and description only; the dialog switch is posted so it runs after
							// onPrepareDialog has returned.
							e.printStackTrace();
							infoTask = null;
							gettingInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_TRACK_INFO_FROM_INTERNET);
										gettingInfoItem = null;
										infoTask = null;
										trackInfoTitle = item.title;
										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
						break;
					}
					RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
					infoTask = remoteTask;
					remoteTask.execute(new String[]{item.uri});
				} else {
					// Without an item the progress dialog is closed and an error toast shown,
					// again posted to run after this preparation ends.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_TRACK_INFO_FROM_INTERNET);
								Toast.makeText(Audio63797.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
							}
						});
					}
				}
				break;
			}

			default:
				break;
		}
	}

	/**
	 * False for a null URL, so a null stream URL also takes the skip path. Otherwise true unless
	 * the URL equals lastFailedStreamUri: false for the same string, true after a different stream
	 * failed.
	 */
	private boolean differsFromLastBad(String url) {
		return url != null && !url.equals(lastFailedStreamUri);
	}

	/**
	 * Clears the lookup state at once, then posts the dialog switch to handler, so the progress
	 * dialog is removed and the details shown on the main thread whichever thread delivered the
	 * result.
	 */
	private void httpComplete(final AudioItem item, final ShoutcastInfo info) {
		infoTask = null;
		gettingInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_TRACK_INFO_FROM_INTERNET);
					setShoutcastTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					differsFromLastBad(item.uri);
				}
			});
		}
	}

	/**
	 * A null info, or the very instance ShoutcastInfo.empty() returns, gives the item title and an
	 * empty Shoutcast section. Otherwise the song title goes below the item title after a blank
	 * line, and status, listeners, peak, maximum and bitrate fill one line each; status 0 reads as
	 * offline, any other value as online. Artist, album and year are always blanked.
	 */
	private void setShoutcastTrackInfo(AudioItem item, ShoutcastInfo info) {
		String trackInfo;
		if (info != null && info != ShoutcastInfo.empty()) {
			String lineSep = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + lineSep + lineSep + info.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			boolean isShoutcastOnline = info.status != 0;
			String status;
			if (isShoutcastOnline) {
				status = getString(R.string.metadata_status_online);
			} else {
				status = getString(R.string.metadata_status_offline);
			}
			trackInfo = status + lineSep;
			trackInfo += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSep;
			trackInfo += getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSep;
			trackInfo += getString(R.string.metadata_max_listeners, info.maxListeners) + lineSep;
			trackInfo += getString(R.string.metadata_bitrate, info.bitrate);
		} else {
			trackInfoTitle = item.title;
			trackInfo = "";
		}
		trackInfoShoutcast = trackInfo;

		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Before API 23 there is no runtime WRITE_SETTINGS grant, so it reports true; from API 23 on
	 * it asks Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(Audio63797.this) : true;
	}

	/**
	 * Stores the pending pair, then asks for confirmation before opening the system write-settings
	 * screen for this package. Request code 50 links the return to onActivityResult, which resumes
	 * with the pair; Cancel or dismissal clears it.
	 */
	private void startWriteSettingsRequest(int type, int trackIndex) {
		pendingRingtoneType = type;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev449071.app469452"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				}
		);
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument; a back press
	 * or outside tap goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener);
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request 50 is handled and the result code is not read, since the grant is judged by
		// canWriteSettings afterwards. When granted, setRingtoneWithPermission continues and may
		// still have to ask for storage access; when not, the pending pair is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
					setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
				}
			} else {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Request codes 1 to 3 are the ringtone types sent by setRingtoneWithPermission. Each one maps
	 * to RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. The pending pair is
	 * cleared after every result, whether granted, denied or passed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				// An empty grantResults array counts as denied, so no sound is set.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Playback is stopped only when the display rotation still equals the one read in
		// onCreate; after a rotation the service keeps playing across the restart.
		if (audioService != null && audioService.isPlaying()) {
			Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			if (display != null) {
				int rotation = display.getRotation();
				if (initialRotation == rotation) {
					// Stop playback
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			}
		}

		saveListScroll();
		// Cleared on each pause, so a later leave or destroy stops playback unless
		// onRetainCustomNonConfigurationInstance sets it again.
		retainingInstance = false;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Context menu items carry the track index as their item id and the action as their group
		// id, as added in onCreateTrackContextMenu. An id of -1 is not a track item and goes to super.
		int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}
		// Groups 1 to 3 first check write-settings access and then call setRingtoneWithPermission
		// with the menu type, so setting a sound may wait for two separate grants.
		switch (item.getGroupId()) {
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(1, trackIndex);
					} else {
						startWriteSettingsRequest(1, trackIndex);
					}
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(2, trackIndex);
					} else {
						startWriteSettingsRequest(2, trackIndex);
					}
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(3, trackIndex);
					} else {
						startWriteSettingsRequest(3, trackIndex);
					}
				}
				break;
			case 4:
				if (shareEnabled) {
					// When the playlist or item is missing only a toast shows, and message stays
					// null so nothing is shared; a built text that is empty falls back to the app
					// name.
					String message = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							message = getListeningText(audioItem);
							if (message.length() == 0) {
								message = getString(R.string.listening_to, AppName.getString(this, appNameId));
							}
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (message != null) {
						// Launch share activity
						Intent shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, message);
						startActivity(shareIntent);
					}
				}
				break;
			case 6:
			{
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						// Opening the progress dialog starts the lookup in onPrepareDialog, which
						// reads gettingInfoItem.
						gettingInfoItem = audioItem;
						showDialog(DIALOG_TRACK_INFO_FROM_INTERNET);
					}
				}
				break;
			}
			case 14:
			case 15:
				playTrack(trackIndex);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
			{
				// Pause and stop act only when the track is the current one of the playlist the
				// service holds; other tracks are ignored. Auto play is switched off before the
				// action is sent.
				if (audioService != null && playlist != null) {
					boolean isCurrentTrack = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						// Item is in the list and is the current track
						isCurrentTrack = true;
					}
					if (isCurrentTrack) {
						audioService.playerType = 1;
						audioService.setAutoPlay(false);
						Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(serviceIntent);
					}
				}
				break;
			}
			case 17:
			{
				if (audioService != null && playlist != null) {
					boolean isCurrentTrack = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						// Item is in the list and is the current track
						isCurrentTrack = true;
					}
					if (isCurrentTrack) {
						audioService.playerType = 1;
						audioService.setAutoPlay(false);
						Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(serviceIntent);
					}
				}
				break;
			}
			case 18:
				// For the current track the player is released and the cached size reset to 0; for
				// other tracks only the size is reset, which needs the bound cache service. Rows
				// are redrawn only if something was done.
				if (audioService != null && playlist != null) {
					boolean didSomething = false;
					boolean isCurrentTrack = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						// Item is in the list and is the current track
						isCurrentTrack = true;
					}
					if (isCurrentTrack) {
						audioService.playerType = 1;
						audioService.setAutoPlay(false);
						didSomething = true;
						audioService.releasePlayer();
						if (cacheService != null) {
							String fromUri = playlist.getItemUri(trackIndex);
							cacheService.setItemSize(fromUri, 0);
						}
					} else {
						if (cacheService != null) {
							String fromUri = playlist.getItemUri(trackIndex);
							cacheService.setItemSize(fromUri, 0);
							didSomething = true;
						}
					}
					if (didSomething) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					// Starts a download that plays the track once it finishes; uncacheable items
					// and live streams are skipped.
					if (audioItem != null && audioItem.isCacheable() && !audioItem.sourceType.isLiveStream()) {
						// Separate request codes from NotificationIds keep the two PendingIntents
						// apart, because PendingIntent matching ignores extras and flag 0 would
						// hand back an existing one with its old extras.
						int requestCode = NotificationIds.nextId();
						Playlist playlist = this.playlist;
						String title = audioItem.title;
						Intent playIntent =
								new Intent(
										AudioService.ACTION_PLAY,
										null,
										this,
										AudioService.class
								);
						playIntent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
						playIntent.putExtra(AudioService.EXTRA_PLAYER_TYPE, 1);

						if (playlist != null) {
							playIntent.putExtra(AudioService.EXTRA_PLAYLIST_ID, playlist.id);
						}

						playIntent.putExtra(AudioService.EXTRA_PLAYLIST_MANAGER_PREFIX, Audio63797_PlaylistManager.getActionPrefix());

						if (title != null && !title.isEmpty()) {
							playIntent.putExtra(AudioService.EXTRA_TITLE, title);
						}

						Intent loadIntent =
								Audio63797_PlaylistManager
										.createLoadIntent(this, "Audio63797_playlist.json");
						playIntent.putExtra(
								AudioService.EXTRA_PLAYLIST_LOAD_INTENT,
								PendingIntent.getService(this, NotificationIds.nextId(), loadIntent, 0)
						);

						PendingIntent autoplayIntent = PendingIntent.getService(
								this,
								requestCode,
								playIntent,
								0
						);
						if (autoplayIntent != null) {
							// With the cache service bound the download starts directly; otherwise
							// the same request goes to AudioCacheService as a DOWNLOAD intent
							// carrying the URI, the autoplay flag and the autoplay intent.
							if (cacheService != null) {
								cacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
							} else {
								String fromUri = audioItem.uri;
								Intent cacheIntent = new Intent(
										"com.mivorio.dev449071.app469452.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class
								);
								cacheIntent.putExtra("com.mivorio.dev449071.app469452.extra.FROM_URI", fromUri);
								cacheIntent.putExtra("com.mivorio.dev449071.app469452.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.mivorio.dev449071.app469452.extra.AUTOPLAY_INTENT", autoplayIntent);
								startService(cacheIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					// Downloads without autoplay, with the same eligibility rule as group 11 and
					// the same intent fallback when the service is not bound.
					if (audioItem != null && audioItem.isCacheable() && !audioItem.sourceType.isLiveStream()) {
						if (cacheService != null) {
							cacheService.downloadFile(audioItem.uri);
						} else {
							String fromUri = audioItem.uri;
							Intent intent = new Intent(
									"com.mivorio.dev449071.app469452.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class
							);
							intent.putExtra("com.mivorio.dev449071.app469452.extra.FROM_URI", fromUri);
							intent.putExtra("com.mivorio.dev449071.app469452.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case 13:
				// Cancelling needs the bound cache service; without it nothing is done.
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 19:
				// Deletes the cached file, directly or through a DELETE intent when the service is
				// not bound.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteCacheFile(audioItem.uri);
						} else {
							String fromUri = audioItem.uri;
							Intent intent = new Intent(
									"com.mivorio.dev449071.app469452.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class
							);
							intent.putExtra("com.mivorio.dev449071.app469452.extra.FROM_URI", fromUri);
							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	protected void onUserLeaveHint() {
		// Runs when the user leaves by choice, for example with Home; playback stops unless an
		// instance is being kept for a configuration change.
		if (audioService != null && !retainingInstance && audioService.isPlaying()) {
			// Stop playback
			Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(serviceIntent);
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// For expandable playlists the manager's last status decides: EXPANDED starts a fresh
		// expansion, SAVED reloads the file with the default age limit, and any other status
		// leaves the playlist as it is.
		if (playlistIsExpandable) {
			AdHelper.onActivityRestart();
			PlaylistStatus status = Audio63797_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(Audio63797_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
			}
		}
	}

	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioServiceReceiver audioServiceReceiver;

	@Override
	public void onStop() {
		super.onStop();

		if (playlistIsExpandable) {
			// Skipped while the manager is saving or expanding; an expansion saves on its own
			// because expandPlaylist passes EXTRA_SAVE_AFTER_EXPANDING.
			if (Audio63797_PlaylistManager.isSavingOrExpanding(this) == false) {
				savePlaylistToFile();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds whenever a bind was asked for, connected yet or not. Both flags are reset so that
		// onStart binds again.
		if (serviceBinding) {
			unbindService(audioConnection);
			serviceConnected = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// trackTitleView is dropped so setStatusText looks it up again after the next start.
		trackTitleView = null;
		seekBar = null;

		// Collapses the spinner and clears its pending flag.
		stopRefreshProgress();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, findViewById(R.id.contentAdLayout), AdSettings.AdPlacement.CONTENT);
	}

	@Override
	public void onDestroy() {
		if (audioService != null && !retainingInstance && audioService.isPlaying()) {
			// Stop playback
			Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(serviceIntent);
		}

		// A running lookup is cancelled and the lookup item forgotten before the activity goes
		// away.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		gettingInfoItem = null;

		audioService = null;
		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog d;

		switch (id) {
			case DIALOG_TRACK_INFO: {
				LayoutInflater inflater = LayoutInflater.from(this);
				// Kept in a field because onPrepareDialog fills it and onSaveInstanceState reads
				// its scroll position.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Closing by OK or by cancel clears showingTrackInfo, so the
								// dialog is neither refilled nor saved as open.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						});
				d = builder.create();
				break;
			}

			case DIALOG_TRACK_INFO_FROM_INTERNET: {
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				// Cancelling stops the task and forgets the item; with no task running nothing is
				// done here.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							gettingInfoItem = null;
							removeDialog(DIALOG_TRACK_INFO_FROM_INTERNET);
						}
					}
				});
				d = dialog;
				break;
			}

			default: {
				d = super.onCreateDialog(id);
				break;
			}
		}

		return d;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Called during a configuration change; marking the instance retained keeps onDestroy from
		// stopping playback.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (gettingInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", gettingInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastFailedStreamUri);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read only while the details dialog shows; otherwise no
		// TrackInfoScrollY is written and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// OFF and any mode not listed keep the off item; ONE_TRACK checks
				// repeat_mode_single and ALL_TRACKS repeat_mode_all.
				int subItemId = R.id.repeat_mode_off;

				// Each mode checks its own item.
				switch (repeatMode) {
					case ONE_TRACK:
						subItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						subItemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}

				MenuItem subItem = subMenu.findItem(subItemId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}

			case R.id.refresh: {
				// The row is saved before expanding so refreshList can return to it once the
				// expanded playlist arrives.
				saveListScroll();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}

			case R.id.stop:
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				handled = true;
				break;

			case R.id.repeat_mode_off:
				// Repeat items count as handled only with a playlist; without one they fall
				// through to super.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				handled = false;
				break;
			}

			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				handled = false;
				break;
			}

			case R.id.share:
				String message = "";
				// Uses the service's now-playing text, skipping the no_track placeholder, and adds
				// the current item's URI when shouldShareUri allows. Without a current service
				// track it uses the playlist's current item, and if the text is still empty the
				// app name is shared.
				if (audioService != null && audioService.hasCurrentTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && title.equals(getString(R.string.no_track)) == false) {
						message = getString(R.string.listening_to, title);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.shouldShareUri()) {
						if (message.length() > 0) {
							message += " ";
						}
						message += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					message = getListeningText(playlist.getCurrentItem());
				}
				if (message.length() == 0) {
					message = getString(R.string.listening_to, AppName.getString(Audio63797.this, appNameId));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(shareIntent);
				handled = true;
				break;
		}

		// super sees only the items not handled above.
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.soundboard_list_options_menu, menu);
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// refreshMenuItem is kept only when the refresh action stays, and a spinner requested
		// before the menu existed starts now; otherwise the item is removed and the field nulled,
		// which the spinner methods check.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenActionReady) {
				startRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist, then restores
	 * the scroll row. A pending autoplay runs only when the service is stopped, or paused on
	 * another playlist: with autoPlayTrack 2 and a stopped service, track 2 starts. The request is
	 * cleared either way, so it runs at most once.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null) {
			recyclerView.setAdapter(new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio63797
			));
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}

		restoreListScroll();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayFirst = false;
			} else if (autoPlayFirst) {
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(0);
				}
				autoPlayFirst = false;
			}
		}
	}

	private AudioService audioService;
	private AudioCacheService cacheService;

	@Override
	public void onTrackClick(int index) {
		// Negative indexes are ignored.
		if (index < 0) {
			return;
		}
		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Marks the index as current, then, if the adapter has an item there and the service is bound,
	 * hands the playlist to the service and sends a play action with the index. If the connection
	 * is not up it binds again with the same intent.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 1;
			audioService.setAutoPlay(false);
			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Audio63797.this, audioService.getClass());
			serviceIntent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
			startService(serviceIntent);
			trackTitleView = null;
			if (!serviceConnected) {
				serviceBinding = true;
				bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
			}
		}
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu contextMenu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null) {
				contextMenu.setHeaderTitle(audioItem.title);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasPhone()) {
				contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Managed dialog ids used by showDialog, removeDialog, onCreateDialog and onPrepareDialog;
	 * they must stay distinct.
	 */
	private static final int DIALOG_TRACK_INFO_FROM_INTERNET = 3;
	private static final int DIALOG_TRACK_INFO = 2;

	private PlaybackType playbackType = PlaybackType.STREAM;

	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	@Override
	public void onClick(View v) {

		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;

					Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Play starts the playlist's current index; the index stays 0 only when there
					// is no playlist.
					int trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}

					serviceIntent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
					serviceIntent.putExtra(AudioService.EXTRA_PLAYER_TYPE, 1);
					startService(serviceIntent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					// Playlist is playing: send previous intent to service
					Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				} else {
					// Playlist is not playing: only move the selection back
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					// Playlist is playing: send next intent to service
					Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
					getString(R.string.audio_shuffle_is_on);
				} else {
					Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					getString(R.string.audio_shuffle_is_off);
				}
			} else if (id == R.id.indicator_repeat) {
				// Each tap moves OFF to ONE_TRACK to ALL_TRACKS and back to OFF, saving the new
				// mode and showing its text.
				switch (getRepeatMode()) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * True when the service holds a playlist that isSameAs this one, whatever the player state; it
	 * routes prev and next and filters service broadcasts.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	// No-op in this activity
	private static boolean updatePlaybackControls() {
		return false;
	}

	// No-op in this activity
	private static boolean updateNowPlayingText() {
		return false;
	}

	// No-op in this activity
	private static boolean refreshCacheStatus() {
		return false;
	}

	// No-op in this activity
	private static boolean updatePlaylistControls() {
		return false;
	}

	/**
	 * On connect, an empty service takes this playlist, while a service already holding the same
	 * playlist lends its instance, so activity and service share one current index and the adapter
	 * is pointed at it. A service holding a different playlist is left alone. A pending
	 * autoPlayTrack then follows the stopped-or-paused rule of refreshList, while autoPlayFirst
	 * plays track 0 without that check.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceConnected = true;
			updatePlaybackControls();

			if (playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist == null || currentPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
					audioService.setAutoPlay(refreshCacheStatus());
				} else {
					if (playlist.isSameAs(currentPlaylist)) {
						playlist = currentPlaylist;
						audioService.playerType = 1;
						audioService.setAutoPlay(refreshCacheStatus());
						refreshCacheStatus();
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(currentPlaylist);
						}
					}
				}
				refreshCacheStatus();

				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy nulls it.
			serviceConnected = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// Makes audio_cache.dat the service's current cache and loads and merges
			// Audio63797_cache.dat into it.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheServiceBound = true;

			cacheService.setCurrentCache("audio_cache.dat");
			cacheService.loadAndMerge("Audio63797_cache.dat");
			refreshCacheStatus();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Clears the bound flag and the cache task; cacheService itself keeps its reference.
			cacheServiceBound = false;
			cacheTask = null;
			refreshCacheStatus();
		}
	};

	/**
	 * Keeps the text in statusText so it is saved and restored, and looks up the title view only
	 * when no cached reference exists.
	 */
	private void setStatusText(String statusText) {
		this.statusText = statusText;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(statusText);
		}
	}

	private boolean timeVisible = false;
	/**
	 * Each run flips timeCurrentView between visible and invisible; before that view has been
	 * found a run changes nothing.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * Shows the service position on the seek bar and as time text, with "0:00" when the position
	 * is -1. It reposts itself a second later only while playing, so it stops after a pause or
	 * stop and must be posted again to resume. Without a seek bar no view is touched.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					String time = "0:00";
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						time = TimeFormat.format(position);
					} else {
						seekBar.setProgress(position);
					}

					if (timeCurrentView == null) {
						timeCurrentView = findViewById(R.id.time_current);
					}
					if (timeCurrentView != null) {
						timeCurrentView.setText(time);
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
					}
					return;
				}
				updatePlaybackControls();
			}
		}
	};

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!SetRingtoneService.BROADCAST_RINGTONE_SET.equals(action)) {
				SetRingtoneService.BROADCAST_ERROR.equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Audio63797_PlaylistManager.ACTION_PLAYLIST_LOADED.equals(action)) {
				// isSamePlaylist is computed before playlist is replaced, so it compares the
				// service with the old playlist; a service with no playlist counts as the same.
				boolean isSamePlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The loaded playlist takes the activity's current repeat and shuffle modes
				// instead of those in the file; it is then synced to the service, shown and saved
				// again.
				Playlist loadedPlaylist = Audio63797_PlaylistManager.getSharedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					refreshList();
					savePlaylistToFile();
					if (isSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
					updatePlaylistControls();
					updatePlaybackControls();
					refreshCacheStatus();
				}
			} else if (Audio63797_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED.equals(action)) {
				// When nothing could be loaded the playlist is expanded from the resource arrays
				// instead.
				expandPlaylist();
			} else if (Audio63797_PlaylistManager.ACTION_PLAYLIST_EXPANDED.equals(action)) {
				// Handled like a load, but without saving here, since the expansion request
				// already told the manager to save.
				boolean isSamePlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist expandedPlaylist = Audio63797_PlaylistManager.getSharedPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					refreshList();
					if (isSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
					refreshCacheStatus();
				}
				stopRefreshProgress();
			} else if (!Audio63797_PlaylistManager.ACTION_PLAYLIST_SAVED.equals(action)
					&& Audio63797_PlaylistManager.ACTION_ERROR.equals(action)) {
				// Only ERROR_EXPANDING changes anything, stopping the spinner; valueOf throws for
				// a name that is not a PlaylistStatus.
				String statusName = intent.getStringExtra(Audio63797_PlaylistManager.EXTRA_STATUS);
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Gives the service newPlaylist while keeping its current track. If the service's playlist is
	 * neither identical to playlist (which callers have already set to newPlaylist) nor the same
	 * playlist, it returns without touching the service. Otherwise the index comes from the
	 * service's playlist if it still points at the playing item, or is looked up in newPlaylist by
	 * item and then by URI; a valid index becomes current. The player type is copied before the
	 * hand-over.
	 */
	private void syncPlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.checkState();
				if (currentPlaylist.isIdenticalTo(playlist) == false) {
					if (currentPlaylist.isSameAs(newPlaylist) == false) {
						return;
					}

					int index = currentPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.isSameTrack(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOfItem(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerType = audioService.getPlayerType();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 1;
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			refreshCacheStatus();
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingThisPlaylist() == false) {
				// We're not playing this playlist
				return;
			}
			// A state change redraws every row.
			if (AudioService.BROADCAST_STATE_CHANGED.equals(action)) {
				String status = intent.getStringExtra(AudioService.EXTRA_STATE);
				int playerType = intent.getIntExtra(AudioService.EXTRA_PLAYER_TYPE, 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if (AudioService.BROADCAST_POSITION_CHANGED.equals(action)) {
				// Position updates move the seek bar and the time text when the seek bar exists.
				if (seekBar != null) {
					int position = intent.getIntExtra(AudioService.EXTRA_SEEK_POSITION, 0);
					seekBar.setProgress(position);
					if (timeCurrentView == null) {
						timeCurrentView = findViewById(R.id.time_current);
					}
					if (timeCurrentView != null) {
						timeCurrentView.setText(TimeFormat.format(position));
					}
				} else {
					updatePlaybackControls();
				}
			} else if (AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
				updateNowPlayingText();
			} else if (!AudioService.BROADCAST_TRACK_CHANGED.equals(action)
					&& AudioService.BROADCAST_ERROR.equals(action)) {
				// An error message replaces the status text; a missing message leaves it as it
				// was.
				String message = intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE);
				if (message != null) {
					setStatusText(message);
				}
			}
		}
	}

	/**
	 * Reconciles the cache service's record for every playlist track with the files on disk and
	 * returns true if any record changed, so onPostExecute redraws the list. The loops read the
	 * activity's playlist and services from the worker thread and stop early once the task is
	 * cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio63797 activity;

		@Override
		protected final Object doInBackground(Object [] params) {
			Boolean changed = false;

			if (activity.playlist != null && activity.cacheService != null) {
				// With caching disabled no file is checked, so every kept item loses its keep flag
				// and every downloaded item is reset to NONE.
				boolean cacheActive = CacheSettings.isCachingEnabled();
				boolean autoResume = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					// Synchronize cached track flags with file system
					boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// Outside the service's playlist the current item is AudioItem.empty(), and
					// isCurrentPlaylist also gates the branches below, so play states are only set
					// for the service's own playlist.
					AudioItem currentItem = isCurrentPlaylist ?
							activity.audioService.getCurrentItem() :
							AudioItem.empty();

					int count = activity.playlist.size();
					for (int i = 0; i < count && isCancelled() == false; ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean isCurrentItem = AudioItem.isSameTrack(item, currentItem);

							// Get cache item
							if (activity.cacheService.hasCacheItem(url)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								// A kept item whose file is gone loses its keep flag. A downloaded
								// item gains the flag when its file exists and drops to NONE
								// otherwise; both outcomes count as a change.
								if (cacheItem.cached) {
									// Item is flagged keep
									boolean wasFound = false;
									if (cacheActive && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										// Item has local filename. Verify that it still exists.
										String filePath = activity.cacheService.getFilePath(cacheItem.fileName);
										File file = new File(filePath);
										wasFound = file.exists();
									}
									if (!wasFound) {
										// Clear keep flag for missing item
										activity.cacheService.setItemFlag(url, false);
										changed = true;
									}
								} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									// Item is downloaded
									boolean wasFound = false;
									if (cacheActive && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										// Item has local filename. Verify that it still exists.
										String filePath = activity.cacheService.getFilePath(cacheItem.fileName);
										File file = new File(filePath);
										wasFound = file.exists();
									}

									if (wasFound) {
										// Downloaded item is present in file system. Set keep flag.
										activity.cacheService.setItemFlag(url, true);
									} else {
										// Downloaded item is missing. Set status to none.
										activity.cacheService.setItemStatus(url, CacheItem.CacheStatus.NONE);
									}

									changed = true;
								}

								CacheItem.CacheStatus status = cacheItem.status;
								// With auto download on, a QUEUED cacheable non-stream item is
								// resumed; a PLAYING or STREAMING record is set to STOPPED unless
								// it belongs to the service's current track.
								if (autoResume && status == CacheItem.CacheStatus.QUEUED) {
									// Resume queued download
									if (item.isCacheable() && item.sourceType.isLiveStream() == false) {
										String fromUri = item.uri;
										activity.cacheService.downloadFile(fromUri);
									}
								} else if (status == CacheItem.CacheStatus.PLAYING ||
										status == CacheItem.CacheStatus.STREAMING) {
									// Cached item is marked as playing, but not in current playlist, or is current playlist but not current item
									if (isCurrentPlaylist == false || isCurrentItem == false) {
										// Update status to stopped
										activity.cacheService.setItemStatus(url, CacheItem.CacheStatus.STOPPED);
										changed = true;
									}
								}
							}

							// The current track's record follows the player: STREAMING when
							// playing a stream, PLAYING when playing otherwise, PAUSED when
							// paused, and unchanged when stopped.
							if (isCurrentPlaylist && isCurrentItem) {
								// Current item is playing - update status
								CacheItem.CacheStatus status = null;

								if (activity.audioService.isPlaying()) {
									status = CacheItem.CacheStatus.PLAYING;
									if (activity.audioService.isStreaming()) {
										status = CacheItem.CacheStatus.STREAMING;
									}
								} else if (activity.audioService.isPaused()) {
									status = CacheItem.CacheStatus.PAUSED;
								}

								if (status != null) {
									activity.cacheService.setItemStatus(url, status);
									changed = true;
								}
							}
						}
					}
				} else {
					// Synchronize cached track flags with file system
					int count = activity.playlist.size();
					for (int i = 0; i < count && isCancelled() == false; ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							// Get cache item
							if (activity.cacheService.hasCacheItem(url)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								if (cacheItem.cached) {
									// Item is flagged keep
									boolean wasFound = false;
									if (cacheActive && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										// Item has local filename. Verify that it still exists.
										String filePath = activity.cacheService.getFilePath(cacheItem.fileName);
										File file = new File(filePath);
										wasFound = file.exists();
									}
									if (!wasFound) {
										// Clear keep flag for missing item
										activity.cacheService.setItemFlag(url, false);
										changed = true;
									}
								} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									// Item is downloaded
									boolean wasFound = false;
									if (cacheActive && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										// Item has local filename. Verify that it still exists.
										String filePath = activity.cacheService.getFilePath(cacheItem.fileName);
										File file = new File(filePath);
										wasFound = file.exists();
									}

									if (wasFound) {
										// Downloaded item is present in file system. Set keep flag.
										activity.cacheService.setItemFlag(url, true);
									} else {
										// Downloaded item is missing. Set status to none.
										activity.cacheService.setItemStatus(url, CacheItem.CacheStatus.NONE);
									}

									changed = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}

			return changed;
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// Redraws only when the task was not cancelled and something changed.
			if (isCancelled() == false && changed) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {

		}
	}
}

/*
 * Shows a list of audio tracks, plays them through a bound audio service, and lets the user set a
 * track as ringtone, notification or alarm sound, share it, manage its cached download, or view
 * its metadata. The playlist is either built at once from four resource arrays, or requested from
 * the playlist manager service. In the second case the answer comes back as a local broadcast that
 * PlaylistManagerReceiver adopts, reconciles with the service through setCurrentPlaylistFromLoad
 * and pushes into the adapter through setupAdapter. onStart binds the service and registers the
 * receivers, and onStop saves an expandable list, unbinds and unregisters, so the two must stay
 * paired. Permission requests carry pendingPermissionType and pendingTrackIndex across dialogs,
 * the system settings screen and the result callbacks. Track info runs through DIALOG_PROGRESS,
 * whose onPrepareDialog starts a background task; its callback fills the track* fields and shows
 * DIALOG_TRACK_INFO.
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
import android.content.res.Resources;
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
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Main activity
 */
public class Audio63799 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {

    /**
     * Context menu group ids pick the action, while each entry's item id carries the track
     * position. onCreateTrackContextMenu adds entries as (group, position), and
     * onContextItemSelected reads getItemId() back as the index into the playlist.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_ON_CLICK = 14;
    private static final int MENU_GROUP_PLAY = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_ADDTOQUEUE = 18;
    private static final int MENU_GROUP_DELETE = 19;
    /**
     * These request codes are stored in pendingPermissionType and passed to requestPermissions,
     * and onRequestPermissionsResult switches on them. They share numbers with the menu groups,
     * but the two sets are never compared with each other.
     */
    private static final int REQUEST_PERMISSION_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_PERMISSION_ALARM_SOUND = 3;
    /**
     * Passed to startActivityForResult for the system write-settings screen and matched again in
     * onActivityResult to resume the pending ringtone request.
     */
    private static final int REQUEST_CHANGE_WRITE_SETTINGS = 50;
    /**
     * Ids used with showDialog, onCreateDialog and onPrepareDialog. DIALOG_PROGRESS starts the
     * info fetch and DIALOG_TRACK_INFO shows its result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;
    /**
     * When the cache service connects it makes CACHE_FILENAME its current cache and then loads and
     * merges CACHE_FALLBACK_FILENAME.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String CACHE_FALLBACK_FILENAME = "Audio63799_cache.dat";
    /**
     * The same file name goes into the load, save and expand intents and into the pending load
     * intent built for download-and-play, so every playlist manager action works on one file.
     */
    private static final String PLAYLIST_FILENAME = "Audio63799_playlist.json";
    /**
     * Used as the Playlist.Builder id both for the fixed playlist built in onCreate and for the
     * empty builder handed to the manager before expansion.
     */
    private static final String PLAYLIST_RESOURCE_LOCATION = "Audio63799/playlist_2";

    /**
     * Static, so one checker is shared by every instance of this activity. isParentReachable asks
     * it whether the "material" theme is available.
     */
    private static MivorioActivity.ThemeChecker parentChecker = new MivorioActivity.ThemeChecker();
    private static boolean firstLaunchFlag = true;
    /**
     * -1 means not yet resolved; onCreate replaces it with AppName.getResourceId, and the share
     * fallbacks pass it to AppName.getString.
     */
    int appNameId = -1;

    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's ScrollView. It is saved in the bundle, reset to 0
     * whenever new info is shown, and reapplied in onPrepareDialog through a posted scrollTo.
     */
    int trackInfoScrollY;
    /**
     * The track* strings are what onPrepareDialog puts into the info dialog. A null or empty value
     * hides that section's heading, divider and text. They are saved and restored with the
     * instance state so a recreated dialog shows the same content.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Track whose info is being fetched. It is set by the info menu entry, read by onPrepareDialog
     * for DIALOG_PROGRESS, saved as a parcelable, and cleared once the dialog is shown or the
     * fetch is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info task, held so that cancelling the progress dialog or destroying the
     * activity can cancel it with interruption.
     */
    BaseInfoTask trackInfoTask;
    /**
     * Set by the stream info task's error callback for codes -3 and -1. While it equals a track's
     * uri, isDifferentFromLastError returns false, and the next info request for that stream skips
     * the network fetch and shows empty stream details.
     */
    volatile String lastFailedStreamUri;
    /**
     * True while the info dialog is on screen. The dialog's OK button and cancel listener clear
     * it, and onCreate reads the saved value to choose the playlist cache age.
     */
    boolean showingTrackInfo;

    /**
     * -1 in both fields means no request is pending. They survive the rationale dialog, the
     * write-settings screen and the permission result, and each exit path resets both to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Overwritten in onStart from PodcastPreferences.getPlaybackType every time the activity
     * becomes visible.
     */
    private PlaybackType playerType = PlaybackType.STREAM;
    /**
     * One Toast is reused so that quick repeated mode changes replace its text instead of queueing
     * several toasts.
     */
    private Toast toast = null;
    /**
     * These flags decide which context menu entries are added and whether onContextItemSelected
     * acts on them; shareMenuEnabled also decides whether the share action stays in the options
     * menu.
     */
    private boolean shareMenuEnabled = true;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Whether the track list comes from the playlist manager rather than straight from resources.
     * It is set from Playlist.isExpandable or the saved bundle, and it drives the reload in
     * onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Each receiver is created and registered in onStart only while null, and unregistered and
     * nulled in onStop, so a second onStart cannot register it twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private int lastPositionMarker = 0xDFFFFFFF;
    private int lastSeekMarker = 0xDFFFFFFF;
    /**
     * The activity's own copy of the playlist. Load and expand broadcasts replace it, and when the
     * service already holds a matching list, onServiceConnected swaps it for the service's
     * instance.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance, which runs after onPause and before
     * onDestroy when the activity is recreated. onDestroy and onUserLeaveHint skip stopping
     * playback while it is set.
     */
    private boolean configurationChanging;
    /**
     * serviceBound follows the connection callbacks, while bindRequested records that bindService
     * was called. onStart checks both to avoid binding twice, and onStop unbinds only when
     * bindRequested is set.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    private boolean bindRequested = false;
    /**
     * Asks for track 0 to start once the service and the playlist are both available. onCreate
     * sets it to false, and onServiceConnected and setupAdapter reset it after using it.
     */
    private boolean playFirstOnConnect;
    /**
     * The sync task is cancelled and dropped in onStop so its result is not applied to a stopped
     * activity.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheTask cacheFetchTask;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Last text shown in the title view. It is saved in the bundle and shown again by onCreate
     * after recreation.
     */
    private String statusText;
    /**
     * Value the next blink applies: the first run hides the time label because this starts false,
     * then flips it, so the label alternates on each tick.
     */
    private boolean blinkVisible = false;
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((blinkVisible ? View.VISIBLE : View.INVISIBLE));
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Created during construction on the main thread, so runnables posted to it can safely touch
     * views and dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Copies the service position into the seek bar and the elapsed-time label, and shows "0:00"
     * when the service reports -1. It reschedules itself every 1000 ms only while the service is
     * playing, so it must be posted again when playback resumes.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int progress = audioService.getCurrentPosition();
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    // The label is looked up lazily because onStop clears some view references and
                    // the layout may not hold it yet.
                    if (currentTimeView == null) {
                        currentTimeView = findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormat.format(progress));
                    }
                } else {
                    seekBar.setProgress(progress);
                    if (currentTimeView == null) {
                        currentTimeView = findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText("0:00");
                    }
                }
                // Posting on the seek bar ties the next update to that view; once playback stops,
                // the chain of updates ends by itself.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    private MenuItem refreshItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    private int lastRotation = -1;
    private int toolbarColor;
    private int autoPlayTrack = -1;
    /**
     * Keeps the activity and the service on the same playlist when the bind completes, then
     * carries out any deferred autoplay request.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is this app's ServiceBinder, and the service instance is read from its
            // serviceReference.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();

            serviceBound = true;
            /***
             * Make sure playlists are sync'd on service connected.
             */
            if (playlist != null && audioService != null) {
                Playlist current = audioService.getPlaylist();
                // An empty or missing service playlist means nothing is playing from another list,
                // so the activity's list is handed over and autoplay is switched off. A different,
                // non-empty service playlist is left alone.
                if (current == null || current.size() == 0) {
                    /***
                     * If no service playlist, then set from activity.
                     */

                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(current)) {
                    /***
                     * Closest match, set activity playlist from service.
                     */

                    playlist = current;
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    /**
                     * Also refresh the adapter.
                     */

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(current);
                    }
                }

                // autoPlayTrack comes from the launch intent. It starts only when the service is
                // stopped, or paused on another playlist, so playback of this list is not
                // interrupted. It is reset to -1 so it runs at most once.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    playFirstOnConnect = false;
                } else if (playFirstOnConnect) {
                    playTrackAt(0);
                    playFirstOnConnect = false;
                }
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService still points at the old instance until
            // onDestroy nulls it.
            serviceBound = false;
        }
    };
    /**
     * Connection to the cache service. Choosing the current cache file before merging the fallback
     * file keeps later cache calls on CACHE_FILENAME.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentCache(CACHE_FILENAME);
            cacheService.loadAndMerge(CACHE_FALLBACK_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // cacheFetchTask is dropped so no fetch stays attached to a service that has gone
            // away.
            cacheBound = false;
            cacheFetchTask = null;
        }
    };

    /**
     * Builds the share text from the item's title with a parenthesised list of whichever of album,
     * artist and year are non-empty, and appends the uri when shouldShareUri() allows it. Example:
     * title "Intro", empty album, artist "Band", year "1999" gives "Intro (Band, 1999)". With no
     * title, the uri alone is used. With a null item, the format gets an empty string.
     */
    private String getNowPlayingText(AudioItem item) {

        String alltext = "";

        if (item != null) {
            String trackTitle = item.title;

            if (trackTitle != null && trackTitle.length() > 0) {
                String trackAlbum = item.album;
                String trackArtist = item.artist;
                String trackYear = item.year;
                boolean useAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean useArtist = trackArtist != null && trackArtist.length() > 0;
                boolean useYear = trackYear != null && trackYear.length() > 0;
                // The separator ", " goes only between parts that are present, so no comma is left
                // hanging when a part is missing.
                if (useAlbum || useArtist || useYear) {
                    String details = " (";
                    if (useAlbum) {
                        details += trackAlbum;
                        if (useArtist) {
                            details += ", " + trackArtist;
                        }
                        if (useYear) {
                            details += ", " + trackYear;
                        }
                    } else if (useArtist) {
                        details += trackArtist;
                        if (useYear) {
                            details += ", " + trackYear;
                        }
                    } else if (useYear) {
                        details += trackYear;
                    }
                    details += ")";
                    trackTitle = trackTitle + details;
                }

                if (item.shouldShareUri()) {
                    // The uri is joined to the title with one space.
                    alltext = (trackTitle.length() > 0 ? trackTitle + " " : trackTitle) + item.uri;
                } else {
                    alltext = trackTitle;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    alltext = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, alltext);
    }

    /**
     * Records the request, then checks WRITE_EXTERNAL_STORAGE. If it is granted, it goes straight
     * to setAsSound and clears the pending fields. If not, it shows a rationale dialog or requests
     * the permission, and onRequestPermissionsResult finishes the job with the same request code.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        pendingPermissionType = requestCode;
        pendingTrackIndex = trackIndex;
        int permissionStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionStatus == PackageManager.PERMISSION_GRANTED) {
            // Unknown request codes fall through the switch without doing anything, but the
            // pending fields are still cleared below.
            switch (requestCode) {
                case REQUEST_PERMISSION_RINGTONE: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case REQUEST_PERMISSION_NOTIFICATION_SOUND: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case REQUEST_PERMISSION_ALARM_SOUND: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        } else {
            // Android returns true here only after the user has already declined once, so the
            // explanation is shown before asking again.
            boolean needRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (needRationale) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(
                        message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        String[] permissions = new String[1];
                                        permissions[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                                        // pendingPermissionType still holds requestCode from
                                        // above, so the result comes back under the same code.
                                        ActivityCompat.requestPermissions(
                                                Audio63799.this,
                                                permissions,
                                                pendingPermissionType);
                                        break;
                                    }
                                    // Declining or dismissing the dialog drops the pending
                                    // request, so a later result or settings return cannot reuse a
                                    // stale track index.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
    }

    /**
     * Asks the playlist manager service to load PLAYLIST_FILENAME if its saved copy is younger
     * than maxAgeMillis. The answer comes back as PLAYLIST_LOADED, which is adopted, or
     * PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        /**
         * Load playlist from cache.
         */

        Intent intent = new Intent(
                "com.mivorio.dev449071.app469452.Audio63799.PlaylistManager.action.LOAD",
                null,
                this,
                Audio63799_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev449071.app469452.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev449071.app469452.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Clears the task and the pending item first, so a later save or cancel does not treat the
     * fetch as still running. It then posts the dialog work to the main-thread handler, where it
     * closes the progress dialog, fills the track fields and shows DIALOG_TRACK_INFO.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcast) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    String eol = System.getProperty("line.separator");
                    String listenersText = "";
                    // ShoutcastInfo.empty() is compared by reference, so only that returned
                    // instance counts as no stream data.
                    if (shoutcast != null && shoutcast != ShoutcastInfo.empty()) {
                        String title = shoutcast.getSongTitle();
                        // A non-empty song title is put under the station title, with two line
                        // separators between them.
                        if (title.length() > 0) {
                            trackTitle = item.title + eol + eol + shoutcast.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }
                        // A non-zero status reads as online, and zero reads as offline.
                        String status = getString(shoutcast.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        // The stream section is built as status, current and unique listeners,
                        // peak, maximum and bitrate, each on its own line. The bitrate line has no
                        // separator after it.
                        listenersText = status + eol;
                        listenersText += getString(R.string.metadata_current_listeners,
                                shoutcast.currentListeners, shoutcast.uniqueListeners) + eol;
                        listenersText += getString(R.string.metadata_peak_listeners,
                                shoutcast.peakListeners) + eol;
                        listenersText += getString(R.string.metadata_max_listeners,
                                shoutcast.maxListeners) + eol;
                        listenersText += getString(R.string.metadata_bitrate,
                                shoutcast.bitrate);
                    } else {
                        trackTitle = item.title;
                    }
                    trackShoutcast = listenersText;
                    // Stream info has no artist, album or year, so those are set to empty strings,
                    // which hides their sections in onPrepareDialog.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastError(item.uri);
                }
            });
        }
    }

    /**
     * The literal is lowercased at runtime, which gives "soundboard_event".
     */
    private static String getEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Row taps arrive with the adapter position; a negative index means no row and is ignored.
     */
    @Override
    public void onTrackClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }

        playTrackAt(trackIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Applies the mode in three places: the service, the activity playlist and the REPEAT_MODE
     * preference that loadRepeatModePref reads back. The enum name is stored, so valueOf can
     * restore it. commit() writes synchronously. A null or empty message changes the mode without
     * a toast, as the options menu does.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getSharedPreferences(
                "com.mivorio.dev449071.app469452.SoundBoardActivity",
                MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * Gives the label for a RingtoneManager type. Only TYPE_NOTIFICATION, TYPE_RINGTONE and
     * TYPE_ALARM are accepted; any other value throws IllegalArgumentException, so callers must
     * pass one of those three.
     */
    private String getSoundTypeName(int type) {
        int title;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION: {
                title = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_RINGTONE: {
                title = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                title = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
            }
        }
        return getString(title);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; the cancel
     * listener covers back presses and taps outside the dialog.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Checks run in this order: external storage mounted, playlist present, index valid, item
     * found, not a live stream, and, for ringtones only, a phone radio present. Each failure shows
     * its own toast. Only after all pass does SetRingtoneService get the item, the playlist asset
     * folder and the sound type.
     */
    private void setAsSound(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    // A live stream has no file to install, so it is refused for every sound type.
                    if (item.sourceType.isLiveStream()) {
                        String soundTypeName = getSoundTypeName(type);
                        String message = getString(
                                R.string.unable_to_set_live_stream,
                                soundTypeName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        // Notification and alarm sounds are still allowed on devices without
                        // telephony; only the ringtone is refused.
                        if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(
                                    this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item);
                        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, playlist.assetFolder);
                        intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String soundTypeName = getSoundTypeName(type);
            String message = getString(
                    R.string.unable_to_set_no_external_storage,
                    soundTypeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns true only for a non-null uri that differs from the last stream whose info fetch
     * failed. Example: after a failure on stream A, A gives false and B gives true. A null uri
     * always gives false.
     */
    private boolean isDifferentFromLastError(String uri) {
        if (uri != null && !uri.equals(lastFailedStreamUri)) {
            return true;
        }
        return false;
    }

    /**
     * Builds the long-press menu for one row. The row position becomes every entry's item id, and
     * the item title becomes the header when there is one. Only the ringtone, notification, alarm
     * and share entries are added here, each behind its flag, and the ringtone entry also needs a
     * phone radio.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }

    }

    /**
     * Marks the track as current in the activity playlist, then makes sure the adapter has an item
     * at that index. If the service is bound, it hands over the playlist and sends a play intent
     * with EXTRA_TRACK_INDEX. If the service is not bound yet, only the index changes.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ?
                adapter.getItem(trackIndex) : null);
        // A missing adapter or item stops here, after the playlist's current index has already
        // been updated.
        if (item == null) {
            return;
        }
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);
            /**
             * Send intent to start and trigger play.
             */

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
            startService(intent);
            // Clearing the cached title view makes showTrackTitle look it up again.
            trackTitleView = null;
            // The play intent is also used to bind when no connection exists yet, so later
            // callbacks reach this activity.
            if (serviceBound == false) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Used below Android M's write-settings grant. It stores the pending request and explains why
     * it is needed, and on OK opens the system screen for this package. onActivityResult checks
     * canWriteSettings again and, if allowed, continues with the storage permission step.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingPermissionType = requestCode;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(
                message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev449071.app469452"));
                                startActivityForResult(intent, REQUEST_CHANGE_WRITE_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Hands the loaded playlist to the audio service, keeping the service's
     * current track selected when both playlists match.
     */
    private void setCurrentPlaylistFromLoad(Playlist current) {
        // Nothing happens without a bound service or a loaded list.
        if (audioService != null && current != null) {
            Playlist other = audioService.getPlaylist();
            if (other != null) {
                Playlist.checkState();
                // When the service's list is not identical to the loaded one but is the same, the
                // current track is carried over. A list that is not the same at all returns at
                // once, without handing anything to the service.
                if (!other.isIdenticalTo(playlist)) {
                    if (!other.isSameAs(current)) {
                        return;
                    }
                    // The service's index is trusted only while it still points at the item the
                    // service reports as current. Otherwise the item is looked up in the loaded
                    // list, first as an item and then by uri. Example: the service reports index
                    // 3, but its current item now sits at 5 in the loaded list; indexOfItem
                    // returns 5, and 5 becomes current.
                    int otherpos = other.getCurrentIndex();
                    if (otherpos == -1 || !AudioItem.isSameTrack(other.getItem(otherpos), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            otherpos = current.indexOfItem(item);
                            if (otherpos == -1) {
                                otherpos = current.indexOfUri(item.uri);
                            }
                        } else {
                            otherpos = -1;
                        }
                    }
                    // An index that is -1 or out of range leaves the loaded list's current index
                    // unchanged.
                    if (current.isValidIndex(otherpos)) {
                        current.setCurrentIndex(otherpos);
                    }
                }
                // The service's player type is copied whenever it already holds a playlist, even
                // one that is the same.
                current.playerType = audioService.getPlayerType();
            }
            audioService.setPlaylist(current);
            audioService.playerType = 1;
        }
    }

    /**
     * Remembers the message for onSaveInstanceState and looks the view up only when the cached
     * reference is null.
     */
    private void showTrackTitle(String message) {
        statusText = message;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(message);
        }

    }

    /**
     * Stores an empty playlist shell, with id, modes and manager class but no tracks, as the
     * manager's current playlist. It then asks the manager to expand it from the four resource
     * arrays and save the result to PLAYLIST_FILENAME. The spinner runs until PLAYLIST_EXPANDED,
     * or an ERROR broadcast with status ERROR_EXPANDING, stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev449071.app469452.Audio63799.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio63799_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = PLAYLIST_RESOURCE_LOCATION;
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.managerClass = getClass().getName();
        Audio63799_PlaylistManager.setCurrentPlaylist(
                builder.build());
        intent.putExtra("com.mivorio.dev449071.app469452.PlaylistManager.extra.FILES_RES_ID", R.array.Audio63799_track_files);
        intent.putExtra("com.mivorio.dev449071.app469452.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio63799_track_titles);
        intent.putExtra("com.mivorio.dev449071.app469452.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio63799_track_descriptions);
        intent.putExtra("com.mivorio.dev449071.app469452.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio63799_track_types);
        intent.putExtra("com.mivorio.dev449071.app469452.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev449071.app469452.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * The manager works on its static current playlist, so the activity's list is set there before
     * the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev449071.app469452.Audio63799.PlaylistManager.action.SAVE",
                null,
                this,
                Audio63799_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev449071.app469452.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio63799_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter the first time, or points the existing one at the current playlist, then
     * scrolls back to the saved position. If the service is already bound, it also carries out a
     * pending autoplay request, with the same rule as onServiceConnected: play only when the
     * service is stopped, or paused on another list.
     */
    private void setupAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio63799));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        // Without a bound service the requests are kept, and onServiceConnected carries them out
        // later.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (playFirstOnConnect) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            } else {
                // With nothing to autoplay there is nothing more to do.
                return;
            }
            playFirstOnConnect = false;
        }
    }

    /**
     * The saved preference wins. Because loadRepeatModePref defaults to OFF when the key is
     * missing, the playlist and service fallbacks are reached only when no preferences object is
     * returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatModePref();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Reads the name written by setRepeatMode and defaults to OFF. valueOf throws
     * IllegalArgumentException for a stored name that matches no constant.
     */
    private Playlist.RepeatMode loadRepeatModePref() {
        SharedPreferences preferences = getSharedPreferences(
                "com.mivorio.dev449071.app469452.SoundBoardActivity",
                MODE_PRIVATE);
        if (preferences != null) {
            String modeName = preferences.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            return Playlist.RepeatMode.valueOf(modeName);
        }
        return null;
    }

    /**
     * getPreferences is private to this activity, so "listIndex" does not clash with keys in the
     * shared soundboard preferences file. A missing key scrolls to the top.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // With no fully visible row, as in an empty list, the result is -1, which is saved as
            // 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound and its playlist matches the activity's under isSameAs.
     * Prev/next routing and the service broadcast receiver depend on it.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * On Android >= M, check if app is authorized to write settings.
     *
     * @return true if the app is authorized to write system settings,
     * false otherwise.
     */

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists only from API 23, so earlier versions are treated as
        // allowed.
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private boolean hasPhoneService() {
        // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE, as on devices
        // without a radio, blocks ringtones.
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts, so read-only or removed storage returns false.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * If the options menu does not exist yet, the request is kept in startProgressWhenReady, and
     * onCreateOptionsMenu replays it once refreshItem is found.
     */
    private void startRefreshProgress() {
        boolean pendingStart = true;
        if (refreshItem != null) {
            pendingStart = false;
            MenuItemCompat.expandActionView(refreshItem);
        }
        startProgressWhenReady = pendingStart;
    }

    /**
     * Also clears the deferred flag, so a spinner requested before the menu existed is not shown
     * later.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio63799_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Resource of parent activity name(s)
     */

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string array resource.
        Resources resources = getResources();
        return resources.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent counts as reachable only when the "material" theme check passes.
        return parentChecker.isThemeAvailable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the write-settings screen. If writing is now allowed and a request
     * is pending, it continues to the storage permission step; otherwise it drops the request.
     * Other request codes go only to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CHANGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the transport buttons by view id. Play, pause and stop send intents to the bound
     * service and do nothing while it is unbound. Prev and next go through the service only while
     * it plays this playlist; otherwise they just move the activity's selection and redraw the
     * list.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.play: {
                if (audioService != null) {
                    // Play hands over the activity playlist first so the index sent below refers
                    // to it. With no playlist the index is 0; otherwise it is whatever
                    // getCurrentIndex returns.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
                    intent.putExtra(
                            AudioService.EXTRA_PLAYER_TYPE,
                            1);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }
            case R.id.pause: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.prev: {
                // When the service plays another list, stepping stays local and only the
                // highlighted row moves.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.next: {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.indicator_shuffle: {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                String message = null;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
                break;
            }
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for each
            // step. Example: from ONE_TRACK a tap gives ALL_TRACKS with the "repeating all songs"
            // message.
            case R.id.indicator_repeat: {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                String message = null;
                switch (repeatMode) {
                    case OFF: {
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        message = getString(R.string.repeating_current_song);
                        break;
                    }
                    case ONE_TRACK: {
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        message = getString(R.string.repeating_all_songs);
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatMode = Playlist.RepeatMode.OFF;
                        message = getString(R.string.repeat_is_off);
                        break;
                    }
                }
                if (message != null) {
                    setRepeatMode(repeatMode, message);
                }
                break;
            }
        }
    }

    /**
     * Dispatches on the menu group, using the item id as the track position. Id -1 and unknown
     * groups go to super, and every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // The sound entries check write-settings access first. When it is missing, the settings
        // screen comes before the storage permission, and onActivityResult resumes the chain.
        if (groupId == MENU_GROUP_RINGTONE) {
            if (ringtoneEnabled) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(REQUEST_PERMISSION_RINGTONE, position);
                } else {
                    requestWriteSettingsPermission(REQUEST_PERMISSION_RINGTONE, position);
                }
            }
        } else if (groupId == MENU_GROUP_NOTIFICATION) {
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(REQUEST_PERMISSION_NOTIFICATION_SOUND, position);
                } else {
                    requestWriteSettingsPermission(REQUEST_PERMISSION_NOTIFICATION_SOUND, position);
                }
            }
        } else if (groupId == MENU_GROUP_ALARM) {
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(REQUEST_PERMISSION_ALARM_SOUND, position);
                } else {
                    requestWriteSettingsPermission(REQUEST_PERMISSION_ALARM_SOUND, position);
                }
            }
        } else if (groupId == MENU_GROUP_SHARE) {
            // Shares getNowPlayingText for the chosen row as plain text through the system
            // chooser.
            if (shareEnabled) {
                Intent intent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        String nowPlayingText = getNowPlayingText(audioItem);
                        if (nowPlayingText.length() == 0) {
                            nowPlayingText = getString(R.string.listening_to, AppName.getString(this, appNameId));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                    } else {
                        Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
            }
        } else if (groupId == MENU_GROUP_DOWNLOAD_AND_PLAY) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                // Download-and-play applies only to cacheable items that are not live streams.
                if (audioItem != null && audioItem.isCacheable() && !audioItem.sourceType.isLiveStream()) {
                    // A fresh request code from NotificationIds.nextId keeps this PendingIntent
                    // from being merged with one made earlier for an equal intent under the same
                    // code.
                    int requestCode = NotificationIds.nextId();
                    Playlist current = playlist;
                    String title = audioItem.title;
                    Intent playIntent = new Intent(
                            AudioService.ACTION_PLAY,
                            null,
                            this,
                            AudioService.class);
                    playIntent.putExtra(AudioService.EXTRA_TRACK_INDEX, position);
                    playIntent.putExtra(AudioService.EXTRA_PLAYER_TYPE, 1);
                    // The play intent carries everything the service needs to play without this
                    // activity: track index, player type, playlist id, manager action prefix,
                    // optional title, and a PendingIntent that reloads the playlist file.
                    if (current != null) {
                        playIntent.putExtra(AudioService.EXTRA_PLAYLIST_ID, current.id);
                    }
                    playIntent.putExtra(AudioService.EXTRA_PLAYLIST_MANAGER_PREFIX,
                            Audio63799_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra(AudioService.EXTRA_TITLE, title);
                    }
                    Intent loadIntent = Audio63799_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                    playIntent.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT,
                            PendingIntent.getService(this, NotificationIds.nextId(), loadIntent, 0));
                    PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (autoplayIntent != null) {
                        // A bound cache service starts the download directly. Otherwise a DOWNLOAD
                        // intent carries the uri, the autoplay flag and the autoplay
                        // PendingIntent, which the service fires when the download finishes.
                        if (cacheService != null) {
                            cacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                        } else {
                            Intent intent = new Intent(
                                    "com.mivorio.dev449071.app469452.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev449071.app469452.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev449071.app469452.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev449071.app469452.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        } else if (groupId == MENU_GROUP_DOWNLOAD) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                // A plain download follows the same cacheable, non-live rule, with no autoplay.
                if (audioItem != null && audioItem.isCacheable() && !audioItem.sourceType.isLiveStream()) {
                    if (cacheService == null) {
                        Intent intent = new Intent(
                                "com.mivorio.dev449071.app469452.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev449071.app469452.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.mivorio.dev449071.app469452.extra.AUTOPLAY", false);
                        startService(intent);
                    } else {
                        cacheService.downloadFile(audioItem.uri);
                    }
                }
            }
        } else if (groupId == MENU_GROUP_CANCEL_DOWNLOAD) {
            // Cancelling needs the bound cache service; without it the selection is ignored.
            if (playlist != null && cacheService != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    cacheService.cancelDownload(audioItem.uri);
                }
            }
        } else if (groupId == MENU_GROUP_DELETE) {
            /**
             * Delete cache item and menus will be correct
             * the next time the user visits the context menu.
             */

            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    if (cacheService == null) {
                        Intent intent = new Intent(
                                "com.mivorio.dev449071.app469452.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev449071.app469452.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                    } else {
                        cacheService.deleteCacheFile(audioItem.uri);
                    }
                }
            }
        } else if (groupId == MENU_GROUP_INFO) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    pendingTrackInfoItem = audioItem;
                    showDialog(DIALOG_PROGRESS);
                }
            }
        } else if (groupId == MENU_GROUP_ON_CLICK || groupId == MENU_GROUP_PLAY) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        } else if (groupId == MENU_GROUP_PAUSE) {
            // Pause and stop act only when the row is the current track of the playlist the
            // service is playing, so a menu on another row cannot halt unrelated playback.
            if (audioService != null &&
                    playlist != null &&
                    playlist.isSameAs(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(position)) {
                audioService.playerType = 1;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (groupId == MENU_GROUP_STOP) {
            if (audioService != null &&
                    playlist != null &&
                    playlist.isSameAs(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(position)) {
                audioService.playerType = 1;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (groupId == MENU_GROUP_ADDTOQUEUE) {
            // For the track now playing, the player is released before its cache size is reset to
            // 0. For any other row, only the size is reset, and only when the cache service is
            // bound. The list is redrawn only when something changed.
            if (audioService != null && playlist != null) {
                boolean queued = false;
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    audioService.releasePlayer();
                    if (cacheService != null) {
                        cacheService.setItemSize(playlist.getItemUri(position), 0);
                    }
                    queued = true;
                } else if (cacheService != null) {
                    cacheService.setItemSize(playlist.getItemUri(position), 0);
                    queued = true;
                }
                if (queued) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Restores saved state, reads the autoplay request from the launch intent, then picks the
     * playlist source. A manager that is already busy is left to deliver its playlist by
     * broadcast. An expandable list is loaded from the cached file. A fixed list is built here
     * from resource arrays and shown at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcasts from the audio, ringtone and playlist manager services are received
        // through this manager, which onStart and onStop use.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio63799_activity_title);

        // This local is set only from the saved bundle. A pending info fetch also counts as
        // showing, which keeps the saved playlist below however old it is.
        boolean showingTrackInfo = false;
        recyclerView = findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppName.getResourceId(this);
        }

        // Restores the info dialog's fields, the last failing stream uri, the status text and the
        // menu spinner flags written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastFailedStreamUri = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                showingTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                showTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was requested. onServiceConnected or setupAdapter plays a
            // requested track once both the service and the playlist are ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstOnConnect = false;
        /**
         * Determine whether we should just show a fixed
         * playlist, or if it should be retrieved from the Internet.
         */
        if (!Audio63799_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio63799_track_types,
                    R.array.Audio63799_track_files);
            if (playlistExpandable) {
                /**
                 * The Refresh icon is configured in onCreateOptionsMenu().
                 */

                needRefreshAction = true;
                // A playlist load is requested with a maximum cache age of 0 when the track info
                // dialog was showing or pending, otherwise with one day. A zero age takes any saved
                // copy, however old.
                loadPlaylist((showingTrackInfo || this.showingTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS));
            } else {
                // A fixed playlist is built from the file, title, description and type arrays with
                // the saved repeat mode, then shown immediately.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = PLAYLIST_RESOURCE_LOCATION;
                builder = builder.loadTracks(this,
                        R.array.Audio63799_track_files,
                        R.array.Audio63799_track_titles,
                        R.array.Audio63799_track_descriptions,
                        R.array.Audio63799_track_types);
                builder.source = Playlist.PlaylistSource.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.managerClass = getClass().getName();
                playlist = builder.build();
                setupAdapter();
            }
        } else {
            // On a fresh start during a manager run the flags are computed again; after recreation
            // they come from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio63799_track_types,
                        R.array.Audio63799_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion already running turns the refresh spinner on, or defers it until the
            // menu exists.
            if (Audio63799_PlaylistManager.isExpanding(this)) {
                /**
                 * Display the Refresh icon.
                 */

                startRefreshProgress();
            }
        }
        // Makes the hardware volume keys change the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, findViewById(R.id.contentAdLayout), AdSettings.AdPlacement.CONTENT);

        // Records the starting rotation; onPause compares against it to tell rotation from leaving
        // the screen.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    /**
     * Creates each dialog once; onPrepareDialog fills it every time it is shown. The info dialog's
     * OK button and its cancel listener both clear showingTrackInfo so the state is not saved as
     * open. Cancelling the progress dialog cancels the running fetch and removes the dialog so it
     * is created again next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case DIALOG_PROGRESS: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // With no task running, cancelling just closes the dialog and the pending
                        // item stays set.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                break;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    /**
     * Inflates the options menu, shows share as an action with its icon or removes it, and keeps
     * the refresh item only for expandable playlists. A spinner request made before the menu
     * existed is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if (shareMenuEnabled) {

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

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * A delayed ad signal loads the content ad into the same container used in onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, findViewById(R.id.contentAdLayout), AdSettings.AdPlacement.CONTENT);
    }

    /**
     * Stops playback unless the activity is only being recreated, cancels any info fetch, and
     * drops the service reference. The unbind happens earlier, in onStop.
     */
    @Override
    public void onDestroy() {
        /**
         * Stop playback unless the activity is only being
         * recreated for a configuration change.
         */

        if (audioService != null) {
            if (!configurationChanging) {
                if (audioService.isPlaying()) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
        }
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles toolbar actions. A repeat mode entry is handled only when a playlist exists;
     * otherwise the item goes to super.
     */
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
                // The scroll position is saved before expanding so setupAdapter can restore it
                // when the new list arrives.
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.share: {
                String nowPlayingText = "";
                // Share text comes from the service's now-playing text, unless that equals the
                // no_track string, followed by the current item's uri when it may be shared.
                // Without a current service track, the activity's current item is used. If both
                // give nothing, "listening to" plus the app name is used.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.shouldShareUri()) {
                            if (nowPlayingText.length() > 0) {
                                nowPlayingText += " ";
                            }
                            nowPlayingText += currentItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = getNowPlayingText(playlist.getCurrentItem());

                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to,
                            AppName.getString(this, appNameId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Stops playback when the activity leaves the screen while playing, unless the display
     * rotation differs from the one recorded in onCreate. Example: created at ROTATION_0 and
     * paused at ROTATION_90, playback continues. configurationChanging is reset here because
     * onRetainCustomNonConfigurationInstance runs after onPause, so a real recreation still
     * reaches onDestroy with it set.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (audioService != null && audioService.isPlaying()) {
            /**
             * Stop playback unless the display rotation has changed.
             */

            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                if (lastRotation == rotation) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
        }
        saveScrollPosition();
        configurationChanging = false;
    }

    /**
     * For DIALOG_TRACK_INFO, fills each section or hides its heading, divider and text when the
     * value is empty; a missing title shows the track_has_no_title string. For DIALOG_PROGRESS,
     * starts the fetch for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView textView;
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String text = (trackTitle != null && trackTitle.length() > 0 ? trackTitle :
                            getString(R.string.track_has_no_title));
                    textView.setText(text);
                }
                View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out; before layout the view has no height to scroll through.
                            scrollView.post(new Runnable() { // Necessary
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_PROGRESS) {
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // Live streams get the stream info task, unless their uri is the last one that
                // failed. In that case the dialog opens at once with empty stream data.
                if (item.sourceType.isLiveStream()) {
                    /**
                     * If last error was the same as current track,
                     * then assume that shoutcast info failed previously too.
                     * Otherwise, try to get shoutcast info in case it's a streaming url.
                     */

                    boolean tryShoutcast = isDifferentFromLastError(item.uri);
                    if (tryShoutcast) {
                        /**
                         * Try to get shoutcast info.
                         */

                        pendingTrackInfoItem = item;
                        ShoutcastInfoTask.Callback listener = new ShoutcastInfoTask.Callback() {
                            @Override
                            public void onInfo(ShoutcastInfo shoutcast) {
                                showTrackInfo(item, shoutcast);
                            }

                            @Override
                            public void onError(String url, int errorCode) {
                                // Only codes -3 and -1 mark the stream as failed, so a later
                                // request for it skips the fetch; other codes change nothing here.
                                switch (errorCode) {
                                    case -3:
                                    case -1: {
                                        lastFailedStreamUri = url;
                                        break;
                                    }
                                }
                            }
                        };
                        ShoutcastInfoTask shoutcastInfoTask = new ShoutcastInfoTask(listener);
                        this.trackInfoTask = shoutcastInfoTask;
                        shoutcastInfoTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    /**
                     * Try to get Android metadata.
                     */

                    pendingTrackInfoItem = item;
                    TrackInfoCallback callback
                            = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo trackInfo) {
                            Audio63799.this.removeDialog(DIALOG_PROGRESS);
                            pendingTrackInfoItem = null;

                            trackTitle = item.title;
                            if (trackInfo != null) {
                                trackArtist = trackInfo.artist;
                                trackAlbum = trackInfo.album;
                                trackYear = trackInfo.year;
                            } else {
                                trackArtist = "";
                                trackAlbum = "";
                                trackYear = "";
                            }
                            trackShoutcast = "";
                            trackDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            trackInfoTask = null;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };

                    // Assets are opened through the AssetManager, with the playlist's asset folder
                    // prefixed when set. Example: folder "sounds" and uri "a.mp3" give
                    // "sounds/a.mp3". Other uris are fetched by RemoteInfoTask.
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        trackInfoTask = assetInfoTask;
                        try {
                            String filename = item.uri;
                            String assetFolder = playlist != null ? playlist.assetFolder : null;
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                filename = assetFolder + "/" + filename;
                            }
                            assetInfoTask.execute(getAssets().openFd(filename));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_PROGRESS);
                                        pendingTrackInfoItem = null;
                                        trackInfoTask = null;
                                        trackTitle = item.title;
                                        trackArtist = "";
                                        trackAlbum = "";
                                        trackYear = "";
                                        trackShoutcast = "";
                                        trackDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(item.uri);
                    }
                }
            } else {
                // With no pending item there is nothing to fetch, so the progress dialog is
                // removed and an error toast is shown.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_PROGRESS);
                            String message = getString(R.string.unable_to_get_track_info);
                            Toast.makeText(Audio63799.this, message, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the repeat submenu entry that matches the current mode, read from the preference
     * first, each time the menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.RepeatMode repeatMode;
        MenuItem item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                repeatMode = getRepeatMode();
                int itemId;
                // Each mode checks its own entry.
                switch (repeatMode) {
                    case ONE_TRACK: {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        itemId = R.id.repeat_mode_off;
                        break;
                    }
                }
                MenuItem subItem = subMenu.findItem(itemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * On a grant, runs setAsSound for the stored track with the type matching the request code. An
     * empty grantResults, as when the request is interrupted, counts as a denial. The pending
     * fields are cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_RINGTONE: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_PERMISSION_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_PERMISSION_ALARM_SOUND: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For expandable playlists, reacts to the manager's saved status when the activity comes back
     * from stopped: EXPANDED runs expansion again and SAVED reloads the file; other statuses do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        /**
         * Expand list of audio files if needed.
         */

        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Audio63799_PlaylistManager.readStatus(
                    this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Reloads a saved playlist only if it is younger than one day; an
                // EXPANDED status instead re-runs the expansion so the result gets saved.
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Runs only when the activity is being recreated, so setting the flag here lets onDestroy keep
     * playback going.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info dialog's content and scroll, the pending item only when non-null, the last
     * failing stream uri, the spinner flags, the expandable flag and the status text. onCreate
     * reads back the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastFailedStreamUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // no scroll key is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);

    }

    /**
     * Reads the playback type preference, binds the soundboard service once per start/stop cycle,
     * and registers the three local receivers. Each receiver is registered only if onStop has
     * cleared it.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlaybackType(this);

        // bindRequested keeps an unfinished bind from being started a second time.
        if (serviceBound == false && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent(SoundboardService.ACTION_START,
                    null,
                    this,
                    SoundboardService.class);
            intent.putExtra(
                    AudioService.EXTRA_PLAYER_TYPE,
                    1);

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // The audio receiver listens for state, now-playing text, position, track change and
            // error broadcasts in the default category.
            IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
            filter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(AudioService.BROADCAST_POSITION_CHANGED);
            filter.addAction(AudioService.BROADCAST_TRACK_CHANGED);
            filter.addAction(AudioService.BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }

        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
            filter.addAction(SetRingtoneService.BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            // The playlist receiver covers loaded, not loaded, saved, expanded and error results
            // from the manager.
            IntentFilter filter = new IntentFilter("com.mivorio.dev449071.app469452.Audio63799.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev449071.app469452.Audio63799.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev449071.app469452.Audio63799.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev449071.app469452.Audio63799.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev449071.app469452.Audio63799.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    @Override
    public void onStop() {
        /**
         * Initiate save of playlist for caching if needed.
         */

        super.onStop();
        // An expandable list is written now, unless a save or an expansion is under way, so the next
        // start can load it within the one-day window.
        if (playlistExpandable &&
                !Audio63799_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // A sync still running is cancelled so onPostExecute does not touch the adapter after the
        // stop.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds whenever a bind was requested, connected yet or not. bindRequested is reset only
        // alongside unbind, so a bind still pending is not started twice.
        if (bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // View references are dropped so they are looked up again after the next start; the
        // spinner is stopped and its deferred flag cleared.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int statusBarColor) {
        // -1 means no color was extracted, so the previous toolbar color is kept.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
        }
    }

    /**
     * Called when the user leaves by choice, for example with Home. Stops playback unless a
     * configuration change is in progress.
     */
    @Override
    protected void onUserLeaveHint() {
        /**
         * Stop playback unless the activity is only being
         * recreated for a configuration change.
         */

        if (audioService != null) {
            if (!configurationChanging) {
                if (audioService.isPlaying()) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        // Supplies the layout the base activity installs.
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast unless the service is playing this activity's playlist. A state
     * change redraws the list, a position update moves the seek bar and time label, and an error
     * message is shown in the title view. Now-playing text and track changes cause no update here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            boolean stateUpdate = AudioService.BROADCAST_STATE_CHANGED.equals(action);

            if (stateUpdate) {
                String status = intent.getStringExtra(AudioService.EXTRA_STATE);
                int playerType = intent.getIntExtra(AudioService.EXTRA_PLAYER_TYPE, 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (AudioService.BROADCAST_POSITION_CHANGED.equals(action)) {
                /**
                 * Handle progress update.
                 */

                if (seekBar != null) {
                    // A missing seek position extra reads as 0.
                    int seekPosition = intent.getIntExtra(AudioService.EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(seekPosition);
                    if (currentTimeView == null) {
                        currentTimeView = findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormat.format(seekPosition));
                    }
                }
            } else if (AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                return;
            } else if (!AudioService.BROADCAST_TRACK_CHANGED.equals(action)
                    && AudioService.BROADCAST_ERROR.equals(action)) {
                String message = intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE);
                if (message != null) {
                    showTrackTitle(message);
                }
            }
        }
    }

    /**
     * Applies the playlist manager's results to the activity. A loaded or expanded list replaces
     * the activity's playlist, takes the saved repeat and shuffle modes, is reconciled with the
     * service and shown. A failed load starts an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean playAfterLoad = false;

            if ("com.mivorio.dev449071.app469452.Audio63799.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                /**
                 * Use the loaded playlist if it's compatible with the UI/resource playlist,
                 * and if service floats or defers to the UI playlist.
                 */

                if (audioService != null) {
                    // Decided before the playlist field is replaced, so it compares the service's
                    // list with the activity's old list. The new list is pushed to the service
                    // only if the service had none or followed the old one.
                    if (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSameAs(playlist)) {
                        playAfterLoad = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist current = Audio63799_PlaylistManager.getCurrentPlaylist();
                if (current != null) {
                    playlist = current;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setCurrentPlaylistFromLoad(playlist);
                    setupAdapter();
                    // A loaded list is saved again at once, so the stored copy carries the current
                    // modes.
                    savePlaylist();

                    if (playAfterLoad) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.mivorio.dev449071.app469452.Audio63799.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                /**
                 * Request list download.
                 */

                expandPlaylist();
            } else if ("com.mivorio.dev449071.app469452.Audio63799.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for a load, but without saving here, because the expansion was
                // requested with SAVE_AFTER_EXPANDING.
                if (audioService != null) {
                    if (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSameAs(playlist)) {
                        playAfterLoad = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist current = Audio63799_PlaylistManager.getCurrentPlaylist();
                if (current != null) {
                    playlist = current;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setCurrentPlaylistFromLoad(playlist);
                    setupAdapter();

                    if (playAfterLoad) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                /**
                 * Removes the refresh progress indicator.
                 */

                stopRefreshProgress();
            } else if (!"com.mivorio.dev449071.app469452.Audio63799.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev449071.app469452.Audio63799.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is parsed with valueOf, which throws for a name that matches no
                // PlaylistStatus. Only ERROR_EXPANDING stops the spinner.
                String statusName = intent.getStringExtra("com.mivorio.dev449071.app469452.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshProgress();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!SetRingtoneService.BROADCAST_RINGTONE_SET.equals(action)) {
                SetRingtoneService.BROADCAST_ERROR.equals(action);
            }
        }
    }

    /**
     * Background pass that reconciles each playlist item's cache record with the files on disk and
     * with the service's playback state. It returns true when anything changed, and onPostExecute
     * then redraws the list unless the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio63799 activity;

        @Override
        protected final void onCancelled() {}

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean needRefresh = false;

            // Nothing is checked without a playlist and a cache service, and the result stays
            // false.
            if (activity.playlist != null && activity.cacheService != null) {
                int count;
                boolean cacheEnabled = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                // When the service is bound and playing this playlist, its current item is
                // compared with each row; otherwise AudioItem.empty() stands for the playing item,
                // so no row counts as playing.
                if (activity.audioService != null) {
                    boolean playInProgress = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem nowPlayingItem = (playInProgress ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    count = activity.playlist.size();
                    // The loop checks isCancelled() before each item so that onStop's cancel ends
                    // the walk early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean isPlaying = AudioItem.isSameTrack(item, nowPlayingItem);
                        if (activity.cacheService.hasCacheItem(uri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            // An item marked cached loses the mark when its file is missing, or
                            // whenever caching is disabled, because fileExists stays false.
                            if (cacheItem.cached) {
                                boolean fileExists = false;
                                if (cacheEnabled) {
                                    String filename = cacheItem.fileName;
                                    fileExists =
                                            activity.cacheService != null &&
                                                    filename != null &&
                                                    filename.length() > 0 &&
                                                    new File(activity.cacheService.getFilePath(filename)).exists();
                                }
                                if (!fileExists) {
                                    activity.cacheService.setItemFlag(uri, false);
                                    needRefresh = true;
                                }
                            } else {
                                // An unmarked item whose status is DOWNLOADED is marked cached if
                                // its file exists, or reset to NONE if not; both cases count as a
                                // change.
                                if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (cacheEnabled) {
                                        String filename = cacheItem.fileName;
                                        fileExists =
                                                activity.cacheService != null &&
                                                        filename != null &&
                                                        filename.length() > 0 &&
                                                        new File(activity.cacheService.getFilePath(filename)).exists();
                                    }
                                    if (fileExists) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    needRefresh = true;
                                }
                            }
                            CacheItem.CacheStatus status = cacheItem.status;
                            // With auto-download on, a QUEUED item starts downloading if it is
                            // cacheable and not a live stream.
                            if (autoDownload &&
                                    status == CacheItem.CacheStatus.QUEUED) {
                                if (item.isCacheable()) {
                                    if (!item.sourceType.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                }
                            } else if (status == CacheItem.CacheStatus.PLAYING ||
                                    status == CacheItem.CacheStatus.STREAMING) {
                                if (!playInProgress || !isPlaying) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    needRefresh = true;
                                }
                            }
                        }
                        // The current track's status follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused. Any other state leaves it as it is.
                        if (playInProgress && isPlaying) {
                            if (activity.audioService.isPlaying()) {
                                boolean streaming = activity.audioService.isStreaming();
                                activity.cacheService.setItemStatus(
                                        uri,
                                        (streaming ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING));
                                needRefresh = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.PAUSED);
                                needRefresh = true;
                            }
                        }
                    }
                } else {
                    // Without a bound service only the file checks run, and playback statuses are
                    // left as they are.
                    count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (activity.cacheService.hasCacheItem(uri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            if (cacheItem.cached) {
                                boolean fileExists = false;
                                if (cacheEnabled) {
                                    String filename = cacheItem.fileName;
                                    fileExists =
                                            activity.cacheService != null &&
                                                    filename != null &&
                                                    filename.length() > 0 &&
                                                    new File(activity.cacheService.getFilePath(filename)).exists();
                                }
                                if (!fileExists) {
                                    activity.cacheService.setItemFlag(uri, false);
                                    needRefresh = true;
                                }
                            } else {
                                if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (cacheEnabled) {
                                        String filename = cacheItem.fileName;
                                        fileExists =
                                                activity.cacheService != null &&
                                                        filename != null &&
                                                        filename.length() > 0 &&
                                                        new File(activity.cacheService.getFilePath(filename)).exists();
                                    }
                                    if (fileExists) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    needRefresh = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return needRefresh;
        }

        @Override
        protected final void onPostExecute(Object taskResult) {
            // The background result is always a Boolean, so this cast holds; a cancelled task
            // skips the redraw.
            boolean result = (Boolean) taskResult;
            if (isCancelled()) {
                return;
            }
            if (result == true) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}

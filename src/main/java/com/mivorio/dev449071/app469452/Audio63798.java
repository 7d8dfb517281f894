/*
 * Shows a list of audio tracks and controls their playback through a bound audio service, with
 * per-track menu actions for setting system sounds, sharing, caching and showing track details. In
 * onCreate the list is either read straight from resource arrays or, when the arrays are
 * expandable, loaded or expanded by Audio63798_PlaylistManager, which replies through local
 * broadcasts handled by PlaylistManagerReceiver. onStart binds the player service and registers
 * three receivers, and onStop saves the list, unbinds and unregisters them, so both exist only
 * between those two calls. The playlist field is shared with the service: playTrack, onClick,
 * syncServicePlaylist and the receivers hand it over, and a requested auto-play starts only once
 * both the list and the service are present. The track details dialog and the ringtone permission
 * flow keep their progress in fields that onSaveInstanceState writes out and onCreate reads back.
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

public class Audio63798
extends MivorioActivity
implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {
    private static boolean sFirstLaunch = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the "material"
     * theme is available.
     */
    private static MivorioActivity.ThemeChecker sParentChecker = new MivorioActivity.ThemeChecker();
    /**
     * Taken from the binder in playerConnection and set to null in onDestroy, so it can be null
     * before the bind completes and after destruction; code checks it before calling into it.
     */
    private AudioService audioService;
    /**
     * Each receiver field is set in onStart and unregistered and cleared in onStop; the null
     * checks in onStart keep at most one registration per receiver.
     */
    private AudioServiceReceiver playbackReceiver;
    /**
     * Set by cacheConnection when the cache service connects and cleared when it disconnects.
     */
    private boolean cacheBound;
    /**
     * When null, cache actions in onContextItemSelected fall back to starting AudioCacheService
     * with an intent instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained once in onCreate; onStart and onStop use it to register and unregister the
     * receivers.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop, so a sync never outlives the visible screen.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated in onCreateDialog for dialog 2 and kept here, because onPrepareDialog and
     * onSaveInstanceState both look up child views inside it.
     */
    private View trackInfoView;
    /**
     * trackInfoScrollY and the trackInfo* strings below hold the contents of the details dialog.
     * They are filled by showTrackInfo or the info callbacks and written to the saved state, so
     * the dialog can be rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose details dialog 3 is fetching. It is saved as "GettingTrackInfo", and its
     * presence tells onCreate that a fetch was cut off by recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * The running details task. The progress dialog's cancel listener and onDestroy cancel it.
     */
    BaseInfoTask pendingTask;
    /**
     * Written by ShoutcastInfoTask's error callback. volatile makes that write visible to
     * whichever thread reads it next. A later details request for the same URI skips the network
     * and shows empty stream info.
     */
    volatile String lastFailedStreamUri;
    /**
     * True when the track arrays are expandable. It decides whether onStop saves the list and
     * whether onRestart reloads or expands it.
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 plays as soon as both the playlist and the service are present. onCreate
     * resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * Set by onRetainCustomNonConfigurationInstance, which runs during a configuration change
     * before onDestroy, and cleared in onPause. While it is true, onDestroy and onUserLeaveHint
     * leave playback running.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item. It stays null until the options menu is built with the refresh
     * entry kept.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show refresh progress made before the menu item existed.
     * onCreateOptionsMenu honours it, and it is kept in the saved state.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh entry. It is set for expandable lists.
     */
    private boolean refreshNeeded;
    /**
     * True while the details dialog is meant to be visible. Both buttons of the dialog clear it,
     * and it is saved so the dialog can be shown again after recreation.
     */
    boolean showingTrackInfo;
    /**
     * The list shown by the adapter and handed to the service. It is replaced whole when the
     * manager delivers a loaded or expanded list.
     */
    private Playlist playlist;
    /**
     * Dropped when the cache service disconnects.
     */
    private AudioCacheTask loadTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    /**
     * Last toolbar swatch colour; -1 swatches are ignored.
     */
    private int toolbarColor;
    /**
     * Last status line shown in the title view. It is saved and shown again in onCreate.
     */
    private String statusText;
    /**
     * -1 means the app name resource has not been looked up yet; onCreate fills it in once.
     */
    int appNameId = -1;
    /**
     * 1 stands for ringtone, 2 for notification and 3 for alarm, with -1 meaning no request.
     * Together with pendingPermissionItem, which holds the list position, it carries a set-sound
     * request across the settings page and the permission dialogs.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionItem = -1;
    /**
     * Re-read from PodcastPreferences in each onStart.
     */
    private PlaybackType playbackType = PlaybackType.STREAM;
    /**
     * Created on first use by setRepeatMode and reused afterwards.
     */
    private Toast toast = null;
    private int defaultFlagA = -536870913;
    private int defaultFlagB = -536870913;
    /**
     * serviceBound is true once connected. serviceBinding is true from the bind call until onStop
     * unbinds.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Each flag gates one entry in the track context menu and the matching branch in
     * onContextItemSelected.
     */
    private boolean ringtoneOptionEnabled = true;
    private boolean notificationOptionEnabled = true;
    private boolean alarmOptionEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share action.
     */
    private boolean shareMenuEnabled = true;
    /**
     * The blinker flips this on each tick to alternate the time label between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Constructed with the looper of the thread that creates the activity, which is the main
     * thread. The details callbacks post through it to touch dialogs.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Display rotation recorded in onCreate. onPause compares the current rotation against it.
     */
    private int initialRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra, with -1 meaning none. It is consumed by
     * onServiceConnected or refreshList, whichever runs with both the list and the service
     * present.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the player service bound in onStart or playTrack. It syncs the service's list with
     * this screen's list and then runs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder wraps a reference to the service. The check below also covers a null
            // result, so nothing further happens without a service.
            Audio63798.this.audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            Audio63798.this.serviceBound = true;
            // Without a playlist there is nothing to hand over yet. refreshList runs the same
            // auto-play check once the list arrives.
            if (Audio63798.this.playlist == null || Audio63798.this.audioService == null) {
                return;
            }
            Playlist servicePlaylist = Audio63798.this.audioService.getPlaylist();
            // An idle service, with no list or an empty one, takes this screen's list without
            // starting playback.
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                Audio63798.this.audioService.setPlaylist(Audio63798.this.playlist);
                Audio63798.this.audioService.playerType = 1;
                Audio63798.this.audioService.setAutoPlay(false);
            } else if (Audio63798.this.playlist.isSameAs(servicePlaylist)) {
                Audio63798.this.playlist = servicePlaylist;
                Audio63798.this.audioService.playerType = 1;
                Audio63798.this.audioService.setAutoPlay(false);
                PlaylistAdapter adapter = (PlaylistAdapter)Audio63798.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(servicePlaylist);
                }
            }
            // Auto-play plays only if the service is stopped, or is paused on another list. A
            // track already playing, or paused on this list, is not restarted. The request is
            // consumed whether or not it played.
            if (Audio63798.this.autoPlayTrack >= 0) {
                if (Audio63798.this.audioService.isStopped() || Audio63798.this.audioService.isPaused() && !Audio63798.this.playlist.isSameAs(Audio63798.this.audioService.getPlaylist())) {
                    Audio63798.this.playTrack(Audio63798.this.autoPlayTrack);
                }
                Audio63798.this.autoPlayTrack = -1;
                Audio63798.this.autoPlayPending = false;
            } else if (Audio63798.this.autoPlayPending) {
                Audio63798.this.playTrack(0);
                Audio63798.this.autoPlayPending = false;
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Audio63798.this.serviceBound = false;
        }
    };

    /**
     * Receives the audio cache service. It makes audio_cache.dat the current cache and then passes
     * this screen's own cache file name to loadAndMerge.
     */
    private ServiceConnection cacheConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Audio63798.this.cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            Audio63798.this.cacheBound = true;
            Audio63798.this.cacheService.setCurrentCache("audio_cache.dat");
            Audio63798.this.cacheService.loadAndMerge("Audio63798_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Audio63798.this.cacheBound = false;
            // The load task is dropped together with the service it belonged to.
            Audio63798.this.loadTask = null;
        }
    };

    // Toggles the visibility of the current time label.
    private Blinker blinkTask = new Blinker(new Runnable(){

        @Override
        public final void run() {
            if (Audio63798.this.currentTimeView != null) {
                if (Audio63798.this.blinkVisible) {
                    // INVISIBLE keeps the label's space, so the
                    // layout does not jump while the label blinks.
                    Audio63798.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio63798.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio63798.this.blinkVisible = !Audio63798.this.blinkVisible;
            }
        }
    });

    /**
     * Polls the service for the play position and updates the seek bar and time label. While the
     * service reports playing, it reposts itself one second later, so the loop ends by itself once
     * playback stops. A position of -1 is written to the bar unchanged and shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable(){

        @Override
        public final void run() {
            if (Audio63798.this.audioService != null && Audio63798.this.seekBar != null) {
                int position = Audio63798.this.audioService.getCurrentPosition();
                if (position != -1) {
                    Audio63798.this.seekBar.setProgress(position);
                    Audio63798.this.showCurrentTime(TimeFormat.format(position));
                } else {
                    Audio63798.this.seekBar.setProgress(position);
                    Audio63798.this.showCurrentTime("0:00");
                }
                if (Audio63798.this.audioService.isPlaying()) {
                    Audio63798.this.seekBar.postDelayed(Audio63798.this.progressUpdater, DateUtils.SECOND_IN_MILLIS);
                }
            }
        }
    };

    /**
     * Asks the playlist manager to expand the track arrays into a full list. A playlist built here
     * without tracks, carrying this screen's id, modes and class name, is handed over through the
     * static setCurrentPlaylist. The four array resource ids go in the intent. The result arrives
     * as PLAYLIST_EXPANDED at PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev449071.app469452.Audio63798.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio63798_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        // The id must be the same one used in onCreate. Playlist.isSameAs() compares playlists
        // built by different paths, and a different id would stop the service's list from being
        // recognised as this screen's list.
        builder.id = "Audio63798/playlist_1";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.managerClass = this.getClass().getName();
        // The playlist travels through a static setter, not in the intent; only resource ids and
        // flags are intent extras.
        Audio63798_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev449071.app469452.PlaylistManager.extra.FILES_RES_ID", R.array.Audio63798_track_files);
        intent.putExtra("com.mivorio.dev449071.app469452.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio63798_track_titles);
        intent.putExtra("com.mivorio.dev449071.app469452.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio63798_track_descriptions);
        intent.putExtra("com.mivorio.dev449071.app469452.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio63798_track_types);
        intent.putExtra("com.mivorio.dev449071.app469452.PlaylistManager.extra.FILENAME", "Audio63798_playlist.json");
        intent.putExtra("com.mivorio.dev449071.app469452.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // If the menu is not built yet, this only records the request, and onCreateOptionsMenu
        // shows the progress later.
        this.showRefreshProgress();
    }

    /**
     * Starts a LOAD of the saved JSON list and passes maxAge in milliseconds. Results come back as
     * PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which PlaylistManagerReceiver answers with
     * expandPlaylist. onCreate passes one day, or 0 while the details dialog is shown or being
     * restored; onRestart passes one day.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev449071.app469452.Audio63798.PlaylistManager.action.LOAD", null, this, Audio63798_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev449071.app469452.PlaylistManager.extra.FILENAME", "Audio63798_playlist.json");
        intent.putExtra("com.mivorio.dev449071.app469452.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Points the list view at the current playlist, restores the saved scroll position and then
     * runs the pending auto-play check. That check needs the service. onServiceConnected runs the
     * same check but needs the playlist. Between them, whichever of list and service arrives
     * second starts the playback.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            // The activity acts as the adapter's click and context-menu listener, which routes row
            // taps to onTrackClick and long presses to onCreateTrackContextMenu.
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio63798);
            this.recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        // Runs after the adapter holds the new list, so the stored index refers to the new rows.
        this.restoreScrollPosition();
        if (this.playlist == null || this.audioService == null) {
            return;
        }
        // Same rule as in onServiceConnected: play only when the service is stopped, or paused on
        // a different list.
        if (this.autoPlayTrack >= 0) {
            boolean onThisPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || this.audioService.isPaused() && !onThisPlaylist) {
                this.playTrack(this.autoPlayTrack);
            }
            this.autoPlayTrack = -1;
        } else {
            // Nothing is pending, so the method returns here.
            if (!this.autoPlayPending) {
                return;
            }
            boolean onThisPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || this.audioService.isPaused() && !onThisPlaylist) {
                this.playTrack(0);
            }
        }
        this.autoPlayPending = false;
    }

    /**
     * Builds the share text: the "listening to" string formatted with the title, any artist, album
     * and year in brackets, and the URI when the item asks for it. Example: title "Song", artist
     * "A", no album, year "1999" gives "Song (A, 1999)"; with shouldShareUri true and URI u, it
     * becomes "Song (A, 1999) u". A null item gives the string formatted with an empty value.
     */
    private String describeItem(AudioItem item) {
        String mediaInfo = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                mediaInfo = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                boolean shareUri = item.shouldShareUri();
                // Brackets appear only when at least one of the three parts is non-empty. Commas
                // join whichever parts are present, in the order artist, album, year.
                if (hasArtist || hasAlbum || hasYear) {
                    mediaInfo = mediaInfo + " (";
                    if (hasArtist) {
                        mediaInfo = mediaInfo + artist;
                        if (hasAlbum) {
                            mediaInfo = mediaInfo + ", " + album;
                        }
                        if (hasYear) {
                            mediaInfo = mediaInfo + ", " + year;
                        }
                    } else if (hasAlbum) {
                        mediaInfo = mediaInfo + album;
                        if (hasYear) {
                            mediaInfo = mediaInfo + ", " + year;
                        }
                    } else if (hasYear) {
                        mediaInfo = mediaInfo + year;
                    }
                    mediaInfo = mediaInfo + ")";
                }
                if (shareUri) {
                    if (mediaInfo.length() > 0) {
                        mediaInfo = mediaInfo + " ";
                    }
                    mediaInfo = mediaInfo + item.uri;
                }
            } else {
                // Without a title only the URI is used, whatever shouldShareUri says.
                String stream = item.uri;
                if (stream != null && stream.length() > 0) {
                    mediaInfo = item.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, new Object[]{mediaInfo});
    }

    /**
     * Stores the text so onSaveInstanceState keeps it. The view is looked up lazily because onStop
     * and playTrack drop the cached reference.
     */
    private void showStatusText(String statusText) {
        this.statusText = statusText;
        if (this.titleView == null) {
            this.titleView = this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(statusText);
        }
    }

    /**
     * Looks up the time label lazily, as showStatusText does for the title view.
     */
    private void showCurrentTime(String timeString) {
        if (this.currentTimeView == null) {
            this.currentTimeView = this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeString);
        }
    }

    /**
     * Returns true only for a non-null value that differs from the last stored failed stream URI.
     * null always gives false, and so does a value equal to the stored one.
     */
    private boolean isNotLastFailedStream(String uri) {
        if (uri != null) {
            return !uri.equals(this.lastFailedStreamUri);
        }
        return false;
    }

    /**
     * False without a cache service or with a null or empty name. Otherwise true when a file
     * exists at the path the cache service gives for that name.
     */
    private boolean cacheFileExists(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Called by ShoutcastInfoTask's info callback, or directly with ShoutcastInfo.empty() for a
     * stream whose last lookup failed. The pending fields are cleared at once, and the dialog work
     * is posted to the main handler, which swaps the progress dialog for the details dialog.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo metadata) {
        this.pendingTask = null;
        this.pendingTrackItem = null;
        if (this.mainHandler != null) {
            this.mainHandler.post(new Runnable(){

                @Override
                public final void run() {
                    String EOL;
                    String status;
                    Audio63798.this.removeDialog(3);
                    // Missing metadata, or the very instance ShoutcastInfo.empty() returns, shows
                    // only the item's title and no stream section.
                    if (metadata == null || metadata == ShoutcastInfo.empty()) {
                        Audio63798.this.trackInfoTitle = item.title;
                        status = "";
                    } else {
                        // A non-empty song title goes two line breaks below the station title. For
                        // example, "Radio" and "Tune" give "Radio", a blank line, then "Tune".
                        EOL = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            Audio63798.this.trackInfoTitle = item.title + EOL + EOL + metadata.getSongTitle();
                        } else {
                            Audio63798.this.trackInfoTitle = item.title;
                        }
                        // The stream section has one line each for online or offline (status
                        // non-zero means online), current and unique listeners, peak listeners,
                        // maximum listeners and bitrate.
                        status = Audio63798.this.getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + EOL + Audio63798.this.getString(R.string.metadata_current_listeners, new Object[]{metadata.currentListeners, metadata.uniqueListeners}) + EOL + Audio63798.this.getString(R.string.metadata_peak_listeners, new Object[]{metadata.peakListeners}) + EOL + Audio63798.this.getString(R.string.metadata_max_listeners, new Object[]{metadata.maxListeners}) + EOL + Audio63798.this.getString(R.string.metadata_bitrate, new Object[]{metadata.bitrate});
                    }
                    // Stream lookups carry no tag data, so these are cleared to keep an earlier
                    // track's values from showing; onPrepareDialog hides empty sections.
                    Audio63798.this.trackInfoArtist = "";
                    Audio63798.this.trackInfoAlbum = "";
                    Audio63798.this.trackInfoYear = "";
                    Audio63798.this.trackInfoShoutcast = status;
                    Audio63798.this.trackInfoDescription = item.description;
                    // A new dialog always opens scrolled to the top.
                    Audio63798.this.trackInfoScrollY = 0;
                    Audio63798.this.showingTrackInfo = true;
                    // onPrepareDialog(2) then fills the views from the fields set above.
                    Audio63798.this.showDialog(2);
                    Audio63798.this.isNotLastFailedStream(item.uri);
                }
            });
        }
    }

    private static String getAnalyticsEvent() {
        String short_name = "Soundboard";
        return short_name.toLowerCase() + "_event";
    }

    // Hands the new playlist to the service, keeping the service's current track selected in it.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service or no new playlist, nothing is handed over. When the service has no
        // playlist yet, the new one is set directly, with no index or player-type carry-over.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.checkState() runs before the comparison below.
                Playlist.checkState();
                // If the service already holds the very same instance as this screen, its index is
                // already right and only the player type is copied.
                if (!servicePlaylist.isIdenticalTo(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only if it still points at the item the
                    // service is playing. Otherwise the playing item is searched in the new list,
                    // by item first and then by URI. Example: service at index 4 and playing X,
                    // with X at index 4 in its list, keeps 4. With the index at -1, and X found at
                    // 2 in the new list, 2 is used.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem current = this.audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOfItem(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new list's own index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Carries the player type over to the new list, so replacing the playlist
                // does not lose it.
                newPlaylist.playerType = this.audioService.getPlayerType();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 1;
        }
    }

    @Override
    public final void onTrackClick(int position) {
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        Audio63798.getAnalyticsEvent();
        this.getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Devices without telephony get no ringtone entry.
            if (this.ringtoneOptionEnabled && this.isPhoneCapable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationOptionEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmOptionEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareOptionEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio63798_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio63798_activity_title);
        this.recyclerView = this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // The app name resource id is looked up only once per instance.
        if (this.appNameId == -1) {
            this.appNameId = AppName.getResourceId(this);
        }
        boolean restoringTrackInfo;
        // A pending track item means a details fetch was cut off by recreation, so the details
        // dialog counts as being restored as well.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastFailedStreamUri = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.showStatusText(this.statusText);
            }
            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        // A track index passed by the launching intent is played once the list and the service are
        // both ready.
        Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // When the manager is already loading or expanding, no new request is sent, because its
        // broadcast will deliver the list. Only an expand shows the progress indicator again.
        if (!Audio63798_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio63798_track_types, R.array.Audio63798_track_files);
            if (this.playlistExpandable) {
                // Expandable lists get the refresh menu entry.
                this.refreshNeeded = true;
                // While the track info dialog is up or being restored,
                // 0 is passed instead of one day.
                long maxAge = !this.showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;
                this.loadPlaylist(maxAge);
            } else {
                // Non-expandable arrays are read into a playlist with the same id that
                // expandPlaylist uses and shown at once, without the manager.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = "Audio63798/playlist_1";
                Playlist.Builder loaded = builder.loadTracks(this, R.array.Audio63798_track_files, R.array.Audio63798_track_titles, R.array.Audio63798_track_descriptions, R.array.Audio63798_track_types);
                loaded.source = Playlist.PlaylistSource.MANUAL;
                loaded.shuffleMode = this.getShuffleMode();
                loaded.repeatMode = this.getRepeatMode();
                loaded.managerClass = this.getClass().getName();
                this.playlist = loaded.build();
                this.refreshList();
            }
        } else {
            // On a fresh start the expandable flags are computed here; after recreation they come
            // from the saved bundle read above.
            if (savedInstanceState == null) {
                boolean expandable = Playlist.isExpandable(this, R.array.Audio63798_track_types, R.array.Audio63798_track_files);
                this.playlistExpandable = expandable;
                this.refreshNeeded = expandable;
            }
            if (Audio63798_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        }
        // The hardware volume keys control media volume on this
        // screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, this.findViewById(R.id.contentAdLayout), AdSettings.AdPlacement.CONTENT);
        // The rotation is recorded so that onPause can tell a pause with the same rotation apart
        // from one where the rotation has changed.
        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.initialRotation = display.getRotation();
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is the track info dialog. Each section (artist, album, year, stream status,
        // description) is shown only when its text is non-empty, and its heading and divider are
        // hidden with it.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView text = this.trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    text.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }
                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View divider = this.trackInfoView.findViewById(R.id.artist_line);
                text = this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.album_heading);
                divider = this.trackInfoView.findViewById(R.id.album_line);
                text = this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                divider = this.trackInfoView.findViewById(R.id.year_line);
                text = this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = this.trackInfoView.findViewById(R.id.shoutcast_line);
                text = this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.description_heading);
                divider = this.trackInfoView.findViewById(R.id.description_line);
                text = this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // The saved offset is applied in a posted runnable, so it runs after the
                        // new text has been laid out.
                        final ScrollView scroller = this.trackInfoView.findViewById(R.id.scrollview);
                        if (scroller != null) {
                            scroller.post(new Runnable(){

                                @Override
                                public final void run() {
                                    scroller.scrollTo(0, Audio63798.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                return;
            }
        }
        // Dialog 3 is the progress dialog. Preparing it starts the details fetch for
        // pendingTrackItem. Live streams use ShoutcastInfoTask unless their URI is the last one
        // that failed. Asset tracks use AssetInfoTask and anything else uses RemoteInfoTask. With
        // no item, the dialog is removed and a toast is shown.
        if (id == 3) {
            final AudioItem trackItem = this.pendingTrackItem;
            if (trackItem != null) {
                if (trackItem.sourceType.isLiveStream()) {
                    // A stream whose last lookup failed skips the network and gets empty stream
                    // info right away.
                    if (this.isNotLastFailedStream(trackItem.uri)) {
                        this.pendingTrackItem = trackItem;
                        ShoutcastInfoTask shoutcastInfoTask = new ShoutcastInfoTask(new ShoutcastInfoTask.Callback(){

                            @Override
                            public final void onInfo(ShoutcastInfo metadata) {
                                Audio63798.this.showTrackInfo(trackItem, metadata);
                            }

                            @Override
                            public final void onError(String streamUrl, int errorCode) {
                                // Only error codes -3 and -1 are recorded; with other codes the
                                // next request tries the network again.
                                if (errorCode == -3 || errorCode == -1) {
                                    Audio63798.this.lastFailedStreamUri = streamUrl;
                                }
                            }
                        });
                        // Stored so the progress dialog's cancel listener and onDestroy can stop
                        // it.
                        this.pendingTask = shoutcastInfoTask;
                        shoutcastInfoTask.execute(new String[]{trackItem.uri});
                        return;
                    }
                    this.showTrackInfo(trackItem, ShoutcastInfo.empty());
                    return;
                }
                this.pendingTrackItem = trackItem;
                // Shared by the asset and remote tasks. A null TrackInfo leaves artist, album and
                // year empty, so those sections are hidden.
                TrackInfoCallback callback = new TrackInfoCallback(){

                    @Override
                    public final void onTrackInfo(TrackInfo trackInfo) {
                        Audio63798.this.removeDialog(3);
                        Audio63798.this.pendingTrackItem = null;
                        Audio63798.this.trackInfoTitle = trackItem.title;
                        if (trackInfo != null) {
                            Audio63798.this.trackInfoArtist = trackInfo.artist;
                            Audio63798.this.trackInfoAlbum = trackInfo.album;
                            Audio63798.this.trackInfoYear = trackInfo.year;
                        } else {
                            Audio63798.this.trackInfoArtist = "";
                            Audio63798.this.trackInfoAlbum = "";
                            Audio63798.this.trackInfoYear = "";
                        }
                        Audio63798.this.trackInfoShoutcast = "";
                        Audio63798.this.trackInfoDescription = trackItem.description;
                        Audio63798.this.trackInfoScrollY = 0;
                        Audio63798.this.showingTrackInfo = true;
                        Audio63798.this.pendingTask = null;
                        Audio63798.this.showDialog(2);
                    }
                };
                if (trackItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                    this.pendingTask = assetInfoTask;
                    try {
                        String resourcePath = trackItem.uri;
                        // Asset URIs are relative to the playlist's asset folder when one is set.
                        // For example, folder "sounds" and URI "a.mp3" open "sounds/a.mp3".
                        String assetPath = this.playlist != null ? this.playlist.assetFolder : null;
                        if (assetPath != null && !"".equals(assetPath)) {
                            resourcePath = assetPath + "/" + resourcePath;
                        }
                        assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(resourcePath)});
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        this.pendingTask = null;
                        this.pendingTrackItem = null;
                        if (this.mainHandler != null) {
                            this.mainHandler.post(new Runnable(){

                                @Override
                                public final void run() {
                                    Audio63798.this.removeDialog(3);
                                    Audio63798.this.pendingTrackItem = null;
                                    Audio63798.this.pendingTask = null;
                                    Audio63798.this.trackInfoTitle = trackItem.title;
                                    Audio63798.this.trackInfoArtist = "";
                                    Audio63798.this.trackInfoAlbum = "";
                                    Audio63798.this.trackInfoYear = "";
                                    Audio63798.this.trackInfoShoutcast = "";
                                    Audio63798.this.trackInfoDescription = trackItem.description;
                                    Audio63798.this.trackInfoScrollY = 0;
                                    Audio63798.this.showingTrackInfo = true;
                                    Audio63798.this.showDialog(2);
                                }
                            });
                        }
                    }
                } else {
                    RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                    this.pendingTask = remoteInfoTask;
                    remoteInfoTask.execute(new String[]{trackItem.uri});
                }
            } else if (this.mainHandler != null) {
                this.mainHandler.post(new Runnable(){

                    @Override
                    public final void run() {
                        Audio63798.this.removeDialog(3);
                        Toast.makeText(Audio63798.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id != 2) {
            if (id != 3) return super.onCreateDialog(id);
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(this.getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener(){

                @Override
                public final void onCancel(DialogInterface dialog) {
                    // Cancelling the progress stops the fetch and clears the pending item, so a
                    // later save does not restore a fetch that no longer exists.
                    if (Audio63798.this.pendingTask != null) {
                        Audio63798.this.pendingTask.cancel(true);
                        Audio63798.this.pendingTask = null;
                        Audio63798.this.pendingTrackItem = null;
                        Audio63798.this.removeDialog(3);
                    }
                }
            });
            return progress;
        }
        // The view is kept in a field so that onPrepareDialog and onSaveInstanceState can reach
        // its children.
        this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

            @Override
            public final void onClick(DialogInterface dialog, int which) {
                // Closing by OK or by cancel clears the flag, so the dialog is not shown again
                // after recreation.
                Audio63798.this.showingTrackInfo = false;
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener(){

            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio63798.this.showingTrackInfo = false;
            }
        }).create();
    }

    @Override
    protected boolean isParentReachable() {
        return sParentChecker.isThemeAvailable(this, "material");
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = this.findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout, AdSettings.AdPlacement.CONTENT);
    }

    @Override
    public void onDestroy() {
        if (this.audioService != null && !this.retainingConfig && this.audioService.isPlaying()) {
            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Audio63798_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the permission type passed to requestPermissions(). Type 3 maps to
        // RingtoneManager.TYPE_ALARM. grantResults can be empty when the request is interrupted,
        // which is treated as a denial.
        switch (requestCode) {
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
        }
        // The pending request is consumed whatever the result, so a denial does not leave a stale
        // request behind.
        this.pendingPermissionType = -1;
        this.pendingPermissionItem = -1;
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument.
     */
    private void showPermissionDialog(String dialogMessage, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(dialogMessage).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private boolean isPhoneCapable() {
        TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as phone-capable.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean canWriteSettings() {
        // Below API 23 writing system settings needs no runtime grant, so this is true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the position gives an
     * item, the item is not a live stream, and a ringtone is not being set on a device without
     * telephony. Each failed check shows a toast and returns. Otherwise SetRingtoneService gets
     * the item, the asset folder and the RingtoneManager type.
     */
    private void setRingtone(int position, int ringtoneType) {
        if (Audio63798.isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem audioClip = null;
                if (this.playlist.isValidIndex(position)) {
                    audioClip = this.playlist.getItem(position);
                }
                if (audioClip == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }
                // A live stream has no file to copy, so it cannot become a system sound.
                if (audioClip.sourceType.isLiveStream()) {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.ringtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!this.isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_ringtone_on_wifi), Toast.LENGTH_LONG).show();
                    return;
                }
                Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                serviceIntent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, audioClip);
                serviceIntent.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, this.playlist.assetFolder);
                serviceIntent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, ringtoneType);
                this.startService(serviceIntent);
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.ringtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the ringtone, notification and alarm types have a name. Any other value throws.
     */
    private String ringtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_ALARM: {
                return this.getString(R.string.alarm_sound);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return this.getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_RINGTONE: {
                return this.getString(R.string.ringtone);
            }
        }
        throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
    }

    /**
     * Remembers the request and explains why the settings permission is needed. The positive
     * button opens the system page. Request code 50 is checked in onActivityResult(). Any
     * other answer, or cancelling, drops the request.
     */
    private void requestSettingsPermission(final int newPermissionType, final int newPermissionItem) {
        // Stored before the dialog is shown, because the answer arrives later in onActivityResult.
        this.pendingPermissionType = newPermissionType;
        this.pendingPermissionItem = newPermissionItem;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener(){

            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    default: {
                        Audio63798.this.pendingPermissionType = -1;
                        Audio63798.this.pendingPermissionItem = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the write-settings page for this application only.
                        permissionIntent.setData(Uri.parse("package:com.mivorio.dev449071.app469452"));
                        Audio63798.this.startActivityForResult(permissionIntent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio63798.this.pendingPermissionType = -1;
                        Audio63798.this.pendingPermissionItem = -1;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener(){

            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio63798.this.pendingPermissionType = -1;
                Audio63798.this.pendingPermissionItem = -1;
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        if (this.audioService != null && this.audioService.isPlaying()) {
            Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                if (this.initialRotation == rotation) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            }
        }
        this.saveScrollPosition();
        this.retainingConfig = false;
    }

    @Override
    protected void onUserLeaveHint() {
        if (this.audioService != null && !this.retainingConfig && this.audioService.isPlaying()) {
            Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
            this.startService(intent);
        }
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * The list is handed to the manager through the static setter before the SAVE request starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev449071.app469452.Audio63798.PlaylistManager.action.SAVE", null, this, Audio63798_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev449071.app469452.PlaylistManager.extra.FILENAME", "Audio63798_playlist.json");
        Audio63798_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionType != -1 && this.pendingPermissionItem != -1) {
                    this.requestRingtonePermission(this.pendingPermissionType, this.pendingPermissionItem);
                }
            } else {
                this.pendingPermissionType = -1;
                this.pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Second step of setting a sound: it needs the external storage write permission. When not
     * granted, it either explains first or asks directly, using the permission type as the request
     * code so that onRequestPermissionsResult knows which sound to set. When already granted, the
     * sound is set at once and the request is cleared.
     */
    private void requestRingtonePermission(final int newPermissionType, final int newPermissionItem) {
        this.pendingPermissionType = newPermissionType;
        this.pendingPermissionItem = newPermissionItem;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The system says an explanation should be shown first. Only the positive button goes
            // on to ask, with pendingPermissionType as the request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            default: {
                                Audio63798.this.pendingPermissionType = -1;
                                Audio63798.this.pendingPermissionItem = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio63798.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio63798.this.pendingPermissionType);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio63798.this.pendingPermissionType = -1;
                                Audio63798.this.pendingPermissionItem = -1;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio63798.this.pendingPermissionType = -1;
                        Audio63798.this.pendingPermissionItem = -1;
                    }
                });
            } else {
                // No explanation is needed, so the system dialog is shown directly.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, newPermissionType);
            }
        } else {
            // Types 1, 2 and 3 map to ringtone, notification and alarm; other values set nothing.
            switch (newPermissionType) {
                case 1: {
                    this.setRingtone(newPermissionItem, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    this.setRingtone(newPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    this.setRingtone(newPermissionItem, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            this.pendingPermissionType = -1;
            this.pendingPermissionItem = -1;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written only while a fetch is running. Its presence makes onCreate treat the details
        // dialog as being restored.
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        outState.putString("LastBad7Html", this.lastFailedStreamUri);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The offset comes from the live scroll view, so the rebuilt dialog opens at the same
        // place.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scroller = this.trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                this.trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        this.playbackType = PodcastPreferences.getPlaybackType(this);
        // serviceBinding blocks a second bind while the first is still pending.
        // BIND_AUTO_CREATE starts the service if it is not running.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent(SoundboardService.ACTION_START, null, this, SoundboardService.class);
            intent.putExtra(AudioService.EXTRA_PLAYER_TYPE, 1);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.playbackReceiver == null) {
            IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
            filter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(AudioService.BROADCAST_POSITION_CHANGED);
            filter.addAction(AudioService.BROADCAST_TRACK_CHANGED);
            filter.addAction(AudioService.BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playbackReceiver = new AudioServiceReceiver();
            if (this.playbackReceiver != null) {
                this.broadcastManager.registerReceiver(this.playbackReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
            filter.addAction(SetRingtoneService.BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev449071.app469452.Audio63798.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev449071.app469452.Audio63798.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev449071.app469452.Audio63798.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev449071.app469452.Audio63798.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev449071.app469452.Audio63798.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio63798_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinds whenever a bind was asked for, connected yet or not. Both bind flags are reset so
        // onStart() binds again.
        if (this.serviceBinding) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.playbackReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playbackReceiver);
            this.playbackReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.titleView = null;
        this.seekBar = null;
        this.hideRefreshProgress();
    }

    /**
     * Shows the refresh progress when the menu item exists; otherwise it records the request for
     * onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressWhenReady = false;
        } else {
            this.progressWhenReady = true;
        }
    }

    /**
     * Always clears the recorded request, so a later menu build does not show stale progress.
     */
    private void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressWhenReady = false;
    }

    /**
     * Moves the list's current index, reads the row through the adapter and asks the service to
     * play that index. If the adapter gives no item for the position, the call ends after moving
     * the index. The service gets this screen's list before the play action, so the index refers
     * to the right list.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem track = adapter != null ? adapter.getItem(position) : null;
        if (track == null) {
            return;
        }
        if (this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 1;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, position);
            this.startService(intent);
            // The title view reference is dropped, so the next status text looks it up again.
            this.titleView = null;
            // If the service is not bound yet, the play intent is also used to bind, so
            // playerConnection runs when it connects.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    private void restoreScrollPosition() {
        // Scrolls to the row index saved under "listIndex" in the activity's private preferences,
        // or to row 0 when none is saved.
        SharedPreferences sp = this.getPreferences(MODE_PRIVATE);
        if (sp != null) {
            int savedIndex = sp.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(savedIndex);
            }
        }
    }

    private void saveScrollPosition() {
        // Stores the first fully visible row. When no row is fully visible, -1 is stored as 0.
        if (this.layoutManager != null) {
            int firstVisibleIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleIndex == -1) {
                firstVisibleIndex = 0;
            }
            SharedPreferences sp = this.getPreferences(MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleIndex);
                    editor.commit();
                }
            }
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Uses the stored preference first. The fallbacks to the list, the service and then OFF apply
     * only when loadRepeatMode returns null, which happens only if no preferences object is
     * returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = this.loadRepeatMode();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Reads "REPEAT_MODE" from a preferences file shared by name, with OFF as the default.
     * Enum.valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode
     * constant.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sp = this.getSharedPreferences("com.mivorio.dev449071.app469452.SoundBoardActivity", MODE_PRIVATE);
        if (sp != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * Applies the mode to the service and the list, stores it for loadRepeatMode and shows a
     * message when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msgString) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences sp = this.getSharedPreferences("com.mivorio.dev449071.app469452.SoundBoardActivity", MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (msgString != null && msgString.length() > 0) {
            // A single toast is reused, so rapid changes replace its text instead of queueing
            // several toasts.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(msgString);
                this.toast.show();
            }
        }
    }

    /**
     * True only when the service is bound, a list exists and the service holds a list equal to it.
     * The broadcast receiver and prev and next rely on this.
     */
    private boolean isServiceOnThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play hands over this screen's list and asks for its current index, or 0 when there is no
        // list.
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 1;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra(AudioService.EXTRA_TRACK_INDEX, this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra(AudioService.EXTRA_PLAYER_TYPE, 1);
                this.startService(intent);
                Audio63798.getAnalyticsEvent();
                this.getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service plays this list, the service moves itself. Otherwise only the local
            // index moves and the rows are redrawn, so the highlight follows. Without a list a
            // toast is shown.
            if (this.isServiceOnThisPlaylist()) {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (this.isServiceOnThisPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                this.getString(R.string.audio_shuffle_is_on);
                return;
            }
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            this.getString(R.string.audio_shuffle_is_off);
        } else if (id == R.id.indicator_repeat) {
            // Each tap steps the repeat mode in the cycle OFF, ONE_TRACK, ALL_TRACKS, OFF, with a
            // message for each step.
            Playlist.RepeatMode repeatMode = this.getRepeatMode();
            switch (repeatMode) {
                case OFF: {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An id of -1 carries no list position, so the superclass handles it.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem selected = this.playlist.getItem(itemId);
                if (selected != null) {
                    this.pendingTrackItem = selected;
                    // Preparing dialog 3 starts the details fetch for the stored item.
                    this.showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1: {
                if (this.ringtoneOptionEnabled) {
                    // Settings permission comes first when it is missing; otherwise the flow goes
                    // straight to the storage permission step.
                    if (this.canWriteSettings()) {
                        this.requestRingtonePermission(1, itemId);
                    } else {
                        this.requestSettingsPermission(1, itemId);
                    }
                }
                break;
            }
            case 2: {
                if (this.notificationOptionEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestRingtonePermission(2, itemId);
                    } else {
                        this.requestSettingsPermission(2, itemId);
                    }
                }
                break;
            }
            case 3: {
                if (this.alarmOptionEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestRingtonePermission(3, itemId);
                    } else {
                        this.requestSettingsPermission(3, itemId);
                    }
                }
                break;
            }
            case 4: {
                if (this.shareOptionEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem selected = this.playlist.getItem(itemId);
                        if (selected != null) {
                            String mediaInfo = this.describeItem(selected);
                            String shareText = mediaInfo.length() == 0 ? this.getString(R.string.listening_to, new Object[]{AppName.getString(this, this.appNameId)}) : mediaInfo;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;
            }
            case 11: {
                if (this.playlist != null) {
                    AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null && selected.isCacheable() && !selected.sourceType.isLiveStream()) {
                        // Downloads a cacheable, non-live track and plays it afterwards. The play
                        // request is wrapped in a PendingIntent with its own request code from
                        // NotificationIds. It carries the list id, the manager prefix, the title
                        // and a second PendingIntent that reloads the saved list.
                        int requestCode = NotificationIds.nextId();
                        Playlist currentPlaylist = this.playlist;
                        String title = selected.title;
                        Intent playIntent = new Intent(AudioService.ACTION_PLAY, null, this, AudioService.class);
                        playIntent.putExtra(AudioService.EXTRA_TRACK_INDEX, itemId);
                        playIntent.putExtra(AudioService.EXTRA_PLAYER_TYPE, 1);
                        if (currentPlaylist != null) {
                            playIntent.putExtra(AudioService.EXTRA_PLAYLIST_ID, currentPlaylist.id);
                        }
                        playIntent.putExtra(AudioService.EXTRA_PLAYLIST_MANAGER_PREFIX, Audio63798_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra(AudioService.EXTRA_TITLE, title);
                        }
                        Intent loadIntent = Audio63798_PlaylistManager.createLoadIntent(this, "Audio63798_playlist.json");
                        playIntent.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(this, NotificationIds.nextId(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            if (this.cacheService != null) {
                                // The cache service is called directly when bound; otherwise a
                                // DOWNLOAD intent carries the same URI and play request as extras.
                                this.cacheService.startDownload(selected.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev449071.app469452.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev449071.app469452.extra.FROM_URI", selected.uri);
                                downloadIntent.putExtra("com.mivorio.dev449071.app469452.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev449071.app469452.extra.AUTOPLAY_INTENT", playPendingIntent);
                                this.startService(downloadIntent);
                            }
                            Audio63798.getAnalyticsEvent();
                            this.getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {
                if (this.playlist != null) {
                    AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null && selected.isCacheable() && !selected.sourceType.isLiveStream()) {
                        // Download without auto-play, called directly or through an intent, as in
                        // group 11.
                        if (this.cacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev449071.app469452.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev449071.app469452.extra.FROM_URI", selected.uri);
                            downloadIntent.putExtra("com.mivorio.dev449071.app469452.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        } else {
                            this.cacheService.downloadFile(selected.uri);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancelling a download needs the bound cache service; without it nothing happens.
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null) {
                        this.cacheService.cancelDownload(selected.uri);
                    }
                }
                break;
            }
            case 14:
            case 15: {
                this.playTrack(itemId);
                Audio63798.getAnalyticsEvent();
                this.getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                // Pause and stop act only when the service plays this list and the selected row is
                // its current track.
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 1;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 1;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            case 18: {
                // For the current track the player is released as well, before the cache size is
                // set to 0. For any other track only the size is reset, and only when the cache
                // service is bound. The rows are redrawn only if something changed.
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 1;
                        this.audioService.setAutoPlay(false);
                        this.audioService.releasePlayer();
                        if (this.cacheService != null) {
                            this.cacheService.setItemSize(this.playlist.getItemUri(itemId), 0);
                        }
                        changed = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setItemSize(this.playlist.getItemUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                // Deleting a cached file uses the bound service, or a DELETE intent when the
                // service is not bound.
                if (this.playlist != null) {
                    AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null) {
                        if (this.cacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev449071.app469452.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev449071.app469452.extra.FROM_URI", selected.uri);
                            this.startService(deleteIntent);
                        } else {
                            this.cacheService.deleteCacheFile(selected.uri);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable lists. Its reference is kept so that
        // showRefreshProgress can expand it.
        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                this.showRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off: {
                // The repeat choices change nothing while no playlist is loaded.
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // The scroll position is saved before expanding, so refreshList can return to it when
            // the new list arrives.
            case R.id.refresh: {
                this.saveScrollPosition();
                this.expandPlaylist();
                Audio63798.getAnalyticsEvent();
                this.getActivityTitleForAnalytics();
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
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                handled = true;
                break;
            }
            // Prefers the service's now-playing text, unless it is the "no track" string, and adds
            // the URI when the item asks for it. Without a current track in the service, the
            // list's current item is described instead. Empty text falls back to the "listening
            // to" string with the app name.
            case R.id.share: {
                String mediaInfo = "";
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        mediaInfo = this.getString(R.string.listening_to, new Object[]{title});
                    }
                    AudioItem current = this.audioService.getCurrentItem();
                    if (current != null && current.shouldShareUri()) {
                        if (mediaInfo.length() > 0) {
                            mediaInfo = mediaInfo + " ";
                        }
                        mediaInfo = mediaInfo + current.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    mediaInfo = this.describeItem(this.playlist.getCurrentItem());
                }
                if (mediaInfo.length() == 0) {
                    mediaInfo = this.getString(R.string.listening_to, new Object[]{AppName.getString(this, this.appNameId)});
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, mediaInfo);
                this.startActivity(intent);
                handled = true;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenu != null) {
            SubMenu repeatSubMenu = repeatModeMenu.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int checkedItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF: {
                        checkedItemId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        checkedItemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedItemId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                MenuItem checkedItem = repeatSubMenu.findItem(checkedItemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    public class AudioServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio63798.this.isServiceOnThisPlaylist()) {
                return;
            }
            // A state change redraws all rows.
            if (AudioService.BROADCAST_STATE_CHANGED.equals(action)) {
                String state = intent.getStringExtra(AudioService.EXTRA_STATE);
                int playerType = intent.getIntExtra(AudioService.EXTRA_PLAYER_TYPE, 0);
                RecyclerView.Adapter adapter = Audio63798.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // A position broadcast moves the seek bar and updates the label, but only while a seek
            // bar is held.
            if (AudioService.BROADCAST_POSITION_CHANGED.equals(action)) {
                String timeString;
                if (Audio63798.this.seekBar != null) {
                    int position = intent.getIntExtra(AudioService.EXTRA_SEEK_POSITION, 0);
                    Audio63798.this.seekBar.setProgress(position);
                    if (Audio63798.this.currentTimeView == null) {
                        Audio63798.this.currentTimeView = Audio63798.this.findViewById(R.id.time_current);
                    }
                    if (Audio63798.this.currentTimeView != null) {
                        timeString = TimeFormat.format(position);
                        Audio63798.this.currentTimeView.setText(timeString);
                    }
                }
            } else {
                if (AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                    return;
                }
                // Error broadcasts show their message in the title view; broadcasts without a
                // message change nothing.
                if (!AudioService.BROADCAST_TRACK_CHANGED.equals(action) && AudioService.BROADCAST_ERROR.equals(action)) {
                    String message = intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE);
                    if (message != null) {
                        Audio63798.this.showStatusText(message);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!SetRingtoneService.BROADCAST_RINGTONE_SET.equals(action)) {
                SetRingtoneService.BROADCAST_ERROR.equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Reconciles the cache service's item states with the playlist and the player.
    final class CacheSyncTask
    extends AsyncTask<Object, Void, Boolean> {
        /**
         * The activity whose list, services and views the sync reads and updates.
         */
        Audio63798 activity;

        @Override
        protected final Boolean doInBackground(Object ... params) {
            boolean changed = false;
            if (this.activity.playlist != null && this.activity.cacheService != null) {
                boolean cachingEnabled = CacheSettings.isCachingEnabled();
                boolean autoDownloadNext = CacheSettings.isAutoDownloadEnabled();
                int count;
                if (this.activity.audioService != null) {
                    boolean onThisPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() stands in as the
                    // current item, so no row counts as current.
                    AudioItem curItem = onThisPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    count = this.activity.playlist.size();
                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item == null) continue;
                        String fromUri = item.uri;
                        boolean thisIsCurrent = AudioItem.isSameTrack(item, curItem);
                        if (this.activity.cacheService.hasCacheItem(fromUri)) {
                            CacheItem cacheItem = this.activity.cacheService.getCacheItem(fromUri);
                            if (cacheItem.cached) {
                                if (!(cachingEnabled && this.activity.cacheFileExists(cacheItem.fileName))) {
                                    this.activity.cacheService.setItemFlag(fromUri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                if (cachingEnabled && this.activity.cacheFileExists(cacheItem.fileName)) {
                                    this.activity.cacheService.setItemFlag(fromUri, true);
                                } else {
                                    this.activity.cacheService.setItemStatus(fromUri, CacheItem.CacheStatus.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheStatus status = cacheItem.status;
                            // With auto-download on, queued cacheable, non-live items start
                            // downloading. Otherwise PLAYING or STREAMING rows that are no longer
                            // current become STOPPED.
                            if (autoDownloadNext && status == CacheItem.CacheStatus.QUEUED) {
                                if (item.isCacheable() && !item.sourceType.isLiveStream()) {
                                    this.activity.cacheService.downloadFile(item.uri);
                                }
                            } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) && (!onThisPlaylist || !thisIsCurrent)) {
                                this.activity.cacheService.setItemStatus(fromUri, CacheItem.CacheStatus.STOPPED);
                                changed = true;
                            }
                        }
                        // Only the current row on this list gets a live status: STREAMING or
                        // PLAYING while playing, PAUSED while paused.
                        if (!onThisPlaylist || !thisIsCurrent) continue;
                        if (this.activity.audioService.isPlaying()) {
                            if (this.activity.audioService.isStreaming()) {
                                this.activity.cacheService.setItemStatus(fromUri, CacheItem.CacheStatus.STREAMING);
                            } else {
                                this.activity.cacheService.setItemStatus(fromUri, CacheItem.CacheStatus.PLAYING);
                            }
                            changed = true;
                            continue;
                        }
                        if (!this.activity.audioService.isPaused()) continue;
                        this.activity.cacheService.setItemStatus(fromUri, CacheItem.CacheStatus.PAUSED);
                        changed = true;
                    }
                } else {
                    // Without a bound player only the file checks run, and play statuses are left
                    // as they are.
                    count = this.activity.playlist.size();
                    int i = 0;
                    while (i < count && !this.isCancelled()) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (this.activity.cacheService.hasCacheItem(fromUri)) {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(fromUri);
                                if (cacheItem.cached) {
                                    if (!(cachingEnabled && this.activity.cacheFileExists(cacheItem.fileName))) {
                                        this.activity.cacheService.setItemFlag(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (cachingEnabled && this.activity.cacheFileExists(cacheItem.fileName)) {
                                        this.activity.cacheService.setItemFlag(fromUri, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(fromUri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                        ++i;
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService audioCacheService = this.activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            if (this.isCancelled()) {
                return;
            }
            if (result.booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class PlaylistManagerReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean onThisTrackList;
            boolean onThisTrackListBeforeLoad;
            String action = intent.getAction();
            if ("com.mivorio.dev449071.app469452.Audio63798.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the list is replaced, because afterwards the comparison would be
                // against the new list. A service with no list also counts as on this list.
                onThisTrackListBeforeLoad = Audio63798.this.audioService != null && (Audio63798.this.audioService.getPlaylist() == null || Audio63798.this.audioService.getPlaylist().isSameAs(Audio63798.this.playlist));
                // The modes are read before the replacement, so any fallback reads them from the
                // old list.
                Playlist.RepeatMode repeatMode = Audio63798.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio63798.this.getShuffleMode();
                Playlist managedPlaylist = Audio63798_PlaylistManager.getCurrentPlaylist();
                if (managedPlaylist != null) {
                    Audio63798.this.playlist = managedPlaylist;
                    Audio63798.this.playlist.repeatMode = repeatMode;
                    Audio63798.this.playlist.shuffleMode = shuffleMode;
                    Audio63798.this.syncServicePlaylist(Audio63798.this.playlist);
                    Audio63798.this.refreshList();
                    // A freshly loaded list is saved back through the manager.
                    Audio63798.this.savePlaylist();
                    if (onThisTrackListBeforeLoad) {
                        Audio63798.this.audioService.setPlaylist(Audio63798.this.playlist);
                        Audio63798.this.audioService.playerType = 1;
                    }
                }
            } else if ("com.mivorio.dev449071.app469452.Audio63798.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so it is built by expanding the arrays.
                Audio63798.this.expandPlaylist();
            } else if ("com.mivorio.dev449071.app469452.Audio63798.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                onThisTrackList = Audio63798.this.audioService != null && (Audio63798.this.audioService.getPlaylist() == null || Audio63798.this.audioService.getPlaylist().isSameAs(Audio63798.this.playlist));
                Playlist.RepeatMode repeatMode = Audio63798.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio63798.this.getShuffleMode();
                Playlist managedPlaylist = Audio63798_PlaylistManager.getCurrentPlaylist();
                if (managedPlaylist != null) {
                    Audio63798.this.playlist = managedPlaylist;
                    Audio63798.this.playlist.repeatMode = repeatMode;
                    Audio63798.this.playlist.shuffleMode = shuffleMode;
                    Audio63798.this.syncServicePlaylist(Audio63798.this.playlist);
                    Audio63798.this.refreshList();
                    if (onThisTrackList) {
                        Audio63798.this.audioService.setPlaylist(Audio63798.this.playlist);
                        Audio63798.this.audioService.playerType = 1;
                    }
                }
                // The progress indicator is hidden even if the manager delivered no list.
                Audio63798.this.hideRefreshProgress();
            } else if (!"com.mivorio.dev449071.app469452.Audio63798.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev449071.app469452.Audio63798.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an ERROR_EXPANDING status hides the progress indicator. Other statuses and
                // saved broadcasts change nothing here.
                String statusString = intent.getStringExtra("com.mivorio.dev449071.app469452.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    switch (PlaylistStatus.valueOf(statusString)) {
                        case ERROR_EXPANDING: {
                            Audio63798.this.hideRefreshProgress();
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

}

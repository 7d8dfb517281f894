/*
 * Checks, under Robolectric, how a playlist built from the Audio63797 resource arrays behaves in
 * SoundboardService and in the playlist managers. Every test works through one SoundHost. play()
 * puts a fresh playlist on the host's single SoundboardService and moves the clock on. send() and
 * the EXPAND and CANCEL tests start a manager, whose intent host.run() hands to a newly built
 * IntentService. Results are read from the service's state, from the manager's shared playlist and
 * stored status, and from the local broadcasts SoundHost records, which takeActions() returns and
 * clears so each check sees only its own. The assertions expect the four tracks in the order Beep,
 * Chime, Hello, Drum at indices 0 to 3.
 */
package com.mivorio.dev449071.app469452;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.IntentService;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The rules the soundboard rests on: repeat and next/previous at the ends of the list, the
 * playlist file and its maximum age, and expanding a remote playlist.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {
    /**
     * Prefix of the Audio63797 manager's actions and broadcasts. The extra keys below use a
     * different prefix, without the Audio63797 part.
     */
    private static final String PM = "com.mivorio.dev449071.app469452.Audio63797.PlaylistManager.";
    private static final String EXTRA = "com.mivorio.dev449071.app469452.PlaylistManager.extra.";
    /**
     * The last two recorded actions swap the digits in the prefix, so the ERROR broadcasts of the
     * 63798 and 63799 managers are recorded as well; those are the only actions recorded for those
     * two managers.
     */
    private final SoundHost host = new SoundHost(PM + "broadcast.PLAYLIST_LOADED", PM + "broadcast.PLAYLIST_NOT_LOADED",
            PM + "broadcast.PLAYLIST_EXPANDED", PM + "broadcast.PLAYLIST_SAVED", PM + "broadcast.ERROR",
            PM.replace("63797", "63798") + "broadcast.ERROR", PM.replace("63797", "63799") + "broadcast.ERROR");

    /**
     * Destroys the SoundboardService and any AudioService the host started, so they do not carry
     * into the next test.
     */
    @After
    public void tearDown() {
        host.close();
    }

    private Playlist sounds(Playlist.RepeatMode repeatMode) {
        Playlist.Builder builder = new Playlist.Builder(host.app);
        builder.id = "Audio63797/playlist_0";
        builder.loadTracks(host.app, R.array.Audio63797_track_files, R.array.Audio63797_track_titles,
                R.array.Audio63797_track_descriptions, R.array.Audio63797_track_types);
        builder.repeatMode = repeatMode;
        return builder.build();
    }

    /** Plays the track at index under the repeat mode, then sends the given action once it has played for a moment. */
    private SoundboardService play(Playlist.RepeatMode repeatMode, int index, String action) throws Exception {
        SoundboardService service = host.soundboard;
        service.setPlaylist(sounds(repeatMode));
        service.setAutoPlay(false);
        // Start id 1 for the play request; the follow-up action uses 2.
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, index), 0, 1);
        // 100 ms lets the chosen track start; with each sound lasting SOUND_MILLIS, it is still
        // playing afterwards.
        host.play(100);
        if (action != null) {
            service.onStartCommand(new Intent(action), 0, 2);
            host.play(100);
        }
        return service;
    }

    private static String playing(AudioService service) {
        // Checks playing before stopped, so a service that is neither reports "paused".
        return service.isPlaying() ? service.getCurrentItem().title : service.isStopped() ? "stopped" : "paused";
    }

    @Test
    public void repeatModesDecideWhatFollowsTheEndOfATrackAndOfTheList() throws Exception {
        // With repeat OFF and auto play off, Chime (index 1) ends after 100 + 1000 ms and nothing
        // follows, leaving no current track.
        SoundboardService service = play(Playlist.RepeatMode.OFF, 1, null);
        assertEquals("Chime", playing(service));
        host.play(SoundHost.SOUND_MILLIS);
        assertEquals("stopped", playing(service));
        assertFalse(service.hasCurrentTrack());

        // play() returns the same host.soundboard, so service still refers to the player being
        // tested.
        play(Playlist.RepeatMode.ONE_TRACK, 1, null);
        host.play(SoundHost.SOUND_MILLIS);
        assertEquals("Chime", playing(service));

        // Drum is the last track; under ALL_TRACKS its end wraps to Beep at index 0.
        play(Playlist.RepeatMode.ALL_TRACKS, 3, null);
        host.play(SoundHost.SOUND_MILLIS);
        assertEquals("Beep", playing(service));

        // Auto play on with repeat OFF: after Beep ends, the next track, Chime, is expected to
        // start.
        service.setAutoPlay(true);
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        host.play(SoundHost.SOUND_MILLIS);
        assertEquals("Chime", playing(service));
    }

    @Test
    public void nextAndPreviousStopAtTheEndsUnlessAllTracksRepeat() throws Exception {
        // The expectations: at Drum, the last track, next leaves Drum playing, and at Beep,
        // previous leaves Beep under OFF. ONE_TRACK still lets next move from Chime to Hello. Only
        // ALL_TRACKS wraps, from Drum to Beep and from Beep to Drum.
        assertEquals("Drum", playing(play(Playlist.RepeatMode.OFF, 3, host.soundboard.getNextAction())));
        assertEquals("Beep", playing(play(Playlist.RepeatMode.OFF, 0, host.soundboard.getPreviousAction())));
        assertEquals("Hello", playing(play(Playlist.RepeatMode.ONE_TRACK, 1, host.soundboard.getNextAction())));
        assertEquals("Beep", playing(play(Playlist.RepeatMode.ALL_TRACKS, 3, host.soundboard.getNextAction())));
        assertEquals("Drum", playing(play(Playlist.RepeatMode.ALL_TRACKS, 0, host.soundboard.getPreviousAction())));
    }

    /**
     * A maxAge of 0 is sent for SAVE and for loads with no age limit. The tests below expect a
     * two-day-old file to load with 0 but to be STALE with one day (86 400 000 ms).
     */
    private void send(String action, long maxAge) throws Exception {
        host.app.startService(new Intent(PM + "action." + action, null, host.app, Audio63797_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", "Audio63797_playlist.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
        // Delivers the start intent, which SoundHost hands to a freshly built
        // Audio63797_PlaylistManager through handleIntent.
        host.run();
    }

    @Test
    public void savedPlaylistLoadsBackUntilItIsADayOld() throws Exception {
        // No file has been saved yet, so loading is expected to report PLAYLIST_NOT_LOADED and
        // store NOT_FOUND.
        send("LOAD", 0);
        assertEquals(Arrays.asList(PM + "broadcast.PLAYLIST_NOT_LOADED"), host.takeActions());
        assertEquals(PlaylistStatus.NOT_FOUND, Audio63797_PlaylistManager.readStatus(host.app));

        Playlist saved = sounds(Playlist.RepeatMode.ALL_TRACKS);
        // Index 2 is Hello, which the loaded copy must restore as its current item.
        saved.setCurrentIndex(2);
        Audio63797_PlaylistManager.setSharedPlaylist(saved);
        send("SAVE", 0);
        // Clearing the shared playlist means the playlist read back after LOAD can only have come
        // from the file.
        Audio63797_PlaylistManager.setSharedPlaylist(null);
        send("LOAD", 86_400_000L);
        assertEquals(Arrays.asList(PM + "broadcast.PLAYLIST_SAVED", PM + "broadcast.PLAYLIST_LOADED"), host.takeActions());
        Playlist loaded = Audio63797_PlaylistManager.getSharedPlaylist();
        // The copy is expected to satisfy isSameAs but not isIdenticalTo.
        assertTrue(loaded.isSameAs(saved) && !loaded.isIdenticalTo(saved));
        assertEquals(4, loaded.size());
        assertEquals("Hello", loaded.getCurrentItem().title);
        assertEquals("A voice saying hello", loaded.getCurrentItem().description);
        assertTrue(loaded.getCurrentItem().isAsset());
        assertEquals("Audio63797", loaded.assetFolder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);

        File file = new File(host.app.getFilesDir(), "Audio63797_playlist.json");
        String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        long twoDaysAgo = System.currentTimeMillis() - 2 * 86_400_000L;
        // Rewrites the first "timestamp":digits field to now minus two days, which exceeds the
        // one-day limit of the next LOAD.
        Files.write(file.toPath(), json.replaceFirst("\"timestamp\":\\d+", "\"timestamp\":" + twoDaysAgo).getBytes(StandardCharsets.UTF_8));
        send("LOAD", 86_400_000L);
        // Only the first recorded broadcast is checked; takeActions() below clears the rest.
        assertEquals(PM + "broadcast.PLAYLIST_NOT_LOADED", host.broadcasts.get(0).getAction());
        assertEquals("STALE", host.broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        host.takeActions();
        send("LOAD", 0);
        assertEquals(Arrays.asList(PM + "broadcast.PLAYLIST_LOADED"), host.takeActions());

        // Content that cannot be parsed is expected to leave the status ERROR_LOADING.
        Files.write(file.toPath(), "not a playlist".getBytes(StandardCharsets.UTF_8));
        send("LOAD", 0);
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio63797_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void expanderReadsARemotePlaylistFromTheMediaHost() throws Exception {
        // Port 0 lets the system pick a free port, which is read back for the list URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/list.m3u", exchange -> {
            // The list has one entry with a title line (a path relative to the list), a blank
            // line, and an absolute URL with no title line.
            byte[] body = "#EXTM3U\n#EXTINF:1,First song\nsongs/first.ogg\n\nhttp://127.0.0.1/second.ogg\n".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String list = "http://127.0.0.1:" + server.getAddress().getPort() + "/list.m3u";
        String[] files = {"beep.ogg", list};
        String[] titles = {"Beep", "List"};
        String[] descriptions = {"A beep", "From the host"};
        String[] types = {"ASSET", "REMOTE_PLAYLIST"};
        try {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio63799/playlist_2", "Remote");
            assertTrue(expander.isPending());
            expander.artist = "Host";
            // The REMOTE_PLAYLIST row is replaced by its two entries, so two arrays of two rows
            // give three tracks.
            Playlist playlist = expander.addTracks(files, titles, descriptions, types).build();
            assertEquals(3, playlist.size());
            assertEquals("Beep", playlist.getItem(0).title);
            assertEquals("First song", playlist.getItem(1).title);
            // songs/first.ogg is resolved against the list URL, replacing list.m3u.
            assertEquals(list.replace("list.m3u", "songs/first.ogg"), playlist.getItemUri(1));
            assertTrue(playlist.getItem(1).isCacheable());
            assertEquals("From the host", playlist.getItem(1).description);
            // An entry with no #EXTINF title takes its file name as title.
            assertEquals("second.ogg", playlist.getItem(2).title);
            assertEquals("Remote", playlist.title);
            assertEquals("Host", playlist.artist);
            // The asset folder is the part of the id before the slash.
            assertEquals("Audio63799", playlist.assetFolder);
        } finally {
            server.stop(0);
        }
        // With the server stopped the remote list cannot be read, and build() is expected to
        // return null.
        assertNull(new Playlist.PlaylistExpander("Audio63799/playlist_2", "Remote").addTracks(files, titles, descriptions, types).build());
    }

    @Test
    public void managerExpandsTheArraysAndSavesTheResult() throws Exception {
        // The template carries only the id, so all four tracks in the result come from expanding
        // the resource arrays.
        Playlist.Builder template = new Playlist.Builder(host.app);
        template.id = "Audio63797/playlist_0";
        Audio63797_PlaylistManager.setSharedPlaylist(template.build());
        host.app.startService(new Intent(PM + "action.EXPAND", null, host.app, Audio63797_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio63797_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio63797_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio63797_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio63797_track_types)
                .putExtra(EXTRA + "FILENAME", "Audio63797_playlist.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        host.run();
        // SAVE_AFTER_EXPANDING makes the manager save after expanding, so both broadcasts come in
        // that order.
        assertEquals(Arrays.asList(PM + "broadcast.PLAYLIST_EXPANDED", PM + "broadcast.PLAYLIST_SAVED"), host.takeActions());
        assertEquals(4, Audio63797_PlaylistManager.getSharedPlaylist().size());
        assertEquals(PlaylistStatus.SAVED, Audio63797_PlaylistManager.readStatus(host.app));
        // Loading the file within a day returns the saved tracks, Drum last at index 3.
        send("LOAD", 86_400_000L);
        assertEquals("Drum", Audio63797_PlaylistManager.getSharedPlaylist().getItem(3).title);
    }

    /** A CANCEL reaches the manager (onStartCommand) before its worker takes the queued EXPAND. */
    @Test
    @SuppressWarnings("unchecked")
    public void anExpandCancelledBeforeItStartsIsReportedOnceAsCancelled() throws Exception {
        Playlist.Builder template = new Playlist.Builder(host.app);
        template.id = "Audio63797/playlist_0";
        Audio63797_PlaylistManager.setSharedPlaylist(template.build());
        Audio63798_PlaylistManager.setCurrentPlaylist(template.build());
        Audio63799_PlaylistManager.setCurrentPlaylist(template.build());
        // The same check runs for all three manager classes, each with its own prefix and
        // preferences.
        for (Class<?> cls : Arrays.asList(Audio63797_PlaylistManager.class, Audio63798_PlaylistManager.class, Audio63799_PlaylistManager.class)) {
            // The first ten characters of the simple name give the folder, for example Audio63798
            // from Audio63798_PlaylistManager.
            String pm = PM.replace("Audio63797", cls.getSimpleName().substring(0, 10));
            IntentServiceController<IntentService> manager =
                    Robolectric.buildIntentService((Class<IntentService>) cls, new Intent(pm + "action.EXPAND")).create();
            // CANCEL goes straight to onStartCommand on the created service, before handleIntent
            // runs the queued EXPAND.
            manager.get().onStartCommand(new Intent(pm + "action.CANCEL"), 0, 1);
            manager.handleIntent().destroy();
            host.run();
            // takeActions() at the end of each pass clears the list, so exactly one broadcast must
            // come from this manager.
            assertEquals(cls.getSimpleName(), 1, host.broadcasts.size());
            assertEquals("CANCELLED_EXPANDING", host.broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
            // The preferences name is the prefix without its trailing dot, and the stored STATUS
            // must match the broadcast status.
            assertEquals("CANCELLED_EXPANDING", host.app.getSharedPreferences(pm.substring(0, pm.length() - 1), 0).getString("STATUS", null));
            host.takeActions();
        }
    }
}

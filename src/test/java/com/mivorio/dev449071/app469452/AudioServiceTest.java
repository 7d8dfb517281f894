/*
 * Checks how AudioService answers requests from outside the playing screen, using a SoundHost
 * shared by the three tests and closed after each one. Each test starts services on the host's
 * application and calls host.run() before it asserts, so the checks see the result of the started
 * work. One test pauses and resumes a soundboard track. The other two send PLAY for a playlist
 * that Audio63797_PlaylistManager must first load or expand.
 */
package com.mivorio.dev449071.app469452;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.PendingIntent;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/**
 * What AudioService does for others than the screen that plays: the pause for an ad and the
 * resume after it, and a PLAY that waits for its playlist to be loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * The host is given only the PAUSED and ERROR actions, and the tests read host.broadcasts and
     * takeActions() as lists of those two.
     */
    private final SoundHost host = new SoundHost(AudioService.BROADCAST_PAUSED, AudioService.BROADCAST_ERROR);

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Builds the playlist from the Audio63797 resource arrays; the tests rely on the track at
     * index 2 being titled "Hello" and on there being four tracks.
     */
    private Playlist sounds() {
        Playlist.Builder builder = new Playlist.Builder(host.app);
        // This id must equal the EXTRA_PLAYLIST_ID in playWhenLoaded, because PLAY looks the
        // playlist up by it.
        builder.id = "Audio63797/playlist_0";
        builder.managerClass = "com.mivorio.dev449071.app469452.Audio63797";
        return builder.loadTracks(host.app, R.array.Audio63797_track_files, R.array.Audio63797_track_titles,
                R.array.Audio63797_track_descriptions, R.array.Audio63797_track_types).build();
    }

    /**
     * A null item still puts the extra, with a null value.
     */
    private void send(String action, AudioItem item) throws Exception {
        host.app.startService(new Intent(action, null, host.app, AudioService.class).putExtra(AudioService.EXTRA_AUDIO_ITEM, item));
        host.run();
    }

    @Test
    public void anAdPausesThePlayingSoundAndResumesItAfterwards() throws Exception {
        // Nothing is playing yet, so a pause request must bring no PAUSED broadcast.
        send(AudioService.ACTION_PAUSE_IF_PLAYING, null);
        assertTrue(host.broadcasts.isEmpty());

        SoundboardService soundboard = host.soundboard;
        soundboard.setPlaylist(sounds());
        host.app.startService(new Intent(soundboard.getPlayAction(), null, host.app, SoundboardService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 2));
        // play(200) takes playback to at least 200, the bound the resume check compares against.
        host.run().play(200);
        send(AudioService.ACTION_PAUSE_IF_PLAYING, null);
        assertTrue(soundboard.isPaused());
        // Exactly one PAUSED broadcast comes, and it carries the item that was paused: index 2,
        // "Hello".
        assertEquals(1, host.broadcasts.size());
        AudioItem paused = host.broadcasts.get(0).getParcelableExtra(AudioService.EXTRA_AUDIO_ITEM);
        assertEquals("Hello", paused.title);

        // A resume for a different item (index 1) leaves the sound paused; only the item that was
        // paused resumes it.
        send(AudioService.ACTION_PLAY_IF_PAUSED, soundboard.getPlaylist().getItem(1));
        assertTrue(soundboard.isPaused());
        send(AudioService.ACTION_PLAY_IF_PAUSED, paused);
        assertTrue(soundboard.isPlaying());
        assertTrue("resumed where it paused", soundboard.getCurrentPosition() >= 200);
    }

    private Intent playWhenLoaded(int index) {
        return new Intent(AudioService.ACTION_PLAY, null, host.app, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, index)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, "Audio63797/playlist_0")
                .putExtra(AudioService.EXTRA_PLAYLIST_MANAGER_PREFIX, Audio63797_PlaylistManager.getActionPrefix())
                .putExtra(AudioService.EXTRA_TITLE, "Chime")
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(host.app, NotificationIds.nextId(),
                        Audio63797_PlaylistManager.createLoadIntent(host.app, "Audio63797_playlist.json"), 0));
    }

    @Test
    public void playForAPlaylistElsewhereWaitsForItsManagerToLoadIt() throws Exception {
        // Until the manager holds the playlist, PLAY fails: no item, a stopped player and a single
        // ERROR broadcast.
        host.app.startService(playWhenLoaded(1));
        host.run();
        assertNull(host.audio.getCurrentItem());
        assertTrue(host.audio.isStopped());
        assertEquals(Collections.singletonList(AudioService.BROADCAST_ERROR), host.takeActions());

        // The shared playlist is set and then saved under the file name that the PendingIntent's
        // load intent reads, so the second PLAY can load it.
        Audio63797_PlaylistManager.setSharedPlaylist(sounds());
        host.app.startService(new Intent(Audio63797_PlaylistManager.getActionPrefix() + "action.SAVE", null, host.app, Audio63797_PlaylistManager.class)
                .putExtra("com.mivorio.dev449071.app469452.PlaylistManager.extra.FILENAME", "Audio63797_playlist.json"));
        host.app.startService(playWhenLoaded(1));
        host.run();
        assertTrue(host.audio.isPlaying());
        // The EXTRA_TITLE value becomes the now-playing text, and the empty action list shows that
        // no second ERROR came.
        assertEquals("Chime", host.audio.getNowPlayingText());
        assertEquals("Audio63797/playlist_0", host.audio.getPlaylist().id);
        assertTrue(host.takeActions().isEmpty());
    }

    /** The expand is queued before the PLAY's load; it saves no file, so only its hand-off can end the wait. */
    @Test
    public void playForAPlaylistBeingExpandedPlaysTheExpandedTracks() throws Exception {
        Playlist.Builder template = new Playlist.Builder(host.app);
        template.id = "Audio63797/playlist_0";
        // The template has the right id but no tracks, so until the expand runs there is nothing
        // at index 2.
        Audio63797_PlaylistManager.setSharedPlaylist(template.build());
        String extra = "com.mivorio.dev449071.app469452.PlaylistManager.extra.";
        host.app.startService(playWhenLoaded(2));
        host.app.startService(new Intent(Audio63797_PlaylistManager.ACTION_EXPAND, null, host.app, Audio63797_PlaylistManager.class)
                .putExtra(extra + "FILES_RES_ID", R.array.Audio63797_track_files)
                .putExtra(extra + "TITLES_RES_ID", R.array.Audio63797_track_titles)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Audio63797_track_descriptions)
                .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Audio63797_track_types));
        host.run();
        assertTrue(host.audio.isPlaying());
        // The text comes from track 2 of the expanded list, not from the "Chime" extra, and all
        // four resource tracks arrived.
        assertEquals("Hello", host.audio.getNowPlayingText());
        assertEquals(4, host.audio.getPlaylist().size());
        assertTrue(host.takeActions().isEmpty());
    }
}

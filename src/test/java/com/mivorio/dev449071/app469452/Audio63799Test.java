/*
 * Drives the Audio63799 screen, whose one entry is a remote M3U playlist, and checks the playlist
 * manager's broadcasts, the rows shown, playback controls, long-press sounds, refresh and
 * rotation. The driver is built with the five broadcast actions, and each d.host.takeActions()
 * call is compared with the actions sent since the previous call. A first open gives not loaded,
 * expanded, saved, and an open within a day of the last save gives loaded, saved.
 * editSavedPlaylist rewrites the saved JSON between opens, so a reloaded list can be told from a
 * re-expanded one.
 */
package com.mivorio.dev449071.app469452;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.widget.Toolbar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The remote playlist screen's jobs, from the home screen on: its one entry is an M3U file on
 * the media host, whose entries become the tracks when the playlist is expanded.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h900dp")
public class Audio63799Test {
    /**
     * Prefix of the manager's broadcast actions; the five full names are passed to the driver's
     * constructor and matched against what takeActions returns.
     */
    private static final String PM = "com.mivorio.dev449071.app469452.Audio63799.PlaylistManager.broadcast.";
    private static final String NOT_LOADED = PM + "PLAYLIST_NOT_LOADED";
    private static final String LOADED = PM + "PLAYLIST_LOADED";
    private static final String EXPANDED = PM + "PLAYLIST_EXPANDED";
    private static final String SAVED = PM + "PLAYLIST_SAVED";
    private static final String ERROR = PM + "ERROR";
    private final SoundboardDriver<Audio63799> d;

    public Audio63799Test() throws Exception {
        d = new SoundboardDriver<>(Audio63799.class, R.id.Audio63799, NOT_LOADED, LOADED, EXPANDED, SAVED, ERROR);
    }

    @After
    public void tearDown() throws Exception {
        d.close();
    }

    /** Changes the playlist file the screen saved, as if it had been saved so many days ago. */
    private void editSavedPlaylist(String from, String to, int daysOld) throws Exception {
        // The screen's saved playlist, read from the app's files directory under this name.
        File file = new File(d.host.app.getFilesDir(), "Audio63799_playlist.json");
        // A plain text replace, so from must appear verbatim with its quotes, as in "\"Rain\"".
        String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replace(from, to);
        if (daysOld > 0) {
            // Backdates the first timestamp field: daysOld 2 gives now minus 2 × 86,400,000 ms,
            // that is 172,800,000 ms ago; the long literal makes the product a long. With daysOld
            // 0 the timestamp is left as saved.
            json = json.replaceFirst("\"timestamp\":\\d+", "\"timestamp\":" + (System.currentTimeMillis() - daysOld * 86_400_000L));
        }
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    private boolean spinning() {
        // The refresh spinner shows as an expanded action view in the toolbar, so its presence is
        // read from there.
        return ((Toolbar) d.screen.findViewById(R.id.action_bar)).hasExpandedActionView();
    }

    @Test
    public void listsTheEntriesOfTheRemotePlaylistSavedAtItsFirstExpansionUntilADayOld() throws Exception {
        d.open();
        assertEquals("Remote playlist", d.screen.getSupportActionBar().getTitle());
        // Nothing is saved yet, so the playlist is not loaded, then expanded from the M3U, then
        // saved.
        assertEquals(Arrays.asList(NOT_LOADED, EXPANDED, SAVED), d.host.takeActions());
        assertEquals(Arrays.asList("Bell", "Rain"), d.titles());
        assertEquals(SoundboardDriver.MEDIA + "rain.ogg", ((PlaylistAdapter) d.list().getAdapter()).getItem(1).uri);
        // Leaving saves once more, and that is the only action it sends.
        d.leave();
        assertEquals(Arrays.asList(SAVED), d.host.takeActions());

        // An edit with zero days keeps the save fresh, so it is loaded as is and the edited title
        // shows without an expansion.
        editSavedPlaylist("\"Rain\"", "\"Rain, as saved\"", 0);
        d.open();
        assertEquals(Arrays.asList(LOADED, SAVED), d.host.takeActions());
        assertEquals(Arrays.asList("Bell", "Rain, as saved"), d.titles());
        d.leave();

        // Two days is past the one-day limit, so the save is ignored and the M3U is expanded
        // again, bringing back the served title; the bare takeActions call drops the actions left
        // from the previous leave.
        editSavedPlaylist("\"Rain, as saved\"", "\"Rain, a day later\"", 2);
        d.host.takeActions();
        d.open();
        assertEquals(Arrays.asList(NOT_LOADED, EXPANDED, SAVED), d.host.takeActions());
        assertEquals(Arrays.asList("Bell", "Rain"), d.titles());
    }

    @Test
    public void aTapPlaysAnEntryAndTheButtonsRepeatStopAndShareActOnIt() throws Exception {
        d.open();
        // Tapping row 1 plays Rain and moves the highlight off row 0.
        d.tapRow(1);
        assertEquals("Rain", d.playing());
        assertTrue(d.showsPlaying(1) && !d.showsPlaying(0));
        d.choose(R.id.share);
        assertEquals("Listening to Rain " + SoundboardDriver.MEDIA + "rain.ogg", d.sharedText());
        // Prev from Rain, the second entry, reaches Bell.
        d.tap(R.id.prev);
        assertEquals("Bell", d.playing());
        d.tap(R.id.pause);
        assertEquals("paused", d.playing());
        d.tap(R.id.play);
        assertEquals("Bell", d.playing());
        d.tap(R.id.stop);
        assertEquals("stopped", d.playing());

        int[] checked = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
        for (int id : checked) {
            d.tap(R.id.indicator_repeat);
            assertTrue(d.optionsMenu().findItem(id).isChecked());
        }
        d.choose(R.id.repeat_mode_all);
        assertTrue(d.optionsMenu().findItem(R.id.repeat_mode_all).isChecked());
        // With all-tracks repeat, Rain, the last entry, plays for one sound's length and then
        // wraps round to Bell.
        d.tapRow(1);
        d.host.play(SoundHost.SOUND_MILLIS);
        assertEquals("all tracks repeat", "Bell", d.playing());
        d.choose(R.id.stop);
        assertEquals("stopped", d.playing());
    }

    @Test
    public void longPressSetsADownloadedEntryAsTheAlarmOrTellsTheDownloadFailed() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(d.host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        d.open();
        // Picking Set as alarm sound on Rain downloads it, and the alarm must hold the exact bytes
        // the media host serves.
        d.pick(1, "Set as alarm sound");
        assertEquals("\"Rain\" is now your alarm sound", ShadowToast.getTextOfLatestToast());
        assertTrue(Arrays.equals(SoundboardDriver.served("rain.ogg"),
                d.soundOf(RingtoneManager.getActualDefaultRingtoneUri(d.host.app, RingtoneManager.TYPE_ALARM))));

        // With the media host stopped, Bell cannot be downloaded, so the toast reports that the
        // sound could not be set.
        d.stopMedia();
        d.pick(0, "Set as notification sound");
        assertEquals("Could not set the notification sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshExpandsThePlaylistAgainWhileItsSpinnerTurnsAndAFailedOneKeepsTheList() throws Exception {
        // One open and leave writes a saved file, which is then edited so a loaded list can be
        // told from an expanded one.
        d.open();
        d.leave();
        editSavedPlaylist("\"Rain\"", "\"Rain, as saved\"", 0);
        d.open();
        d.host.takeActions();
        assertEquals(Arrays.asList("Bell", "Rain, as saved"), d.titles());
        assertFalse(spinning());

        // Refresh turns the spinner on until the host runs the expansion; on success the served
        // titles replace the edited ones and the spinner stops.
        d.screen.findViewById(R.id.refresh).performClick();
        assertTrue(spinning());
        d.host.run();
        assertEquals(Arrays.asList(EXPANDED, SAVED), d.host.takeActions());
        assertFalse(spinning());
        assertEquals(Arrays.asList("Bell", "Rain"), d.titles());

        // With the host stopped the expansion fails: the error broadcast carries status
        // ERROR_EXPANDING, the spinner stops and the list from before stays.
        d.stopMedia();
        d.screen.findViewById(R.id.refresh).performClick();
        assertTrue(spinning());
        d.host.run();
        assertEquals(ERROR, d.host.broadcasts.get(0).getAction());
        assertEquals("ERROR_EXPANDING", d.host.broadcasts.get(0).getStringExtra("com.mivorio.dev449071.app469452.PlaylistManager.extra.STATUS"));
        assertFalse(spinning());
        assertEquals(Arrays.asList("Bell", "Rain"), d.titles());
    }

    @Test
    public void leavingStopsPlaybackAndRotationKeepsStateAndPlayback() throws Exception {
        // Here the broken sound is named by its full media URL, so tapping Rain fails with a
        // status message.
        d.host.breakSound(SoundboardDriver.MEDIA + "rain.ogg");
        d.open();
        d.tapRow(1);
        assertEquals("Cannot play Rain", d.statusText());
        d.tapRow(0);
        // Keeping the old instance lets the test prove rotate made a new one while the status, the
        // rows, the playing track and its highlight carried over.
        Audio63799 screen = d.screen;
        d.rotate();
        assertTrue(d.screen != screen);
        assertEquals("Cannot play Rain", d.statusText());
        assertEquals(Arrays.asList("Bell", "Rain"), d.titles());
        assertEquals("Bell", d.playing());
        assertTrue(d.showsPlaying(0));
        // Leaving the screen, unlike rotating, stops playback.
        d.leave();
        assertEquals("stopped", d.playing());
    }
}

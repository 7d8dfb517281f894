/*
 * Drives the Audio63798 screen through a SoundboardDriver and checks its fixed three-row playlist:
 * the title and rows, what each row tap and transport button plays or stops, the repeat-mode
 * cycle, sharing, long-press picks that set the ringtone, notification and alarm sounds, and what
 * survives a failed sound and a rotation. Each test gets a fresh driver from the constructor,
 * opens the screen itself and has the driver closed in tearDown.
 */
package com.mivorio.dev449071.app469452;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.RingtoneManager;
import android.os.Environment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.Arrays;

/**
 * The sounds-and-radio screen's jobs, from the home screen on: a fixed playlist of a sound in
 * assets, a remote file and a live stream on the media host.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h900dp")
public class Audio63798Test {
    /**
     * Expected URIs of the second and third rows, built on the driver's media prefix; the tests
     * compare them with the current item's uri and with the shared text.
     */
    private static final String BELL = SoundboardDriver.MEDIA + "bell.ogg";
    private static final String STREAM = SoundboardDriver.MEDIA + "stream.ogg";
    private final SoundboardDriver<Audio63798> d;

    public Audio63798Test() throws Exception {
        // Opening is left to each test, so a test can first arrange storage, permissions or a
        // broken sound, as the later tests do.
        d = new SoundboardDriver<>(Audio63798.class, R.id.Audio63798);
    }

    @After
    public void tearDown() throws Exception {
        // JUnit runs this after every test, passed or failed, so each driver is closed.
        d.close();
    }

    @Test
    public void listsTheAssetSoundTheRemoteFileAndTheStream() throws Exception {
        d.open();
        assertEquals("Sounds and radio", d.screen.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("Knock", "Bell", "Radio"), d.titles());
        assertNull("a fixed list has nothing to refresh", d.optionsMenu().findItem(R.id.refresh));
    }

    @Test
    public void aTapPlaysTheAssetTheRemoteFileOrTheStreamAndTheButtonsRepeatStopAndShareActOnIt() throws Exception {
        d.open();
        d.tapRow(0);
        assertEquals("Knock", d.playing());
        // Tapping another row switches playback; the checks below confirm the current item carries
        // the remote URI and the playing highlight moves from row 0 to row 1.
        d.tapRow(1);
        assertEquals("Bell", d.playing());
        assertEquals(BELL, d.host.soundboard.getCurrentItem().uri);
        assertTrue(d.showsPlaying(1) && !d.showsPlaying(0));
        // Next from Bell reaches Radio, the third row, which the host reports as a stream.
        d.tap(R.id.next);
        assertEquals("Radio", d.playing());
        assertTrue(d.host.soundboard.isStreaming());
        d.choose(R.id.share);
        assertEquals("Listening to Radio " + STREAM, d.sharedText());
        // Prev goes back to Bell before pausing, so play resumes Bell rather than Radio.
        d.tap(R.id.prev);
        d.tap(R.id.pause);
        assertEquals("paused", d.playing());
        d.tap(R.id.play);
        assertEquals("Bell", d.playing());
        d.tap(R.id.stop);
        assertEquals("stopped", d.playing());

        // Each tap of the repeat indicator moves the mode one step; three taps pass through
        // single, all and off, ending where they began.
        int[] checked = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
        for (int id : checked) {
            d.tap(R.id.indicator_repeat);
            assertTrue(d.optionsMenu().findItem(id).isChecked());
        }
        // Choosing from the menu sets the mode directly, seen both in the host's playlist and in
        // the menu's check state.
        d.choose(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, d.host.soundboard.getRepeatMode());
        assertTrue(d.optionsMenu().findItem(R.id.repeat_mode_all).isChecked());
        // The stream plays and is stopped through the menu, then row 1 is shared from its
        // long-press menu, so sharing acts on the picked row rather than the one last played.
        d.tapRow(2);
        d.choose(R.id.stop);
        assertEquals("stopped", d.playing());
        d.pick(1, "Share");
        assertEquals("Listening to Bell " + BELL, d.sharedText());
    }

    @Test
    public void longPressSetsTheAssetOrTheDownloadedFileAndRefusesTheStream() throws Exception {
        // Setting a sound needs mounted external storage and the write permission, so both are
        // arranged before the screen opens.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(d.host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        d.open();
        d.pick(0, "Set as ringtone");
        assertEquals("\"Knock\" is now your ringtone", ShadowToast.getTextOfLatestToast());
        // The ringtone must hold exactly the bytes of the bundled asset; try-with-resources closes
        // the asset stream.
        try (InputStream knock = d.host.app.getAssets().open("Audio63798/knock.ogg")) {
            assertTrue(Arrays.equals(knock.readAllBytes(),
                    d.soundOf(RingtoneManager.getActualDefaultRingtoneUri(d.host.app, RingtoneManager.TYPE_RINGTONE))));
        }
        d.pick(1, "Set as notification sound");
        assertEquals("\"Bell\" is now your notification sound", ShadowToast.getTextOfLatestToast());
        // For the remote file the bytes must match what the media host serves, which shows the
        // file was downloaded before being set.
        assertTrue(Arrays.equals(SoundboardDriver.served("bell.ogg"),
                d.soundOf(RingtoneManager.getActualDefaultRingtoneUri(d.host.app, RingtoneManager.TYPE_NOTIFICATION))));
        d.pick(2, "Set as alarm sound");
        // The stream is refused, and the alarm URI stays unset.
        assertEquals("A live stream cannot be your alarm sound", ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(d.host.app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void leavingStopsPlaybackAndRotationKeepsStateAndPlayback() throws Exception {
        // knock.ogg is broken before opening, so tapping the first row fails and leaves an error
        // status.
        d.host.breakSound("knock.ogg");
        d.open();
        d.tapRow(0);
        assertEquals("Cannot play Knock", d.statusText());
        d.tapRow(2);
        // Keeping the old instance lets the test prove rotate made a new one while the status, the
        // playing track and its highlight carried over.
        Audio63798 screen = d.screen;
        d.rotate();
        assertTrue(d.screen != screen);
        assertEquals("Cannot play Knock", d.statusText());
        assertEquals("Radio", d.playing());
        assertTrue(d.showsPlaying(2));
        // Leaving the screen, unlike rotating, stops playback.
        d.leave();
        assertEquals("stopped", d.playing());
    }
}

/*
 * Follows the interstitial that the home screen shows through AdHelper. A module button shows the
 * loaded ad as a dialog over the module it opens, the close button dismisses it, and the next ad
 * loads only after RELOAD_DELAY_MILLIS. Around the ad, AudioService is asked to pause whatever is
 * playing and, when a PAUSED broadcast returned an item, to play that item again once the ad is
 * closed. The last test covers the stored consent flag and switching the network off through
 * AdConfig.
 */
package com.mivorio.dev449071.app469452;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

/**
 * The interstitial ads as the home screen drives them through AdHelper.
 */
@RunWith(RobolectricTestRunner.class)
public class InterstitialAdsTest {
    @Before
    @After
    public void resetAds() {
        // AdHelper's helpers and AdConfig are static: they would outlive a test's application.
        AdHelper.interstitials = null;
        // Clearing the map also undoes a network switch-off made by an earlier test.
        AdConfig.getInstance().networkEnabled.clear();
    }

    private static Home000 startHome() {
        Home000 home = Robolectric.buildActivity(Home000.class).setup().get();
        // Idling lets the ad load that began during setup finish, so each test starts with an ad
        // ready.
        ShadowLooper.idleMainLooper();
        return home;
    }

    private static AdMobInterstitial admob() {
        // This only works after startHome, because resetAds sets the array to null.
        return (AdMobInterstitial) AdHelper.interstitials[0];
    }

    /** The ad dialog's layout: its text, then its close button. */
    private static ViewGroup adLayout(Dialog ad) {
        return (ViewGroup) ((ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static Intent nextStartedService() {
        // Each call removes the next started service from the queue, so calls made one after
        // another read the starts in order.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    @Test
    public void openingAModuleShowsTheLoadedAdOverItAndTheNextLoadsAfterTheDelay() {
        Home000 home = startHome();
        assertTrue(admob().isLoaded());

        // One click shows the ad and starts the module together, before the ad is closed.
        home.findViewById(R.id.Custompage251334).performClick();
        Dialog ad = ShadowDialog.getLatestDialog();
        assertTrue(ad.isShowing());
        // No consent to personalised ads is stored, so the request carried npa=1.
        assertEquals("Advertisement (non-personalised)", ((TextView) adLayout(ad).getChildAt(0)).getText().toString());
        Intent module = shadowOf(home).getNextStartedActivity();
        assertEquals(Custompage251334.class.getName(), module.getComponent().getClassName());
        Custompage251334 page = Robolectric.buildActivity(Custompage251334.class, module).setup().get();

        adLayout(ad).getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(ad.isShowing());
        // Closing the ad leaves the module open and starts nothing more from home.
        assertFalse(page.isFinishing());
        assertNull(shadowOf(home).getNextStartedActivity());
        // Nothing was playing: the pause was asked for, no PAUSED came, so nothing is resumed.
        assertEquals(AudioService.ACTION_PAUSE_IF_PLAYING, nextStartedService().getAction());
        // The pause request is the only service start, so no PLAY_IF_PAUSED followed it.
        assertNull(nextStartedService());

        // The shown ad is used up: half the reload delay leaves it unloaded, and the full delay
        // loads the next one.
        assertFalse(admob().isLoaded());
        ShadowLooper.idleMainLooper(InterstitialHelperBase.RELOAD_DELAY_MILLIS / 2, TimeUnit.MILLISECONDS);
        assertFalse(admob().isLoaded());
        ShadowLooper.idleMainLooper(InterstitialHelperBase.RELOAD_DELAY_MILLIS / 2, TimeUnit.MILLISECONDS);
        assertTrue(admob().isLoaded());
    }

    @Test
    public void anAdPausesThePlayingSoundAndClosingItResumesThatSound() throws Exception {
        // This host is given only PAUSED, and the finally block closes it even if an assertion
        // fails.
        SoundHost host = new SoundHost(AudioService.BROADCAST_PAUSED);
        try {
            Home000 home = startHome();
            Playlist.Builder builder = new Playlist.Builder(host.app);
            builder.id = "Audio63797/playlist_0";
            SoundboardService soundboard = host.soundboard;
            soundboard.setPlaylist(builder.loadTracks(host.app, R.array.Audio63797_track_files, R.array.Audio63797_track_titles,
                    R.array.Audio63797_track_descriptions, R.array.Audio63797_track_types).build());
            host.app.startService(new Intent(soundboard.getPlayAction(), null, host.app, SoundboardService.class)
                    .putExtra(AudioService.EXTRA_TRACK_INDEX, 2));
            host.run().play(200);
            assertTrue(soundboard.isPlaying());

            home.findViewById(R.id.Custompage251334).performClick();
            // peek leaves the pause request in the queue, so the host.run() below still processes
            // it.
            assertEquals(AudioService.ACTION_PAUSE_IF_PLAYING, shadowOf(host.app).peekNextStartedService().getAction());
            host.run();
            assertTrue(soundboard.isPaused());
            AudioItem paused = host.broadcasts.get(0).getParcelableExtra(AudioService.EXTRA_AUDIO_ITEM);
            assertEquals("Hello", paused.title);
            // The helper keeps the very item the broadcast carried, and that item goes back in the
            // resume request.
            assertSame(paused, admob().pausedAudioItem);
            int pausedAt = soundboard.getCurrentPosition();
            // 500 ms of main-looper time passes while paused; the equal-position check below shows
            // that playback did not move in that time.
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);

            adLayout(ShadowDialog.getLatestDialog()).getChildAt(1).performClick();
            ShadowLooper.idleMainLooper();
            // The close queues a PLAY_IF_PAUSED for the paused item, but the position still equals
            // pausedAt until the host runs that request.
            Intent resume = shadowOf(host.app).peekNextStartedService();
            assertEquals(AudioService.ACTION_PLAY_IF_PAUSED, resume.getAction());
            assertEquals("Hello", ((AudioItem) resume.getParcelableExtra(AudioService.EXTRA_AUDIO_ITEM)).title);
            assertEquals(pausedAt, soundboard.getCurrentPosition());
            host.run();
            assertTrue(soundboard.isPlaying());
            // Over the whole test only the single PAUSED broadcast arrived.
            assertEquals(Collections.singletonList(AudioService.BROADCAST_PAUSED), host.takeActions());
        } finally {
            host.close();
        }
    }

    @Test
    public void personalisedOnlyWithStoredConsentAndAdMobSwitchedOffShowsNothing() {
        // With consent stored, the request is personalised and the ad text loses the
        // non-personalised suffix.
        RuntimeEnvironment.getApplication().getSharedPreferences("AdConsent", 0).edit().putBoolean("personalizedAds", true).commit();
        Home000 home = startHome();

        // Switched off with an ad loaded: the module opens without it.
        AdConfig.getInstance().networkEnabled.put("admob", false);
        home.findViewById(R.id.Custompage251334).performClick();
        // With AdMob switched off there is no dialog and no pause request, but the module still
        // opens.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(Custompage251334.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertNull(nextStartedService());

        AdConfig.getInstance().networkEnabled.put("admob", true);
        // Switched back on, the ad loaded at startup shows on the next click.
        home.findViewById(R.id.Custompage251334).performClick();
        assertEquals("Advertisement", ((TextView) adLayout(ShadowDialog.getLatestDialog()).getChildAt(0)).getText().toString());
    }
}

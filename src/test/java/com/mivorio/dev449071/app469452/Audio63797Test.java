/*
 * Robolectric tests that drive the soundboard screen Audio63797 as a user would. Each test opens
 * it through Home000's button, then taps rows and buttons, long-presses rows and picks from their
 * context menu, rotates, and checks titles, playing indicators, toasts, shared text, checked menu
 * items and the default sounds. After each action the tests call host.run(), often followed by
 * play with a number, before checking anything, and they read the player's state from
 * host.soundboard. tearDown closes the activity when a test left it open, and then closes the
 * host.
 */
package com.mivorio.dev449071.app469452;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.Surface;
import android.view.View;
import android.widget.Adapter;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The soundboard screen's jobs, from the home screen on, as a user meets them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h900dp")
public class Audio63797Test {
    /**
     * JUnit makes a new instance for each test, so each test gets its own host.
     */
    private final SoundHost host = new SoundHost();
    /**
     * Set by open; tearDown reads it, so every test must open the screen at least once.
     */
    private ActivityController<Audio63797> controller;

    @After
    public void tearDown() {
        // Some tests destroy the activity themselves, and a second destroy is skipped.
        if (!controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
        host.close();
    }

    /**
     * A negative autoPlayTrack leaves the AutoPlayTrack extra out; otherwise the extra names the
     * row index to play. The start intent is taken from Home000's click, so the way in from the
     * home screen is checked as well.
     */
    private Audio63797 open(int autoPlayTrack) throws Exception {
        Home000 home = Robolectric.setupActivity(Home000.class);
        home.findViewById(R.id.Audio63797).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(Audio63797.class.getName(), intent.getComponent().getClassName());
        if (autoPlayTrack >= 0) {
            intent.putExtra("AutoPlayTrack", autoPlayTrack);
        }
        // setup runs the screen up to visible, and the host runs afterwards so that work the new
        // screen queued has happened before the test acts.
        controller = Robolectric.buildActivity(Audio63797.class, intent).setup();
        host.run().play(20);
        return controller.get();
    }

    /**
     * The holder is null for a row that is not laid out, so this works only for rows on screen;
     * the config above makes the window 900dp tall.
     */
    private static View row(Audio63797 screen, int index) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    private static String title(Audio63797 screen, int index) {
        return ((TextView) row(screen, index).findViewById(R.id.title)).getText().toString();
    }

    /**
     * GONE and INVISIBLE both count as not playing.
     */
    private static boolean showsPlaying(Audio63797 screen, int index) {
        return row(screen, index).findViewById(R.id.playing_indicator).getVisibility() == View.VISIBLE;
    }

    /**
     * Used for the transport buttons and the repeat indicator; each click is followed by
     * play(100).
     */
    private void tap(Audio63797 screen, int id) throws Exception {
        screen.findViewById(id).performClick();
        host.run().play(100);
    }

    /**
     * Turns the display and hands the activity a landscape configuration; the tests expect
     * controller.get() to return a new activity afterwards.
     */
    private void rotate(Audio63797 screen) throws Exception {
        shadowOf(screen.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        Configuration landscape = new Configuration(screen.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape).visible();
        host.run().play(100);
    }

    /**
     * The playing item's title, or else "stopped" or "paused" as the service reports.
     */
    private String playing() {
        AudioService service = host.soundboard;
        return service.isPlaying() ? service.getCurrentItem().title : service.isStopped() ? "stopped" : "paused";
    }

    /**
     * A fresh menu goes through the screen's own create and prepare callbacks, so checks and
     * visibility follow the current state.
     */
    private Menu optionsMenu(Audio63797 screen) {
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    /**
     * Consumes the next started activity, so each share must be read before another activity
     * starts.
     */
    private String sharedText(Audio63797 screen) {
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Long-presses a row and picks an item of its context menu. */
    private void pick(Audio63797 screen, int index, String item) throws Exception {
        // The context menu appears as an alert dialog, which shows only once the main looper
        // idles.
        row(screen, index).performLongClick();
        ShadowLooper.idleMainLooper();
        List<String> items = menuItems();
        assertTrue(item + " offered", items.contains(item));
        // Items are matched by their text, so the click follows whatever order the menu lists them
        // in.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(items.indexOf(item));
        host.run();
    }

    private static List<String> menuItems() {
        Adapter adapter = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getAdapter();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add(adapter.getItem(i).toString());
        }
        return items;
    }

    /**
     * Drum is broken before opening, so tapping it leaves the cannot-play message in the title
     * view. The message, the playing Hello and row 2's indicator must all survive the rotation.
     */
    @Test
    public void listsTheSoundsAndKeepsStateAndPlaybackOnRotation() throws Exception {
        host.breakSound("drum.ogg");
        Audio63797 screen = open(-1);
        assertEquals(screen.getString(R.string.Audio63797_activity_title), screen.getSupportActionBar().getTitle());
        // The order Beep, Chime, Hello, Drum maps row index to track in every test below.
        assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals(Arrays.asList("Beep", "Chime", "Hello", "Drum"),
                Arrays.asList(title(screen, 0), title(screen, 1), title(screen, 2), title(screen, 3)));

        row(screen, 3).performClick();
        host.run();
        String error = screen.getString(R.string.error_cannot_play, "Drum");
        assertEquals(error, ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        row(screen, 2).performClick();
        host.run().play(100);

        rotate(screen);
        Audio63797 rotated = controller.get();
        assertTrue(rotated != screen);
        assertEquals(error, ((TextView) rotated.findViewById(R.id.track_title)).getText().toString());
        assertEquals("Hello", playing());
        assertTrue(showsPlaying(rotated, 2));
    }

    @Test
    public void aTapPlaysThatSoundAndShowsItsRowPlaying() throws Exception {
        Audio63797 screen = open(-1);
        row(screen, 1).performClick();
        host.run().play(100);
        assertEquals("Chime", playing());
        assertTrue(showsPlaying(screen, 1));

        // The foreground notification must lead back to this screen with fromNotification set to
        // true.
        Notification notification = shadowOf(host.soundboard).getLastForegroundNotification();
        Intent back = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio63797.class.getName(), back.getComponent().getClassName());
        assertTrue(back.getBooleanExtra("fromNotification", false));

        row(screen, 3).performClick();
        host.run().play(100);
        assertEquals("Drum", playing());
        assertTrue(showsPlaying(screen, 3));
        // Only the playing row shows the indicator, so row 1's goes off when Drum starts.
        assertFalse(showsPlaying(screen, 1));
    }

    @Test
    public void buttonsMenuRepeatAndShareActOnThePlayer() throws Exception {
        Audio63797 screen = open(-1);
        row(screen, 1).performClick();
        host.run().play(100);
        tap(screen, R.id.pause);
        assertEquals("paused", playing());
        tap(screen, R.id.play);
        assertEquals("Chime", playing());
        // Chime played through one play(100) before the pause and one after, so resuming gives
        // about 200 while starting over would give about 100.
        assertTrue("resumed, not started over", host.soundboard.getCurrentPosition() > 150);
        tap(screen, R.id.next);
        assertEquals("Hello", playing());
        tap(screen, R.id.prev);
        assertEquals("Chime", playing());
        tap(screen, R.id.stop);
        assertEquals("stopped", playing());

        // Each tap of the repeat indicator moves to single, then all, then off, each with a
        // matching toast and checked item, so three taps end at off.
        String[] toasts = {"repeating_current_song", "repeating_all_songs", "repeat_is_off"};
        int[] checked = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
        for (int i = 0; i < 3; i++) {
            tap(screen, R.id.indicator_repeat);
            int toast = screen.getResources().getIdentifier(toasts[i], "string", screen.getPackageName());
            assertEquals(screen.getString(toast), ShadowToast.getTextOfLatestToast());
            assertTrue(optionsMenu(screen).findItem(checked[i]).isChecked());
        }
        // Choosing all from the menu must reach the service and still be checked after the screen
        // is destroyed and opened again.
        Menu menu = optionsMenu(screen);
        screen.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.soundboard.getRepeatMode());
        controller.pause().stop().destroy();
        screen = open(-1);
        assertTrue(optionsMenu(screen).findItem(R.id.repeat_mode_all).isChecked());
        // This screen offers no refresh item.
        assertNull(optionsMenu(screen).findItem(R.id.refresh));

        // Share names the current item Chime, though playback was stopped; a tapped row changes
        // it, and the context menu's Share names that row's track instead.
        screen.onOptionsItemSelected(optionsMenu(screen).findItem(R.id.share));
        assertEquals("Listening to Chime", sharedText(screen));
        row(screen, 2).performClick();
        host.run().play(100);
        screen.onOptionsItemSelected(optionsMenu(screen).findItem(R.id.share));
        assertEquals("Listening to Hello", sharedText(screen));
        pick(screen, 0, "Share");
        assertEquals("Listening to Beep", sharedText(screen));
        screen.onOptionsItemSelected(optionsMenu(screen).findItem(R.id.stop));
        host.run();
        assertEquals("stopped", playing());
    }

    /**
     * Reads the system default for the type through a new service context; String.valueOf turns a
     * null URI into the text "null".
     */
    private static String ringtoneSetting(int type) {
        return String.valueOf(RingtoneManager.getActualDefaultRingtoneUri(Robolectric.setupService(SoundboardService.class), type));
    }

    @Test
    public void longPressSetsTheSoundAsRingtoneNotificationOrAlarm() throws Exception {
        // Storage is mounted, but changing system settings is refused at first, so the first set
        // has to go through the write-settings screen.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        Audio63797 screen = open(-1);

        pick(screen, 1, "Set as ringtone");
        Dialog ask = ShadowDialog.getLatestDialog();
        ((android.support.v7.app.AlertDialog) ask).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Other activities started for a result are skipped until the one with
        // ACTION_MANAGE_WRITE_SETTINGS turns up.
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        while (!Settings.ACTION_MANAGE_WRITE_SETTINGS.equals(settings.intent.getAction())) {
            settings = shadowOf(screen).getNextStartedActivityForResult();
        }
        // The return from settings comes back under request code 50. Once the setting is allowed,
        // the screen asks for storage permission under code 1, and granting that lets the ringtone
        // be set.
        assertEquals(50, settings.requestCode);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, 0, null);
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        host.run();
        assertEquals("\"Chime\" is now your ringtone", ShadowToast.getTextOfLatestToast());
        // The default now points into MediaStore, and the stored copy has the same size as the
        // asset.
        String ringtone = ringtoneSetting(RingtoneManager.TYPE_RINGTONE);
        assertTrue(ringtone, ringtone.startsWith("content://media/"));
        try (InputStream copy = host.app.getContentResolver().openInputStream(Uri.parse(ringtone));
             InputStream sound = host.app.getAssets().open("Audio63797/chime.ogg")) {
            assertEquals(sound.available(), copy.available());
        }

        // With both permissions held, the notification and alarm sounds are set without asking,
        // and the alarm gets its own entry apart from the ringtone's.
        pick(screen, 2, "Set as notification sound");
        assertEquals("\"Hello\" is now your notification sound", ShadowToast.getTextOfLatestToast());
        pick(screen, 3, "Set as alarm sound");
        assertEquals("\"Drum\" is now your alarm sound", ShadowToast.getTextOfLatestToast());
        String alarm = ringtoneSetting(RingtoneManager.TYPE_ALARM);
        assertTrue(alarm.startsWith("content://media/") && !alarm.equals(ringtone));
        assertNotNull(ringtoneSetting(RingtoneManager.TYPE_NOTIFICATION));
    }

    /**
     * Removed storage, a live-stream item, a phone with no telephony and a missing asset each end
     * in their own toast.
     */
    @Test
    public void eachRefusalAndErrorShowsItsToast() throws Exception {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        Audio63797 screen = open(-1);
        pick(screen, 0, "Set as alarm sound");
        assertEquals("Cannot set the alarm sound: no external storage", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host.soundboard.getPlaylist().getItem(0).sourceType = AudioItem.SourceType.LIVE_STREAM;
        pick(screen, 0, "Set as notification sound");
        assertEquals("A live stream cannot be your notification sound", ShadowToast.getTextOfLatestToast());

        row(screen, 1).performLongClick();
        // The phone type changes after the menu is open, so item 0 is still Set as ringtone when
        // clicked; the next long press no longer offers it.
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        row(screen, 1).performLongClick();
        assertFalse(menuItems().contains("Set as ringtone"));

        // An asset name that does not exist makes the copy fail, so the toast is the one for an
        // error setting the alarm sound.
        host.soundboard.getPlaylist().getItem(2).uri = "missing.ogg";
        pick(screen, 2, "Set as alarm sound");
        assertEquals("Could not set the alarm sound", ShadowToast.getTextOfLatestToast());
    }

    /**
     * AutoPlayTrack 2 starts Hello without a tap. The 20, 300 and 100 of play add up to about 420,
     * so a position above 350 after rotation shows it did not start over; destroying the screen
     * then stops it.
     */
    @Test
    public void leavingStopsPlaybackAndAutoPlayTrackPlaysOnceBound() throws Exception {
        Audio63797 screen = open(2);
        assertEquals("Hello", playing());
        assertTrue(showsPlaying(screen, 2));
        host.play(300);
        rotate(screen);
        assertEquals("Hello", playing());
        assertTrue("not started over on rotation", host.soundboard.getCurrentPosition() > 350);
        controller.pause().stop().destroy();
        host.run();
        assertEquals("stopped", playing());
    }
}

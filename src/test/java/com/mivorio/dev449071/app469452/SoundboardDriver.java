/*
 * Works a soundboard screen the way a user would, for the UI tests. open() clicks the screen's
 * button on Home000, closes the dialog that the click shows, checks that the started activity is
 * the expected class, and builds that activity from the same intent. After each interaction, the
 * SoundHost delivers the intents of services the screen started, and usually lets playback run on
 * for a moment. Rows are read from the screen's RecyclerView by adapter position. The constructor
 * starts the SoundHost and the MediaHost; close() tears them down in the reverse order, after
 * leaving the screen.
 */
package com.mivorio.dev449071.app469452;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.Surface;
import android.view.View;
import android.widget.Adapter;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import mediahost.MediaHost;

/**
 * A soundboard screen worked as a user works it: opened from its home screen button (the
 * interstitial shown on the way closed), its rows, buttons and menus used. SoundHost plays the
 * system's part and the media host stand-in serves the remote files.
 */
final class SoundboardDriver<T extends Activity> {
    /**
     * Base URL of the local MediaHost, whose fixed port comes from MediaHost.PORT.
     */
    static final String MEDIA = "http://127.0.0.1:" + MediaHost.PORT + "/";
    final SoundHost host;
    MediaHost media;
    private final Class<T> cls;
    private final int button;
    ActivityController<T> controller;
    T screen;

    /**
     * The SoundHost is created before the media host starts, so its receivers and media settings
     * are in place first.
     */
    SoundboardDriver(Class<T> cls, int button, String... recordedActions) throws IOException {
        this.cls = cls;
        this.button = button;
        host = new SoundHost(recordedActions);
        media = MediaHost.start();
    }

    T open() throws Exception {
        Home000 home = Robolectric.setupActivity(Home000.class);
        home.findViewById(button).performClick();
        // The click shows a dialog before the next activity starts; dismissing it lets the check
        // below read the started intent.
        ShadowDialog.getLatestDialog().dismiss();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(cls, intent).setup();
        // Delivers the service starts the new screen made, then moves the clock 20 ms.
        host.run().play(20);
        return screen = controller.get();
    }

    /** Leaves the screen, as Back does. */
    void leave() throws Exception {
        // The guard skips a screen that has already been destroyed, so leave() can be called
        // twice, as close() may do.
        if (!screen.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        host.run();
    }

    /**
     * Leaves the screen before stopping the services and the media host.
     */
    void close() throws Exception {
        leave();
        host.close();
        stopMedia();
    }

    void stopMedia() {
        // Clearing the field makes a second call do nothing.
        if (media != null) {
            media.stop();
            media = null;
        }
    }

    /**
     * Sets both the display rotation and a landscape configuration. The activity may be recreated,
     * so screen is read again from the controller afterwards.
     */
    void rotate() throws Exception {
        shadowOf(screen.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        Configuration landscape = new Configuration(screen.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape).visible();
        host.run().play(100);
        screen = controller.get();
    }

    RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    View row(int index) {
        // Only rows the RecyclerView has laid out have a view holder at that position.
        return list().findViewHolderForAdapterPosition(index).itemView;
    }

    List<String> titles() {
        List<String> titles = new ArrayList<>();
        // Reads every adapter position, so all rows must be laid out.
        for (int i = 0; i < list().getAdapter().getItemCount(); i++) {
            titles.add(((TextView) row(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    boolean showsPlaying(int index) {
        return row(index).findViewById(R.id.playing_indicator).getVisibility() == View.VISIBLE;
    }

    String statusText() {
        return ((TextView) screen.findViewById(R.id.track_title)).getText().toString();
    }

    /**
     * After the click, run() delivers service starts, and 100 ms lets the chosen sound begin.
     */
    void tapRow(int index) throws Exception {
        row(index).performClick();
        host.run().play(100);
    }

    void tap(int id) throws Exception {
        screen.findViewById(id).performClick();
        host.run().play(100);
    }

    /** The title of what the player plays, or "stopped" or "paused". */
    String playing() {
        // Reads the soundboard service directly, not the screen, in the same order as
        // PlaylistRulesTest.
        AudioService service = host.soundboard;
        return service.isPlaying() ? service.getCurrentItem().title : service.isStopped() ? "stopped" : "paused";
    }

    Menu optionsMenu() {
        // A new menu each call, created and then prepared, so the items reflect the screen's
        // current state.
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    void choose(int itemId) throws Exception {
        screen.onOptionsItemSelected(optionsMenu().findItem(itemId));
        host.run();
    }

    String sharedText() {
        // Takes the next started activity, so each share can be read only once.
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Long-presses a row and picks an item of its context menu. */
    void pick(int index, String item) throws Exception {
        row(index).performLongClick();
        // Idling the main looper lets the context menu dialog appear before it is read.
        ShadowLooper.idleMainLooper();
        Adapter adapter = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getAdapter();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add(adapter.getItem(i).toString());
        }
        assertTrue(item + " offered", items.contains(item));
        // Clicks by the item's position among the labels collected above.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(items.indexOf(item));
        host.run();
    }

    /** The bytes of the sound a RingtoneManager setting points at. */
    byte[] soundOf(Uri uri) throws IOException {
        try (InputStream in = host.app.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    /**
     * The file as MediaHost serves it, for comparing with what the app stored.
     */
    static byte[] served(String name) throws IOException {
        return Files.readAllBytes(new File(MediaHost.FOLDER, name).toPath());
    }
}

package com.mivorio.dev449071.app469452;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The system's part for the soundboard under Robolectric: the media framework knows every sound
 * lasts a second, a SoundboardService answers the screens' binds, and run() hands each started
 * service its intents. It also records the local broadcasts of the given actions.
 */
final class SoundHost {
    /**
     * Must equal the duration the media framework is given below, so playing this long ends a
     * sound.
     */
    static final int SOUND_MILLIS = 1000;
    final Application app = RuntimeEnvironment.getApplication();
    final SoundboardService soundboard;
    AudioService audio;
    final List<Intent> broadcasts = new ArrayList<>();
    private final List<ServiceController<? extends Service>> controllers = new ArrayList<>();
    private int startId;

    SoundHost(String... recordedActions) {
        // A new process: no receivers of earlier tests
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Every data source lasts SOUND_MILLIS and prepares with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(SOUND_MILLIS, 0));
        // The framework knows an asset sound by its place in the app's package
        Map<Long, String> assets = new HashMap<>();
        try {
            for (String folder : new String[]{"Audio63797", "Audio63798"}) {
                for (String name : app.getAssets().list(folder)) {
                    try (AssetFileDescriptor sound = app.getAssets().openFd(folder + "/" + name)) {
                        // Keyed by offset, the value the descriptor transform below is handed.
                        assets.put(sound.getStartOffset(), name);
                    }
                }
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        // Names a sound by its asset file name, the form breakSound registers failures under.
        DataSource.setFileDescriptorTransform((fd, offset) -> assets.get(offset));
        soundboard = start(SoundboardService.class);
        // Screens that bind get this same instance, so tests and screens see one player.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SoundboardService.class), soundboard.onBind(new Intent()));
        IntentFilter filter = new IntentFilter();
        // A broadcast carrying CATEGORY_DEFAULT matches only if the filter lists that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : recordedActions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** The media framework cannot read this asset sound. */
    void breakSound(String name) {
        ShadowMediaPlayer.addException(DataSource.toDataSource(name), new IOException("Unreadable " + name));
    }

    private <T extends Service> T start(Class<T> cls) {
        ServiceController<T> controller = Robolectric.buildService(cls).create();
        controllers.add(controller);
        return controller.get();
    }

    /** Delivers the started services' intents, as the system would, until none is left. */
    @SuppressWarnings("unchecked")
    SoundHost run() throws ClassNotFoundException {
        // Runs posted work first, since that may start the services below.
        ShadowLooper.idleMainLooper();
        // Idles after each delivery, which can post work and start more services.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ShadowLooper.idleMainLooper()) {
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            if (cls == SoundboardService.class) {
                // Start ids come from one counter and rise across all services.
                soundboard.onStartCommand(intent, 0, ++startId);
            } else if (cls == AudioService.class) {
                // Created on its first intent and kept, so later intents reach the same player.
                if (audio == null) {
                    audio = start(AudioService.class);
                }
                audio.onStartCommand(intent, 0, ++startId);
            } else {
                // Any other class is taken as an IntentService: a new one per intent, created, run
                // and destroyed.
                Robolectric.buildIntentService((Class<IntentService>) cls, intent).create().handleIntent().destroy();
            }
        }
        return this;
    }

    /** Lets the sounds play on for the given time. */
    SoundHost play(int millis) throws ClassNotFoundException {
        // Moves the clock on, running what falls due, such as a sound's completion.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        return run();
    }

    /** The actions recorded so far, then forgotten. */
    List<String> takeActions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            actions.add(intent.getAction());
        }
        broadcasts.clear();
        return actions;
    }

    /** Ends the services, which otherwise outlive the test in the shared process. */
    void close() {
        for (ServiceController<? extends Service> controller : controllers) {
            controller.destroy();
        }
    }
}

/*
 * Exercises AudioCacheService end to end under Robolectric: intents and bound calls start
 * downloads, deletes, saves and loads, while the test plays the system's part by idling the main
 * looper and running queued service starts. A local HttpServer serves one 96 KiB body in two
 * halves, and a latch per path can hold back the second half, so a download can be caught midway
 * or cancelled. Every local broadcast with a cache or downloader action is recorded in heard, and
 * the helpers filter that record by action, URI or file name. await repeats pump and a check for
 * up to 15 seconds, which is how each test waits for the background downloads.
 */
package com.mivorio.dev449071.app469452;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The cache's jobs, run as the app runs them: DOWNLOAD and DELETE intents to AudioCacheService and
 * its bound API through ServiceBinder. The test stands in for Android's service start-up: every
 * service start is handed to that service (created on its first start), and other started intents
 * (the autoplay PendingIntent) are kept. Tracks come from an HTTP server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Package prefix shared by the action and extra names.
     */
    private static final String P = "com.mivorio.dev449071.app469452.";
    /**
     * The body every track is served with; being static, it is refilled in setUp for each test.
     */
    private static final byte[] BODY = new byte[96 * 1024];

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Controllers keyed by service class name; pump and bind create each service on first use and
     * reuse it, as Android keeps one instance per service.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Started intents with no component, such as the one the autoplay PendingIntent starts, are
     * collected here by pump instead of being run.
     */
    private final List<Intent> otherStarts = new ArrayList<>();
    private final List<Intent> heard = new ArrayList<>();
    /**
     * Written from the server's pool threads, hence synchronized; each entry is the path, a space
     * and the Accept header.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Latches by path, read on server threads; a path without one is served without a pause.
     */
    private final Map<String, CountDownLatch> gates = new ConcurrentHashMap<>();
    /**
     * Appends each broadcast that matches the filter to heard, in arrival order.
     */
    private final BroadcastReceiver listener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            heard.add(intent);
        }
    };
    private HttpServer server;
    /**
     * Raised before each startCommand, so every start gets a new id.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        // Every byte is 7 except the first, which is 1.
        Arrays.fill(BODY, (byte) 7);
        BODY[0] = 1;
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path + " " + exchange.getRequestHeaders().getFirst("Accept"));
            // Paths starting with /missing get a 404 with no body, which failedFetchEndsInError
            // expects to end in ERROR.
            if (path.startsWith("/missing")) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            // .html paths are served as text/html, which the downloader rejects; all others are
            // served as audio/mpeg.
            boolean page = path.endsWith(".html");
            exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
            // The full length is declared, then the first half is sent and flushed, so the client
            // sees progress while the gate holds the rest.
            exchange.sendResponseHeaders(200, BODY.length);
            OutputStream out = exchange.getResponseBody();
            out.write(BODY, 0, BODY.length / 2);
            out.flush();
            CountDownLatch gate = gates.get(path);
            try {
                // Waits up to 20 seconds for open(path) or tearDown to release it; a wait that
                // times out still sends the second half.
                if (gate != null) gate.await(20, TimeUnit.SECONDS);
                out.write(BODY, BODY.length / 2, BODY.length - BODY.length / 2);
            } catch (Exception e) {
                // the client went away
            }
            exchange.close();
        });
        // A cached pool lets a held request block its own thread while other requests are served.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();

        IntentFilter filter = new IntentFilter();
        // Covers every cache broadcast name, plus the downloader's own cancelled and error
        // actions.
        for (String name : new String[]{"STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "LOADED", "SAVED",
                "DELETED", "CANCELLED", "ERROR"}) {
            filter.addAction(P + "AudioCache.broadcast." + name);
        }
        filter.addAction(FileDownloader.BROADCAST_CANCELLED);
        filter.addAction(FileDownloader.BROADCAST_ERROR);
        // A filter matches only intents whose categories it all lists, so the default category is
        // added for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(listener, filter);
    }

    @After
    public void tearDown() {
        // The broadcast manager and the map registry are static, so they outlive the test.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(listener);
        // Destroys the services this test created.
        for (ServiceController<? extends Service> controller : services.values()) controller.destroy();
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        AudioCacheService.registerCacheMap("Audio63797_cache.dat", null);
        AudioCacheService.registerCacheMap("other_cache.dat", null);
        // Releases any held response so its server thread can finish before the server stops.
        for (CountDownLatch gate : gates.values()) gate.countDown();
        server.stop(0);
    }

    // ---- the jobs ----

    @Test
    public void downloadLandsInCacheWithProgressNotificationUntilLastDownloadEnds() throws Exception {
        String a = url("/a.mp3");
        String b = url("/b.mp3");
        // Both paths are gated, so a is held midway while b waits behind it.
        gate("/a.mp3");
        gate("/b.mp3");
        app.startService(downloadIntent(a));
        app.startService(downloadIntent(b));
        // A progress above zero means the first half of a has arrived.
        await(() -> progress(notification()) > 0);

        Notification shown = notification();
        AudioCacheService service = bind();
        assertEquals("Downloading", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The notification names the file being written, and its maximum is the full body length
        // the server declared.
        assertEquals(new File(service.getFilePath(a)).getName(), shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(BODY.length, shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // b is still only QUEUED while a runs, so the downloads run one after the other.
        assertEquals(Arrays.asList("QUEUED"), statuses(b));

        open("/a.mp3");
        await(() -> downloaded(a) != null);
        // The notification stays while b remains and is gone once the last download ends.
        assertNotNull("b still downloads", notification());
        open("/b.mp3");
        await(() -> downloaded(b) != null);
        assertNull(notification());

        File file = new File(service.getFilePath(a));
        // DOWNLOADED reports the file's path, the file sits in the cache directory and holds
        // exactly the served body.
        assertEquals(file.getAbsolutePath(), downloaded(a).getStringExtra(P + "extra.TO_PATH"));
        assertEquals(new File(service.getCacheDirectory()), file.getParentFile());
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        assertTrue(service.getCacheItem(a).cached);
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(a));
        assertTrue(requests.contains("/a.mp3 audio/*"));
    }

    @Test
    public void downloadAndPlaySendsAutoplayIntentOnce() throws Exception {
        String a = url("/a.mp3");
        // Carries only a package and no component, so pump moves the start it causes into
        // otherStarts instead of running it.
        Intent play = new Intent(P + "audio.action.PLAY").setPackage(app.getPackageName());
        PendingIntent autoplay = PendingIntent.getService(app, 1, play, PendingIntent.FLAG_IMMUTABLE);
        app.startService(downloadIntent(a).putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", autoplay));
        await(() -> downloaded(a) != null);
        // One more pump picks up any late start, so a count of exactly one means autoplay was sent
        // once.
        pump();

        assertEquals(1, otherStarts.size());
        assertEquals(P + "audio.action.PLAY", otherStarts.get(0).getAction());
        assertTrue(new File(bind().getFilePath(a)).exists());
    }

    @Test
    public void cachedTrackIsNotFetchedAgain() throws Exception {
        String a = url("/a.mp3");
        app.startService(downloadIntent(a));
        await(() -> downloaded(a) != null);
        // Picking a cache file keeps what was downloaded before.
        bind().setCurrentCache("audio_cache.dat");
        // The second request finds the file cached: ALREADY_IN_CACHE gives the same path, the
        // status ends READY and the server saw a single request.
        app.startService(downloadIntent(a));
        await(() -> !heard("ALREADY_IN_CACHE").isEmpty());

        assertEquals(bind().getFilePath(a), heard("ALREADY_IN_CACHE").get(0).getStringExtra(P + "extra.TO_PATH"));
        assertEquals("READY", last(statuses(a)));
        assertEquals(1, requests.size());
        assertNull("no download runs, so no Downloading notification", notification());
    }

    @Test
    public void cancelStopsRunningDownloadWithOneCancelledAndNoError() throws Exception {
        String a = url("/a.mp3");
        String b = url("/b.mp3");
        gate("/a.mp3");
        AudioCacheService service = bind();
        // The bound API returns true for each download it accepts.
        assertTrue(service.downloadFile(a));
        assertTrue(service.downloadFile(b));
        await(() -> progress(notification()) > 0);
        // a is cancelled while held midway; opening its gate afterwards lets the server thread
        // finish its response.
        service.cancelDownload(a);
        pump();
        open("/a.mp3");
        await(() -> statuses(a).contains("CANCELLED"));
        // The download queued behind the cancelled one still runs.
        await(() -> downloaded(b) != null);
        // A request the downloader refuses, queued behind everything sent so far: its answer
        // means the downloader has dealt with the cancel too.
        app.startService(new Intent(app, FileDownloader.class).putExtra(FileDownloader.EXTRA_FROM_URI, "probe"));
        await(() -> heard.stream().anyMatch(i -> "probe".equals(i.getStringExtra(FileDownloader.EXTRA_FROM_URI))));
        // A request with no extras at all is refused the same way.
        app.startService(new Intent(app, FileDownloader.class));
        await(() -> heard(FileDownloader.BROADCAST_ERROR).size() == 2);

        // One cancel broadcast, no errors but the two probes', no cache error, a's partial file
        // gone and only b's file left in the cache folder.
        assertEquals(1, heard(FileDownloader.BROADCAST_CANCELLED).size());
        assertEquals("only the probes'", 2, heard(FileDownloader.BROADCAST_ERROR).size());
        assertTrue(heard("AudioCache.broadcast.ERROR").isEmpty());
        assertEquals("CANCELLED", last(statuses(a)));
        assertFalse(service.getCacheItem(a).cached);
        assertFalse(new File(service.getFilePath(a)).exists());
        assertArrayEquals(new String[]{service.getFileName(b)}, new File(service.getCacheDirectory()).list());
        assertNull(notification());
    }

    @Test
    public void deleteRemovesCachedFileOrReportsWhyNot() throws Exception {
        String a = url("/a.mp3");
        String b = url("/b.mp3");
        app.startService(downloadIntent(a));
        app.startService(downloadIntent(b));
        await(() -> downloaded(a) != null && downloaded(b) != null);
        AudioCacheService service = bind();
        String pathA = service.getFilePath(a);

        // Deleting a cached file reports its path in DELETED, removes the file and sets the status
        // back to READY.
        app.startService(deleteIntent(a));
        await(() -> !heard("DELETED").isEmpty());
        assertEquals(pathA, heard("DELETED").get(0).getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(pathA).exists());
        assertFalse(service.getCacheItem(a).cached);
        assertEquals("READY", last(statuses(a)));

        // A non-empty folder in the file's place cannot be deleted.
        File fileB = new File(service.getFilePath(b));
        assertTrue(fileB.delete() && fileB.mkdir() && new File(fileB, "x").createNewFile());
        app.startService(deleteIntent(b));
        // The failure comes through the cache's own ERROR broadcast with the formatted message and
        // the URI, and b stays marked cached.
        await(() -> !heard("AudioCache.broadcast.ERROR").isEmpty());
        Intent error = heard("AudioCache.broadcast.ERROR").get(0);
        assertEquals(app.getString(R.string.unable_to_delete_file, fileB.getAbsolutePath()),
                error.getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertEquals(b, error.getStringExtra(P + "extra.FILE"));
        assertTrue(service.getCacheItem(b).cached);
    }

    @Test
    public void cacheSurvivesRestartAndMergesAnotherCacheFile() throws Exception {
        String a = url("/a.mp3");
        String c = url("/c.mp3");
        AudioCacheService first = bind();
        // With audio_cache.dat chosen, the download's result is saved to that file, which SAVED
        // confirms.
        first.setCurrentCache("audio_cache.dat");
        first.downloadFile(a);
        await(() -> heardFile("SAVED", "audio_cache.dat"));

        // A per-screen cache file, written by the saver.
        AudioCacheMap other = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        other.setStatus(c, CacheItem.CacheStatus.QUEUED);
        AudioCacheService.registerCacheMap("Audio63797_cache.dat", other);
        // AudioCacheSaver writes the registered map to the named file, standing in for a screen's
        // own cache.
        app.startService(new Intent(app, AudioCacheSaver.class).putExtra(P + "extra.FILENAME", "Audio63797_cache.dat"));
        await(() -> app.getFileStreamPath("Audio63797_cache.dat").exists());

        // Restart: a new process has no service and no registered maps.
        services.remove(AudioCacheService.class.getName()).destroy();
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        AudioCacheService.registerCacheMap("Audio63797_cache.dat", null);
        AudioCacheService second = bind();
        // The new service is empty until a load has finished.
        assertFalse(second.hasCacheItem(a));
        pump();
        second.setCurrentCache("audio_cache.dat");
        // Its load is held back while the app switches to another cache file and back.
        Intent load = shadowOf(app).getNextStartedService();
        assertEquals(AudioCacheLoader.class.getName(), load.getComponent().getClassName());
        second.setCurrentCache("other_cache.dat");
        app.startService(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class));
        await(() -> heardFile("SAVED", "other_cache.dat"));
        second.setCurrentCache("audio_cache.dat");
        app.startService(load);
        await(() -> heardFile("LOADED", "audio_cache.dat"));
        assertTrue(second.getCacheItem(a).cached);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, second.getCacheItem(a).status);
        assertTrue(new File(second.getFilePath(a)).exists());

        // Merging adds c with its QUEUED status and keeps a; the merged file is then deleted,
        // which the last await waits for.
        second.loadAndMerge("Audio63797_cache.dat");
        await(() -> heardFile("LOADED", "Audio63797_cache.dat"));
        assertEquals(CacheItem.CacheStatus.QUEUED, second.getCacheItem(c).status);
        assertTrue(second.getCacheItem(a).cached);
        await(() -> !app.getFileStreamPath("Audio63797_cache.dat").exists());
    }

    @Test
    public void failedFetchEndsInError() throws Exception {
        String missing = url("/missing.mp3");
        String page = url("/page.html");
        app.startService(downloadIntent(missing));
        // The page's download starts only after the 404 has ended in ERROR, so the downloader's
        // error messages arrive in this order.
        await(() -> "ERROR".equals(last(statuses(missing))));
        app.startService(downloadIntent(page));
        await(() -> "ERROR".equals(last(statuses(page))));

        List<Intent> errors = heard(FileDownloader.BROADCAST_ERROR);
        assertEquals("HTTP 404 Not Found", errors.get(0).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
        assertEquals("Unacceptable MIME type text/html", errors.get(1).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
        assertEquals(2, heard("AudioCache.broadcast.ERROR").size());
        assertEquals(CacheItem.CacheStatus.ERROR, bind().getCacheItem(page).status);
        // Neither failure leaves a file in the cache directory.
        assertEquals(0, new File(bind().getCacheDirectory()).list().length);
        assertNull(notification());
    }

    @Test
    public void offlineDownloadIsRefusedWithoutNotification() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the intent download, a DOWNLOAD without a URI and the bound call
        // are all refused: no status, no downloader service and no notification.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        String a = url("/a.mp3");
        app.startService(downloadIntent(a));
        app.startService(new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class));
        pump();

        assertFalse(bind().downloadFile(a));
        assertTrue(statuses(a).isEmpty());
        assertFalse(services.containsKey(FileDownloader.class.getName()));
        assertNull(notification());
    }

    // ---- rules the jobs rest on ----

    @Test
    public void fullCacheDropsOldestEntryAndDeletesItsFile() throws Exception {
        String a = url("/a.mp3");
        app.startService(downloadIntent(a));
        await(() -> downloaded(a) != null);
        AudioCacheService service = bind();
        String path = service.getFilePath(a);
        // Adding as many new entries as the default size pushes out the oldest one, a, whose file
        // is deleted while track0 is kept.
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) {
            service.setItemStatus("track" + i, CacheItem.CacheStatus.NONE);
        }
        pump();

        assertEquals(path, heard("DELETED").get(0).getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.hasCacheItem(a));
        assertTrue(service.hasCacheItem("track0"));
    }

    @Test
    public void unreadableCacheFileIsReportedAsError() throws Exception {
        try (FileOutputStream out = app.openFileOutput("audio_cache.dat", Context.MODE_PRIVATE)) {
            // Five raw bytes written in place of the cache file, which loading must report through
            // ERROR rather than LOADED.
            out.write(new byte[]{0, 0, 0, 1, 0});
        }
        bind().setCurrentCache("audio_cache.dat");
        await(() -> !heard("AudioCache.broadcast.ERROR").isEmpty());
        assertFalse(heardFile("LOADED", "audio_cache.dat"));
    }

    // ---- helpers ----

    private String url(String path) {
        // Builds a full URL on the server's chosen port.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void gate(String path) {
        // Must be called before the request starts, since the server thread looks the latch up
        // once the first half is sent.
        gates.put(path, new CountDownLatch(1));
    }

    private void open(String path) {
        // Lets the held request send its second half; the path must have been gated first.
        gates.get(path).countDown();
    }

    private Intent downloadIntent(String uri) {
        // A start intent aimed at AudioCacheService, with the URI as FROM_URI.
        return new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", uri);
    }

    private Intent deleteIntent(String uri) {
        return new Intent(P + "AudioCache.action.DELETE", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", uri);
    }

    /** Binds as a client does: the service is created if it isn't running, then onBind. */
    @SuppressWarnings("unchecked")
    private AudioCacheService bind() {
        // Bind reuses the controller that pump may already have created, so intents and bound
        // calls reach one instance.
        ServiceController<? extends Service> controller = services.get(AudioCacheService.class.getName());
        if (controller == null) {
            controller = Robolectric.buildService(AudioCacheService.class).create();
            services.put(AudioCacheService.class.getName(), controller);
        }
        ServiceBinder<AudioCacheService> binder =
                (ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent(app, AudioCacheService.class));
        // The binder holds a reference to the service, which is read here instead of going through
        // a connection.
        return binder.serviceReference.get();
    }

    /** Runs the main looper and hands each started service its intent, until nothing is left. */
    private void pump() throws Exception {
        while (true) {
            // Idling first runs posted work and delivers broadcasts, which can queue more service
            // starts.
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(app).getNextStartedService();
            if (next == null) return;
            if (next.getComponent() == null) {
                otherStarts.add(next);
                continue;
            }
            String name = next.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            if (controller == null) {
                // A service that has not run yet is built with its first intent and created, as
                // Android does on a first start.
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), next).create();
                services.put(name, controller);
            }
            controller.withIntent(next).startCommand(0, ++startId);
        }
    }

    private void await(BooleanSupplier done) throws Exception {
        // Polls every 5 ms; past 15 s the assertion fails the test as timed out.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            pump();
            if (done.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    /**
     * Matches by the end of the action, so callers pass a longer suffix such as
     * AudioCache.broadcast.ERROR where a short one could match other actions.
     */
    private List<Intent> heard(String actionEnd) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : heard) {
            if (intent.getAction().endsWith(actionEnd)) found.add(intent);
        }
        return found;
    }

    /**
     * True once a broadcast with the given action ending names this cache file.
     */
    private boolean heardFile(String actionEnd, String fileName) {
        for (Intent intent : heard("AudioCache.broadcast." + actionEnd)) {
            if (fileName.equals(intent.getStringExtra(P + "extra.FILENAME"))) return true;
        }
        return false;
    }

    /**
     * The first DOWNLOADED broadcast for this URI, or null before one has arrived.
     */
    private Intent downloaded(String uri) {
        for (Intent intent : heard("AudioCache.broadcast.DOWNLOADED")) {
            if (uri.equals(intent.getStringExtra(P + "extra.FROM_URI"))) return intent;
        }
        return null;
    }

    /**
     * Status names for one URI in broadcast order, e.g. QUEUED, DOWNLOADING, DOWNLOADED for a
     * finished download.
     */
    private List<String> statuses(String uri) {
        List<String> found = new ArrayList<>();
        for (Intent intent : heard("STATUS_CHANGE")) {
            if (uri.equals(intent.getStringExtra(P + "extra.FILE"))) found.add(intent.getStringExtra(P + "extra.STATUS"));
        }
        return found;
    }

    private static String last(List<String> list) {
        // Null for an empty list, so a check such as "ERROR".equals(last(...)) stays false until a
        // status arrives.
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    private Notification notification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Looked up by the fixed download notification id; null while none is showing.
        return shadowOf(manager).getNotification(R.id.audio_download_notification);
    }

    private static int progress(Notification notification) {
        // Zero when no notification is showing, so a wait for progress keeps polling.
        return notification == null ? 0 : notification.extras.getInt(Notification.EXTRA_PROGRESS);
    }
}

/*
 * Runs file downloads one at a time on the IntentService worker thread and reports each stage to
 * the app through local broadcasts. onHandleIntent reads the request extras. downloadFile then
 * resolves the target file, holds a Wi-Fi lock and hands the transfer to DownloadManager.download
 * with a ProgressReporter. A DOWNLOADED, CANCELLED or ERROR broadcast reports the outcome. Cancel
 * intents are acted on in onStartCommand on the main thread, so the current URI, timestamp and
 * cancel flags are volatile and shared with the worker. The broadcasts copy the request's extras
 * so receivers can match them to their request.
 */
package com.mivorio.dev449071.app469452;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    public FileDownloader() {
        super("FileDownloader");
    }

    public static final String ACTION_CANCEL = "com.mivorio.dev449071.app469452.FileDownloader.action.CANCEL";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev449071.app469452.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev449071.app469452.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev449071.app469452.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev449071.app469452.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_PROGRESS = "com.mivorio.dev449071.app469452.FileDownloader.broadcast.PROGRESS";
    public static final String EXTRA_FROM_URI = "com.mivorio.dev449071.app469452.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev449071.app469452.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev449071.app469452.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev449071.app469452.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev449071.app469452.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev449071.app469452.extra.TOTAL_BYTES";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev449071.app469452.extra.OVERWRITE";
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev449071.app469452.extra.TIMESTAMP";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev449071.app469452.extra.ERROR_MESSAGE";

    /**
     * Set in onCreate, before any intent is handled, so every send method can rely on it.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * URI and timestamp of the download in progress, written by the worker thread and read by
     * onStartCommand to decide whether a cancel applies.
     */
    private volatile String sourceUri;
    private volatile long timestamp;
    /**
     * Set by a matching cancel or by onDestroy; onHandleIntent checks it after the transfer
     * returns to pick CANCELLED over DOWNLOADED.
     */
    private volatile boolean cancelled;
    /**
     * Reporter of the current transfer; cancelling also sets its own flag so the transfer learns
     * of it through reportProgress.
     */
    volatile ProgressReporter progressListener;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null){
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals(ACTION_CANCEL)) {
                    final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                    final long eventTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                    // A zero timestamp on either side always matches; otherwise the cancel must
                    // not predate the running request, e.g. a download stamped 500 ignores a
                    // cancel stamped 400 but obeys one stamped 600.
                    boolean timestampMatches = (eventTimestamp == 0 || timestamp == 0 || eventTimestamp >= timestamp);

                    // a cancel without URI stops any download, otherwise only the current one if the request is not older
                    if (fromUri != null && (fromUri.length() <= 0 || !fromUri.equals(sourceUri) || !timestampMatches))
                        return super.onStartCommand(intent, flags, startId);

                    // Reached for a null URI, or for the current URI with a matching timestamp; an
                    // empty URI never gets here.
                    cancelled = true;
                    if (progressListener != null)
                        progressListener.cancelled = true;

                    // The one CANCELLED answer is sent by onHandleIntent once the transfer stops.
                    // A cancel for one download leaves the downloads queued behind it to run; one
                    // without URI stops them all.
                    if (fromUri == null)
                        stopSelf();
                }
            }
        }

        // Every intent, cancels included, goes to IntentService, which queues it for
        // onHandleIntent; that is why onHandleIntent skips cancel actions.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Flags any transfer still running so it stops when the service is destroyed, for example
        // after the stopSelf of a cancel without URI.
        cancelled = true;
        if (progressListener != null)
            progressListener.cancelled = true;

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) return; // acted on in onStartCommand, not a download
        cancelled = false; // a cancel stops only the download it was sent for
        // Published before the transfer starts so a cancel arriving meanwhile is compared against
        // this request.
        sourceUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        final String targetPath = intent.getStringExtra(EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true, so without the extra an existing file is downloaded again.
        final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // A missing source or target ends the request with a single ERROR broadcast, whose URI may
        // be null.
        if (sourceUri == null || targetPath == null){
            sendError(sourceUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        final File downloadedFile = downloadFile(sourceUri, targetPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Cancellation wins over a returned file, so a file returned after a cancel still yields
        // CANCELLED rather than DOWNLOADED.
        if (cancelled){
            sendCancelled(sourceUri, intent);
            return;
        }

        // Null here means downloadFile already sent ERROR, so nothing further is broadcast.
        if (downloadedFile != null){
            sendDownloaded(sourceUri, downloadedFile.getAbsolutePath(), intent);
        }
    }

    private File downloadFile(final String fromUri, final String toPath, final String acceptHeader, final Collection<String> unacceptableMimeTypes, final boolean overwrite, final Intent sourceIntent) {
        if (fromUri == null || toPath == null)
            return null;

        // For a directory target the name is guessed from the URL, e.g. a URL ending in
        // /docs/report.pdf with target /sdcard/Download gives /sdcard/Download/report.pdf.
        File file = new File(toPath);
        if (file.isDirectory()) {
            final String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null){
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }

            file = new File(file, filename);
        }

        // Without overwrite, an existing file is returned untouched and then reported as
        // DOWNLOADED with no transfer and no DOWNLOADING broadcast.
        if (!overwrite){
            if (file.exists())
                return file;
        }

        final WifiManager manager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

        try {
            if (wifiLock != null) {
                // A lock that is not reference counted is freed by one release, however often it
                // was acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    // A failed acquire is only logged; the download goes on without the lock.
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            final File finalFile = file;
            // DOWNLOADING carries the resolved absolute path and is sent before any transfer
            // begins.
            sendDownloading(fromUri, finalFile.getAbsolutePath(), sourceIntent);
            // Each download gets a fresh reporter with its own copy of the request intent,
            // published in the field so cancels can reach it.
            progressListener = new ProgressReporter(fromUri, new Intent(sourceIntent));
            DownloadManager.download(fromUri, finalFile, acceptHeader, unacceptableMimeTypes, progressListener);
        } catch (IOException e) {
            e.printStackTrace();
            sendError(fromUri, e.getMessage(), sourceIntent);
            file = null;
        } finally {
            // Releasing in finally frees the lock on success, on I/O error and when another
            // exception passes through.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return file;
    }

    /**
     * Each send method builds a new intent with the default category and copies the request's
     * extras. It then writes FROM_URI and its own keys, so these values replace any request extras
     * of the same name.
     */
    private void sendError(final String fromUri, final String errorMessage, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null)
            intent.putExtras(sourceIntent);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendDownloading(final String fromUri, final String toPath, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null)
            intent.putExtras(sourceIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendDownloaded(final String fromUri, final String toPath, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null)
            intent.putExtras(sourceIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendCancelled(final String fromUri, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null)
            intent.putExtras(sourceIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Turns DownloadManager callbacks into PROGRESS broadcasts and holds a cancel flag that
     * onStartCommand and onDestroy set from the main thread.
     */
    final class ProgressReporter implements DownloadManager.ProgressCallback {
        private String fromUri;
        private Intent sourceIntent;
        private long totalBytes;
        volatile boolean cancelled;

        ProgressReporter(String fromUri, Intent sourceIntent){
            this.fromUri = fromUri;
            this.sourceIntent = sourceIntent;
        }

        @Override
        public final void setTotalBytes(final long totalBytes) {
            // Used by the buffer size and the progress broadcasts; it stays 0 until this is
            // called.
            this.totalBytes = totalBytes;
        }

        @Override
        public final int getBufferSize() {
            // A 100 MiB total gives 5 MiB; a 10 MiB total gives 512 KiB, so the 2 MiB floor
            // applies, as it does while the total is still 0.
            return Math.max((int) (0.05d * totalBytes), 2*1024*1024); //5 percent of the total size, at least 2 MiB
        }

        @Override
        public final boolean reportProgress(final long progressBytes) {
            // Once cancelled, no more progress is sent and true is returned on every call.
            if (!cancelled){
                sendProgress(fromUri, progressBytes, totalBytes, sourceIntent);
            }

            return cancelled;
        }

        private void sendProgress(final String fromUri, final long progressBytes, final long totalBytes, Intent sourceIntent) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PROGRESS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (sourceIntent != null)
                intent.putExtras(sourceIntent.getExtras());
            intent.putExtra(EXTRA_FROM_URI, fromUri);
            intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
            intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
            broadcastManager.sendBroadcast(intent);
        }
    }
}

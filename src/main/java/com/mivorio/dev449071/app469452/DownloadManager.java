package com.mivorio.dev449071.app469452;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * The app's own downloader (not android.app.DownloadManager): fetches a URL into a file over
 * HttpURLConnection. The body is written to a ".part" file beside the target and renamed to the
 * target only once it has all arrived, so the target is written whole or not at all.
 */
final class DownloadManager {
    private DownloadManager() {}

    interface ProgressCallback {
        void setTotalBytes(long totalBytes);

        /** Read after setTotalBytes. */
        int getBufferSize();

        /** Returning true stops the download. */
        boolean reportProgress(long progressBytes);
    }

    /**
     * Sends the Accept header, refuses a reply that is not 2xx or whose MIME type is in
     * unacceptableMimeTypes, and reports progress after every buffer read. When the callback asks
     * to stop, it returns quietly and leaves no file.
     */
    static void download(String fromUri, File target, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressCallback callback) throws IOException {
        // The .part file sits beside target, so the final rename stays within one directory.
        final File partFile = new File(target.getPath() + ".part");
        final HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null)
                connection.setRequestProperty("Accept", acceptHeader);
            final int code = connection.getResponseCode();
            // Only 200 to 299 passes: 304 gives 3 here and fails.
            if (code / 100 != 2)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            final String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters after ';' are dropped and case is folded with Locale.US, so
                // "Text/HTML; charset=UTF-8" becomes "text/html" on any device locale.
                final String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType))
                    throw new IOException("Unacceptable MIME type " + mimeType);
            }

            // getContentLength gives -1 when the server sends no length, and the callback receives
            // that -1.
            callback.setTotalBytes(connection.getContentLength());
            // The size is read only after setTotalBytes, so the callback may choose it from the
            // total.
            final byte[] buffer = new byte[callback.getBufferSize()];
            long progressBytes = 0;
            final InputStream in = connection.getInputStream();
            try {
                final OutputStream out = new FileOutputStream(partFile);
                try {
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        progressBytes += count;
                        // Returning here still runs every finally block, so the partial .part file
                        // is deleted and the target is left untouched.
                        if (callback.reportProgress(progressBytes))
                            return;
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            // Reached only once the whole body has been read and both streams are closed.
            if (!partFile.renameTo(target))
                throw new IOException("Unable to write " + target);
        } finally {
            // Left over only when the download stopped early or failed.
            partFile.delete();
            connection.disconnect();
        }
    }
}

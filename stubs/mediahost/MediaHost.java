/*
 * Stand-in for the remote media server that the soundboards' remote tracks, streams and
 * playlist files live on: serves the files of one folder, as they are, over HTTP on 127.0.0.1.
 * Tests and the start runner (StartApp) start it; `java stubs/mediahost/MediaHost.java` runs it alone.
 */
package mediahost;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;

public final class MediaHost {
    /** The port the soundboards' remote URLs name. */
    public static final int PORT = 8765;
    /** The sample files, relative to the project's root. */
    public static final String FOLDER = "stubs/mediahost/files";

    private final HttpServer server;

    private MediaHost(HttpServer server) {
        this.server = server;
    }

    public static MediaHost start() throws IOException {
        final File folder = new File(FOLDER).getAbsoluteFile();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", exchange -> {
            File file = new File(folder, exchange.getRequestURI().getPath()).getCanonicalFile();
            if (!file.getPath().startsWith(folder.getPath()) || !file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            String type = URLConnection.guessContentTypeFromName(file.getName());
            exchange.getResponseHeaders().set("Content-Type", type != null ? type : contentType(file.getName()));
            exchange.sendResponseHeaders(200, file.length());
            try (OutputStream out = exchange.getResponseBody()) {
                Files.copy(file.toPath(), out);
            }
        });
        server.start();
        return new MediaHost(server);
    }

    private static String contentType(String name) {
        if (name.endsWith(".m3u")) return "audio/x-mpegurl";
        if (name.endsWith(".ogg")) return "audio/ogg";
        if (name.endsWith(".mp3")) return "audio/mpeg";
        return "application/octet-stream";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Serving " + FOLDER + " on http://127.0.0.1:" + PORT + "/");
    }
}

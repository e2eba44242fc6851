// Stand-in for the podcast hosts: a loopback HTTP server, used as the JVM's HTTP proxy, that serves one folder's files for any host.
package feedhost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Requests come with an absolute URI (proxy form); the URI path names the file, so
 * {@code http://example.com/podcast24479/feed.xml} is served from {@code <folder>/podcast24479/feed.xml}.
 */
public final class FeedHost {
    private final HttpServer server;
    private final ExecutorService executor;
    private final File folder;

    private FeedHost(HttpServer server, ExecutorService executor, File folder) {
        this.server = server;
        this.executor = executor;
        this.folder = folder;
    }

    /** Starts the server on a free loopback port and makes it the JVM's HTTP proxy. */
    public static FeedHost start(File folder) {
        HttpServer server;
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        ExecutorService executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "FeedHost");
            t.setDaemon(true);
            return t;
        });
        FeedHost host = new FeedHost(server, executor, folder);
        server.createContext("/", host::serve);
        server.setExecutor(executor);
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(host.getPort()));
        System.setProperty("http.nonProxyHosts", "");
        return host;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Stops the server and clears the proxy properties. */
    public void stop() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("http.nonProxyHosts");
        server.stop(0);
        executor.shutdownNow();
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            File file = new File(folder, exchange.getRequestURI().getPath());
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = Files.readAllBytes(file.toPath());
            exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } finally {
            exchange.close();
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".xml")) {
            return "application/rss+xml";
        } else if (name.endsWith(".mp3")) {
            return "audio/mpeg";
        } else if (name.endsWith(".html")) {
            return "text/html";
        }
        return "application/octet-stream";
    }
}

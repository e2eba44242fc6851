package com.mivorio.dev459376.app648814;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * For the cancel tests: a loopback HTTP proxy (set as the JVM's, like the feed host) that sends
 * the first part of a long body at once and then one more part every 50 ms until the client goes
 * away or stop(), so the download or feed fetch is still running when the cancel comes.
 */
final class SlowProxy {
    private final HttpServer server;
    private volatile boolean answered;
    private volatile boolean stopped;

    SlowProxy(String contentType, byte[] first, byte[] part) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            try (OutputStream out = exchange.getResponseBody()) {
                exchange.getResponseHeaders().set("Content-Type", contentType);
                exchange.sendResponseHeaders(200, 10_000_000);
                out.write(first);
                out.flush();
                answered = true;
                while (!stopped) {
                    Thread.sleep(50);
                    out.write(part);
                    out.flush();
                }
            } catch (IOException | InterruptedException e) {
                // the client went away
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        System.setProperty("http.nonProxyHosts", "");
    }

    /** A request has had its first part. */
    boolean hasAnswered() {
        return answered;
    }

    void stop() {
        stopped = true;
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("http.nonProxyHosts");
        server.stop(0);
    }
}

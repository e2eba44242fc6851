package com.mivorio.dev459376.app648814;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * For the tests that watch or cancel a transfer under way: a loopback HTTP proxy, set as the JVM's
 * (like the feed host) until close(), that answers every request with the status and headers at
 * once and then holds the body: send(n) lets the next n bytes go, drip() one byte every 50 ms,
 * close() the rest.
 */
final class SlowProxy implements AutoCloseable {
    private static final String[] PROPERTIES = {"http.proxyHost", "http.proxyPort", "http.nonProxyHosts"};

    private final String[] saved = new String[PROPERTIES.length];
    private final ExecutorService threads = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "SlowProxy");
        thread.setDaemon(true);
        return thread;
    });
    private final HttpServer server;
    private final byte[] body;
    private volatile boolean answered;
    /** Bytes of the body that may go out, and whether that grows by itself; guarded by this. */
    private int allowed;
    private boolean dripping;
    /** Requests still being answered; guarded by this. */
    private int open;

    SlowProxy(int status, String contentType, byte[] body) throws IOException {
        this.body = body;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(threads);
        server.createContext("/", exchange -> {
            synchronized (this) {
                open++;
            }
            try (OutputStream out = exchange.getResponseBody()) {
                exchange.getResponseHeaders().set("Content-Type", contentType);
                exchange.getResponseHeaders().set("Connection", "close");
                exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
                out.flush();
                answered = true;
                for (int sent = 0; sent < body.length; ) {
                    int upTo;
                    synchronized (this) {
                        while (allowed <= sent) {
                            wait(50);
                            if (dripping && allowed <= sent) {
                                allowed++;
                            }
                        }
                        upTo = allowed;
                    }
                    out.write(body, sent, upTo - sent);
                    out.flush();
                    sent = upTo;
                }
            } catch (IOException | InterruptedException e) {
                // the client went away
            } finally {
                exchange.close();
                synchronized (this) {
                    open--;
                    notifyAll();
                }
            }
        });
        server.start();
        for (int i = 0; i < PROPERTIES.length; i++) {
            saved[i] = System.getProperty(PROPERTIES[i]);
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        System.setProperty("http.nonProxyHosts", "");
    }

    /** A request has had its status and headers. */
    boolean hasAnswered() {
        return answered;
    }

    /** Lets the next bytes of the body go. */
    synchronized void send(int bytes) {
        allowed = Math.min(body.length, allowed + bytes);
        notifyAll();
    }

    /**
     * Lets one more byte go every 50 ms from now on, so that a reader blocked on the body wakes:
     * under the JVM, closing an HttpURLConnection's stream waits for a read in another thread.
     */
    synchronized void drip() {
        dripping = true;
    }

    /** Sends the rest of the body, waits (a few seconds at most) for it to go, then stops. */
    @Override
    public void close() throws InterruptedException {
        synchronized (this) {
            allowed = body.length;
            notifyAll();
            long end = System.currentTimeMillis() + 5000;
            while (open > 0 && System.currentTimeMillis() < end) {
                wait(50);
            }
        }
        server.stop(0);
        threads.shutdownNow();
        for (int i = 0; i < PROPERTIES.length; i++) {
            if (saved[i] == null) {
                System.clearProperty(PROPERTIES[i]);
            } else {
                System.setProperty(PROPERTIES[i], saved[i]);
            }
        }
    }
}

package com.mivorio.dev459376.app648814;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * HTTP GETs for downloads and feeds. Connections come from URL.openConnection, so the system
 * proxy settings (http.proxyHost, http.proxyPort) apply.
 */
public final class HttpDownloader {
    private static final int MAX_REDIRECTS = 5;

    /**
     * Told the content length once before the body is read (only when it is known), then the
     * bytes written so far after each chunk; returning true from onProgress stops the download.
     */
    public interface DownloadListener {
        void onContentLength(long contentLength);

        boolean onProgress(long progressBytes);
    }

    private HttpDownloader() {
    }

    /**
     * Opens and connects a GET of url, following redirects (also between http and https).
     * Throws IOException("HTTP <code>") for an answer outside 2xx; never returns null.
     */
    public static HttpURLConnection openConnection(String url, String acceptHeader, String uaHeader,
                                                   int connectTimeoutMs, int readTimeoutMs) throws IOException {
        URL target = new URL(url);
        for (int redirects = 0; ; redirects++) {
            final URLConnection connection = target.openConnection();
            if (!(connection instanceof HttpURLConnection)) {
                throw new IOException("Not an HTTP URL: " + url);
            }
            final HttpURLConnection conn = (HttpURLConnection) connection;
            conn.setInstanceFollowRedirects(true);
            conn.setConnectTimeout(connectTimeoutMs);
            conn.setReadTimeout(readTimeoutMs);
            if (acceptHeader != null) {
                conn.setRequestProperty("Accept", acceptHeader);
            }
            if (uaHeader != null) {
                conn.setRequestProperty("User-Agent", uaHeader);
            }
            conn.connect();
            final int code = conn.getResponseCode();
            final String location = conn.getHeaderField("Location");
            if (code >= 300 && code < 400 && location != null && redirects < MAX_REDIRECTS) {
                // Redirects HttpURLConnection does not follow itself (to another protocol)
                conn.disconnect();
                target = new URL(target, location);
                continue;
            }
            if (code < 200 || code >= 300) {
                conn.disconnect();
                throw new IOException("HTTP " + code);
            }
            return conn;
        }
    }

    /** The Content-Type (before any ";", any case) is one of mimeTypes. */
    public static boolean isUnacceptable(HttpURLConnection conn, Collection<String> mimeTypes) {
        String contentType = conn.getContentType();
        if (contentType == null) {
            return false;
        }
        final int semicolon = contentType.indexOf(';');
        if (semicolon >= 0) {
            contentType = contentType.substring(0, semicolon);
        }
        contentType = contentType.trim().toLowerCase(Locale.US);
        for (String mimeType : mimeTypes) {
            if (contentType.equals(mimeType.trim().toLowerCase(Locale.US))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the body of conn to target (making its folders) and returns the bytes written. When
     * the listener stops it, or reading or writing fails, the partial file is deleted; a stop
     * returns normally, a failure throws.
     */
    public static long download(HttpURLConnection conn, File target, DownloadListener listener) throws IOException {
        final File parent = target.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        long written = 0;
        boolean complete = false;
        InputStream in = null;
        OutputStream out = null;
        try {
            final long length = conn.getContentLength();
            if (listener != null && length > 0) {
                listener.onContentLength(length);
            }
            in = conn.getInputStream();
            out = new FileOutputStream(target);
            final byte[] buffer = new byte[16384];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                written += count;
                if (listener != null && listener.onProgress(written)) {
                    return written;
                }
            }
            out.close();
            out = null;
            complete = true;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // the partial file goes anyway
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // nothing more to read
                }
            }
            conn.disconnect();
            if (!complete) {
                target.delete();
            }
        }
        return written;
    }
}

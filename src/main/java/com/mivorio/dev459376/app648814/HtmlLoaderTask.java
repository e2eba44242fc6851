/*
 * Builds the status page URL from a stream URL, fetches the page, takes the text between <body>
 * and </body>, and parses it into ListenerStats for LoaderTask. A missing body, too few fields, a
 * bad number or an IOException each call fail with a message and an HTTP code or -1, and return
 * null. The connection, once opened, is disconnected in finally.
 */
package com.mivorio.dev459376.app648814;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads the SHOUTcast status page scheme://host:port/7.html of a live stream. Its body is the
 * comma list currentListeners, streamStatus, peakListeners, maxListeners, uniqueListeners,
 * bitrate, song title (the rest, commas included).
 */
public class HtmlLoaderTask extends LoaderTask<String> {
    /**
     * The status page is served to browsers only.
     */
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android 13) "
            + "AppleWebKit/537.36 (KHTML, like Gecko) Mobile Safari/537.36";

    public HtmlLoaderTask(LoaderTaskCallback callback) {
        super(callback);
    }

    @Override
    protected ListenerStats doInBackground(String... streamUris) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(streamUris[0]);
            String page = stream.getProtocol() + "://" + stream.getHost()
                    + (stream.getPort() != -1 ? ":" + stream.getPort() : "") + "/7.html";
            connection = HttpDownloader.openConnection(page, "text/html", USER_AGENT, 15000, 30000);
            String html = readAll(connection.getInputStream());
            // The lower-cased copy is used only to find the tags regardless of case. The substring
            // is then cut from the original html, so the song title keeps its case.
            String lower = html.toLowerCase(Locale.US);
            int start = lower.indexOf("<body>");
            int end = lower.indexOf("</body>");
            // end < start also catches a missing </body>, whose index is -1.
            if (start == -1 || end < start) {
                fail("No status in " + page, -1);
                return null;
            }
            // A limit of 7 keeps commas inside the title. "5,1,9,100,7,128,A, B" splits into seven
            // fields, with "A, B" last.
            String[] fields = html.substring(start + "<body>".length(), end).trim().split(",", 7);
            if (fields.length < 6) {
                fail("No status in " + page, -1);
                return null;
            }
            ListenerStats stats = new ListenerStats();
            // A field that is not a number throws NumberFormatException, which is reported below
            // with code -1.
            stats.currentListeners = Integer.parseInt(fields[0].trim());
            stats.streamStatus = Integer.parseInt(fields[1].trim());
            stats.peakListeners = Integer.parseInt(fields[2].trim());
            stats.maxListeners = Integer.parseInt(fields[3].trim());
            stats.uniqueListeners = Integer.parseInt(fields[4].trim());
            stats.bitrate = Integer.parseInt(fields[5].trim());
            stats.songTitle = fields.length > 6 ? fields[6] : "";
            return stats;
        } catch (NumberFormatException e) {
            fail(e.getMessage(), -1);
        } catch (IOException e) {
            // The message is passed to fail together with any HTTP status code that httpCode finds
            // in it.
            fail(e.getMessage(), httpCode(e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    /**
     * The status code of HttpDownloader's "HTTP 404"-style message, else -1.
     */
    private static int httpCode(String message) {
        if (message != null && message.startsWith("HTTP ")) {
            try {
                // "HTTP 404" leaves "404" after the first five characters and gives 404.
                return Integer.parseInt(message.substring(5).trim());
            } catch (NumberFormatException e) {
                return -1;
            }
        }
        return -1;
    }

    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // ISO-8859-1 maps every byte to exactly one char, so any response decodes without
            // error.
            return out.toString("ISO-8859-1");
        } finally {
            in.close();
        }
    }
}

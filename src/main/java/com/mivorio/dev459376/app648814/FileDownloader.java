/*
 * Runs queued file downloads on an IntentService worker thread and reports each stage as
 * broadcasts keyed by the source URI: DOWNLOADING, PROGRESS, then DOWNLOADED, ERROR or CANCELLED.
 * onStartCommand runs on the main thread before an intent is queued, so it acts on CANCEL at once.
 * It either sets the volatile cancelled flag and the listener's flag for the running download, or
 * adds a queued URI to cancelledUris. onHandleIntent then skips cancel intents and cancelled URIs,
 * reads the extras and calls downloadFile. downloadFile resolves the target path, holds a Wi-Fi
 * lock and streams through HttpDownloader with a listener that reports bytes and returns the
 * cancel flag.
 */
package com.mivorio.dev459376.app648814;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class FileDownloader extends IntentService {
    /**
     * An empty FROM_URI extra on a cancel intent cancels nothing, since both branches in
     * onStartCommand need a non-empty string.
     */
    public final static String ACTION_CANCEL = "com.mivorio.dev459376.app648814.FileDownloader.action.CANCEL";
    private final static String BROADCAST_DOWNLOADED = "com.mivorio.dev459376.app648814.FileDownloader.broadcast.DOWNLOADED";
    private final static String BROADCAST_DOWNLOADING = "com.mivorio.dev459376.app648814.FileDownloader.broadcast.DOWNLOADING";
    private final static String BROADCAST_ERROR = "com.mivorio.dev459376.app648814.FileDownloader.broadcast.ERROR";
    private final static String BROADCAST_PROGRESS = "com.mivorio.dev459376.app648814.FileDownloader.broadcast.PROGRESS";
    private final static String BROADCAST_CANCELLED = "com.mivorio.dev459376.app648814.FileDownloader.broadcast.CANCELLED";
    private final static String EXTRA_FROM_URI = "com.mivorio.dev459376.app648814.extra.FROM_URI";
    private final static String EXTRA_TO_PATH = "com.mivorio.dev459376.app648814.extra.TO_PATH";
    private final static String EXTRA_ACCEPT_HEADER = "com.mivorio.dev459376.app648814.extra.ACCEPT_HEADER";
    private final static String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev459376.app648814.extra.UNACCEPTABLE_MIME_TYPES";
    private final static String EXTRA_OVERWRITE = "com.mivorio.dev459376.app648814.extra.OVERWRITE";
    private final static String EXTRA_AUTOPLAY = "com.mivorio.dev459376.app648814.extra.AUTOPLAY";
    private final static String EXTRA_PROGRESS_BYTES = "com.mivorio.dev459376.app648814.extra.PROGRESS_BYTES";
    private final static String EXTRA_TOTAL_BYTES = "com.mivorio.dev459376.app648814.extra.TOTAL_BYTES";
    private final static String EXTRA_ERROR_MESSAGE = "com.mivorio.dev459376.app648814.extra.ERROR_MESSAGE";

    /**
     * Written on the main thread by onStartCommand and onDestroy and read on the worker after
     * downloadFile returns, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Replaced for each download on the worker; onStartCommand and onDestroy set its flag so the
     * running download sees the cancel on its next progress call.
     */
    DownloadProgressListener progressListener;
    // Keep a string copy of the URI currently being downloaded so we can check it on CANCEL actions.
    private volatile String sourceUri;
    // Downloads cancelled while still queued, added on the main thread and skipped by the worker.
    private final Set<String> cancelledUris = Collections.synchronizedSet(new HashSet<String>());

    /**
     * The name given to IntentService names its worker thread.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    // Returns the File object if it already exists, or if download succeeds;
    // null if the download fails
    private File downloadFile(String fromUri, String toPath,
                              String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite) {
        // Null arguments give null with no broadcast; onHandleIntent rejects them earlier with an
        // ERROR broadcast.
        if(fromUri == null || toPath == null)
            return null;

        File targetFile = new File(toPath);
        // The name is guessed from the source URI. IllegalArgumentException is not an IOException,
        // so it leaves this method instead of becoming an error broadcast.
        if(targetFile.isDirectory()) {
            // The target is a directory, so derive a filename from the source URI.
            String guessedName = URLUtil.guessFileName(fromUri, null, null);
            if(guessedName != null)
                targetFile = new File(targetFile, guessedName);
            else
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
        }

        // With overwrite off, an existing file counts as success without any network use or
        // DOWNLOADING broadcast, and onHandleIntent then reports it as DOWNLOADED.
        if(!overwrite && targetFile.exists())
            return targetFile;

        WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wm.createWifiLock(
                WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

        try {
            if(wifiLock != null) {
                // Not reference counted, so the single release in finally frees the lock however
                // many times it was acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    // A failed acquire is only logged; the download goes on without the lock.
                    wifiLock.acquire();
                } catch(UnsupportedOperationException ex) {
                    ex.printStackTrace();
                }
            }

            final String targetFileString = targetFile.getAbsolutePath();

            // Sent before connecting, with the resolved path, which differs from toPath when
            // toPath named a directory.
            Intent i = new Intent();
            i.setAction(BROADCAST_DOWNLOADING);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra(EXTRA_FROM_URI, fromUri);
            i.putExtra(EXTRA_TO_PATH, targetFileString);
            sendBroadcast(i);

            // A fresh listener per download, so its totalBytes starts at zero and its cancel flag
            // is clear.
            progressListener = new DownloadProgressListener(fromUri);

            if(fromUri == null)
                throw new IllegalArgumentException("spec cannot be null");

            HttpURLConnection conn = HttpDownloader.openConnection(
                    fromUri, acceptHeader, null, 30000, 60000);
            if(conn != null) {
                // A rejected content type becomes a FileNotFoundException, which is an
                // IOException, so the catch below broadcasts ERROR with "Unacceptable
                // content-type." and returns null.
                if(unacceptableMimeTypes != null && HttpDownloader.isUnacceptable(conn, unacceptableMimeTypes)) {
                    conn.disconnect();
                    throw new FileNotFoundException("Unacceptable content-type.");
                }

                HttpDownloader.download(conn, targetFile, progressListener);
            }

        } catch (IOException ex) {
            ex.printStackTrace();
            // The broadcast carries the exception's message, which can be null.
            broadcastError(fromUri, ex.getMessage());
            return null;
        } finally {
            // Runs on every exit, including an IllegalArgumentException leaving the method.
            if(wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return targetFile;
    }

    private void broadcastCancelled(String fromUri) {
        Intent i = new Intent();
        i.setAction(BROADCAST_CANCELLED);
        i.putExtra(EXTRA_FROM_URI, fromUri);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(i);
    }

    private void broadcastError(String fromUri, String errorMessage) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FROM_URI, fromUri);
        i.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        sendBroadcast(i);
    }

    @Override
    public void onDestroy() {
        // Stopping the service mid-download marks it cancelled, so the listener stops sending
        // PROGRESS and returns true to its caller.
        cancelled = true;
        if(progressListener != null)
            progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL was acted on in onStartCommand; its queued copy ends here, with no broadcast.
        if(ACTION_CANCEL.equals(intent.getAction()))
            return;
        // A download cancelled while queued was reported in onStartCommand and ends here.
        if(cancelledUris.remove(intent.getStringExtra(EXTRA_FROM_URI)))
            return;
        // Kept in the field so onStartCommand can compare a CANCEL's URI with the download now
        // running.
        sourceUri = intent.getStringExtra(EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwriting is the default when the extra is absent.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if(sourceUri == null || toPath == null) {
            broadcastError(sourceUri, getString(R.string.error_invalid_parameters));
            return;
        }

        File savedFile = downloadFile(
                sourceUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite);

        // Checked before the null result, so a cancelled download reports CANCELLED even when it
        // also failed, after any ERROR already sent.
        if(cancelled) {
            broadcastCancelled(sourceUri);
            return;
        }

        if(savedFile == null)
            return;

        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
        broadcastDownloaded(sourceUri, savedFile.getAbsolutePath(), autoplay);
    }

    private void broadcastDownloaded(String fromUri, String filePath, boolean autoplay) {
        Intent i = new Intent();
        i.setAction(BROADCAST_DOWNLOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FROM_URI, fromUri);
        i.putExtra(EXTRA_TO_PATH, filePath);
        i.putExtra(EXTRA_AUTOPLAY, autoplay);
        sendBroadcast(i);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            String action = intent.getAction();
            if(action != null && action.equals(ACTION_CANCEL)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);

                // No URI cancels whatever is downloading; otherwise it must match the current one.
                if(uri == null || (uri.length() > 0 && uri.equals(sourceUri))) {
                    cancelled = true;
                    if(progressListener != null)
                        progressListener.cancelled = true;
                    // Reports the running URI, which is null if nothing has started downloading in
                    // this instance.
                    broadcastCancelled(sourceUri);
                    // stopSelf ends the service, and its onDestroy sets the same flags again.
                    stopSelf();
                }
                else if(uri.length() > 0) {
                    // Not running yet: the queued download is skipped when its turn comes.
                    cancelledUris.add(uri);
                    broadcastCancelled(uri);
                }
            }
        }

        // The superclass queues every intent, CANCEL ones included, for onHandleIntent on the
        // worker thread in arrival order.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Bridges HttpDownloader callbacks to PROGRESS broadcasts; its cancelled flag is set on the
     * main thread and read on the worker.
     */
    private final class DownloadProgressListener implements HttpDownloader.DownloadListener {
        private String sourceUri;
        private long totalBytes;
        boolean cancelled;

        DownloadProgressListener(String sourceUri) {
            this.sourceUri = sourceUri;
        }

        @Override
        public final void onContentLength(long contentLength) {
            // Called once with the content length, only when it is known, so 0 means unknown.
            totalBytes += contentLength;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled no PROGRESS is sent, and true is returned to the caller.
            if(!cancelled)
                broadcastProgress(this.sourceUri, progressBytes, this.totalBytes);

            return cancelled;
        }
    }

    /**
     * The content length (0 when unknown) goes in TOTAL_BYTES; the bytes written so far go in
     * PROGRESS_BYTES.
     */
    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PROGRESS);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FROM_URI, fromUri);
        i.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        i.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        sendBroadcast(i);
    }
}

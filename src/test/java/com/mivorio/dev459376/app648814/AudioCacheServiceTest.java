/*
 * Exercises the audio cache the way screens do. Some requests are bound calls on the instance from
 * ServiceHost; others are intents sent with app.startService. Outcomes are checked through the
 * broadcasts Robolectric records, files on disk and the cache's own getters. Downloads come from a
 * local FeedHost or a SlowProxy, and host.runUntil and settle move the queued work forward. The
 * helpers at the end filter the recorded broadcasts by action and by one extra.
 */
package com.mivorio.dev459376.app648814;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Parcel;

import com.mivorio.dev459376.app648814.CacheItem.CacheStatus;

import feedhost.FeedHost;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The audio cache service as the screens use it, by bound calls and intents, with FileDownloader,
 * AudioCacheSaver and AudioCacheLoader run by the service host.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Each action and extra key starts with this package prefix. Actions are P + name, and extras
     * are P + "extra." + key.
     */
    private static final String P = "com.mivorio.dev459376.app648814.";
    /**
     * The test expects this URL's bytes to equal stubs/feedhost/files/podcast24480/episode1.mp3.
     */
    private static final String EPISODE = "http://example.com/podcast24480/episode1.mp3";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Application app;
    private ServiceHost host;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        host = new ServiceHost(app);
        // Bound calls go to this instance. The asserts made after startService calls depend on
        // those intents reaching this same cache.
        cache = host.get(AudioCacheService.class);
    }

    @Test
    public void downloadFetchesTheEpisodeIntoTheCache() throws Exception {
        FeedHost feeds = FeedHost.start(new File("stubs/feedhost/files"));
        try {
            // The third argument comes back as the AUTOPLAY extra of the DOWNLOADED broadcast,
            // which is checked further down.
            assertTrue(cache.downloadItem(EPISODE, false, true));
            await(() -> last("AudioCache.broadcast.DOWNLOADED") != null);
            // The list must be exactly these three, in this order, with no repeats and nothing
            // else.
            assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(EPISODE));
            byte[] episode = Files.readAllBytes(new File("stubs/feedhost/files/podcast24480/episode1.mp3").toPath());
            Intent progress = last("FileDownloader.broadcast.PROGRESS");
            assertEquals(EPISODE, extra(progress, "FROM_URI"));
            // The last PROGRESS broadcast reports the full length both as bytes received and as
            // the total.
            assertEquals(episode.length, progress.getLongExtra(P + "extra.PROGRESS_BYTES", 0));
            assertEquals(episode.length, progress.getLongExtra(P + "extra.TOTAL_BYTES", 0));
            Intent downloaded = last("AudioCache.broadcast.DOWNLOADED");
            assertEquals(EPISODE, extra(downloaded, "FROM_URI"));
            assertTrue(downloaded.getBooleanExtra(P + "extra.AUTOPLAY", false));
            String path = cache.getItemPath(EPISODE);
            assertEquals(path, extra(downloaded, "TO_PATH"));
            assertTrue(path.startsWith(cache.getCacheDirPath() + File.separator));
            assertArrayEquals(episode, Files.readAllBytes(new File(path).toPath()));
            assertTrue(cache.hasFile(EPISODE));

            // Again, by the intent the list screen sends when it is not bound
            app.startService(new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                    .putExtra(P + "extra.FROM_URI", EPISODE).putExtra(P + "extra.AUTOPLAY", true));
            await(() -> last("AudioCache.broadcast.ALREADY_IN_CACHE") != null);
            Intent already = last("AudioCache.broadcast.ALREADY_IN_CACHE");
            // One assertion compares both extras by joining them. A wrong value in either makes
            // the strings differ.
            assertEquals(EPISODE + path, extra(already, "FROM_URI") + extra(already, "TO_PATH"));
            assertTrue(already.getBooleanExtra(P + "extra.AUTOPLAY", false));
            // A second request for a cached episode answers ALREADY_IN_CACHE and must not download
            // again, so there is still exactly one DOWNLOADED.
            assertEquals(1, all("AudioCache.broadcast.DOWNLOADED", null, null).size());

            // Given a folder, FileDownloader names the file after the episode
            File folder = temp.newFolder("downloads");
            app.startService(new Intent(app, FileDownloader.class)
                    .putExtra(P + "extra.FROM_URI", "http://example.com/podcast24480/episode2.mp3")
                    .putExtra(P + "extra.TO_PATH", folder.getPath()));
            // Waiting for 2 is needed because the cache's earlier download also ended in a
            // FileDownloader DOWNLOADED broadcast. A plain last() check would be true at once.
            await(() -> all("FileDownloader.broadcast.DOWNLOADED", null, null).size() == 2);
            // When TO_PATH is a folder, the file takes the last path segment of the URL, which
            // here is episode2.mp3.
            File named = new File(folder, "episode2.mp3");
            assertEquals(named.getPath(), extra(last("FileDownloader.broadcast.DOWNLOADED"), "TO_PATH"));
            assertArrayEquals(Files.readAllBytes(new File("stubs/feedhost/files/podcast24480/episode2.mp3").toPath()),
                    Files.readAllBytes(named.toPath()));
        } finally {
            feeds.stop();
        }
    }

    @Test
    public void cancelEndsARunningDownloadInCancelledWithoutItsFile() throws Exception {
        String uri = "http://example.com/podcast24480/long.mp3";
        File partial;
        try (SlowProxy proxy = new SlowProxy(200, "audio/mpeg", new byte[8192])) {
            assertTrue(cache.downloadItem(uri, false, false));
            proxy.send(4096);
            // Cancelling needs a download in progress. It must be DOWNLOADING, have sent at least
            // one PROGRESS broadcast, and have its partial file on disk.
            await(() -> cache.getItemState(uri) == CacheStatus.DOWNLOADING
                    && last("FileDownloader.broadcast.PROGRESS") != null);
            partial = new File(cache.getItemPath(uri));
            assertTrue(partial.exists());
            cache.cancelDownload(uri);
            await(() -> cache.getItemState(uri) == CacheStatus.CANCELLED);
        }
        // The partial file is awaited only after try-with-resources has closed the proxy.
        await(() -> !partial.exists());
        // The wait lets any late status change arrive, so CANCELLED must still hold afterwards.
        host.settle(300);
        assertEquals(CacheStatus.CANCELLED, cache.getItemState(uri));
        assertFalse(cache.hasFile(uri) || partial.exists());
        assertEquals(uri, extra(last("AudioCache.broadcast.CANCELLED"), "FROM_URI"));
        // A cancel must not be reported as an error, either by the downloader or by the cache.
        assertNull(last("FileDownloader.broadcast.ERROR"));
        assertNull(last("AudioCache.broadcast.ERROR"));
    }

    @Test
    public void cancelKeepsAQueuedDownloadFromRunning() throws Exception {
        String running = "http://example.com/podcast24480/long.mp3";
        String queued = "http://example.com/podcast24480/next.mp3";
        try (SlowProxy proxy = new SlowProxy(200, "audio/mpeg", new byte[8192])) {
            assertTrue(cache.downloadItem(running, false, false));
            await(() -> cache.getItemState(running) == CacheStatus.DOWNLOADING);
            assertTrue(cache.downloadItem(queued, false, false));
            host.settle(100);
            // The running download keeps the second one waiting. After 100 ms it is still QUEUED
            // and has not started.
            assertEquals(CacheStatus.QUEUED, cache.getItemState(queued));
            cache.cancelDownload(queued);
            await(() -> cache.getItemState(queued) == CacheStatus.CANCELLED);
        }
        // Once the proxy is closed, the first download must still end DOWNLOADED, so cancelling
        // the queued item left the running one alone.
        await(() -> cache.getItemState(running) == CacheStatus.DOWNLOADED);
        host.settle(300);
        // The cancelled item never passed through DOWNLOADING.
        assertEquals(Arrays.asList("QUEUED", "CANCELLED"), statuses(queued));
        assertEquals(queued, extra(last("AudioCache.broadcast.CANCELLED"), "FROM_URI"));
        assertFalse(new File(cache.getItemPath(queued)).exists());
    }

    @Test
    public void anUnreachableOrHtmlEnclosureEndsInErrorWithItsMessage() throws Exception {
        File page = new File(temp.getRoot(), "podcast24480/episode1.html");
        page.getParentFile().mkdirs();
        Files.write(page.toPath(), "<html><body>Moved</body></html>".getBytes(StandardCharsets.UTF_8));
        String html = "http://example.com/podcast24480/episode1.html";
        String missing = "http://example.com/podcast24480/episode9.mp3";
        // The host is rooted at the temp folder. episode1.html exists there and episode9.mp3 does
        // not, so each URL fails in its own way.
        FeedHost feeds = FeedHost.start(temp.getRoot());
        try {
            assertTrue(cache.downloadItem(html, false, false));
            assertTrue(cache.downloadItem(missing, false, false));
            await(() -> all("AudioCache.broadcast.ERROR", null, null).size() == 2);
        } finally {
            feeds.stop();
        }
        // Each row pairs a URL with the text its ERROR_MESSAGE must contain. The HTML page fails
        // on content type, and the absent file on a 404.
        for (String[] expected : new String[][] {{html, "content-type"}, {missing, "404"}}) {
            String uri = expected[0];
            List<Intent> errors = all("AudioCache.broadcast.ERROR", uri, "FROM_URI");
            // Exactly one ERROR per URL. The uri is passed as the assertion message, so a failure
            // names the URL.
            assertEquals(uri, 1, errors.size());
            assertTrue(extra(errors.get(0), "ERROR_MESSAGE").contains(expected[1]));
            assertEquals(CacheStatus.ERROR, cache.getItemState(uri));
            assertFalse(cache.hasFile(uri) || new File(cache.getItemPath(uri)).exists());
        }
        assertNull(last("AudioCache.broadcast.DOWNLOADED"));
    }

    @Test
    public void deleteRemovesTheFileAndLeavesTheItemReady() throws Exception {
        // The downloaded item is built by hand, with a 3-byte file, its path, the complete flag
        // and the DOWNLOADED state, so no download is needed.
        String path = cache.createItemPath(EPISODE);
        File file = new File(path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        cache.setItemPath(EPISODE, path);
        cache.setItemComplete(EPISODE, true);
        cache.setItemState(EPISODE, CacheStatus.DOWNLOADED);
        // Deleting a local file needs no network
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // A null active network makes the device look offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        app.startService(new Intent(P + "AudioCache.action.DELETE", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", EPISODE));
        await(() -> last("AudioCache.broadcast.DELETED") != null);
        assertFalse(file.exists());
        // Deleting leaves the item known to the cache as READY, not NONE.
        assertEquals(CacheStatus.READY, cache.getItemState(EPISODE));
        assertFalse(cache.hasFile(EPISODE));
        Intent deleted = last("AudioCache.broadcast.DELETED");
        assertEquals(EPISODE + path, extra(deleted, "FROM_URI") + extra(deleted, "TO_PATH"));
    }

    @Test
    public void theCacheSurvivesARestart() throws Exception {
        String name = "Podcast24480_cache.dat";
        String path = cache.createItemPath(EPISODE);
        // No cache file yet: it loads empty, and the service saves to it when it goes
        cache.switchFile(name);
        await(() -> last("AudioCache.broadcast.LOADED") != null);
        assertFalse(cache.hasItem(EPISODE));
        cache.setItemPath(EPISODE, path);
        cache.setItemComplete(EPISODE, true);
        cache.setItemProgressState(EPISODE, 61000, CacheStatus.PAUSED);
        // onDestroy starts the save, and the test waits for AudioCacheSaver's SAVED broadcast
        // before checking the file.
        cache.onDestroy();
        await(() -> last("AudioCacheSaver.broadcast.SAVED") != null);
        assertTrue(new File(app.getFilesDir(), name).isFile());

        // The recorded broadcasts are cleared, so the LOADED broadcasts awaited next can only come
        // from the restarted service.
        shadowOf(app).clearBroadcastIntents();
        AudioCacheService restarted = Robolectric.buildService(AudioCacheService.class).create().get();
        restarted.switchFile(name);
        await(() -> last("AudioCache.broadcast.LOADED") != null);
        // Between processes the loaded map travels parcelled
        Parcel parcel = Parcel.obtain();
        last("AudioCacheLoader.broadcast.LOADED").writeToParcel(parcel, 0);
        // The parcel is rewound to the start before the Intent is read back from the bytes just
        // written.
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        // Without this class loader, getParcelableExtra could not find AudioCacheMap when it
        // unparcels the extra.
        copy.setExtrasClassLoader(AudioCacheMap.class.getClassLoader());
        parcel.recycle();
        // The same four checks run on the restarted service and on the unparcelled map. Both are
        // read through CacheStore.
        for (CacheStore store : new CacheStore[] {restarted, copy.getParcelableExtra(P + "extra.AUDIO_CACHE")}) {
            assertTrue(store.hasFile(EPISODE));
            assertEquals(61000, store.getItemProgress(EPISODE));
            assertEquals(CacheStatus.PAUSED, store.getItemState(EPISODE));
            assertEquals(path, store.getItemPath(EPISODE));
        }
    }

    @Test
    public void downloadsAndTheCacheFolderFollowTheDevice() {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(NetworkChecker.isAvailable());
        // While offline, downloadItem refuses with false and never creates the item, so its state
        // stays NONE.
        assertFalse(cache.downloadItem(EPISODE, false, false));
        assertEquals(CacheStatus.NONE, cache.getItemState(EPISODE));
        shadowOf(connectivity).setActiveNetworkInfo(online);
        assertTrue(NetworkChecker.isAvailable());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With external storage mounted the cache lives in the external files dir. When it is
        // unmounted, both the folder and new item paths move to the internal files dir.
        assertEquals(app.getExternalFilesDir(null).getAbsolutePath(), cache.getCacheDirPath());
        assertTrue(CachePrefs.isStorageReadable() && CachePrefs.isStorageWritable());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertEquals(app.getFilesDir().getAbsolutePath(), cache.getCacheDirPath());
        assertTrue(cache.createItemPath(EPISODE).startsWith(app.getFilesDir().getAbsolutePath()));
    }

    /**
     * Fails the test if the condition is still false after 10 s of host time.
     */
    private void await(BooleanSupplier condition) {
        assertTrue(host.runUntil(condition, 10000));
    }

    /**
     * Returns null when the extra is absent or is not a String.
     */
    private static String extra(Intent intent, String key) {
        return intent.getStringExtra(P + "extra." + key);
    }

    private List<String> statuses(String uri) {
        List<String> statuses = new ArrayList<>();
        // STATUS_CHANGE names its item under FILE, not FROM_URI.
        for (Intent intent : all("AudioCache.broadcast.STATUS_CHANGE", uri, "FILE")) {
            statuses.add(extra(intent, "STATUS"));
        }
        return statuses;
    }

    /** The broadcasts sent with this action (and this uri under the key, when given). */
    private List<Intent> all(String action, String uri, String key) {
        List<Intent> found = new ArrayList<>();
        // Iterates a copy of the recorded broadcasts rather than the shadow's own list. The order
        // is the order they were sent.
        for (Intent intent : new ArrayList<>(shadowOf(app).getBroadcastIntents())) {
            // With uri null, every broadcast with the action matches and key is ignored.
            if ((P + action).equals(intent.getAction()) && (uri == null || uri.equals(extra(intent, key)))) {
                found.add(intent);
            }
        }
        return found;
    }

    private Intent last(String action) {
        List<Intent> found = all(action, null, null);
        // The newest matching broadcast, or null when none was sent.
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }
}

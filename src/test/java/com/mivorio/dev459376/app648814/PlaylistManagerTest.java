/*
 * Drives both generated playlist manager services through ServiceHost and checks the results three
 * ways: the broadcasts recorded by the application's Robolectric shadow, the managers' static
 * current-playlist and status readers, and the files they write. Every test loops over both
 * podcasts, and the helpers at the end choose the manager class from the podcast name, since each
 * static call has to name its class. A request is sent with startService, then the host runs until
 * a wanted broadcast or state appears. The current playlist is static, so it is set before each
 * request, and tearDown fails the test unless the host reports the playlist requests finished.
 */
package com.mivorio.dev459376.app648814;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.text.format.DateUtils;

import feedhost.FeedHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Both playlist managers driven by the intents the list screens send (LOAD, EXPAND, SAVE,
 * CANCEL), answered by broadcasts and read back through their static helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix shared by actions, broadcasts and extras; actions and broadcasts add the podcast name
     * after it, extras do not.
     */
    private static final String P = "com.mivorio.dev459376.app648814.";
    /**
     * The podcast name that selects Podcast24479_PlaylistManager in every helper; any other name
     * goes to Podcast24480_PlaylistManager.
     */
    private static final String A = "Podcast24479";
    private static final String[] PODCASTS = {A, "Podcast24480"};

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Application app;
    private ServiceHost host;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A new host for every test, built on the Robolectric application.
        host = new ServiceHost(app);
    }

    @After
    public void tearDown() {
        assertTrue(host.finishPlaylistRequests());
    }

    @Test
    public void expandReadsTheFeedIntoThePlaylistAndSavesIt() {
        // Starts FeedHost on the stub feed folder; it is stopped in finally so a failing assertion
        // does not leave it running.
        FeedHost feeds = FeedHost.start(new File("stubs/feedhost/files"));
        try {
            for (String podcast : PODCASTS) {
                Playlist source = expand(podcast);
                // Waits first for the save broadcast and then for the service to stop, so the
                // status and file checks see the finished run.
                await(() -> last(podcast, "PLAYLIST_SAVED") != null);
                await(() -> !isStarted(podcast));
                assertEquals(PlaylistStatus.SAVED, status(podcast));
                // The expanded broadcast names the source playlist's id, while the new current
                // playlist is a separate object that isSameList still matches.
                assertEquals(source.id, extra(last(podcast, "PLAYLIST_EXPANDED"), "PLAYLIST_ID"));
                assertTrue(new File(app.getFilesDir(), podcast + "_playlist.json").isFile());

                Playlist playlist = current(podcast);
                assertNotSame(source, playlist);
                assertTrue(playlist.isSameList(source));
                // Feed URLs are built from the lowercased podcast name, and each item is a remote
                // file numbered from 1.
                String feed = "http://example.com/" + podcast.toLowerCase() + "/";
                assertEquals(feed + "cover.png", playlist.imageUrl);
                assertEquals(feed, playlist.url);
                assertEquals(3, playlist.size());
                for (int i = 0; i < 3; i++) {
                    assertEquals(feed + "episode" + (i + 1) + ".mp3", playlist.getUri(i));
                    assertEquals(AudioItem.Type.REMOTE_FILE, playlist.getItem(i).type);
                }
            }
            // Channel fields of the first podcast's feed land in name, description and category;
            // category is filled with a person's name from the feed.
            Playlist morning = current(A);
            assertEquals("Morning Notes", morning.name);
            assertEquals("Short talks to start the day.", morning.description);
            assertEquals("Dana Whitfield", morning.category);
            AudioItem first = morning.getItem(0);
            assertEquals("Small habits", first.title);
            assertEquals("Why the first ten minutes of a day matter, and three habits that fit in them.",
                    first.description);
            assertEquals("Mon, 02 Jun 2025 08:00:00 +0000", first.date);
            // Durations are in seconds: 3723 is 1 h 2 min 3 s, and the second item's 754 is 12 min
            // 34 s.
            assertEquals(3723, first.duration);
            assertEquals(12 * 60 + 34, morning.getItem(1).duration);
            assertEquals(95, morning.getItem(2).duration);
        } finally {
            feeds.stop();
        }
    }

    @Test
    public void loadGivesTheSavedPlaylistOnlyWhileItIsFresh() throws Exception {
        for (String podcast : PODCASTS) {
            // Builds a playlist that sets every field describe compares, with one ASSET and one
            // REMOTE_FILE item and extra details on the second item.
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(podcast + "/list", "List");
            builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            builder.activityClassName = P + podcast + "_Episode";
            builder.description = "About";
            builder.imageUrl = "http://example.com/cover.png";
            builder.category = "Author";
            builder.url = "http://example.com/";
            Playlist saved = builder.withArrays(new String[] {"one.mp3", "http://example.com/two.mp3"},
                    new String[] {"One", "Two"}, new String[] {"First", "Second"},
                    new String[] {"ASSET", "REMOTE_FILE"}).build();
            AudioItem episode = saved.getItem(1);
            episode.date = "Mon, 19 May 2025 08:00:00 +0000";
            episode.duration = 95;
            episode.artist = "Dana Whitfield";
            episode.album = "Morning Notes";
            // The current index of 1 is saved too, so describe checks that LOAD restores it.
            saved.setCurrentIndex(1);
            setCurrent(podcast, saved);
            // A maxAge of 0 leaves the MAX_AGE extra off the SAVE intent.
            send(podcast, "SAVE", "saved.json", 0);
            await(() -> last(podcast, "PLAYLIST_SAVED") != null);
            // The time stored in the saved file, read back through PlaylistLoader, taken before
            // any further save.
            long built = buildTime();

            // A one-day limit easily covers the file just written, so the load is FRESH and
            // replaces the current playlist with an equal copy.
            send(podcast, "LOAD", "saved.json", DateUtils.DAY_IN_MILLIS);
            await(() -> last(podcast, "PLAYLIST_LOADED") != null);
            await(() -> !isStarted(podcast));
            assertEquals(PlaylistStatus.FRESH, status(podcast));
            Playlist loaded = current(podcast);
            assertNotSame(saved, loaded);
            assertEquals(describe(saved), describe(loaded));

            // The screens save every loaded playlist again: that keeps the time it was made
            Thread.sleep(5);
            // Clears earlier broadcasts so the next await waits for a new PLAYLIST_SAVED rather
            // than finding the first one.
            shadowOf(app).clearBroadcastIntents();
            send(podcast, "SAVE", "saved.json", 0);
            await(() -> last(podcast, "PLAYLIST_SAVED") != null);
            // After the 5 ms pause a rewritten timestamp would differ, so equality shows the build
            // time was kept.
            assertEquals(built, buildTime());
            // With a 1 ms limit the file is at least 5 ms old, so LOAD reports STALE and leaves
            // the current playlist object in place.
            send(podcast, "LOAD", "saved.json", 1);
            await(() -> last(podcast, "PLAYLIST_NOT_LOADED") != null);
            assertEquals("STALE", extra(last(podcast, "PLAYLIST_NOT_LOADED"), "STATUS"));
            assertEquals(PlaylistStatus.STALE, status(podcast));
            assertSame(loaded, current(podcast));

            shadowOf(app).clearBroadcastIntents();
            // A file that was never saved gives NOT_FOUND through the same not-loaded broadcast.
            send(podcast, "LOAD", "never_saved.json", DateUtils.DAY_IN_MILLIS);
            await(() -> last(podcast, "PLAYLIST_NOT_LOADED") != null);
            assertEquals("NOT_FOUND", extra(last(podcast, "PLAYLIST_NOT_LOADED"), "STATUS"));
            assertEquals(PlaylistStatus.NOT_FOUND, status(podcast));
        }
    }

    @Test
    public void aFeedThatCannotBeFetchedOrParsedEndsInErrorExpanding() throws Exception {
        // podcast24479 answers a broken feed, podcast24480 none (404)
        File broken = new File(temp.getRoot(), "podcast24479/feed.xml");
        broken.getParentFile().mkdirs();
        // The feed is cut off inside the channel title, so its XML never closes.
        Files.write(broken.toPath(), "<rss version=\"2.0\"><channel><title>Cut".getBytes(StandardCharsets.UTF_8));
        FeedHost feeds = FeedHost.start(temp.getRoot());
        try {
            for (String podcast : PODCASTS) {
                Playlist source = expand(podcast);
                // Both failures end in an ERROR broadcast with STATUS ERROR_EXPANDING; no expanded
                // broadcast follows and the source playlist stays current.
                await(() -> last(podcast, "ERROR") != null);
                assertEquals("ERROR_EXPANDING", extra(last(podcast, "ERROR"), "STATUS"));
                assertEquals(PlaylistStatus.ERROR_EXPANDING, status(podcast));
                await(() -> !isStarted(podcast));
                assertNull(last(podcast, "PLAYLIST_EXPANDED"));
                assertSame(source, current(podcast));
            }
        } finally {
            feeds.stop();
        }
    }

    @Test
    public void cancelEndsARunningExpandInCancelledExpanding() throws Exception {
        for (String podcast : PODCASTS) {
            // A proxy answering 200 with an RSS body of 1000 empty elements; try-with-resources
            // closes it before the checks after the block.
            try (SlowProxy proxy = new SlowProxy(200, "application/rss+xml",
                    ("<rss version=\"2.0\">" + "<a/>".repeat(1000) + "</rss>").getBytes(StandardCharsets.UTF_8))) {
                proxy.drip();
                Playlist source = expand(podcast);
                // Waits until the proxy has answered and the manager reports expanding, so CANCEL
                // reaches an expand that is already running.
                await(proxy::hasAnswered);
                await(() -> isExpanding(podcast));
                assertTrue(isStarted(podcast));
                send(podcast, "CANCEL", null, 0);
                await(() -> last(podcast, "ERROR") != null);
                assertSame(source, current(podcast));
            }
            assertEquals("CANCELLED_EXPANDING", extra(last(podcast, "ERROR"), "STATUS"));
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status(podcast));
            await(() -> !isStarted(podcast));
            assertNull(last(podcast, "PLAYLIST_EXPANDED"));
            // A cancelled expand writes no playlist file, even though EXPAND asked to save after
            // expanding.
            assertFalse(new File(app.getFilesDir(), podcast + "_playlist.json").exists());
        }
    }

    @Test
    public void aCancelBeforeTheBuildEndsTheExpandWithOneCancelledError() {
        for (String podcast : PODCASTS) {
            // The expand needs a current playlist, so one is set before the manager is driven by
            // hand.
            setCurrent(podcast, new Playlist.PlaylistBuilder(podcast + "/list", "List").build());
            Intent cancel = intent(podcast, "CANCEL", null);
            Intent expand = intent(podcast, "EXPAND", podcast + "_playlist.json");
            // The cancel reaches an expand that the worker has already taken up
            if (A.equals(podcast)) {
                // The service is built and created directly, so the CANCEL start command and the
                // EXPAND handling run synchronously on this thread, CANCEL first.
                Podcast24479_PlaylistManager manager = Robolectric.buildService(Podcast24479_PlaylistManager.class).create().get();
                manager.onStartCommand(cancel, 0, 1);
                manager.onHandleIntent(expand);
            } else {
                Podcast24480_PlaylistManager manager = Robolectric.buildService(Podcast24480_PlaylistManager.class).create().get();
                manager.onStartCommand(cancel, 0, 1);
                manager.onHandleIntent(expand);
            }
            // Collects every ERROR broadcast for this podcast, so the assertion proves there is
            // exactly one.
            List<String> errors = new ArrayList<>();
            for (Intent intent : shadowOf(app).getBroadcastIntents()) {
                if ((P + podcast + ".PlaylistManager.broadcast.ERROR").equals(intent.getAction())) {
                    errors.add(extra(intent, "STATUS"));
                }
            }
            assertEquals(Arrays.asList("CANCELLED_EXPANDING"), errors);
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status(podcast));
        }
    }

    /** What the list screen's expandPlaylist does: an empty source playlist, then EXPAND. */
    private Playlist expand(String podcast) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        // substring(7) drops the leading "Podcast", so Podcast24479 gets an id ending in _24479
        // under its own name.
        builder.playlistId = podcast + "/podcast_playlist_648814_459376_" + podcast.substring(7);
        builder.trigger = Playlist.PlaylistTrigger.MANUAL;
        builder.activityClassName = P + podcast + "_Episode";
        Playlist source = builder.build();
        setCurrent(podcast, source);
        Intent intent = intent(podcast, "EXPAND", podcast + "_playlist.json");
        // Each array extra key ends in _RES_ID, with TYPES sent as TRACK_TYPES, and holds the id
        // of the array named from the podcast, "_track_" and the lowercased name; getIdentifier
        // gives 0 when no such array exists.
        for (String array : new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TYPES"}) {
            intent.putExtra(P + "PlaylistManager.extra." + array.replace("TYPES", "TRACK_TYPES") + "_RES_ID",
                    app.getResources().getIdentifier(podcast + "_track_" + array.toLowerCase(), "array",
                            app.getPackageName()));
        }
        intent.putExtra(P + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        app.startService(intent);
        host.runUntil(() -> true, 0);
        return source;
    }

    private void send(String podcast, String action, String filename, long maxAge) {
        Intent intent = intent(podcast, action, filename);
        // A maxAge of 0 means no MAX_AGE_MILLISECS extra, which the SAVE and CANCEL calls use.
        if (maxAge != 0) {
            intent.putExtra(P + "PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        }
        app.startService(intent);
        host.runUntil(() -> true, 0);
    }

    private Intent intent(String podcast, String action, String filename) {
        // Explicit intent to the podcast's manager class; FILENAME is always put, as null for
        // CANCEL.
        return new Intent(P + podcast + ".PlaylistManager.action." + action, null, app,
                A.equals(podcast) ? Podcast24479_PlaylistManager.class : Podcast24480_PlaylistManager.class)
                .putExtra(P + "PlaylistManager.extra.FILENAME", filename);
    }

    private Intent last(String podcast, String broadcast) {
        Intent found = null;
        // Scans a copy of the recorded broadcasts, so the loop is unaffected if the service adds
        // more meanwhile, and returns the last match or null.
        for (Intent intent : new ArrayList<>(shadowOf(app).getBroadcastIntents())) {
            if ((P + podcast + ".PlaylistManager.broadcast." + broadcast).equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    private static String extra(Intent intent, String name) {
        return intent.getStringExtra(P + "PlaylistManager.extra." + name);
    }

    private void await(BooleanSupplier condition) {
        // Fails the test when the condition is not met within the host's limit of 10000.
        assertTrue(host.runUntil(condition, 10000));
    }

    private static String describe(Playlist list) {
        // Joins the playlist fields and each item's fields into one string, so two playlists
        // compare equal only when all of these match.
        StringBuilder text = new StringBuilder(list.id + list.name + list.description + list.imageUrl
                + list.category + list.url + list.folder + list.sourceClassName + list.sourceName
                + list.repeatMode + list.shuffleMode + list.getCurrentIndex());
        for (int i = 0; i < list.size(); i++) {
            AudioItem item = list.getItem(i);
            text.append('|').append(item.uri + item.title + item.description + item.artist + item.album
                    + item.date + item.duration + item.type);
        }
        return text.toString();
    }

    private long buildTime() throws Exception {
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(app, "saved.json");
        // The saved file's lastModified as the loader reports it, which the load test treats as
        // the playlist's build time.
        return loader.lastModified;
    }

    private static Playlist current(String podcast) {
        return A.equals(podcast) ? Podcast24479_PlaylistManager.getCurrentPlaylist()
                : Podcast24480_PlaylistManager.getCurrentPlaylist();
    }

    private static void setCurrent(String podcast, Playlist playlist) {
        if (A.equals(podcast)) {
            Podcast24479_PlaylistManager.setCurrentPlaylist(playlist);
        } else {
            Podcast24480_PlaylistManager.setCurrentPlaylist(playlist);
        }
    }

    private PlaylistStatus status(String podcast) {
        // The two classes expose status through differently named readers, readStatus and
        // getStatus.
        return A.equals(podcast) ? Podcast24479_PlaylistManager.readStatus(app) : Podcast24480_PlaylistManager.getStatus(app);
    }

    private boolean isStarted(String podcast) {
        return A.equals(podcast) ? Podcast24479_PlaylistManager.isStarted(app) : Podcast24480_PlaylistManager.isStarted(app);
    }

    private boolean isExpanding(String podcast) {
        return A.equals(podcast) ? Podcast24479_PlaylistManager.isExpanding(app) : Podcast24480_PlaylistManager.isExpanding(app);
    }
}

/*
 * Drives each podcast's list and episode activities end to end under Robolectric, against a local
 * FeedHost serving stub feeds and a ServiceHost running the audio and cache services. setUp
 * registers media info for the three episode URIs and collects every ShadowMediaPlayer as it is
 * created, so lastPlayer can check what the newest player was given. Helpers open screens in the
 * lifecycle order a real navigation uses and record episode controllers, so leave can tear them
 * down. host.runUntil or host.settle give background work time before assertions, and tearDown
 * requires the host's playlist requests to finish and stops the feed host.
 */
package com.mivorio.dev459376.app648814;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toolbar;

import feedhost.FeedHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The episode screens of both podcasts, opened from their list screens the way a user opens them,
 * with the services and the feed host running. Every test runs once per podcast.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class EpisodeScreenTest {

    /**
     * One row per podcast, read positionally by the constructor. The duration text must match the
     * seconds: 3723 = 1*3600 + 2*60 + 3 gives "1:02:03", and 2710 = 45*60 + 10 gives "45:10".
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> podcasts() {
        return Arrays.asList(
                new Object[]{"Podcast24479", Podcast24479.class, Podcast24479_Episode.class,
                        "Morning Notes", "Small habits",
                        "Why the first ten minutes of a day matter, and three habits that fit in them.",
                        "Mon, 02 Jun 2025 08:00:00 +0000", "1:02:03", 3723},
                new Object[]{"Podcast24480", Podcast24480.class, Podcast24480_Episode.class,
                        "Workshop Talks", "Sharpening chisels",
                        "Stones, strops and angles: keeping an edge without fuss.",
                        "Wed, 04 Jun 2025 17:30:00 +0000", "45:10", 2710});
    }

    private final String name;
    private final Class<? extends Activity> listType;
    private final Class<? extends Activity> episodeType;
    private final String podcastTitle;
    private final String firstTitle;
    private final String firstDescription;
    private final String firstPubDate;
    private final String firstDuration;
    private final int firstSeconds;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the create listener in creation order, so the last entry is the newest media
     * player.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private FeedHost feedHost;
    private ServiceHost host;
    private ActivityController<? extends Activity> list;
    /**
     * Maps each opened episode activity to its controller so leave can drive its lifecycle later.
     */
    private final Map<Activity, ActivityController<? extends Activity>> episodes = new HashMap<>();

    public EpisodeScreenTest(String name, Class<? extends Activity> listType,
            Class<? extends Activity> episodeType, String podcastTitle, String firstTitle,
            String firstDescription, String firstPubDate, String firstDuration, int firstSeconds) {
        this.name = name;
        this.listType = listType;
        this.episodeType = episodeType;
        this.podcastTitle = podcastTitle;
        this.firstTitle = firstTitle;
        this.firstDescription = firstDescription;
        this.firstPubDate = firstPubDate;
        this.firstDuration = firstDuration;
        this.firstSeconds = firstSeconds;
    }

    @Before
    public void setUp() throws Exception {
        // Serves the feeds from the stub files directory for the list screens to load.
        feedHost = FeedHost.start(new File("stubs/feedhost/files"));
        host = new ServiceHost(app);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Registers all three episode URIs, uri(0) to uri(2), with a 60000 ms duration and a 100
        // ms preparation delay so the shadow players can prepare them.
        for (int i = 1; i <= 3; i++) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri(i - 1)),
                    new ShadowMediaPlayer.MediaInfo(60000, 100));
        }
    }

    @After
    public void tearDown() {
        try {
            // Fails the test if playlist requests are still pending; the finally stops the feed
            // host even when this assertion throws.
            assertTrue(host.finishPlaylistRequests());
        } finally {
            feedHost.stop();
        }
    }

    @Test
    public void openingFromTheListShowsTheEpisode() {
        Activity a = openEpisode(0).get();

        assertEquals(podcastTitle, ((Toolbar) a.findViewById(R.id.toolbar)).getTitle().toString());
        assertTrue((a.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals(firstTitle, text(a, R.id.title_text));
        assertEquals("1 of 3", text(a, R.id.track_text));
        // Formats the first publication time as month and day in the system zone, so an evening
        // time can fall on the next day east of UTC; the screen's date text only has to start with
        // it.
        String day = DateTimeFormatter.ofPattern("MMM d", Locale.US).format(ZonedDateTime
                .parse(firstPubDate, DateTimeFormatter.RFC_1123_DATE_TIME).withZoneSameInstant(ZoneId.systemDefault()));
        assertTrue(text(a, R.id.date_text), text(a, R.id.date_text).startsWith(day));
        assertEquals(firstDescription, text(a, R.id.description_text));
        assertEquals(firstDuration, text(a, R.id.time_total));
        SeekBar seekBar = a.findViewById(R.id.seekbar);
        // The seek bar works in milliseconds, so 3723 seconds gives a max of 3723000.
        assertEquals(firstSeconds * 1000, seekBar.getMax());
        assertEquals(0, seekBar.getProgress());
        assertEquals("", text(a, R.id.status_text));

        // Up in the action bar is expected to finish the episode screen.
        assertTrue(shadowOf(a).clickMenuItem(android.R.id.home));
        assertTrue(a.isFinishing());
    }

    @Test
    public void playStreamsThenPauseSeekRewindAndStopDoWhatTheyName() {
        Activity a = openEpisode(0).get();
        AudioService player = play(a);
        // The newest player must be streaming the episode's remote URI, not a local file.
        assertEquals(DataSource.toDataSource(uri(0)), lastPlayer().getDataSource());
        assertEquals("Streaming", text(a, R.id.status_text));
        assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());

        a.findViewById(R.id.pause).performClick();
        assertTrue(host.runUntil(player::isPaused, 5000));
        assertEquals("Paused", text(a, R.id.status_text));
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        View time = a.findViewById(R.id.time_current);
        // While paused the current time blinks: it must turn invisible and then visible again,
        // each within 2000 ms.
        assertTrue("blinks", host.runUntil(() -> time.getVisibility() == View.INVISIBLE, 2000));
        assertTrue(host.runUntil(() -> time.getVisibility() == View.VISIBLE, 2000));

        drag(a, 30000);
        // Gives the seek time to reach the player and the cache before the positions are read.
        host.settle(100);
        assertEquals(30000, player.getCurrentPosition());
        // The dragged position is also stored as the episode's progress in the cache service.
        assertEquals(30000, cache().getItemProgress(uri(0)));
        assertEquals("0:30", text(a, R.id.time_current));

        select(a, R.id.rewind);
        host.settle(100);
        assertEquals(0, player.getCurrentPosition());
        assertEquals(0, ((SeekBar) a.findViewById(R.id.seekbar)).getProgress());

        select(a, R.id.stop);
        assertTrue(host.runUntil(player::isStopped, 5000));
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        // Stopping resets the shown time to the start.
        assertEquals("0:00", text(a, R.id.time_current));
    }

    @Test
    public void optionsMenuDownloadsAndDeletesTheEpisode() {
        Activity a = openEpisode(0).get();
        // Flags are in the order download, cancel, delete; a fresh episode offers only download.
        assertVisible(menu(a), true, false, false);

        select(a, R.id.download);
        assertTrue(host.runUntil(() -> "Downloaded".equals(text(a, R.id.status_text)), 10000));
        assertVisible(menu(a), false, false, true);
        // The cache service knows where the download was saved; the file must exist until it is
        // deleted.
        String path = cache().getItemPath(uri(0));
        assertTrue(new File(path).exists());

        select(a, R.id.delete);
        assertTrue(host.runUntil(() -> "Deleted".equals(text(a, R.id.status_text)), 5000));
        assertFalse(new File(path).exists());
        // After "Deleted" the status is expected to clear again within 10000 ms.
        assertTrue(host.runUntil(() -> "".equals(text(a, R.id.status_text)), 10000));
        assertVisible(menu(a), true, false, false);
    }

    @Test
    public void cancellingADownloadShowsItsProgressThenCancelled() throws Exception {
        Activity a = openEpisode(0).get();
        ProgressBar bar = a.findViewById(R.id.download_progress);
        // The proxy is open before download is selected and closes only after the cancel checks,
        // so the whole download runs against it.
        try (SlowProxy proxy = new SlowProxy(200, "audio/mpeg", new byte[100000])) {
            select(a, R.id.download);
            assertTrue(host.runUntil(() -> "Downloading".equals(text(a, R.id.status_text)), 5000));
            assertVisible(menu(a), false, true, false);

            proxy.send(1000);
            assertTrue(host.runUntil(() -> bar.getProgress() == 1000, 5000));
            // Sizes are shown in KB of 1024 bytes with one decimal: 1000/1024 = 0.98 shows as 1.0,
            // and 100000/1024 = 97.66 shows as 97.7.
            assertEquals("Downloading 1.0 of 97.7 KB", text(a, R.id.status_text));
            assertEquals(View.VISIBLE, bar.getVisibility());
            assertEquals(100000, bar.getMax());

            // Cancelling must hide the bar and offer the download again.
            select(a, R.id.cancel_download);
            assertTrue(host.runUntil(() -> "Cancelled".equals(text(a, R.id.status_text)), 5000));
            assertEquals(View.GONE, bar.getVisibility());
            assertVisible(menu(a), true, false, false);
        }
        String part = cache().getItemPath(uri(0));
        // The partial download file is expected to be removed after cancelling, within 5000 ms.
        assertTrue("partial file removed", host.runUntil(() -> !new File(part).exists(), 5000));
        // Waits a little longer to check that no later status replaces "Cancelled".
        host.settle(200);
        assertEquals("Cancelled", text(a, R.id.status_text));
    }

    @Test
    public void goToCurrentTrackShowsTheEpisodeThePlayerIsOn() {
        Activity first = openEpisode(0).get();
        play(first);
        // The item is hidden on the screen of the episode that is already playing.
        assertFalse(menu(first).findItem(R.id.goto_current_track).isVisible());
        leave(first);

        Activity second = openEpisode(1).get();
        assertEquals("2 of 3", text(second, R.id.track_text));
        // On another episode, while the first still plays, the item becomes visible.
        assertTrue(menu(second).findItem(R.id.goto_current_track).isVisible());

        select(second, R.id.goto_current_track);
        // Choosing it switches this same screen to track 1 and that track's playing state.
        assertEquals("1 of 3", text(second, R.id.track_text));
        assertEquals(firstTitle, text(second, R.id.title_text));
        assertEquals("Streaming", text(second, R.id.status_text));
        assertEquals(View.VISIBLE, second.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void downloadingAnEpisodeWhileAnotherPlaysKeepsItsOwnPosition() {
        Activity first = openEpisode(0).get();
        play(first);
        drag(first, 30000);
        leave(first);

        Activity second = openEpisode(1).get();
        // The drag on the second episode happens while the first plays. Its 10000 ms must be the
        // value the cache keeps for uri(1) after the download.
        drag(second, 10000);
        select(second, R.id.download);
        assertTrue(host.runUntil(() -> "Downloaded".equals(text(second, R.id.status_text)), 10000));
        assertEquals(10000, cache().getItemProgress(uri(1)));
    }

    @Test
    public void downloadChosenInPreferencesMakesTheNextPlayDownloadThenPlayTheFile() {
        ActivityController<? extends Activity> episode = openEpisode(0);
        Activity a = episode.get();
        // Registers media info for the download path so the player can prepare the file once it
        // has been downloaded.
        String path = addCachedMedia(0);

        select(a, R.id.preferences);
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(PodcastPreferences.class.getName(), intent.getComponent().getClassName());
        // Mirrors a real switch to another activity: the episode pauses, the preferences screen
        // starts, then the episode stops. The steps after finish reverse this.
        episode.pause();
        ActivityController<PodcastPreferences> prefs =
                Robolectric.buildActivity(PodcastPreferences.class, intent).setup();
        episode.stop();
        // Finds the preference fragment in its container and sets the podcast's DEFAULT_PLAY_MODE
        // preference to DOWNLOAD.
        PreferenceFragment fragment = (PreferenceFragment) prefs.get().getFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
        ((ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE")).setValue("DOWNLOAD");
        prefs.get().finish();
        prefs.pause();
        episode.restart().resume();
        prefs.stop().destroy();
        host.settle(300);

        AudioService player = play(a);
        // With that mode, tapping play must end with the player on the local file path rather than
        // the stream.
        assertEquals(DataSource.toDataSource(path), lastPlayer().getDataSource());
        assertTrue(new File(path).length() > 0);
        assertTrue(player.isPlayingCachedFile());
        assertEquals("Playing", text(a, R.id.status_text));
    }

    @Test
    public void broadcastsKeepTheScreenInStep() {
        Activity a = openEpisode(0).get();
        AudioService player = play(a);

        SeekBar seekBar = a.findViewById(R.id.seekbar);
        // Waits for at least 2000 ms of playback progress, still short of ten seconds, so the time
        // text begins with "0:0".
        assertTrue(host.runUntil(() -> seekBar.getProgress() >= 2000, 10000));
        assertTrue(text(a, R.id.time_current).startsWith("0:0"));

        // Sends the pause action straight to AudioService as a start intent, bypassing the screen,
        // which must still follow.
        app.startService(new Intent(P + "audio.action.PAUSE").setClass(app, AudioService.class));
        assertTrue(host.runUntil(player::isPaused, 5000));
        assertEquals("Paused", text(a, R.id.status_text));
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());

        // Makes the second episode's data source throw. Skipping to it must therefore move the
        // track text to "2 of 3" and end in the error status.
        ShadowMediaPlayer.addException(DataSource.toDataSource(uri(1)), new IOException("gone"));
        app.startService(new Intent(P + "audio.action.NEXT").setClass(app, AudioService.class));
        assertTrue(host.runUntil(() -> "2 of 3".equals(text(a, R.id.track_text)), 5000));
        assertTrue(host.runUntil(() -> "Error".equals(text(a, R.id.status_text)), 5000));
    }

    @Test
    public void aCacheLoadedAfterOpeningUpdatesTheMenus() throws Exception {
        // The list opens first; the cache file for this podcast is written only afterwards.
        openList();
        File file = new File(app.getFilesDir(), "episode.mp3");
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        // A saved cache marking uri(0) as a complete download of a small local file, stored as
        // name_cache.dat in the app's files directory.
        AudioCacheMap saved = new AudioCacheMap();
        saved.setItemPath(uri(0), file.getPath());
        saved.setItemComplete(uri(0), true);
        saved.setItemState(uri(0), CacheItem.CacheStatus.DOWNLOADED);
        Files.write(new File(app.getFilesDir(), name + "_cache.dat").toPath(),
                saved.toJson().toString().getBytes(StandardCharsets.UTF_8));

        // Uses startEpisode, not openEpisode: without settling, the menu is read before the cache
        // load has been applied.
        Activity a = startEpisode(0).get();
        Menu menu = menu(a);
        assertVisible(menu, true, false, false);
        // Once the cache arrives, the menu must switch to offering delete only.
        assertTrue(host.runUntil(() -> menu.findItem(R.id.delete).isVisible(), 5000));
        assertVisible(menu, false, false, true);
    }

    @Test
    public void thePositionIsKeptAcrossLeavingAndReopening() throws Exception {
        Activity first = openEpisode(0).get();
        // 90000 ms lies within the seek bar range of either podcast, since both first episodes run
        // longer than 90 seconds.
        drag(first, 90000);
        leave(first);
        File file = new File(app.getFilesDir(), name + "_cache.dat");
        // Saving happens in the background; savedProgress returns -1 until the file can be read,
        // so the poll keeps going.
        assertTrue("saved", host.runUntil(() -> savedProgress(file) == 90000, 5000));

        Activity again = openEpisode(0).get();
        assertEquals(90000, ((SeekBar) again.findViewById(R.id.seekbar)).getProgress());
        // 90000 ms shows as "1:30".
        assertEquals("1:30", text(again, R.id.time_current));
    }

    @Test
    public void theAudioMenuFollowsTheCache() {
        Activity a = openEpisode(0).get();
        String path = addCachedMedia(0);
        // Before any download, the long-press menu offers these three entries in this order.
        AlertDialog menu = contextMenu(a);
        assertTitles(menu, "Download and play", "Download", "Stream");

        choose(menu, "Download");
        assertTrue(host.runUntil(() -> "Downloaded".equals(text(a, R.id.status_text)), 10000));
        menu = contextMenu(a);
        // After the download, only playing the file and deleting it remain.
        assertTitles(menu, "Play", "Delete download");

        choose(menu, "Play");
        assertTrue(host.runUntil(host.get(AudioService.class)::isPlaying, 5000));
        assertEquals(DataSource.toDataSource(path), lastPlayer().getDataSource());
        assertEquals("Playing", text(a, R.id.status_text));
    }

    @Test
    public void aFailedDownloadShowsItsErrorAndOffersTheDownloadAgain() throws Exception {
        Activity a = openEpisode(0).get();
        try (SlowProxy proxy = new SlowProxy(404, "text/plain", new byte[0])) {
            select(a, R.id.download);
            assertTrue(host.runUntil(() -> "Error: HTTP 404".equals(text(a, R.id.status_text)), 5000));
        }
        assertVisible(menu(a), true, false, false);
    }

    @Test
    public void anEpisodeWithoutDescriptionOrReadableDateShowsThat() {
        openList();
        // Edits the first row's item in the adapter before opening it, so the episode screen gets
        // the changed values.
        AudioItem item = ((EpisodeAdapter) ((RecyclerView) list.get().findViewById(R.id.recycler))
                .getAdapter()).getItem(0);
        item.description = "";
        item.date = "last week";

        Activity a = openEpisode(0).get();
        // An empty description shows a fixed text, and a date that does not parse is shown as it
        // was given.
        assertEquals("No description", text(a, R.id.description_text));
        assertEquals("last week", text(a, R.id.date_text));
    }

    @Test
    public void openedWithoutAnEpisodeTheScreenOffersNoDownload() {
        openList();
        ((ViewGroup) list.get().findViewById(R.id.recycler)).getChildAt(0).performClick();
        Intent intent = shadowOf(list.get()).getNextStartedActivity();
        // Without TRACK_INDEX the screen has no episode, so none of download, cancel or delete may
        // be visible.
        intent.removeExtra("TRACK_INDEX");
        Activity a = Robolectric.buildActivity(episodeType, intent).setup().get();
        host.settle(300);
        assertVisible(menu(a), false, false, false);
    }

    // ---- helpers ----

    private static final String P = "com.mivorio.dev459376.app648814.";

    private String uri(int index) {
        // Lower-cased podcast name and a 1-based episode number, so index 0 ends in episode1.mp3.
        return "http://example.com/" + name.toLowerCase() + "/episode" + (index + 1) + ".mp3";
    }

    private AudioCacheService cache() {
        return host.get(AudioCacheService.class);
    }

    /** Media info for the file a download of the episode is saved to; returns its path. */
    private String addCachedMedia(int index) {
        // Asks the cache service for the path a download of this URI would use, then registers
        // that path with the same media info as the streams.
        String path = cache().createItemPath(uri(index));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path),
                new ShadowMediaPlayer.MediaInfo(60000, 100));
        return path;
    }

    private ShadowMediaPlayer lastPlayer() {
        // Throws if no player has been created yet.
        return players.get(players.size() - 1);
    }

    /** Taps play and waits until the player plays; returns the player. */
    private AudioService play(Activity a) {
        AudioService player = host.get(AudioService.class);
        a.findViewById(R.id.play).performClick();
        // Waits up to 10000 ms, since the stream must first be prepared.
        assertTrue("playing", host.runUntil(player::isPlaying, 10000));
        return player;
    }

    /** Opens the list screen and waits for its three rows. */
    private void openList() {
        list = Robolectric.buildActivity(listType).setup();
        ViewGroup rows = list.get().findViewById(R.id.recycler);
        // The feed loads in the background, so up to 20000 ms are allowed for all three rows to
        // appear.
        assertTrue("rows", host.runUntil(() -> rows.getChildCount() == 3, 20000));
    }

    /** Clicks row index of the list and starts the episode screen with the intent the list sends. */
    private ActivityController<? extends Activity> startEpisode(int index) {
        // Opens the list on first use, so a test can start directly with an episode.
        if (list == null) {
            openList();
        }
        ((ViewGroup) list.get().findViewById(R.id.recycler)).getChildAt(index).performClick();
        Intent intent = shadowOf(list.get()).getNextStartedActivity();
        assertEquals(episodeType.getName(), intent.getComponent().getClassName());
        // Pause the list, set up the episode, then stop the list: the order Android uses when one
        // activity starts another.
        list.pause();
        ActivityController<? extends Activity> episode =
                Robolectric.buildActivity(episodeType, intent).setup();
        list.stop();
        // Recorded so leave can later find the controller for this activity.
        episodes.put(episode.get(), episode);
        return episode;
    }

    private ActivityController<? extends Activity> openEpisode(int index) {
        ActivityController<? extends Activity> episode = startEpisode(index);
        // Gives the services and loaders 300 ms of host time before the test reads the screen.
        host.settle(300);
        return episode;
    }

    /** Up, back to the list. */
    private void leave(Activity episode) {
        // Clicking Up finishes the episode. The controllers then replay the return to the list:
        // the episode pauses, the list restarts and resumes, and the episode stops and is
        // destroyed.
        shadowOf(episode).clickMenuItem(android.R.id.home);
        ActivityController<? extends Activity> controller = episodes.get(episode);
        controller.pause();
        list.restart().resume();
        controller.stop().destroy();
        host.settle(100);
    }

    /** The user drags the seek bar to ms. */
    private static void drag(Activity a, int ms) {
        SeekBar seekBar = a.findViewById(R.id.seekbar);
        seekBar.setProgress(ms);
        // setProgress alone does not mark the change as coming from the user. The listener is
        // therefore called directly with fromUser true, as a real drag would.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, ms, true);
    }

    private int savedProgress(File file) {
        try {
            return AudioCacheMap.fromJson(new JSONObject(new String(
                    Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))).getItemProgress(uri(0));
        } catch (Exception e) {
            // Any read or parse failure, including a missing file, gives -1 so callers keep
            // polling.
            return -1;
        }
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The options menu the toolbar shows. */
    private static Menu menu(Activity a) {
        // Runs pending main-thread work so menu updates are applied before the menu is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
    }

    /** Taps the options menu item. */
    private static void select(Activity a, int id) {
        // Fails unless the menu item exists and handled the action.
        assertTrue(menu(a).performIdentifierAction(id, 0));
    }

    private static void assertVisible(Menu menu, boolean download, boolean cancel, boolean delete) {
        assertEquals("download", download, menu.findItem(R.id.download).isVisible());
        assertEquals("cancel", cancel, menu.findItem(R.id.cancel_download).isVisible());
        assertEquals("delete", delete, menu.findItem(R.id.delete).isVisible());
    }

    /** Long-presses the play button; returns the titles of the audio menu that opens. */
    private static AlertDialog contextMenu(Activity a) {
        assertTrue(a.findViewById(R.id.play).performLongClick());
        shadowOf(Looper.getMainLooper()).idle();
        // The newest dialog is taken to be the audio menu opened by the long press.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void assertTitles(AlertDialog menu, String... titles) {
        List<String> shown = new ArrayList<>();
        ListAdapter adapter = menu.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Order counts: the titles are compared as a list in adapter order.
            shown.add(((MenuItem) adapter.getItem(i)).getTitle().toString());
        }
        assertEquals(Arrays.asList(titles), shown);
    }

    /** Taps the entry of the open audio menu. */
    private static void choose(AlertDialog menu, String title) {
        ListView view = menu.getListView();
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            if (title.equals(((MenuItem) view.getAdapter().getItem(i)).getTitle().toString())) {
                // No row view is passed; position and id are both the index.
                view.performItemClick(null, i, i);
                return;
            }
        }
        // Reached only when no entry has that title.
        throw new AssertionError(title);
    }
}

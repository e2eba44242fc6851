/*
 * Drives both podcast list screens end to end under a parameterized Robolectric runner. Each
 * parameter row gives a source name, the screen and episode-screen classes, the expected title and
 * the episode titles, and every test runs once per row. setUp starts a feed host that serves stub
 * audio files, plus a ServiceHost through which the tests reach the running services; tearDown
 * checks that every playlist request has finished before it stops the feed host. A test opens the
 * screen, waits on the ServiceHost until rows or player states appear, and acts through clicks,
 * long-press menus and context items. It then asserts on views, broadcasts, toasts, started
 * intents and stored preferences.
 */
package com.mivorio.dev459376.app648814;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import feedhost.FeedHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The two podcast list screens, driven as a user drives them, with the services and the feed host
 * running. Every test runs on both screens.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PodcastListScreenTest {
    /**
     * Prefix of broadcast actions and of the preference file name. The playlist broadcasts also
     * carry the screen's source name right after it.
     */
    static final String P = "com.mivorio.dev459376.app648814.";

    /**
     * "{0}" labels each run with the source name from its row.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Episode titles are listed in feed order; rows, uri(index) and TRACK_INDEX all count from
        // zero.
        return Arrays.asList(new Object[][] {
            {"Podcast24479", Podcast24479.class, Podcast24479_Episode.class, "Morning Notes",
                new String[] {"Small habits", "Reading slowly", "A quiet start"}},
            {"Podcast24480", Podcast24480.class, Podcast24480_Episode.class, "Workshop Talks",
                new String[] {"Sharpening chisels", "Choosing timber", "Glue-ups"}},
        });
    }

    private final String name;
    private final Class<? extends MivorioActivity> screen;
    private final Class<? extends Activity> episodeScreen;
    private final String title;
    private final String[] episodes;

    /**
     * Replaced partway through the live-stream test, so tearDown always stops the feed host that
     * is current at that point.
     */
    private FeedHost feedHost;
    private ServiceHost host;
    private Application app;
    /**
     * Reassigned by each open(); every helper reads the screen from the latest controller.
     */
    private ActivityController<? extends MivorioActivity> controller;

    public PodcastListScreenTest(String name, Class<? extends MivorioActivity> screen,
            Class<? extends Activity> episodeScreen, String title, String[] episodes) {
        this.name = name;
        this.screen = screen;
        this.episodeScreen = episodeScreen;
        this.title = title;
        this.episodes = episodes;
    }

    @Before
    public void setUp() throws Exception {
        // The path is relative, so tests must run from the module directory for the stub files to
        // be found.
        feedHost = FeedHost.start(new File("stubs/feedhost/files"));
        app = RuntimeEnvironment.getApplication();
        host = new ServiceHost(app);
        // Every media source reports a duration of 600000 ms with a preparation delay of 0, so
        // playback starts at once and its position can advance.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
    }

    @After
    public void tearDown() {
        // The finally block stops the feed host even when the playlist check throws, so the next
        // run can start its own.
        try {
            assertTrue(host.finishPlaylistRequests());
        } finally {
            feedHost.stop();
        }
    }

    @Test
    public void openingExpandsTheFeedFirstThenLoadsTheSavedPlaylist() {
        // With no saved playlist yet, opening the screen first reports PLAYLIST_NOT_LOADED and
        // then expands the feed.
        MivorioActivity activity = open();
        assertEquals(title, activity.getTitle().toString());
        assertEquals(Arrays.asList(episodes), rowTexts(R.id.episode_title));
        assertTrue(broadcasts().contains(P + name + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"));
        assertTrue(broadcasts().contains(P + name + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED"));

        // After recreation the rows have to be rebuilt, so the test waits for three again before
        // comparing titles.
        controller.recreate();
        waitFor(() -> rows().size() == 3);
        assertEquals(Arrays.asList(episodes), rowTexts(R.id.episode_title));

        // Destroys the screen and lets the services settle before the broadcast log is cleared.
        // Reopening then loads the saved playlist, sending PLAYLIST_LOADED without a new
        // PLAYLIST_EXPANDED.
        controller.pause().stop().destroy();
        host.settle(300);
        shadowOf(app).clearBroadcastIntents();
        open();
        assertEquals(Arrays.asList(episodes), rowTexts(R.id.episode_title));
        assertTrue(broadcasts().contains(P + name + ".PlaylistManager.broadcast.PLAYLIST_LOADED"));
        assertFalse(broadcasts().contains(P + name + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED"));
    }

    @Test
    public void refreshReexpandsWithSpinnerUntilDone() {
        MivorioActivity activity = open();
        shadowOf(app).clearBroadcastIntents();
        // Refresh puts a spinner action view on its toolbar item. The view stays until the expand
        // broadcast arrives and the 200 ms settle has run.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        assertNotNull(toolbarItem(R.id.refresh).getActionView());
        waitFor(() -> broadcasts().contains(P + name + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED"));
        host.settle(200);
        assertNull(toolbarItem(R.id.refresh).getActionView());
        assertEquals(Arrays.asList(episodes), rowTexts(R.id.episode_title));
    }

    @Test
    public void tappingAnEpisodeOpensItsEpisodeScreen() {
        open();
        // The third row must open its episode screen with TRACK_INDEX 2.
        rows().get(2).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(episodeScreen.getName(), next.getComponent().getClassName());
        assertEquals(2, next.getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void contextMenuDownloadsPlaysPausesRewindsStopsAndDeletes() {
        open();
        AudioService player = host.get(AudioService.class);
        AudioCacheService cache = host.get(AudioCacheService.class);
        // Menu entries of an episode that is not yet cached.
        assertEquals(Arrays.asList("Download and play", "Download", "Stream", "Share"), menu(0));
        choose(0, "Download");
        // Once the file is cached, the menu swaps the download entries for Play and Delete
        // download.
        waitFor(() -> cache.hasFile(uri(0)));
        assertEquals(Arrays.asList("Play", "Delete download", "Share"), menu(0));

        choose(0, "Play");
        // Requiring a position above 0 shows that playback actually advanced rather than only
        // starting.
        waitFor(() -> player.isPlaying() && player.getCurrentPosition() > 0);
        assertTrue(player.isPlayingCachedFile());
        assertEquals(Arrays.asList("Pause", "Stop", "Rewind", "Delete download", "Share"), menu(0));
        choose(0, "Pause");
        waitFor(player::isPaused);
        assertEquals(Arrays.asList("Play", "Stop", "Rewind", "Delete download", "Share"), menu(0));
        choose(0, "Rewind");
        // choose settles for 100 ms, so the rewind is already applied when the position is read.
        assertEquals(0, player.getCurrentPosition());
        choose(0, "Stop");
        waitFor(player::isStopped);

        choose(0, "Delete download");
        waitFor(() -> !cache.hasFile(uri(0)));
        // Delete download removes the file on disk as well as the cache entry, and the menu goes
        // back to the uncached entries.
        assertFalse(new File(cache.getItemPath(uri(0))).exists());
        assertEquals(Arrays.asList("Download and play", "Download", "Stream", "Share"), menu(0));
    }

    @Test
    public void contextMenuStreamsDownloadsAndPlaysCancelsAndShares() throws Exception {
        open();
        AudioService player = host.get(AudioService.class);
        AudioCacheService cache = host.get(AudioCacheService.class);
        choose(1, "Stream");
        waitFor(() -> player.isPlaying() && player.isStreaming());
        assertEquals(uri(1), player.getCurrentItem().uri);

        choose(2, "Download and play");
        waitFor(() -> player.isPlaying() && uri(2).equals(player.getCurrentItem().uri));
        assertTrue(player.isPlayingCachedFile());

        // While the proxy is open, the download of row 0 is held in DOWNLOADING, so its menu
        // offers Cancel download.
        try (SlowProxy proxy = new SlowProxy(200, "audio/mpeg", new byte[4])) {
            choose(0, "Download");
            waitFor(() -> proxy.hasAnswered()
                    && cache.getItemState(uri(0)) == CacheItem.CacheStatus.DOWNLOADING);
            assertTrue(menu(0).contains("Cancel download"));
            choose(0, "Cancel download");
            waitFor(() -> cache.getItemState(uri(0)) == CacheItem.CacheStatus.CANCELLED);
        }
        // After the proxy closes, the partial file disappears and the state stays CANCELLED rather
        // than going back to not cached.
        waitFor(() -> !new File(cache.getItemPath(uri(0))).exists());
        assertEquals(CacheItem.CacheStatus.CANCELLED, cache.getItemState(uri(0)));

        choose(1, "Share");
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        // The share text begins with the phrase and the episode title and ends with the episode
        // uri; the text in between is not checked.
        assertTrue(text, text.startsWith("Listening to " + episodes[1]) && text.endsWith(uri(1)));
    }

    @Test
    public void rowsShowCacheAndPlayerStatesAndRedrawOnTheirBroadcasts() throws Exception {
        open();
        AudioCacheService cache = host.get(AudioCacheService.class);
        try (SlowProxy proxy = new SlowProxy(200, "audio/mpeg", new byte[4])) {
            choose(0, "Download");
            waitFor(() -> proxy.hasAnswered()
                    && cache.getItemState(uri(0)) == CacheItem.CacheStatus.DOWNLOADING);
            // The status column of row 0 follows the cache state while the download is held.
            assertEquals("Downloading", rowTexts(R.id.episode_status).get(0));
        }
        // Once the proxy closes, the download finishes and the row redraws as Downloaded.
        waitFor(() -> "Downloaded".equals(rowTexts(R.id.episode_status).get(0)));

        // The play button starts row 0, which plays from the cached file.
        click(R.id.play);
        AudioService player = host.get(AudioService.class);
        waitFor(() -> "Playing".equals(rowTexts(R.id.episode_status).get(0))
                && player.getCurrentPosition() > 0);
        assertTrue(player.isPlayingCachedFile());
        click(R.id.pause);
        // Only the prefix is checked, because the position at which playback paused varies.
        waitFor(() -> rowTexts(R.id.episode_status).get(0).startsWith("Paused 0:0"));
        // Rows 1 and 2 have nothing cached or playing, so their status text is empty.
        assertEquals(Arrays.asList("", ""), rowTexts(R.id.episode_status).subList(1, 3));
    }

    @Test
    public void transportButtonsPlayPauseStopAndMoveBetweenEpisodes() {
        open();
        AudioService player = host.get(AudioService.class);
        // With no current track, play starts the first episode.
        click(R.id.play);
        waitFor(() -> player.isPlaying() && uri(0).equals(player.getCurrentItem().uri));
        click(R.id.pause);
        waitFor(player::isPaused);
        click(R.id.play);
        waitFor(player::isPlaying);
        click(R.id.next);
        waitFor(() -> player.isPlaying() && uri(1).equals(player.getCurrentItem().uri));
        click(R.id.next);
        waitFor(() -> player.isPlaying() && uri(2).equals(player.getCurrentItem().uri));
        click(R.id.prev);
        waitFor(() -> player.isPlaying() && uri(1).equals(player.getCurrentItem().uri));
        click(R.id.stop);
        waitFor(player::isStopped);
    }

    @Test
    public void optionsMenuOpensPreferencesSetsRepeatGoesToCurrentAndStops() {
        MivorioActivity activity = open();
        AudioService player = host.get(AudioService.class);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.preferences));
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Each repeat menu item sets the mode on the player's playlist and also stores its name
        // under REPEAT_MODE.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.repeat_mode_single));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getPlaylist().repeatMode);
        assertEquals("ONE_TRACK", storedRepeatMode());
        assertTrue(shadowOf(activity).clickMenuItem(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getPlaylist().repeatMode);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.repeat_mode_off));
        assertEquals("OFF", storedRepeatMode());

        // With nothing playing, the screen shows a toast and starts no activity.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.goto_current_track));
        assertEquals("No current episode", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
        // Once row 1 is streaming, the same item opens its episode screen with TRACK_INDEX 1.
        choose(1, "Stream");
        waitFor(player::isPlaying);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.goto_current_track));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(episodeScreen.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("TRACK_INDEX", -1));

        assertTrue(shadowOf(activity).clickMenuItem(R.id.stop));
        waitFor(player::isStopped);
    }

    @Test
    public void upIsNotShownOnATopScreenAndBackLeavesIt() {
        MivorioActivity activity = open();
        // Masks the display options so that only the home-as-up bit is compared.
        assertEquals(0, activity.getActionBar().getDisplayOptions()
                & android.app.ActionBar.DISPLAY_HOME_AS_UP);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void trackInfoShowsGettingInfoThenTheEpisodesInfo() {
        open();
        // Group 6 is the track-info entry, and the item id is the row.
        select(6, 0);
        // A progress dialog shows before the info dialog replaces it.
        assertEquals("Getting track info…", shadowOf(latestProgress()).getMessage());
        View info = waitForInfoDialog();
        assertEquals(episodes[0], text(info, R.id.title_text));
        assertEquals(item(0).description, text(info, R.id.description_text));
        // The live-stream stats view stays hidden for an episode that is not a live stream.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void soundHandlersAskForPermissionsThenSetTheEpisodeAsEachSound() throws Exception {
        MivorioActivity activity = open();
        // The set-as-sound entries are off by default, so their flags are switched on by
        // reflection first.
        enableSoundEntries(activity);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Without a media provider Robolectric numbers the inserted sounds 1, 2, 3; their
        // streams are kept in memory (a file-backed one fails to close on Java 17).
        List<ByteArrayOutputStream> sounds = new ArrayList<>();
        for (int i = 1; i <= 3; i++) {
            ByteArrayOutputStream sound = new ByteArrayOutputStream();
            sounds.add(sound);
            shadowOf(app.getContentResolver()).registerOutputStream(soundUri(i), sound);
        }
        // Denying the write-settings app op makes the screen ask for it before setting a sound.
        setWriteSettings(AppOpsManager.MODE_ERRORED);
        select(1, 0);
        host.settle(50);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.write_settings_permission_request),
                shadowOf(ask).getMessage().toString());
        // The positive button sends the user to the write-settings screen for a result.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle(50);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The op is allowed before the result comes back, so the screen sees it granted and moves
        // on to ask for storage.
        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(request.requestedPermissions));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Granting storage lets the ringtone request for row 0 go ahead, giving sound 1.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertSoundSet(RingtoneManager.TYPE_RINGTONE, 1, sounds.get(0));

        // Both permissions are now held, so the notification and alarm entries set their sounds
        // without asking.
        select(2, 1);
        assertSoundSet(RingtoneManager.TYPE_NOTIFICATION, 2, sounds.get(1));
        select(3, 2);
        assertSoundSet(RingtoneManager.TYPE_ALARM, 3, sounds.get(2));
    }

    @Test
    public void liveStreamInfoShowsItsStatsPageOrNoStatsWhenThePageFails() {
        open();
        // The adapter hands back its live item, so changing it here alters what the screen reads
        // when the info is requested.
        item(1).type = AudioItem.Type.LIVE_STREAM;
        item(1).uri = "http://example.com:8000/stream";
        feedHost.stop();
        // A feed host serving the shoutcast resources answers the stream's stats page.
        feedHost = FeedHost.start(new File("src/test/resources/shoutcast"));
        select(6, 1);
        View info = waitForInfoDialog();
        assertEquals(episodes[1] + "\n\nLive set, part 2", text(info, R.id.title_text));
        assertEquals("Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 40\n"
                + "Maximum listeners: 100\nBitrate: 128 kbps", text(info, R.id.shoutcast_text));

        ShadowDialog.getLatestDialog().dismiss();
        // Robolectric prepares a managed dialog only when it creates it.
        controller.get().removeDialog(2);
        // The stub feed host has no page for this path, so the dialog shows only the title and
        // hides the stats view.
        item(1).uri = "http://example.com:8000/gone/stream";
        feedHost.stop();
        feedHost = FeedHost.start(new File("stubs/feedhost/files"));
        select(6, 1);
        info = waitForInfoDialog();
        assertEquals(episodes[1], text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void soundIsRefusedForALiveStreamWithAToast() throws Exception {
        // Storage is granted first, so the refusal can only come from the item being a live
        // stream.
        enableSoundEntries(open());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        item(0).type = AudioItem.Type.LIVE_STREAM;
        select(3, 0);
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
        // Gives the services time to respond before checking that no RINGTONE_SET broadcast was
        // sent.
        host.settle(500);
        assertFalse(broadcasts().contains(P + "SetRingtoneService.RINGTONE_SET"));
    }

    @Test
    public void assetInfoWithoutItsFileStillShowsTheEpisode() {
        open();
        // No asset file exists for this uri, yet the dialog still shows the title and description.
        item(2).type = AudioItem.Type.ASSET;
        select(6, 2);
        View info = waitForInfoDialog();
        assertEquals(episodes[2], text(info, R.id.title_text));
        assertEquals(item(2).description, text(info, R.id.description_text));
    }

    @Test
    public void repeatButtonCyclesOffOneTrackAllTracksOffWithToasts() {
        open();
        AudioService player = host.get(AudioService.class);
        // Starting from OFF, each click moves one step: ONE_TRACK, then ALL_TRACKS, then OFF, then
        // ONE_TRACK again.
        String[] toasts = {"Repeating the current episode", "Repeating all episodes", "Repeat is off",
            "Repeating the current episode"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS,
            Playlist.RepeatMode.OFF, Playlist.RepeatMode.ONE_TRACK};
        for (int i = 0; i < toasts.length; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], player.getPlaylist().repeatMode);
            assertEquals(modes[i].name(), storedRepeatMode());
        }
    }

    // ---- Helpers ----

    private MivorioActivity open() {
        // setup runs the activity through create, start and resume; the episodes load
        // asynchronously, so the helper waits for three rows.
        controller = Robolectric.buildActivity(screen).setup();
        waitFor(() -> rows().size() == 3);
        return controller.get();
    }

    private void waitFor(BooleanSupplier condition) {
        // runUntil returns false if the condition has not held within 15000 ms, which fails the
        // test.
        assertTrue(host.runUntil(condition, 15000));
    }

    private String uri(int index) {
        return "http://example.com/" + name.toLowerCase() + "/episode" + (index + 1) + ".mp3";
    }

    private List<View> rows() {
        RecyclerView recycler = controller.get().findViewById(R.id.recycler);
        List<View> rows = new ArrayList<>();
        // Reads only the attached children, which relies on all three rows fitting on screen.
        for (int i = 0; i < recycler.getChildCount(); i++) {
            rows.add(recycler.getChildAt(i));
        }
        return rows;
    }

    private List<String> rowTexts(int id) {
        List<String> texts = new ArrayList<>();
        for (View row : rows()) {
            texts.add(((TextView) row.findViewById(id)).getText().toString());
        }
        return texts;
    }

    private List<String> broadcasts() {
        List<String> actions = new ArrayList<>();
        // Iterates over a copy, so broadcasts sent while the loop runs do not disturb it.
        for (Intent intent : new ArrayList<>(shadowOf(app).getBroadcastIntents())) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    private void click(int id) {
        assertTrue(controller.get().findViewById(id).performClick());
        // The 100 ms settle lets the services act on the click before the caller checks anything.
        host.settle(100);
    }

    private MenuItem toolbarItem(int id) {
        android.widget.Toolbar toolbar = controller.get().findViewById(R.id.toolbar);
        return toolbar.getMenu().findItem(id);
    }

    /** Long-presses the row and returns its context menu (the dialog Android shows for it). */
    private AlertDialog contextMenu(int row) {
        assertTrue(rows().get(row).performLongClick());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private List<String> menu(int row) {
        // Reads the entry titles and then dismisses the dialog, so each call opens a fresh menu.
        AlertDialog dialog = contextMenu(row);
        ListAdapter items = dialog.getListView().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            titles.add(items.getItem(i).toString());
        }
        dialog.dismiss();
        return titles;
    }

    private void choose(int row, String item) {
        List<String> titles = menu(row);
        assertTrue(titles + " lacks " + item, titles.contains(item));
        // menu() has already dismissed its dialog, so the row is long-pressed again and the entry
        // is clicked at the same position.
        shadowOf(contextMenu(row)).clickOnItem(titles.indexOf(item));
        host.settle(100);
    }

    private AudioItem item(int index) {
        RecyclerView recycler = controller.get().findViewById(R.id.recycler);
        // Returns the adapter's own AudioItem, not a copy made by this helper.
        return ((EpisodeAdapter) recycler.getAdapter()).getItem(index);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Picks a context menu entry that the screens do not add, the way Android hands it over. */
    private void select(int group, int index) {
        // The item id carries the row and the group id carries the action: 1 ringtone, 2
        // notification, 3 alarm, 6 track info.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        assertTrue(controller.get().onContextItemSelected(item));
    }

    private ProgressDialog latestProgress() {
        return (ProgressDialog) ShadowDialog.getLatestDialog();
    }

    /** Waits for the track-info dialog and returns its body. */
    private View waitForInfoDialog() {
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        // The scrollview holds the title, description and stats views that the tests read.
        return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    }

    /** Turns on the screen's switches for the set-as-sound entries (off in the app). */
    private void enableSoundEntries(Activity activity) throws IllegalAccessException {
        // Matches boolean fields such as a name that starts with "alarm" and ends with "Enabled";
        // every matching flag on the screen class is set to true.
        for (Field flag : screen.getDeclaredFields()) {
            if (flag.getType() == boolean.class
                    && flag.getName().matches("(ringtone|notification|alarm).*(Enabled|Allowed)")) {
                flag.setAccessible(true);
                flag.setBoolean(activity, true);
            }
        }
    }

    private void setWriteSettings(int mode) {
        // Sets the write-settings app op for this process's uid and package, which is the answer
        // the screen gets when it checks.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    private static Uri soundUri(int id) {
        // For example, id 1 gives EXTERNAL_CONTENT_URI followed by "/1".
        return Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + id);
    }

    /** The episode's audio became the sound of that type, announced by RINGTONE_SET. */
    private void assertSoundSet(int type, int episode, ByteArrayOutputStream sound) {
        waitFor(() -> broadcasts().contains(P + "SetRingtoneService.RINGTONE_SET"));
        Intent done = null;
        // If several RINGTONE_SET broadcasts are present, the last one wins.
        for (Intent intent : new ArrayList<>(shadowOf(app).getBroadcastIntents())) {
            if ((P + "SetRingtoneService.RINGTONE_SET").equals(intent.getAction())) {
                done = intent;
            }
        }
        assertEquals(type, done.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", -1));
        assertEquals(soundUri(episode), RingtoneManager.getActualDefaultRingtoneUri(app, type));
        // The sound's stream must receive exactly as many bytes as the stub episode file holds.
        assertEquals(new File("stubs/feedhost/files/" + name.toLowerCase() + "/episode" + episode
                + ".mp3").length(), sound.size());
        // Clearing the log makes the next call wait for a fresh RINGTONE_SET rather than finding
        // this one.
        shadowOf(app).clearBroadcastIntents();
    }

    private String storedRepeatMode() {
        // The repeat mode is read from the SoundBoardActivity preference file; this returns null
        // if no mode has been stored.
        return app.getSharedPreferences(P + "SoundBoardActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", null);
    }
}

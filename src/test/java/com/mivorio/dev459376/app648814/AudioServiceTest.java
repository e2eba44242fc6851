/*
 * Drives AudioService only through started intents and a few direct calls, with the shadow
 * MediaPlayer as its decoder. setUp registers a fake duration and preparation delay for each
 * episode URL and records every player created. Each test builds a playlist with podcast(), then
 * lets the main looper run through host.runUntil, settle or advance. Results are read from the
 * service's getters, the cache's stored state and the recorded broadcasts.
 */
package com.mivorio.dev459376.app648814;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;

import com.mivorio.dev459376.app648814.CacheItem.CacheStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** AudioService driven by its intents, with the MediaPlayer shadow as the decoder. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Actions are P + "audio.action." + name, broadcasts P + "broadcast." + name, and extras P +
     * "extra." + key.
     */
    private static final String P = "com.mivorio.dev459376.app648814.";
    /**
     * Index i of a playlist from podcast() maps to EP + (i + 1) + ".mp3", so index 0 is episode1.
     */
    private static final String EP = "http://example.com/podcast24480/episode";

    /**
     * Milliseconds allowed for each runUntil.
     */
    private static final long WAIT = 10000;

    private Application app;
    private ServiceHost host;
    private AudioService service;
    private AudioCacheService cache;
    /**
     * Filled in creation order by the create listener. last() is the newest player, and its size
     * counts how many players the service made.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        host = new ServiceHost(app);
        service = host.get(AudioService.class);
        cache = host.get(AudioCacheService.class);
        // Registered before any playback, so every player the service creates is captured.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        for (int i = 1; i <= 3; i++) {
            // By default each episode lasts 60000 ms and takes 200 ms to prepare. Tests that need
            // other values register them again for the same source.
            media(EP + i + ".mp3", 60000, 200);
        }
        host.settle(100);
    }

    @Test
    public void playStreamsRemoteEpisodeAtSeekToAndReportsIt() {
        Playlist playlist = podcast(2, "REMOTE_FILE");
        // Index 1 is episode2. SEEK_TO 7000 must be where playback starts, and PLAYER_TYPE 2 must
        // come back in STATE_CHANGED.
        start(play(1).putExtra(P + "extra.SEEK_TO", 7000).putExtra(P + "extra.PLAYER_TYPE", 2));
        assertTrue(host.runUntil(() -> service.isPlaying(), WAIT));
        advance(1000);

        assertEquals(DataSource.toDataSource(EP + "2.mp3"), last().getDataSource());
        assertTrue(service.isStreaming());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(1, service.currentIndex);
        assertEquals("[Preparing, Playing]", states().toString());
        // get(1) is the Playing broadcast, the second of [Preparing, Playing].
        Intent state = sent("STATE_CHANGED").get(1);
        assertEquals(2, state.getIntExtra(P + "extra.PLAYER_TYPE", 0));
        AudioItem item = state.getParcelableExtra(P + "extra.CURRENT_ITEM");
        assertEquals(EP + "2.mp3", item.uri);
        Intent position = sent("POSITION_CHANGED").get(0);
        assertEquals(EP + "2.mp3", position.getStringExtra(P + "extra.FILE"));
        assertTrue(position.getIntExtra(P + "extra.SEEK_POSITION", 0) >= 7000);
        assertEquals(1, sent("NOW_PLAYING_TEXT_CHANGED").size());
        assertEquals("Episode 2", service.getTrackName());
        // An episode played over the network is marked STREAMING in the cache.
        assertEquals(CacheStatus.STREAMING, cache.getItemState(EP + "2.mp3"));
    }

    @Test
    public void playUsesCompleteCachedFileAtStoredPositionAndAssetsFromTheFolder() {
        String path = app.getFilesDir() + "/episode1.mp3";
        // The local path needs its own media info, because the shadow player is given this path,
        // not the URL.
        media(path, 60000, 200);
        cache.setItemPath(EP + "1.mp3", path);
        cache.setItemComplete(EP + "1.mp3", true);
        cache.setItemProgress(EP + "1.mp3", 5000);
        podcast(2, "REMOTE_FILE");
        start(play(0));
        assertTrue(host.runUntil(() -> service.isPlaying(), WAIT));

        assertEquals(DataSource.toDataSource(path), last().getDataSource());
        assertTrue(service.isPlayingCachedFile());
        assertFalse(service.isStreaming());
        // A complete cached file resumes at its stored progress of 5000 ms, and the cache marks it
        // PLAYING rather than STREAMING.
        assertTrue(service.getCurrentPosition() >= 5000);
        assertEquals(CacheStatus.PLAYING, cache.getItemState(EP + "1.mp3"));

        // The build stores these assets compressed, so the player cannot get a descriptor; the
        // message shows the service opened the asset at folder + "/" + uri.
        service.setPlaylist(new Playlist.PlaylistBuilder("Website402721", "Sounds").withArrays(
                new String[] {"index.html"}, new String[] {"Page"}, new String[] {""}, new String[] {"ASSET"})
                .build());
        start(play(0));
        host.settle(100);
        // get(0) holds because the first half of the test sent no ERROR.
        assertTrue(sent("ERROR").get(0).getStringExtra(P + "extra.ERROR_MESSAGE")
                .contains("compressed"));
    }

    @Test
    public void pauseKeepsPositionPlayResumesAndStopReleasesAll() {
        podcast(2, "REMOTE_FILE");
        start(play(0));
        assertTrue(host.runUntil(() -> service.isPlaying(), WAIT));
        advance(3000);
        start(audio("PAUSE"));
        host.settle(100);
        assertTrue(service.isPaused());
        int paused = service.getCurrentPosition();
        assertTrue(paused >= 3000);
        // Pausing writes the position into the cache's progress. One more second of looper time
        // must not move it.
        assertEquals(paused, cache.getItemProgress(EP + "1.mp3"));
        assertEquals(CacheStatus.PAUSED, cache.getItemState(EP + "1.mp3"));
        host.settle(1000);
        assertEquals(paused, service.getCurrentPosition());

        start(play(0));
        host.settle(100);
        assertTrue(service.isPlaying());
        // Resuming plays on the same player instead of creating a second one.
        assertEquals(1, players.size());
        assertTrue(last().isReallyPlaying());

        start(audio("STOP"));
        host.settle(100);
        assertTrue(service.isStopped());
        assertEquals(ShadowMediaPlayer.State.END, last().getState());
        // Stopping releases the player (END) and gives back audio focus. It also leaves the
        // foreground and reports position -1.
        assertEquals(-1, service.getCurrentPosition());
        assertNotNull(audioManager().getLastAbandonedAudioFocusRequest());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(CacheStatus.STOPPED, cache.getItemState(EP + "1.mp3"));
    }

    @Test
    public void nextAndPreviousMoveThroughThePlaylist() {
        Playlist playlist = podcast(3, "REMOTE_FILE");
        start(play(0));
        assertTrue(host.runUntil(() -> service.isPlaying(), WAIT));
        start(audio("NEXT"));
        assertTrue(host.runUntil(() -> service.isPlaying() && service.currentIndex == 1, WAIT));
        assertEquals(DataSource.toDataSource(EP + "2.mp3"), last().getDataSource());
        start(audio("PREVIOUS"));
        assertTrue(host.runUntil(() -> service.isPlaying() && service.currentIndex == 0, WAIT));
        // PREVIOUS from index 0 wraps to the last of three tracks, so TRACK_CHANGED reports 0, 1,
        // 0, 2.
        start(audio("PREVIOUS"));
        assertTrue(host.runUntil(() -> service.isPlaying() && service.currentIndex == 2, WAIT));
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals("[0, 1, 0, 2]", sent("TRACK_CHANGED").stream()
                .map(i -> i.getIntExtra(P + "extra.TRACK_INDEX", -9)).collect(Collectors.toList())
                .toString());
    }

    @Test
    public void trackEndMovesOnAsTheRepeatModeSays() {
        for (int i = 1; i <= 3; i++) {
            // The media is registered again for 1 s with no preparation delay, so tracks end
            // quickly.
            media(EP + i + ".mp3", 1000, 0);
        }
        Playlist playlist = podcast(2, "REMOTE_FILE");
        start(play(0));
        assertTrue(host.runUntil(() -> service.isPlaying() && service.currentIndex == 1, WAIT));
        // In the playlist's starting repeat mode, track 0 runs into track 1 and then playback
        // stops, so two players are made.
        assertTrue(host.runUntil(() -> service.isStopped(), WAIT));
        assertEquals(2, players.size());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        start(play(1));
        // ONE_TRACK replays track 1. Playing it and then repeating it makes players 3 and 4, and
        // the index stays 1.
        assertTrue(host.runUntil(() -> players.size() == 4, WAIT));
        host.settle(100);
        assertTrue(service.isPlaying());
        assertEquals(1, service.currentIndex);

        // Set on the playlist directly. When track 1 next ends, playback wraps to index 0,
        // episode1.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(host.runUntil(() -> service.isPlaying() && service.currentIndex == 0, WAIT));
        assertEquals(DataSource.toDataSource(EP + "1.mp3"), last().getDataSource());
    }

    @Test
    public void queriesAnswerFromThePlayer() {
        // Before anything plays, position and duration are both -1.
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(-1, service.getDuration());
        assertTrue(service.isStopped());
        // A 2000 ms preparation delay keeps the service in Preparing after 50 ms, when it is
        // neither stopped nor playing.
        media(EP + "1.mp3", 60000, 2000);
        podcast(2, "REMOTE_FILE");
        start(play(0));
        host.settle(50);
        assertEquals(AudioService.PlaybackState.Preparing, service.getState());
        assertFalse(service.isStopped() || service.isPlaying());
        assertTrue(host.runUntil(() -> service.isPlaying(), WAIT));

        assertEquals(60000, service.getDuration());
        service.seekTo(20000);
        List<Intent> positions = sent("POSITION_CHANGED");
        // seekTo sends POSITION_CHANGED and stores the progress before any looper time passes.
        // That is why no settle comes before these checks.
        assertEquals(20000, positions.get(positions.size() - 1)
                .getIntExtra(P + "extra.SEEK_POSITION", 0));
        assertEquals(20000, cache.getItemProgress(EP + "1.mp3"));
        host.settle(50);
        assertTrue(service.getCurrentPosition() >= 20000);
    }

    @Test
    public void sourceThatFailsEndsStoppedWithError() {
        media(EP + "1.mp3", 60000, -1);
        // setDataSource on episode2 throws this IOException, and its message reaches ERROR_MESSAGE
        // after "Error: ".
        ShadowMediaPlayer.addException(DataSource.toDataSource(EP + "2.mp3"),
                new IOException("no route"));
        podcast(2, "REMOTE_FILE");
        start(play(0));
        host.settle(100);
        // Reports an I/O error on the first player. The service must stop and send exactly one
        // ERROR.
        last().invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        host.settle(50);
        assertTrue(service.isStopped());
        assertEquals(1, sent("ERROR").size());
        assertTrue(sent("ERROR").get(0).getStringExtra(P + "extra.ERROR_MESSAGE")
                .startsWith("Error: "));

        start(play(1));
        host.settle(100);
        assertTrue(service.isStopped());
        assertEquals("Error: no route",
                sent("ERROR").get(1).getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertEquals("Stopped", lastState());
    }

    @Test
    public void audioFocusIsRequestedAndItsLossPausesUntilItReturns() {
        media(EP + "1.mp3", 60000, 2000);
        podcast(2, "REMOTE_FILE");
        start(play(0));
        host.settle(50);
        assertEquals(AudioService.PlaybackState.Preparing, service.getState());
        // The focus request is already made during Preparing, and it asks for AUDIOFOCUS_GAIN.
        ShadowAudioManager.AudioFocusRequest request = audioManager().getLastAudioFocusRequest();
        assertNotNull(request);
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, request.durationHint);
        assertTrue(host.runUntil(() -> service.isPlaying(), WAIT));

        AudioManager.OnAudioFocusChangeListener listener =
                request.audioFocusRequest.getOnAudioFocusChangeListener();
        // The listener is called directly, so each state change happens during the call and can be
        // checked with no settle.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());
        assertTrue(last().isReallyPlaying());
    }

    @Test
    public void duckingLowersTheVolumeAndFocusGainKeepsAUserPause() {
        podcast(2, "REMOTE_FILE");
        start(play(0));
        assertTrue(host.runUntil(() -> service.isPlaying(), WAIT));
        AudioManager.OnAudioFocusChangeListener listener =
                audioManager().getLastAudioFocusRequest().audioFocusRequest
                        .getOnAudioFocusChangeListener();
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertTrue(service.isPlaying());
        // Ducking keeps playback going at volume 0.1. Regaining focus restores 1.
        assertEquals(0.1f, last().getLeftVolume(), 0.001f);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1f, last().getLeftVolume(), 0.001f);

        start(audio("PAUSE"));
        host.settle(50);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        // A pause the user asked for survives a transient loss followed by a gain. Only a pause
        // caused by losing focus is undone.
        assertTrue(service.isPaused());
    }

    @Test
    public void liveStreamIgnoresSeeks() {
        podcast(1, "LIVE_STREAM");
        start(play(0).putExtra(P + "extra.SEEK_TO", 7000));
        assertTrue(host.runUntil(() -> service.isPlaying(), WAIT));
        service.seekTo(30000);
        host.settle(50);
        // A live stream ignores both SEEK_TO and seekTo, so after 50 ms it is still below 7000.
        assertTrue(service.getCurrentPosition() < 7000);
    }

    private Playlist podcast(int count, String type) {
        String[] files = new String[count];
        String[] titles = new String[count];
        String[] types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = EP + (i + 1) + ".mp3";
            titles[i] = "Episode " + (i + 1);
            types[i] = type;
        }
        Playlist playlist = new Playlist.PlaylistBuilder("Podcast24480/test", "Talks")
                .withArrays(files, titles, titles, types).build();
        service.setPlaylist(playlist);
        // Turned on so that playback reads from and writes to the cache, which the tests check
        // through cache.
        service.setUseCache(true);
        return playlist;
    }

    private static void media(String source, int duration, int preparationDelay) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source),
                new MediaInfo(duration, preparationDelay));
    }

    private Intent audio(String action) {
        // An explicit intent for AudioService carrying the named action.
        return new Intent(P + "audio.action." + action, null, app, AudioService.class);
    }

    private Intent play(int index) {
        return audio("PLAY").putExtra(P + "extra.TRACK_INDEX", index);
    }

    private void start(Intent intent) {
        app.startService(intent);
    }

    private static void advance(long ms) {
        // Runs the main looper's tasks due within ms of shadow time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private ShadowMediaPlayer last() {
        // Throws IndexOutOfBoundsException if the service has not created a player yet.
        return players.get(players.size() - 1);
    }

    private ShadowAudioManager audioManager() {
        return shadowOf(service.getSystemService(AudioManager.class));
    }

    private List<Intent> sent(String broadcast) {
        // Iterates a copy of the recorded broadcasts and keeps those with the given action, in the
        // order they were sent.
        return new ArrayList<>(shadowOf(app).getBroadcastIntents()).stream()
                .filter(i -> (P + "broadcast." + broadcast).equals(i.getAction()))
                .collect(Collectors.toList());
    }

    private List<String> states() {
        return sent("STATE_CHANGED").stream().map(i -> i.getStringExtra(P + "extra.STATE"))
                .collect(Collectors.toList());
    }

    private String lastState() {
        List<String> states = states();
        // Throws if no STATE_CHANGED has been sent.
        return states.get(states.size() - 1);
    }
}

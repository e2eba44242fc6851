/*
 * Starts SoundboardService with intents whose actions are built from a package prefix, and checks
 * what it plays through Robolectric's shadow MediaPlayer. setUp builds a ServiceHost and takes the
 * service instance it created. It records every MediaPlayer shadow as it is made, registers a
 * media info for both sound files and the URL so the shadow player can prepare them, and gives the
 * service a two-sound playlist of local files. send() only queues the intent; ServiceHost.runUntil
 * or settle then delivers it and runs the main looper. That is why each send is followed by one of
 * them before the service's state is checked.
 */
package com.mivorio.dev459376.app648814;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** SoundboardService driven by its own actions. */
@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {

    private static final String P = "com.mivorio.dev459376.app648814.";
    private static final String SOUND = "/sdcard/sounds/sound";
    private static final String URL = "http://example.com/sounds/horn.mp3";

    /**
     * Time-out in milliseconds for runUntil. runUntil returns false when it runs out, so the
     * assertTrue around it fails instead of waiting forever.
     */
    private static final long WAIT = 10000;

    private Application app;
    private ServiceHost host;
    private SoundboardService service;
    /**
     * The create listener fills this in creation order, so its size counts the MediaPlayers the
     * service has made and its last entry is the newest.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        host = new ServiceHost(app);
        service = host.get(SoundboardService.class);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        for (String source : new String[] {SOUND + "1.mp3", SOUND + "2.mp3", URL}) {
            // MediaInfo(60000, 100) gives each source a 60 000 ms duration and a 100 ms
            // preparation delay in the shadow player.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source),
                    new MediaInfo(60000, 100));
        }
        service.setPlaylist(new Playlist.PlaylistBuilder("Soundboard", "Sounds").withArrays(
                new String[] {SOUND + "1.mp3", SOUND + "2.mp3"},
                new String[] {"Bell", "Drum"}, new String[] {"", ""}, new String[] {"LOCAL_FILE", "LOCAL_FILE"})
                .build());
        // Lets work that setPlaylist posted to the main looper run before a test sends anything.
        host.settle(100);
    }

    @Test
    public void playPlaysAndRestartsTheSameSoundPauseAndStopDoSo() {
        send(play());
        // Playing starts only after the 100 ms preparation delay, so this waits instead of
        // checking at once.
        assertTrue(host.runUntil(() -> service.isPlaying(), WAIT));
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The notification text is the first sound's title from the playlist, followed by the
        // state in brackets.
        assertEquals("Bell (Playing)",
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, shadowOf(
                service.getSystemService(AudioManager.class)).getLastAudioFocusRequest()
                .durationHint);
        // Moving the main looper's clock 3000 ms moves the shadow player's position with it.
        advance(3000);
        assertTrue(service.getCurrentPosition() >= 3000);

        // A second PLAY of index 0 while it plays restarts the same sound: the position falls back
        // under 1000 and players still holds one player.
        send(play());
        host.settle(100);
        assertTrue(service.isPlaying());
        assertTrue(service.getCurrentPosition() < 1000);
        assertEquals(1, players.size());

        send(action("PAUSE"));
        host.settle(50);
        assertTrue(service.isPaused());
        send(action("STOP"));
        host.settle(50);
        assertTrue(service.isStopped());
        // After STOP the only player has been released, which the shadow reports as END.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    }

    @Test
    public void skipRewindUrlAndTheConditionalActionsDoWhatTheyName() {
        send(play());
        assertTrue(host.runUntil(() -> service.isPlaying(), WAIT));
        send(action("SKIP"));
        // SKIP moves to index 1, and the newest player is set to the second file.
        assertTrue(host.runUntil(() -> service.isPlaying() && service.currentIndex == 1, WAIT));
        assertEquals(DataSource.toDataSource(SOUND + "2.mp3"), last().getDataSource());
        advance(2000);
        send(action("REWIND"));
        host.settle(50);
        // After 2000 ms of play, REWIND takes the position back under 1000.
        assertTrue(service.getCurrentPosition() < 1000);

        // Each action is checked on the state the one before it left. PLAY_IF_PAUSED while playing
        // leaves it Playing, and the first PAUSE_IF_PLAYING pauses. The second finds it paused and
        // keeps Paused, and the last PLAY_IF_PAUSED resumes.
        for (String name : new String[] {"PLAY_IF_PAUSED", "PAUSE_IF_PLAYING", "PAUSE_IF_PLAYING",
                "PLAY_IF_PAUSED"}) {
            send(action(name));
            host.settle(50);
            assertEquals(name, name.startsWith("PLAY") ? "Playing" : "Paused",
                    service.getState().name());
        }
        // None of the four conditional actions made a new player: there is still one for each of
        // the two sounds.
        assertEquals(2, players.size());

        // URL carries the address as intent data and plays it on a third player.
        send(action("URL").setData(Uri.parse(URL)));
        assertTrue(host.runUntil(() -> service.isPlaying() && players.size() == 3, WAIT));
        assertEquals(DataSource.toDataSource(URL), last().getDataSource());
    }

    private Intent action(String name) {
        // Explicit intent: the action string is the prefix plus "soundboard.action." and the name,
        // with null data and the service's class as target.
        return new Intent(P + "soundboard.action." + name, null, app, SoundboardService.class);
    }

    private Intent play() {
        // Track index 0 is the first sound of the playlist, "Bell".
        return action("PLAY").putExtra(P + "extra.TRACK_INDEX", 0);
    }

    private void send(Intent intent) {
        // Under Robolectric startService only records the intent; ServiceHost passes it to
        // onStartCommand.
        app.startService(intent);
    }

    private static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private ShadowMediaPlayer last() {
        return players.get(players.size() - 1);
    }
}

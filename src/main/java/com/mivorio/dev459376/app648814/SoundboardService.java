/*
 * Drives soundboard playback as an AudioService subclass. onStartCommand maps each action string
 * to one of the inherited process or handle methods, and the get...Action overrides report the
 * same five strings. A play request while a sound is already playing first seeks it back to zero,
 * so a repeated tap restarts the sound. Once the player is prepared, the service marks itself
 * Playing, updates its notification and starts the player. The playback event hooks are empty, and
 * audio focus is requested as a full gain for play, a transient gain for pause and a transient
 * may-duck gain on reset.
 */
package com.mivorio.dev459376.app648814;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    /**
     * These constants are both matched in onStartCommand and returned by the get...Action methods,
     * so the two always agree.
     */
    private static final String ACTION_PLAY = "com.mivorio.dev459376.app648814.soundboard.action.PLAY";

    private static final String ACTION_PAUSE = "com.mivorio.dev459376.app648814.soundboard.action.PAUSE";

    private static final String ACTION_STOP = "com.mivorio.dev459376.app648814.soundboard.action.STOP";

    private static final String ACTION_REWIND = "com.mivorio.dev459376.app648814.soundboard.action.REWIND";

    private static final String ACTION_SKIP = "com.mivorio.dev459376.app648814.soundboard.action.SKIP";

    @Override
    final int getPlayMode() {
        return AudioManager.AUDIOFOCUS_GAIN;
    }

    @Override
    final int getPauseMode() {
        return AudioManager.AUDIOFOCUS_GAIN_TRANSIENT;
    }

    @Override
    final void resetPlaybackState() {
        // Focus is requested only when not already focused and a helper exists. audioFocus becomes
        // Focused only if the request is granted; otherwise it keeps its previous value.
        if (audioFocus != AudioFocus.Focused
                && audioFocusHelper != null
                && audioFocusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)) {
            audioFocus = AudioFocus.Focused;
        }
    }

    /**
     * Empty, like the other playback hooks below, so these events trigger nothing in this service.
     */
    @Override
    protected final void onPlaybackUpdate(String url, long timeMs) {
    }

    @Override
    protected final void onPlaybackPaused() {
    }

    @Override
    protected final void onPlaybackResumed() {
    }

    @Override
    protected final void onPlaybackStopped() {
    }

    @Override
    protected final void onTrackEnded() {
    }

    @Override
    protected final void onTrackChanged(String artist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new wrapper around this service is returned on every bind.
        return new WeakBinder<>(this);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The state is set before the notification and the player start, so both already read
        // Playing when audio begins.
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getCurrentTitle()
                + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayer();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or an action not listed here, is ignored.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
                handlePlayIntent(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                processPauseRequest(true);
            } else if (ACTION_SKIP.equals(action)) {
                processSkipRequest();
            } else if (ACTION_STOP.equals(action)) {
                processStopRequest();
            } else if (ACTION_REWIND.equals(action)) {
                processRewindRequest();
            } else if ("com.mivorio.dev459376.app648814.soundboard.action.URL".equals(action)) {
                processUrlRequest(intent);
            } else if ("com.mivorio.dev459376.app648814.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                processPauseIfPlayingRequest();
            } else if ("com.mivorio.dev459376.app648814.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                processPlayIfPausedRequest(intent);
            }
        }
        // START_NOT_STICKY means that if the system kills the service, it is not recreated until
        // another start command arrives.
        return START_NOT_STICKY;
    }

    @Override
    public final String getPlayAction() {
        return ACTION_PLAY;
    }

    @Override
    public final String getPauseAction() {
        return ACTION_PAUSE;
    }

    @Override
    public final String getStopAction() {
        return ACTION_STOP;
    }

    @Override
    public final String getSkipAction() {
        return ACTION_SKIP;
    }

    @Override
    public final String getRewindAction() {
        return ACTION_REWIND;
    }

    @Override
    final void handlePlayIntent(Intent intent) {
        // The seek happens only when a sound is already Playing and the player supports SEEK_TO.
        // In every case the parent's handler then runs with the same intent.
        if (state == PlaybackState.Playing
                && player != null
                && player.supports(MediaPlayback.Operation.SEEK_TO)) {
            // Restart the current sound from the beginning
            player.seekTo(0);
        }
        super.handlePlayIntent(intent);
    }
}

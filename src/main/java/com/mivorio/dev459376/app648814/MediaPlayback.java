/*
 * Wraps one MediaPlayer for a single source: the caller sets a data source and listeners, then
 * calls prepareAsync, and the wrapped prepared listener raises the prepared flag before passing
 * the callback on. Until then supports() answers false for every operation, and position and
 * duration read -1, so callers can check before touching the player. release() clears the flag
 * again. The player asks for a partial wake lock while it plays.
 */
package com.mivorio.dev459376.app648814;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.PowerManager;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * One source played through the framework's MediaPlayer. It knows whether it has been prepared
 * and which operations that allows; a live stream cannot seek.
 */
public class MediaPlayback {

    public enum Operation {
        SEEK_TO,
        PAUSE
    }

    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private final boolean liveStream;
    private boolean prepared;

    MediaPlayback(Context context, boolean liveStream) {
        this.liveStream = liveStream;
        mediaPlayer.setWakeMode(context.getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
    }

    void setDataSource(String pathOrUrl) throws IOException {
        mediaPlayer.setDataSource(pathOrUrl);
    }

    void setDataSource(FileDescriptor fd, long offset, long length) throws IOException {
        mediaPlayer.setDataSource(fd, offset, length);
    }

    /**
     * The listener runs once the player is prepared and may start it at once.
     */
    void setOnPreparedListener(final MediaPlayer.OnPreparedListener listener) {
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Set before the caller's listener runs, so a listener that starts or seeks at
                // once already sees supports() true.
                prepared = true;
                listener.onPrepared(mp);
            }
        });
    }

    void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        mediaPlayer.setOnCompletionListener(listener);
    }

    void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        mediaPlayer.setOnErrorListener(listener);
    }

    void prepareAsync() {
        mediaPlayer.prepareAsync();
    }

    public boolean supports(Operation operation) {
        switch (operation) {
            case SEEK_TO:
                // Example: a prepared live stream answers false here but true for PAUSE.
                return prepared && !liveStream;
            default:
                return prepared;
        }
    }

    void start() {
        mediaPlayer.start();
    }

    void pause() {
        mediaPlayer.pause();
    }

    public void seekTo(int ms) {
        mediaPlayer.seekTo(ms);
    }

    /**
     * Milliseconds, -1 before the player is prepared.
     */
    int getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : -1;
    }

    /**
     * Milliseconds, -1 while unknown.
     */
    int getDuration() {
        return prepared ? mediaPlayer.getDuration() : -1;
    }

    void setVolume(float volume) {
        mediaPlayer.setVolume(volume, volume);
    }

    void release() {
        // Cleared first so position, duration and supports() stop reaching the released player.
        prepared = false;
        mediaPlayer.release();
    }
}

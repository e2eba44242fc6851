/*
 * Turns AudioManager focus callbacks into calls on AudioService. The service asks for focus before
 * playing and gives it up on stop, and this class forwards each loss and gain. On Android O and
 * later the request object is kept from request to abandon, because the system matches the two by
 * that object.
 */
package com.mivorio.dev459376.app648814;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;

/**
 * Requests and gives up audio focus for an AudioService and tells it when focus is lost (pause,
 * or duck when allowed) and when it comes back.
 */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

    private final AudioManager audioManager;
    private final AudioService service;
    private AudioFocusRequest focusRequest;

    AudioFocusHelper(AudioService service) {
        this.service = service;
        this.audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * @param durationHint an AudioManager.AUDIOFOCUS_GAIN* value
     * @return true when focus was granted
     */
    public boolean requestFocus(int durationHint) {
        int result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A new request is built on every call and replaces the stored one; the attributes
            // mark the audio as media music.
            focusRequest = new AudioFocusRequest.Builder(durationHint)
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build())
                    .setOnAudioFocusChangeListener(this)
                    .build();
            result = audioManager.requestAudioFocus(focusRequest);
        } else {
            // Before O the listener itself identifies the request, so nothing needs to be stored.
            result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, durationHint);
        }
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    public void abandonFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // With no stored request there is nothing to abandon; clearing it makes a second call
            // a no-op.
            if (focusRequest != null) {
                audioManager.abandonAudioFocusRequest(focusRequest);
                focusRequest = null;
            }
        } else {
            audioManager.abandonAudioFocus(this);
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                service.onAudioFocusGained();
                break;
            // Ducking keeps playback going at a lower volume. A full or transient loss pauses, and
            // AudioService resumes on a later gain only after a pause made here.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                service.onAudioFocusLost(true);
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                service.onAudioFocusLost(false);
                break;
            default:
                break;
        }
    }
}

package com.mivorio.dev459376.app648814;

/**
 * Holder of the listener type for an audio item lookup.
 */
public class AudioItemTask {
    public interface Listener {
        void onResult(AudioItemResult result);

        void onError(String message, int code);
    }
}

package com.mivorio.dev459376.app648814;

/**
 * Result of a track-info task, delivered on the main thread.
 */
public interface LoaderTaskCallback {
    void onLoadingComplete(ListenerStats stats);

    void onLoadingFailed(String message, int code);
}

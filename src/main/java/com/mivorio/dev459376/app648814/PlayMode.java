package com.mivorio.dev459376.app648814;

/**
 * How a remote episode is played: streamed at once, or downloaded first and played when the
 * download ends. Stored by name under the DEFAULT_PLAY_MODE preference.
 */
public enum PlayMode {
    STREAM,
    DOWNLOAD
}

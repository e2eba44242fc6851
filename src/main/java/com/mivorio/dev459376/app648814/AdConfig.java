package com.mivorio.dev459376.app648814;

/**
 * Ad placement settings.
 */
public final class AdConfig {
    /**
     * Where a banner sits on the screen.
     */
    public enum Location {
        CONTENT
    }

    private AdConfig() {
    }
}

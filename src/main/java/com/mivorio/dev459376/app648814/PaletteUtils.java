package com.mivorio.dev459376.app648814;

import android.support.v7.graphics.Palette;

public final class PaletteUtils {
    /**
     * True when both are null or they are equal.
     */
    public static boolean isSame(Palette a, Palette b) {
        return a == null ? b == null : a.equals(b);
    }
}

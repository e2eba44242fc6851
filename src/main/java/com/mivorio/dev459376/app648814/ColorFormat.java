package com.mivorio.dev459376.app648814;

import java.util.Locale;

public final class ColorFormat {
    /**
     * A colour as "#AARRGGBB", e.g. 0xFF336699 gives "#FF336699".
     */
    public static String format(int color) {
        return String.format(Locale.US, "#%08X", color);
    }
}

package com.mivorio.dev459376.app648814;

/**
 * Largest bitmap a hardware canvas takes, recorded by MaxTextureSizeLinearLayout; 0 until measured.
 */
public final class TextureLimits {
    public static int maxWidth;
    public static int maxHeight;
}

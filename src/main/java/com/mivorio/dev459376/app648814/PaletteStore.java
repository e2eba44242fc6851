/*
 * Declares a store that puts and gets palettes keyed by integer slot.
 */
package com.mivorio.dev459376.app648814;

import android.support.v7.graphics.Palette;

/**
 * Palettes by slot.
 */
public interface PaletteStore {
    Palette getPalette(int slot);

    void putPalette(int slot, Palette palette);
}

package com.mivorio.dev459376.app648814;

import android.support.v7.graphics.Palette;
import android.view.View;

/**
 * Receives palettes once they are ready, optionally with the view and slot they belong to.
 */
public interface PaletteListener {
    void onPaletteReady(Palette palette);

    void onPaletteReady(Palette palette, View view, int slot);
}

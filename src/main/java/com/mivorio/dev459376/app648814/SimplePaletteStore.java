/*
 * Palettes are kept in a fixed-size array indexed by slot, and get and put index it directly. A
 * slot outside 0 to capacity minus 1 throws ArrayIndexOutOfBoundsException, and a negative
 * capacity fails in the constructor.
 */
package com.mivorio.dev459376.app648814;

import android.support.v7.graphics.Palette;

/**
 * Fixed number of palette slots; an empty slot holds null.
 */
public class SimplePaletteStore implements PaletteStore {
    private final Palette[] palettes;

    public SimplePaletteStore(int capacity) {
        palettes = new Palette[capacity];
    }

    @Override
    public Palette getPalette(int slot) {
        return palettes[slot];
    }

    @Override
    public void putPalette(int slot, Palette palette) {
        palettes[slot] = palette;
    }

    /**
     * The capacity and the filled slots, e.g. "SimplePaletteStore[capacity: 10, 0: ..., 3: ...]".
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(getClass().getSimpleName())
                .append("[capacity: ").append(palettes.length);
        // Null slots are skipped, so an empty store of capacity 10 prints only
        // SimplePaletteStore[capacity: 10].
        for (int i = 0; i < palettes.length; i++) {
            if (palettes[i] != null) {
                sb.append(", ").append(i).append(": ").append(palettes[i]);
            }
        }
        return sb.append("]").toString();
    }
}

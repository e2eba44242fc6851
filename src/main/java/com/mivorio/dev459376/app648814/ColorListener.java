package com.mivorio.dev459376.app648814;

/**
 * Marker for listeners of an item's colours.
 */
public interface ColorListener {
}

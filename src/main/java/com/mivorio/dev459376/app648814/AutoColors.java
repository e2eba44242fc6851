package com.mivorio.dev459376.app648814;

/**
 * Colours taken from an item's palettes.
 */
public class AutoColors {
}

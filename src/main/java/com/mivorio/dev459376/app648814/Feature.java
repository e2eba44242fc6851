package com.mivorio.dev459376.app648814;

/**
 * Marker for optional features.
 */
public interface Feature {
}

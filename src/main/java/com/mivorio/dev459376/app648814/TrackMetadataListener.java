package com.mivorio.dev459376.app648814;

/**
 * Receives a track's metadata (null when there is none).
 */
public interface TrackMetadataListener {
    void onTrackMetadata(TrackMetadata metadata);
}

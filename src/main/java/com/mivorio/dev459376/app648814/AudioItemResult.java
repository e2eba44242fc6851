package com.mivorio.dev459376.app648814;

/**
 * What an audio item lookup found.
 */
public class AudioItemResult {
    /**
     * May be null: no metadata.
     */
    public TrackMetadata metadata;
}

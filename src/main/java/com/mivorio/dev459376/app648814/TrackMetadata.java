package com.mivorio.dev459376.app648814;

/**
 * Artist, album and year of a track.
 */
public class TrackMetadata {
    public String artist;
    public String album;
    public String year;
}

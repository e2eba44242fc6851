package com.mivorio.dev459376.app648814;

/**
 * Listener figures of a live stream, from its SHOUTcast status page. empty() is the shared
 * instance meaning "no figures".
 */
public class ListenerStats {
    private static final ListenerStats EMPTY = new ListenerStats();

    /**
     * 0 = offline.
     */
    int streamStatus;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    String songTitle = "";

    public static ListenerStats empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}

package com.mivorio.dev459376.app648814;

/**
 * The read side of the audio cache (what the episode lists show).
 */
public interface ItemSource {
    boolean hasItem(String uri);

    boolean hasFile(String uri);

    int getItemProgress(String uri);

    CacheItem.CacheStatus getItemState(String uri);

    String getItemPath(String uri);

    String getItemTitle(String uri);

    CacheItem getItem(String uri);
}

/*
 * Extends ItemSource with per-uri setters for a cached item's progress, state, path and
 * completion. createItemPath gives where a uri's file goes. Status changes are reported to the
 * single listener set through setListener.
 */
package com.mivorio.dev459376.app648814;

/**
 * The audio cache: the items by uri and where their files go.
 */
public interface CacheStore extends ItemSource {
    interface CacheListener {
        void onStatusChanged(String file, CacheItem.CacheStatus status);
    }

    String getCacheDirPath();

    String createItemPath(String uri);

    void setListener(CacheListener listener);

    void setItemProgress(String uri, int progress);

    /**
     * Sets the position and the status in one call.
     */
    void setItemProgressState(String uri, int progress, CacheItem.CacheStatus state);

    void setItemState(String uri, CacheItem.CacheStatus state);

    void setItemPath(String uri, String path);

    void setItemComplete(String uri, boolean complete);
}

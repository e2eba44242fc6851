/*
 * Keeps one cache record per uri. Setters create a record on first use through obtain; getters
 * never create one and return fixed defaults for unknown uris; status changes go to a single
 * listener. Every method that touches items is synchronized on the map, so the listener runs while
 * that lock is held. createItemPath and getCacheDirPath read no map state and take no lock.
 */
package com.mivorio.dev459376.app648814;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * The audio cache as a map from uri to CacheItem. Parcelled (without its listener) through
 * ParcelableMapUtil; AudioCacheSaver and AudioCacheLoader keep it as JSON. Synchronized because
 * the saver reads it on its worker thread.
 */
public class AudioCacheMap implements CacheStore, Parcelable {
    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap();

    private final Map<String, CacheItem> items;
    /**
     * Not parcelled and not written to JSON, so a copy made by either route starts without a
     * listener.
     */
    private CacheListener listener;

    public AudioCacheMap() {
        items = new HashMap<>();
    }

    protected AudioCacheMap(Parcel in) {
        items = ParcelableMapUtil.readParcelableMap(in, CacheItem.class);
    }

    /**
     * Creates and stores an empty CacheItem for an unseen uri, so every setter works on any uri;
     * callers already hold the lock.
     */
    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    private void changeStatus(String uri, CacheItem item, CacheItem.CacheStatus status) {
        // The listener hears only real changes: setting the same status twice gives one callback.
        if (item.status != status) {
            item.status = status;
            if (listener != null) {
                listener.onStatusChanged(uri, status);
            }
        }
    }

    @Override
    public synchronized boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public synchronized boolean hasFile(String uri) {
        final CacheItem item = items.get(uri);
        // False for an unknown uri and for a record that exists but is not marked complete.
        return item != null && item.complete;
    }

    @Override
    public synchronized int getItemProgress(String uri) {
        final CacheItem item = items.get(uri);
        // -1 tells an unknown uri apart from a stored position of 0.
        return item != null ? item.progress : -1;
    }

    @Override
    public synchronized CacheItem.CacheStatus getItemState(String uri) {
        final CacheItem item = items.get(uri);
        return item != null ? item.status : CacheItem.CacheStatus.NONE;
    }

    @Override
    public synchronized String getItemPath(String uri) {
        final CacheItem item = items.get(uri);
        return item != null ? item.path : "";
    }

    @Override
    public synchronized String getItemTitle(String uri) {
        final CacheItem item = items.get(uri);
        return item != null ? item.title : "";
    }

    @Override
    public synchronized CacheItem getItem(String uri) {
        final CacheItem item = items.get(uri);
        // Unknown uris get the shared CacheItem.empty() placeholder, which is not added to the
        // map.
        return item != null ? item : CacheItem.empty();
    }

    /** Where CachePrefs keeps the audio cache. */
    @Override
    public String getCacheDirPath() {
        return CachePrefs.getCacheDirectory().getAbsolutePath();
    }

    /**
     * A file in the cache folder named after a digest of the uri, keeping the uri's extension
     * (".mp3" when it has none).
     */
    @Override
    public String createItemPath(String uri) {
        // The extension comes from the uri's last path segment when it ends in a dot followed by 1
        // to 5 letters or digits: "show.MP3" gives ".mp3" and "a.tar.gz" gives ".gz", while
        // "episode" or "clip.mpeg4x" (six characters) keep ".mp3".
        String extension = ".mp3";
        final String segment = Uri.parse(uri).getLastPathSegment();
        if (segment != null) {
            final int dot = segment.lastIndexOf('.');
            if (dot >= 0 && segment.substring(dot).matches("\\.[A-Za-z0-9]{1,5}")) {
                extension = segment.substring(dot).toLowerCase(Locale.US);
            }
        }
        final StringBuilder name = new StringBuilder();
        try {
            // SHA-1 gives 20 bytes, written as 40 lowercase hex digits, so the same uri always
            // maps to the same file name.
            for (byte b : MessageDigest.getInstance("SHA-1").digest(uri.getBytes(StandardCharsets.UTF_8))) {
                name.append(String.format(Locale.US, "%02x", b));
            }
        } catch (NoSuchAlgorithmException e) {
            // Used when SHA-1 is unavailable: the hex of the String hash, which different uris can
            // share.
            name.append(Integer.toHexString(uri.hashCode()));
        }
        return new File(getCacheDirPath(), name.toString() + extension).getAbsolutePath();
    }

    @Override
    public synchronized void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void setItemProgress(String uri, int progress) {
        // Progress changes never call the listener; only the state setters go through
        // changeStatus.
        obtain(uri).progress = progress;
    }

    @Override
    public synchronized void setItemProgressState(String uri, int progress, CacheItem.CacheStatus state) {
        final CacheItem item = obtain(uri);
        item.progress = progress;
        changeStatus(uri, item, state);
    }

    @Override
    public synchronized void setItemState(String uri, CacheItem.CacheStatus state) {
        changeStatus(uri, obtain(uri), state);
    }

    @Override
    public synchronized void setItemPath(String uri, String path) {
        obtain(uri).path = path;
    }

    @Override
    public synchronized void setItemComplete(String uri, boolean complete) {
        obtain(uri).complete = complete;
    }

    /** The file form used by AudioCacheSaver: { uri: { complete, status, progress, path, title } }. */
    synchronized JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            final JSONObject itemJson = new JSONObject();
            itemJson.put("complete", item.complete);
            // Status is stored by enum name, so renaming a CacheStatus constant makes older files
            // fail to load.
            itemJson.put("status", item.status.name());
            itemJson.put("progress", item.progress);
            itemJson.put("path", item.path);
            itemJson.put("title", item.title);
            json.put(entry.getKey(), itemJson);
        }
        return json;
    }

    /** Read back what toJson wrote (AudioCacheLoader). */
    static AudioCacheMap fromJson(JSONObject json) throws JSONException {
        final AudioCacheMap cache = new AudioCacheMap();
        final Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            final String uri = keys.next();
            // complete, status and progress are required (getBoolean, getString and getInt throw
            // JSONException when they are absent); path and title default to "" through optString.
            final JSONObject itemJson = json.getJSONObject(uri);
            final CacheItem item = new CacheItem();
            item.complete = itemJson.getBoolean("complete");
            item.status = CacheItem.CacheStatus.valueOf(itemJson.getString("status"));
            item.progress = itemJson.getInt("progress");
            item.path = itemJson.optString("path");
            item.title = itemJson.optString("title");
            // Writes straight into items; the new map has no listener, so no callbacks fire while
            // loading.
            cache.items.put(uri, item);
        }
        return cache;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        // Synchronized so the map does not change mid-write; only items go into the parcel.
        ParcelableMapUtil.writeParcelableMap(items, dest);
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            return new AudioCacheMap(in);
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}

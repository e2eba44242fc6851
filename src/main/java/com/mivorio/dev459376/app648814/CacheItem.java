/*
 * A Parcelable record of one cached audio item, with public mutable fields. writeToParcel and the
 * Parcel constructor must keep the same field order: complete as an int, status by enum name,
 * progress, path, then title. Changing one without the other misreads every later field. getLabel
 * turns a status into its localized text for display.
 */
package com.mivorio.dev459376.app648814;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * What the audio cache knows of one uri: its download, file and playing position.
 */
public class CacheItem implements Parcelable {
    public enum CacheStatus {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED;

        /** The label string status_<name in lower case>. */
        public String getLabel(Context context) {
            // NONE has no case of its own and is handled by default, which also gives status_none.
            switch (this) {
                case READY:
                    return context.getString(R.string.status_ready);
                case QUEUED:
                    return context.getString(R.string.status_queued);
                case DOWNLOADING:
                    return context.getString(R.string.status_downloading);
                case DOWNLOADED:
                    return context.getString(R.string.status_downloaded);
                case CANCELLED:
                    return context.getString(R.string.status_cancelled);
                case ERROR:
                    return context.getString(R.string.status_error);
                case PLAYING:
                    return context.getString(R.string.status_playing);
                case STREAMING:
                    return context.getString(R.string.status_streaming);
                case STOPPED:
                    return context.getString(R.string.status_stopped);
                case PAUSED:
                    return context.getString(R.string.status_paused);
                default:
                    return context.getString(R.string.status_none);
            }
        }
    }

    /** The whole file has been downloaded. */
    public boolean complete;
    public CacheStatus status = CacheStatus.NONE;
    /** Playing position in ms, -1 for none. */
    public int progress = -1;
    public String path = "";
    public String title = "";

    /**
     * Leaves every field at its declared default. empty() relies on this.
     */
    public CacheItem() {
    }

    protected CacheItem(Parcel in) {
        // Reads back the 1/0 written by writeToParcel. Any non-zero value reads as true.
        complete = in.readInt() != 0;
        // valueOf throws IllegalArgumentException for a name that is not a constant of
        // CacheStatus. On the writing side, status must not be null, or name() throws.
        status = CacheStatus.valueOf(in.readString());
        progress = in.readInt();
        path = in.readString();
        title = in.readString();
    }

    /** NONE, -1, "". */
    public static CacheItem empty() {
        return new CacheItem();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so the flags are 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of these writes is the order the Parcel constructor reads them in.
        dest.writeInt(complete ? 1 : 0);
        dest.writeString(status.name());
        dest.writeInt(progress);
        dest.writeString(path);
        dest.writeString(title);
    }

    /**
     * Parcelable requires this field so Android can rebuild items and arrays from a Parcel.
     */
    public static final Creator<CacheItem> CREATOR = new Creator<CacheItem>() {
        @Override
        public CacheItem createFromParcel(Parcel in) {
            return new CacheItem(in);
        }

        @Override
        public CacheItem[] newArray(int size) {
            return new CacheItem[size];
        }
    };
}

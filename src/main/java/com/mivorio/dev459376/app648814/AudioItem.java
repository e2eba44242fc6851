package com.mivorio.dev459376.app648814;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled asset, a file on the device, a remote file (podcast episode)
 * or a live stream. Sent in Bundles and intent extras, hence Parcelable.
 */
public class AudioItem implements Parcelable {
    /**
     * The kinds of entry; the names are the values of the *_track_types arrays.
     */
    public enum Type {
        ASSET, LOCAL_FILE, REMOTE_FILE, LIVE_STREAM, FEED;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem();

    public String uri = "";
    public String title = "";
    public String description = "";
    public String artist = "";
    public String album = "";
    /** The date as the feed gives it (RSS pubDate). */
    public String date = "";
    /** Seconds, 0 when unknown. */
    public int duration;
    public Type type = Type.ASSET;

    public AudioItem() {
    }

    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        date = in.readString();
        duration = in.readInt();
        type = Type.valueOf(in.readString());
    }

    /**
     * A shared placeholder: empty uri and title, a non-live type; it matches no real item.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** A network item: a remote file or a live stream. */
    public boolean isRemote() {
        return type == Type.REMOTE_FILE || type == Type.LIVE_STREAM;
    }

    /** A file on the device, played from its path. */
    public boolean isLocalFile() {
        return type == Type.LOCAL_FILE;
    }

    /** A bundled asset, opened as folder + "/" + uri. */
    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** False for null; true when both have the same non-empty uri. */
    public boolean isSameItem(AudioItem other) {
        return other != null && uri.length() > 0 && uri.equals(other.uri);
    }

    public static boolean isSame(AudioItem first, AudioItem second) {
        return first != null && second != null && first.isSameItem(second);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(date);
        dest.writeInt(duration);
        dest.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}

/*
 * Holds one track's location, display fields and TrackType, and copies it through a Parcel field
 * by field. The type decides which accessors call the track remote, asset or downloadable.
 * Identity goes by type and uri only, so titles and tags never affect matches or areSame.
 */
package com.ixlerel.dev5820.app63127;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it is (uri), how it is reached (type), and what is shown of it.
 */
public class AudioItem implements Parcelable {
    /**
     * Shared instance; its empty uri means matches() is false for it even against itself.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The item that stands for "no track"; it matches no real item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isRemote() {
        // LIVE_STREAM and PODCAST count as remote, but only REMOTE is downloadable below.
        return type == TrackType.REMOTE || type == TrackType.LIVE_STREAM
                || type == TrackType.PODCAST;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isDownloadable() {
        return type == TrackType.REMOTE;
    }

    /** True when the other item is the same track: same type and same uri. */
    public boolean matches(AudioItem other) {
        // A null or empty uri never matches, so two untitled blank items are not the same track.
        return other != null && type == other.type && uri != null && uri.length() > 0
                && uri.equals(other.uri);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // The identity check makes two nulls, or EMPTY with itself, the same.
        return a == b || (a != null && a.matches(b));
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one order without the
     * other shifts every field.
     */
    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        type = TrackType.valueOf(in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        // The enum is written by name, which valueOf turns back into the constant.
        dest.writeString(type.name());
    }

    @Override
    public int describeContents() {
        return 0;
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

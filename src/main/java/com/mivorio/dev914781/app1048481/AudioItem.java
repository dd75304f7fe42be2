package com.mivorio.dev914781.app1048481;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset of the playlist's folder, a remote file, or a live stream.
 */
public class AudioItem implements Parcelable {
    /** The media type, as given by a screen's R.array.Audio6091xx_track_types ("track", "live", "feed"). */
    public enum MediaType {
        TRACK, LIVE, FEED;

        public boolean isLiveStream() {
            return this == LIVE;
        }

        /** An entry that the playlist manager expands in the background into the tracks it lists. */
        public boolean isExpandable() {
            return this == FEED;
        }

        public static MediaType fromString(String type) {
            return valueOf(type.toUpperCase(java.util.Locale.US));
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", MediaType.TRACK);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String genre;
    public MediaType type;

    public AudioItem(String uri, String title, String description, MediaType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    /** True for a file in the APK's assets (opened as folder + "/" + uri). */
    public boolean isAsset() {
        return !uri.contains(":") && !uri.startsWith("/");
    }

    /** True when the uri is public (http or https), so it may be shared. */
    public boolean isRemote() {
        return uri.startsWith("http://") || uri.startsWith("https://");
    }

    /** True when a local copy may be downloaded into the cache: a remote file that is no live stream. */
    public boolean isCacheable() {
        return isRemote() && !type.isLiveStream();
    }

    public boolean matches(AudioItem other) {
        return other != null && uri.equals(other.uri) && type == other.type;
    }

    public static boolean sameTrack(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.matches(b));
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
        dest.writeString(year);
        dest.writeString(genre);
        dest.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.genre = in.readString();
            item.type = MediaType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}

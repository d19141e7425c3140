/*
 * Holds one playlist track's source and display metadata, and carries it between components
 * through Parcels. The type decides how a track is reached: ASSET tracks come from bundled assets,
 * and every other type counts as remote. Two tracks are the same when their url and type match;
 * the object and the metadata play no part. A single shared instance stands for no track.
 */
package com.oblario.motuo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a {@link Playlist}: a bundled asset, a remote file or a live stream. Parcelable
 * (and deliberately not Serializable) so it can be put in bundles and intent extras.
 */
public class AudioItem implements Parcelable {

    /**
     * Kind of a track, as written in the screens' {@code *_track_types} string arrays. The array
     * values are the constant names below, case-insensitive:
     * <ul>
     * <li>{@code ASSET}: a file bundled under the app's assets, in the playlist folder;</li>
     * <li>{@code REMOTE}: an audio file fetched by URL (it may be downloaded to the cache);</li>
     * <li>{@code LIVE_STREAM}: a live stream by URL (never downloaded).</li>
     * </ul>
     */
    public enum TrackType {
        ASSET, REMOTE, LIVE_STREAM;

        /** Reads a value of a {@code *_track_types} array; throws on an unknown value. */
        static TrackType fromString(String value) {
            // Trimming and upper-casing with a fixed locale lets a value such as " live_stream "
            // match, and keeps the result the same under locales with other case rules, such as
            // the Turkish dotless i. valueOf throws IllegalArgumentException on any other name,
            // and null input throws NullPointerException.
            return valueOf(value.trim().toUpperCase(java.util.Locale.US));
        }

        boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * Every caller gets this one object, so changing its fields would change the placeholder
     * everywhere.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    String url;
    String title;
    String description;
    String artist;
    String album;
    String year;
    /**
     * writeToParcel calls type.name(), so this must not be null when the item is parcelled.
     */
    TrackType type;

    AudioItem(String url, String title, String description, TrackType type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The shared placeholder for "no track"; it matches no real track. */
    static AudioItem empty() {
        return EMPTY;
    }

    /** A track fetched over the network: a remote file or a live stream. */
    boolean isRemote() {
        return type != TrackType.ASSET;
    }

    /** A track bundled under the app's assets. */
    boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** The url is a network address that may be shared with others. */
    boolean hasPublicUrl() {
        return isRemote() && url != null && url.length() > 0;
    }

    /** Same source: the same non-empty url and the same track type. */
    boolean isSameTrackAs(AudioItem other) {
        // Example: two REMOTE items with url "x" match; an ASSET and a REMOTE with url "x" do not.
        // An item with a null url matches nothing, not even itself.
        return other != null && url != null && url.length() > 0 && url.equals(other.url)
                && type == other.type;
    }

    /** Null-safe {@link #isSameTrackAs}: two nulls are the same, a null and a track are not. */
    static boolean isSameTrack(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a.isSameTrackAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in createFromParcel exactly. Parcel
        // strings carry no field names, so a swap would silently mix up the fields.
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        // The enum is written by its constant name, so createFromParcel can rebuild it with
        // valueOf.
        dest.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates the arguments left to right, so the first three reads take url, title
            // and description in the order they were written. The type is read last and set
            // afterwards.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}

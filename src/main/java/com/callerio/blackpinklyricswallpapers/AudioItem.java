package com.callerio.blackpinklyricswallpapers;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist. Its uri is a file name in the playlist's asset folder, a local file
 * path or a web URL.
 */
public class AudioItem implements Parcelable {

    /**
     * The track types of the resource arrays, written in lower case there: audio, remote, stream
     * and podcast.
     */
    public enum Type {
        AUDIO, REMOTE, STREAM, PODCAST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** A podcast feed, which expanding turns into its episodes. */
        public boolean isExpandable() {
            return this == PODCAST;
        }

        /**
         * Any unknown or empty name falls back to AUDIO, since valueOf throws
         * IllegalArgumentException; a null name throws NullPointerException on trim and is caught
         * too. For example " Remote " gives REMOTE.
         */
        static Type of(String name) {
            try {
                return valueOf(name.trim().toUpperCase(Locale.US));
            } catch (RuntimeException e) {
                return AUDIO;
            }
        }
    }

    public String uri, title, description, album, artist, year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** Stands for "no current track"; it is the same item as none. */
    public static AudioItem empty() {
        return new AudioItem(null, null, null, Type.AUDIO);
    }

    public boolean isWebLink() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** Bundled with the app, under the playlist's asset folder. */
    public boolean isAsset() {
        return uri != null && !uri.contains("://") && !uri.startsWith("/");
    }

    public boolean isDownloadable() {
        // A live stream has no end, so only finite web tracks count as downloadable.
        return isWebLink() && !type.isLiveStream();
    }

    public boolean isSameItem(AudioItem other) {
        // Both uri and title must match. A null uri never matches, so two empty items are not the
        // same, and equal uris with different titles count as different tracks.
        return other != null && uri != null && uri.equals(other.uri) && TextUtils.equals(title, other.title);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.isSameItem(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Fields go out in a fixed order that createFromParcel reads back in the same order; a new
        // field has to be added to both.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The type comes last in the parcel, so it is passed as null here and set below, after
            // the other strings are read.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}

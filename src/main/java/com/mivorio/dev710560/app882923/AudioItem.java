package com.mivorio.dev710560.app882923;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. It travels in Bundles and Intents, so it is Parcelable. Two items are
 * equal when they name the same location, kind and title.
 */
public class AudioItem implements Parcelable {

    /** The kinds of entry a screen's track_types array names, by their plain words. */
    public enum ItemType {
        /** A file bundled in the app's assets, relative to the playlist's folder. */
        ASSET("asset"),
        /** A remote audio file, fetched over HTTP; it may be downloaded and cached. */
        FILE("file"),
        /** A live stream: never downloaded or cached. */
        STREAM("stream"),
        /** A remote m3u or pls playlist, replaced by its tracks when the list is expanded. */
        PLAYLIST("playlist");

        /** The word that names this kind in the track_types arrays and the playlist file. */
        public final String word;

        ItemType(String word) {
            this.word = word;
        }

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** The kind named by a word of a track_types array; null for a word it does not know. */
        public static ItemType fromWord(String word) {
            for (ItemType type : values()) {
                if (type.word.equalsIgnoreCase(word == null ? "" : word.trim())) {
                    return type;
                }
            }
            return null;
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, null, null, ItemType.FILE);

    public String title;
    /** Asset path relative to the playlist's folder, or the URL of a remote track. */
    public String uri;
    public String description;
    public String artist;
    public String album;
    public String year;
    public ItemType type;

    public AudioItem(String title, String uri, String description, ItemType type) {
        this.title = title;
        this.uri = uri;
        this.description = description;
        this.type = type;
    }

    /** The "no item" sentinel: it matches no real track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** Whether two items, either of which may be null, are the same. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.equals(b);
    }

    public boolean isAsset() {
        return type == ItemType.ASSET;
    }

    /** A remote file that may be downloaded or cached. */
    public boolean isDownloadable() {
        return type == ItemType.FILE && isRemote();
    }

    /** Whether the track lives on the web, so its URI is worth showing or sharing. */
    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** Same track as the other item: the same location. */
    public boolean matches(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return same(uri, other.uri) && type == other.type && same(title, other.title);
    }

    @Override
    public int hashCode() {
        return (uri == null ? 0 : uri.hashCode()) * 31 + (title == null ? 0 : title.hashCode());
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(uri);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type == null ? null : type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            String type = in.readString();
            item.type = type == null ? null : ItemType.valueOf(type);
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}

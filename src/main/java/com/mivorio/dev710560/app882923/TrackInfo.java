package com.mivorio.dev710560.app882923;

import android.media.MediaMetadataRetriever;

/** The tags of a track file; each is null when the file does not hold it. */
final class TrackInfo {

    public final String artist;
    public final String album;
    public final String year;
    public final String genre;

    /** Reads the tags from a retriever that has its data source set. */
    TrackInfo(MediaMetadataRetriever retriever) {
        this.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        this.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        this.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        this.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
    }
}

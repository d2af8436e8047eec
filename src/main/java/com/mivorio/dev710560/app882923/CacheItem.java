package com.mivorio.dev710560.app882923;

/**
 * One entry of an {@link AudioCacheMap}: what is known of a track's cached copy.
 */
public class CacheItem {

    /** States of a track in the cache, and of its playback as the screens mark it. */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PAUSED, PLAYING, STOPPED, STREAMING
    }

    public CacheState state = CacheState.NONE;

    /** True while the downloaded file is recorded as present in the cache directory. */
    public boolean cached;

    /** Name of the cached file inside the cache directory, "" while there is none. */
    public String fileName = "";

    /** Stored playback position of the track. */
    public int progress;

    /** A fresh item with no state, for keys that have no entry. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}

package com.mivorio.dev710560.app882923;

/**
 * Something that holds the track cache, {@link AudioCacheService}.
 */
public interface AudioCacheHolder {

    /** Told of every state set on an entry of the cache. */
    interface CacheListener {
        void onStateChanged(String key, CacheItem.CacheState state);
    }
}

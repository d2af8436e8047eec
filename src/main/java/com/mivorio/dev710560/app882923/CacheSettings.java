package com.mivorio.dev710560.app882923;

import android.os.Environment;

/**
 * Whether tracks may be cached: the cache lives on external storage, so caching is on while that
 * storage is mounted.
 */
public final class CacheSettings {

    private CacheSettings() {
    }

    public static boolean isCacheEnabled() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Whether queued tracks may be downloaded on their own, without a request: while caching is on. */
    public static boolean isAutoDownloadAllowed() {
        return isCacheEnabled();
    }
}

package com.mivorio.dev710560.app882923;

/**
 * What a playlist manager last did with its playlist. The managers keep it in their preferences
 * and send it in their broadcasts by name.
 */
public enum PlaylistStatus {
    /** Nothing stored yet. */
    UNKNOWN,
    LOADING,
    /** Loaded, within the max age. */
    FRESH,
    /** The file is older than the max age, or dated in the future. */
    STALE,
    /** There is no playlist file. */
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}

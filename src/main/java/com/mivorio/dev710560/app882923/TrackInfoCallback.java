package com.mivorio.dev710560.app882923;

/** Receives the tags that AssetInfoTask or ItemInfoTask read. */
interface TrackInfoCallback {

    /** The track's tags, or null when they could not be read. */
    void onTrackInfo(TrackInfo info);
}

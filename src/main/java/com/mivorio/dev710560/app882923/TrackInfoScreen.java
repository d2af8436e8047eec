package com.mivorio.dev710560.app882923;

import android.os.Bundle;

/**
 * A playlist screen whose track-info helpers write the fields below under these names and hand a
 * live stream's result to showTrackInfo; each screen keeps the hook names its own helpers call.
 */
abstract class TrackInfoScreen extends PlaylistScreen {
    /** A live stream whose status page failed with -3 or -1 (the fetch helper): the page is not asked again. */
    volatile String lastBadHtml;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;

    TrackInfoScreen(int titleRes, int rowLayoutRes, int filesArray, int titlesArray, int descriptionsArray,
            int trackTypesArray) {
        super(titleRes, rowLayoutRes, filesArray, titlesArray, descriptionsArray, trackTypesArray);
    }

    /**
     * The fetch helper's result: the stream's title with the song on the air, and the stream's
     * status. The info dialog opens at its top, once the progress dialog (3) has gone.
     */
    void showTrackInfo(AudioItem item, DownloadResult result) {
        endTrackInfoFetch();
        trackInfoTitle = streamTitle(item, result);
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = streamStatus(result);
        trackInfoDescription = item.description;
        scrollTrackInfoToTop();
        showingTrackInfo = true;
        removeDialog(3);
        showDialog(2);
    }

    @Override
    boolean isBadUrl(String uri) {
        return uri.equals(lastBadHtml);
    }

    @Override
    String[] trackInfoTexts() {
        return new String[] {trackInfoTitle, trackInfoArtist, trackInfoAlbum,
                trackInfoYear, trackInfoShoutcast, trackInfoDescription};
    }

    @Override
    boolean isTrackInfoShown() {
        return showingTrackInfo;
    }

    @Override
    void clearTrackInfoShown() {
        showingTrackInfo = false;
    }

    @Override
    void saveTrackInfo(Bundle bundle) {
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        bundle.putString("LastBadHtml", lastBadHtml);
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
    }

    @Override
    void restoreTrackInfo(Bundle bundle) {
        showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
        lastBadHtml = bundle.getString("LastBadHtml");
        trackInfoTitle = bundle.getString("TrackInfoTitle");
        trackInfoArtist = bundle.getString("TrackInfoArtist");
        trackInfoAlbum = bundle.getString("TrackInfoAlbum");
        trackInfoYear = bundle.getString("TrackInfoYear");
        trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
        trackInfoDescription = bundle.getString("TrackInfoDescription");
    }
}

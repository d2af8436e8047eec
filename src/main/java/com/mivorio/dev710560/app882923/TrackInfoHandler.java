/*
 * Receives track info for one item, closes the loading dialog, fills the outer activity's
 * track-info fields and then shows the track-info dialog. The title and description always come
 * from the item, while artist, album and year come from the result when there is one.
 */
package com.mivorio.dev710560.app882923;

final class TrackInfoHandler implements TrackInfoCallback {

    final Audio456016 outer;

    final AudioItem item;

    TrackInfoHandler(Audio456016 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 shows loading, dialog 2 shows the track info
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.trackInfoTitle = item.title;
        // A null result leaves artist, album and year empty, the same as EmptyTrackInfoRunnable.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfo();
        outer.showingTrackInfo = true;
        // The views are refreshed after every field is set, so the dialog shows the new values.
        outer.updateTrackInfoViews();
        outer.showDialog(2);
    }

}

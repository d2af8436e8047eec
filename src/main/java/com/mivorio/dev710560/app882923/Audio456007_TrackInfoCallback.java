/*
 * Turns the tag lookup's result for one playlist item into the Audio456007 info dialog. It writes
 * the screen's trackInfo fields from the item and the tags, then shows dialog 2. Unlike the
 * fallback runnable, refreshTrackInfoViews runs here after the fields are filled.
 */
package com.mivorio.dev710560.app882923;

final class Audio456007_TrackInfoCallback implements TrackInfoCallback {
    final Audio456007 screen;
    final AudioItem item;

    Audio456007_TrackInfoCallback(final Audio456007 screen, final AudioItem item) {
        this.screen = screen;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown. A null trackInfo blanks artist, album and
        // year, while title and description always come from the item.
        this.screen.removeDialog(3);
        this.screen.resetTrackInfoViews();
        this.screen.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.screen.trackInfoArtist = trackInfo.artist;
            this.screen.trackInfoAlbum = trackInfo.album;
            this.screen.trackInfoYear = trackInfo.year;
        }
        else {
            this.screen.trackInfoArtist = "";
            this.screen.trackInfoAlbum = "";
            this.screen.trackInfoYear = "";
        }
        // Cleared on both branches, so a value left by an earlier lookup never shows for this
        // item.
        this.screen.trackInfoShoutcast = "";
        this.screen.trackInfoDescription = this.item.description;
        this.screen.populateTrackInfoViews();
        // The flag is set after every field is written and before showDialog(2), so it is true
        // once the dialog shows.
        this.screen.showingTrackInfo = true;
        this.screen.refreshTrackInfoViews();
        this.screen.showDialog(2);
    }
}

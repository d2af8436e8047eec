/*
 * Audio456008's fallback runnable: opens the info dialog (2) with the item's title and description
 * and blank tags, after removing the progress dialog (3) and ending the fetch.
 */
package com.mivorio.dev710560.app882923;

final class Audio456008_ShowBasicTrackInfo implements Runnable {
    final Audio456008 screen;
    final AudioItem item;

    Audio456008_ShowBasicTrackInfo(final Audio456008 screen, final AudioItem item) {
        this.screen = screen;
        this.item = item;
    }

    @Override
    public final void run() {
        this.screen.removeDialog(3);
        this.screen.resetTrackInfoViews();
        this.screen.refreshTrackInfoViews();
        this.screen.trackInfoTitle = this.item.title;
        // Blank strings overwrite any tags left from an earlier track.
        this.screen.trackInfoArtist = "";
        this.screen.trackInfoAlbum = "";
        this.screen.trackInfoYear = "";
        this.screen.trackInfoShoutcast = "";
        this.screen.trackInfoDescription = this.item.description;
        this.screen.populateTrackInfoViews();
        this.screen.showingTrackInfo = true;
        this.screen.showDialog(2);
    }
}

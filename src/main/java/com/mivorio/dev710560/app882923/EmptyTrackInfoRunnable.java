/*
 * Closes the loading dialog and opens the track-info dialog using only the item's title and
 * description, with artist, album, year and the Shoutcast field set to empty strings.
 */
package com.mivorio.dev710560.app882923;

final class EmptyTrackInfoRunnable implements Runnable {

    final Audio456016 outer;

    final AudioItem item;

    EmptyTrackInfoRunnable(Audio456016 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 shows loading, dialog 2 shows the track info
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.updateTrackInfoViews();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfo();
        // The flag is set before showDialog(2), so the dialog's setup already sees track info as
        // showing.
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

}

/*
 * Fills Audio456025's track info fields for item from a fetched TrackInfo and opens dialog 2,
 * after removing dialog 3 and resetting the dialog.
 */
package com.mivorio.dev710560.app882923;

final class Audio456025_TrackInfoCallback implements TrackInfoCallback {
    final Audio456025 owner;
    final AudioItem item;

    Audio456025_TrackInfoCallback(final Audio456025 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo ti) {
        owner.removeDialog(3);
        owner.resetTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        // A null TrackInfo gives empty artist, album and year, the same values
        // Audio456025_ShowBasicTrackInfo sets.
        if (ti != null) {
            owner.trackInfoArtist = ti.artist;
            owner.trackInfoAlbum = ti.album;
            owner.trackInfoYear = ti.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoFields();
        owner.showingTrackInfo = true;
        // Unlike the basic runnable, prepareTrackInfoDialog runs here after the fields and flag
        // are set, right before showDialog.
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}

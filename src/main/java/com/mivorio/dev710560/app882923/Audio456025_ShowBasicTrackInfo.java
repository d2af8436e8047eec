package com.mivorio.dev710560.app882923;

/**
 * Title and description come from item while artist, album, year and shoutcast are emptied; dialog
 * 3 is removed first, and prepareTrackInfoDialog runs before the fields are set, then
 * refreshTrackInfoFields after them.
 */
final class Audio456025_ShowBasicTrackInfo implements Runnable { // Shows the track info dialog without fetched details.
    final Audio456025 owner;
    final AudioItem item;

    Audio456025_ShowBasicTrackInfo(final Audio456025 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.resetTrackInfoDialog();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoFields();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}

/*
 * Fills the owner's track info for one item, taking artist, album and year from info when info is
 * present and leaving them blank otherwise. Title and description always come from the item. It
 * then refreshes the fields, marks track info as showing and replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev710560.app882923;

final class TrackInfoLoadCallback implements com.mivorio.dev710560.app882923.TrackInfoCallback
{
    final Audio456026 owner;
    final AudioItem item;
    TrackInfoLoadCallback(Audio456026 owner,AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        owner.removeDialog(3);
        Audio456026.resetTrackInfoState(owner);
        owner.trackInfoTitle = item.title;
        // A null info still opens the dialog, showing just the title and description.
        if(info != null)
        {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        }
        else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio456026.refreshTrackInfoFields(owner);
        owner.showingTrackInfo = true;
        Audio456026.prepareTrackInfo(owner);
        owner.showDialog(2);
    }
}

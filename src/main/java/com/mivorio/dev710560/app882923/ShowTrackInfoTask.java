/*
 * Fills the owner's track info fields using only the item's title and description, and clears
 * artist, album, year and shoutcast. It then refreshes the fields and replaces dialog 3 with
 * dialog 2.
 */
package com.mivorio.dev710560.app882923;

final class ShowTrackInfoTask implements Runnable
{
    final Audio456026 owner;
    final AudioItem item;
    ShowTrackInfoTask(Audio456026 owner,AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audio456026.resetTrackInfoState(owner);
        Audio456026.prepareTrackInfo(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio456026.refreshTrackInfoFields(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}

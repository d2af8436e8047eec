/*
 * Shows dialog 2 once the TrackInfo for item arrives: dialog 3 goes, the screen's fields are
 * filled, populateTrackInfoViews runs, showingTrackInfo is set and refreshTrackInfoViews runs just
 * before the dialog opens.
 */
package com.mivorio.dev710560.app882923;

final class Audio456018_TrackInfoCallback implements TrackInfoCallback
{

    final Audio456018 screen;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        screen.removeDialog(3);
        screen.resetTrackInfoViews();
        screen.trackInfoTitle = item.title;
        // With null, artist, album and year become empty, giving the same fields as
        // Audio456018_ShowBasicTrackInfo.
        if (trackinfo != null)
        {
            screen.trackInfoArtist = trackinfo.artist;
            screen.trackInfoAlbum = trackinfo.album;
            screen.trackInfoYear = trackinfo.year;
        } else
        {
            screen.trackInfoArtist = "";
            screen.trackInfoAlbum = "";
            screen.trackInfoYear = "";
        }
        // Shoutcast is emptied in both branches, so no value from an earlier track stays in the
        // shared field.
        screen.trackInfoShoutcast = "";
        screen.trackInfoDescription = item.description;
        screen.populateTrackInfoViews();
        screen.showingTrackInfo = true;
        screen.refreshTrackInfoViews();
        screen.showDialog(2);
    }

    Audio456018_TrackInfoCallback(Audio456018 obj, AudioItem audioitem)
    {
        screen = obj;
        item = audioitem;
    }
}

package com.mivorio.dev710560.app882923;

final class Audio456018_ShowBasicTrackInfo implements Runnable
{

    final Audio456018 screen;
    final AudioItem item;

    @Override
    public final void run()
    {
        // This fills the same fields as the null-trackinfo case of Audio456018_TrackInfoCallback. Here
        // refreshTrackInfoViews is called before the fields are set, not after.
        screen.removeDialog(3);
        screen.resetTrackInfoViews();
        screen.refreshTrackInfoViews();
        screen.trackInfoTitle = item.title;
        screen.trackInfoArtist = "";
        screen.trackInfoAlbum = "";
        screen.trackInfoYear = "";
        screen.trackInfoShoutcast = "";
        screen.trackInfoDescription = item.description;
        screen.populateTrackInfoViews();
        screen.showingTrackInfo = true;
        screen.showDialog(2);
    }

    Audio456018_ShowBasicTrackInfo(Audio456018 obj, AudioItem audioitem)
    {
        screen = obj;
        item = audioitem;
    }
}

package com.mivorio.dev710560.app882923;

final class Audio456018$17 implements TrackInfoCallback
{

    final Audio456018 this$0;
    final AudioItem val$item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.resetTrackInfoViews();
        this$0.trackInfoTitle = val$item.title;
        // A null trackinfo gives empty artist, album and year, so only the item's title and
        // description are shown.
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // The shoutcast field is cleared every time, so a previous value never carries over.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.populateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.refreshTrackInfoViews();
        this$0.showDialog(2);
    }

    Audio456018$17(Audio456018 obj, AudioItem audioitem)
    {
        this$0 = obj;
        val$item = audioitem;
    }
}

package com.mivorio.dev710560.app882923;

final class Audio456018$18 implements Runnable
{

    final Audio456018 this$0;
    final AudioItem val$item;

    @Override
    public final void run()
    {
        // This fills the same fields as the null-trackinfo case of Audio456018$17. Here
        // refreshTrackInfoViews is called before the fields are set, not after.
        this$0.removeDialog(3);
        this$0.resetTrackInfoViews();
        this$0.refreshTrackInfoViews();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.populateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio456018$18(Audio456018 obj, AudioItem audioitem)
    {
        this$0 = obj;
        val$item = audioitem;
    }
}

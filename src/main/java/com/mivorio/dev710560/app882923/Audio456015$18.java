package com.mivorio.dev710560.app882923;

final class Audio456015$18 implements Runnable {
 Audio456015$18(Audio456015 audio456015, AudioItem audioitem)
 {
super();
this$0 = audio456015;
item = audioitem;
}

final Audio456015 this$0;
final AudioItem item;

/**
 * Shows the item with every looked-up field empty. Here updateInfoUi runs before the fields are
 * filled, and the title and description come from the item.
 */
@Override
public final void run() {
this$0.removeDialog(3);
this$0.clearPlayInfo();
this$0.updateInfoUi();
this$0.trackInfoTitle = item.title;
this$0.trackInfoArtist = "";
this$0.trackInfoAlbum = "";
this$0.trackInfoYear = "";
this$0.trackInfoShoutcast = "";
this$0.trackInfoDescription = item.description;
this$0.populateTrackInfo();
this$0.showingTrackInfo = true;
this$0.showDialog(2);
}
}

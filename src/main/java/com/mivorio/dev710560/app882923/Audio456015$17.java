package com.mivorio.dev710560.app882923;

final class Audio456015$17 implements TrackInfoCallback {
 Audio456015$17(Audio456015 audio456015, AudioItem audioitem)
 {
super();
this$0 = audio456015;
item = audioitem;
}

final Audio456015 this$0;
final AudioItem item;

@Override
public final void onTrackInfo(TrackInfo trackinfo) {
this$0.removeDialog(3);
this$0.clearPlayInfo();
// The fields are set before populateTrackInfo and updateInfoUi read them. A null trackinfo leaves
// artist, album and year empty, and shoutcast is always cleared.
this$0.trackInfoTitle = item.title;
if (trackinfo != null) {
this$0.trackInfoArtist = trackinfo.artist;
this$0.trackInfoAlbum = trackinfo.album;
this$0.trackInfoYear = trackinfo.year;
} else {
this$0.trackInfoArtist = "";
this$0.trackInfoAlbum = "";
this$0.trackInfoYear = "";
} 
this$0.trackInfoShoutcast = "";
this$0.trackInfoDescription = item.description;
this$0.populateTrackInfo();
this$0.showingTrackInfo = true;
this$0.updateInfoUi();
this$0.showDialog(2);
}
}

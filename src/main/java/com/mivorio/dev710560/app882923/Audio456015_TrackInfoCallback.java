/*
 * Fills the screen's track-info fields with the item's title and description and the read artist,
 * album and year, then opens dialog 2 after removing dialog 3.
 */
package com.mivorio.dev710560.app882923;

final class Audio456015_TrackInfoCallback implements TrackInfoCallback {
 Audio456015_TrackInfoCallback(Audio456015 audio456015, AudioItem audioitem)
 {
super();
screen = audio456015;
item = audioitem;
}

final Audio456015 screen;
final AudioItem item;

@Override
public final void onTrackInfo(TrackInfo trackinfo) {
screen.removeDialog(3);
screen.clearPlayInfo();
screen.trackInfoTitle = item.title;
// A null TrackInfo, as AssetInfoTask gives for an unreadable file, leaves the tag fields blank.
if (trackinfo != null) {
screen.trackInfoArtist = trackinfo.artist;
screen.trackInfoAlbum = trackinfo.album;
screen.trackInfoYear = trackinfo.year;
} else {
screen.trackInfoArtist = "";
screen.trackInfoAlbum = "";
screen.trackInfoYear = "";
} 
screen.trackInfoShoutcast = "";
screen.trackInfoDescription = item.description;
screen.populateTrackInfo();
screen.showingTrackInfo = true;
screen.updateInfoUi();
screen.showDialog(2);
}
}

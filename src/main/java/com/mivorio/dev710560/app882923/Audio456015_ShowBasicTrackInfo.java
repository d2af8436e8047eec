/*
 * Fills the screen's track-info fields from the item alone, title and description with the tags
 * blank, marks them as showing and opens dialog 2 after removing dialog 3.
 */
package com.mivorio.dev710560.app882923;

final class Audio456015_ShowBasicTrackInfo implements Runnable {
 Audio456015_ShowBasicTrackInfo(Audio456015 audio456015, AudioItem audioitem)
 {
super();
screen = audio456015;
item = audioitem;
}

final Audio456015 screen;
final AudioItem item;

@Override
public final void run() {
screen.removeDialog(3);
screen.clearPlayInfo();
screen.updateInfoUi();
screen.trackInfoTitle = item.title;
screen.trackInfoArtist = "";
screen.trackInfoAlbum = "";
screen.trackInfoYear = "";
screen.trackInfoShoutcast = "";
screen.trackInfoDescription = item.description;
screen.populateTrackInfo();
screen.showingTrackInfo = true;
screen.showDialog(2);
}
}

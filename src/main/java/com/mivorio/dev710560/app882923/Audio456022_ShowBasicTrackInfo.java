/*
 * Audio456022's fallbackRunnable opens dialog 2 for item with only its title and description.
 * Through Audio456022's hooks it ends the fetch, removes the progress dialog (3) a second time and
 * scrolls the info dialog to its top before showing it.
 */
package com.mivorio.dev710560.app882923;

final class Audio456022_ShowBasicTrackInfo implements Runnable {
  final Audio456022 screen;
  
  final AudioItem item;
  
  Audio456022_ShowBasicTrackInfo(Audio456022 activity, AudioItem item) {
    this.screen = activity;
    this.item = item;
  }
  
  @Override
  public final void run() {
    this.screen.removeDialog(3);
    this.screen.resetTrackInfoViews();
    // Here refreshTrackInfoViews runs before the fields are set.
    this.screen.refreshTrackInfoViews();
    this.screen.trackInfoTitle = this.item.title;
    this.screen.trackInfoArtist = "";
    this.screen.trackInfoAlbum = "";
    this.screen.trackInfoYear = "";
    this.screen.trackInfoShoutcast = "";
    this.screen.trackInfoDescription = this.item.description;
    this.screen.populateTrackInfoViews();
    this.screen.showingTrackInfo = true;
    this.screen.showDialog(2);
  }
}

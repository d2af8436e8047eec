/*
 * Audio456022's tagCallback: when the TrackInfo for item arrives, the progress dialog is removed,
 * the fetch is ended, the fields are filled, and the info dialog (2) is shown scrolled to its top.
 */
package com.mivorio.dev710560.app882923;

final class Audio456022_TrackInfoCallback implements TrackInfoCallback {
  final Audio456022 screen;
  
  final AudioItem item;
  
  Audio456022_TrackInfoCallback(Audio456022 activity, AudioItem item) {
    this.screen = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this.screen.removeDialog(3);
    this.screen.resetTrackInfoViews();
    this.screen.trackInfoTitle = this.item.title;
    // A null TrackInfo leaves artist, album and year empty, matching
    // Audio456022_ShowBasicTrackInfo.
    if (trackInfo != null) {
      this.screen.trackInfoArtist = trackInfo.artist;
      this.screen.trackInfoAlbum = trackInfo.album;
      this.screen.trackInfoYear = trackInfo.year;
    } else {
      this.screen.trackInfoArtist = "";
      this.screen.trackInfoAlbum = "";
      this.screen.trackInfoYear = "";
    } 
    this.screen.trackInfoShoutcast = "";
    this.screen.trackInfoDescription = this.item.description;
    this.screen.populateTrackInfoViews();
    this.screen.showingTrackInfo = true;
    // Here refreshTrackInfoViews runs after the fields are set; on Audio456022 it only removes
    // dialog 3, which the first step already did.
    this.screen.refreshTrackInfoViews();
    this.screen.showDialog(2);
  }
}

package com.mivorio.dev710560.app882923;

final class Audio456022$17 implements TrackInfoCallback {
  final Audio456022 this$0;
  
  final AudioItem val$item;
  
  Audio456022$17(Audio456022 activity, AudioItem item) {
    this.this$0 = activity;
    this.val$item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    // Fills the track-info fields and then shows dialog 2. Title and description always come from
    // the item.
    this.this$0.removeDialog(3);
    this.this$0.resetTrackInfoViews();
    this.this$0.trackInfoTitle = this.val$item.title;
    if (trackInfo != null) {
      this.this$0.trackInfoArtist = trackInfo.artist;
      this.this$0.trackInfoAlbum = trackInfo.album;
      this.this$0.trackInfoYear = trackInfo.year;
    } else {
      // With no track info, artist, album and year are set to empty strings.
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    } 
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.populateTrackInfoViews();
    // Set before the final steps so they see the dialog as showing.
    this.this$0.showingTrackInfo = true;
    this.this$0.refreshTrackInfoViews();
    this.this$0.showDialog(2);
  }
}

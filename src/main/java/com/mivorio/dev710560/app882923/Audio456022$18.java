package com.mivorio.dev710560.app882923;

final class Audio456022$18 implements Runnable {
  final Audio456022 this$0;
  
  final AudioItem val$item;
  
  Audio456022$18(Audio456022 activity, AudioItem item) {
    this.this$0 = activity;
    this.val$item = item;
  }
  
  @Override
  public final void run() {
    // Like a track-info result with no data: title and description come from the item and every
    // other field is empty.
    this.this$0.removeDialog(3);
    this.this$0.resetTrackInfoViews();
    // Here refreshTrackInfoViews runs before the fields are set.
    this.this$0.refreshTrackInfoViews();
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.populateTrackInfoViews();
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}

package com.mivorio.dev710560.app882923;

final class Audio456008$18 implements Runnable {
    final Audio456008 this$0;
    final AudioItem val$item;

    Audio456008$18(final Audio456008 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfoViews();
        // Refresh runs before the fields are filled and before showingTrackInfo is set. All tags
        // are blank; only title and description come from the item.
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

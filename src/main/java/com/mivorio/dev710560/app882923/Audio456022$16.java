package com.mivorio.dev710560.app882923;

final class Audio456022$16 implements MetadataTask.Callback {
  final Audio456022 this$0;
  final AudioItem val$item;
  
  Audio456022$16(Audio456022 activity, AudioItem item) {
    this.this$0 = activity;
    this.val$item = item;
  }
  
  @Override
  public final void onLoaded(DownloadResult result) {
    // Passes on the result along with the item captured when the fetch started.
    this.this$0.showTrackInfo(this.val$item, result);
  }
  
  @Override
  public final void onError(String html, int code) {
    // Only codes -3 and -1 keep the HTML. Other errors are ignored here.
    if (code == -3 || code == -1)
      this.this$0.lastBadHtml = html; 
  }
}

/*
 * Audio456022's fetchCallback: a loaded result for item goes to screen.showTrackInfo, and an error
 * with code -3 or -1 leaves its text in screen.lastBadHtml; other errors are ignored.
 */
package com.mivorio.dev710560.app882923;

final class Audio456022_StreamInfoCallback implements MetadataTask.Callback {
  final Audio456022 screen;
  final AudioItem item;
  
  Audio456022_StreamInfoCallback(Audio456022 activity, AudioItem item) {
    this.screen = activity;
    this.item = item;
  }
  
  @Override
  public final void onLoaded(DownloadResult result) {
    this.screen.showTrackInfo(this.item, result);
  }
  
  @Override
  public final void onError(String html, int code) {
    if (code == -3 || code == -1)
      this.screen.lastBadHtml = html; 
  }
}

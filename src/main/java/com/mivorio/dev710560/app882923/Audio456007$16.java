package com.mivorio.dev710560.app882923;

final class Audio456007$16 implements MetadataTask.Callback {
    final Audio456007 this$0;
    final AudioItem val$item;

    Audio456007$16(final Audio456007 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onLoaded(final DownloadResult downloadResult) {
        this.this$0.showTrackInfo(this.val$item, downloadResult);
    }

    @Override
    public final void onError(final String lastBadHtml, final int code) {
        // Only codes -3 and -1 keep the returned HTML in lastBadHtml. Other error codes leave it
        // as it was.
        if (code == -3 || code == -1) {
            this.this$0.lastBadHtml = lastBadHtml;
        }
    }
}

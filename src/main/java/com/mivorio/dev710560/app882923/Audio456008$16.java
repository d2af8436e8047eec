package com.mivorio.dev710560.app882923;

/**
 * Same as the Audio456007 callback: only codes -3 and -1 keep the HTML in lastBadHtml.
 */
final class Audio456008$16 implements MetadataTask.Callback {
    final Audio456008 this$0;
    final AudioItem val$item;

    Audio456008$16(final Audio456008 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onLoaded(final DownloadResult downloadResult) {
        this.this$0.showTrackInfo(this.val$item, downloadResult);
    }

    @Override
    public final void onError(final String lastBadHtml, final int code) {
        if (code == -3 || code == -1) {
            this.this$0.lastBadHtml = lastBadHtml;
        }
    }
}

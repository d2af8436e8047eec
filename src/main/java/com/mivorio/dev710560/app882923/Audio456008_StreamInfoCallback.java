/*
 * Relays the stream fetch for one item to the Audio456008 screen. A loaded result goes to
 * showTrackInfo with the captured item, and an error may record its HTML.
 */
package com.mivorio.dev710560.app882923;

/**
 * Same as the Audio456007 callback: only codes -3 and -1 keep the HTML in lastBadHtml.
 */
final class Audio456008_StreamInfoCallback implements MetadataTask.Callback {
    final Audio456008 screen;
    final AudioItem item;

    Audio456008_StreamInfoCallback(final Audio456008 screen, final AudioItem item) {
        this.screen = screen;
        this.item = item;
    }

    @Override
    public final void onLoaded(final DownloadResult downloadResult) {
        this.screen.showTrackInfo(this.item, downloadResult);
    }

    @Override
    public final void onError(final String lastBadHtml, final int code) {
        if (code == -3 || code == -1) {
            // Each such failure overwrites the earlier value, so only the latest is kept.
            this.screen.lastBadHtml = lastBadHtml;
        }
    }
}

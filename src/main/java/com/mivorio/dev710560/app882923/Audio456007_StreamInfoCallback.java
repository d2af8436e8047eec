/*
 * Receives the result of a stream's metadata fetch for one item: a loaded result goes to the
 * screen's showTrackInfo, and on failure the string is recorded only for codes -3 and -1.
 */
package com.mivorio.dev710560.app882923;

final class Audio456007_StreamInfoCallback implements MetadataTask.Callback {
    final Audio456007 screen;
    final AudioItem item;

    Audio456007_StreamInfoCallback(final Audio456007 screen, final AudioItem item) {
        this.screen = screen;
        this.item = item;
    }

    @Override
    public final void onLoaded(final DownloadResult downloadResult) {
        this.screen.showTrackInfo(this.item, downloadResult);
    }

    @Override
    public final void onError(final String lastBadHtml, final int code) {
        // Any other code, such as -2, leaves the earlier value of lastBadHtml in place.
        if (code == -3 || code == -1) {
            this.screen.lastBadHtml = lastBadHtml;
        }
    }
}

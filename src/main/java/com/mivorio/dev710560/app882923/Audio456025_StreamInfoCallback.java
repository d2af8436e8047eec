/*
 * Handles one item's MetadataTask outcome for Audio456025: a load is passed with the item to
 * owner.showTrackInfo, while an error can only store its text.
 */
package com.mivorio.dev710560.app882923;

// Listener for the info.
final class Audio456025_StreamInfoCallback implements MetadataTask.Callback {
    final Audio456025 owner;
    final AudioItem item;

    Audio456025_StreamInfoCallback(final Audio456025 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(final DownloadResult result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(final String html, final int response) {
        // Only -3 and -1 store the text in owner.lastBadHtml; any other code changes nothing.
        if (response == -3
                || response == -1)
        {
            owner.lastBadHtml = html;
        }
    }
}

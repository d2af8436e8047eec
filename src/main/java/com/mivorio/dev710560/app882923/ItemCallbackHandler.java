/*
 * Forwards a metadata lookup's outcome for one item to the outer activity: a loaded result goes to
 * showTrackInfo, and an error message is kept in lastHtml only for the two listed codes.
 */
package com.mivorio.dev710560.app882923;

final class ItemCallbackHandler implements MetadataTask.Callback {

    final Audio456016 outer;

    final AudioItem item;

    ItemCallbackHandler(Audio456016 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onLoaded(DownloadResult result) {
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String errorMessage, int resCode) {
        // Keep the message only for result codes -3 and -1
        if (resCode == -3 ||
                resCode == -1) {
            outer.lastHtml = errorMessage;
        }
    } // onError (String, int)

}

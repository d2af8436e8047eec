/*
 * Handles one item's MetadataTask outcome: a load goes with the item to screen.showTrackInfo,
 * while a failure records its text only for some codes.
 */
package com.mivorio.dev710560.app882923;

/**
 * Forwards the loaded result for item to Audio456018.
 */
final class Audio456018_StreamInfoCallback implements MetadataTask.Callback
{

    final Audio456018 screen;
    final AudioItem item;

    @Override
    public final void onLoaded(DownloadResult loadresult)
    {
        screen.showTrackInfo(item, loadresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Other codes are dropped, and lastBadHtml keeps whatever text the last -3 or -1 error
        // set.
        if (i == -3 || i == -1)
        {
            screen.lastBadHtml = s;
        }
    }

    Audio456018_StreamInfoCallback(Audio456018 obj, AudioItem audioitem)
    {
        screen = obj;
        item = audioitem;
    }
}

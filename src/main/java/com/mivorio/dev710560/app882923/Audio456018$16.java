package com.mivorio.dev710560.app882923;

/**
 * Forwards the loaded result for val$item to Audio456018.
 */
final class Audio456018$16 implements MetadataTask.Callback
{

    final Audio456018 this$0;
    final AudioItem val$item;

    @Override
    public final void onLoaded(DownloadResult loadresult)
    {
        this$0.showTrackInfo(val$item, loadresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 record s as lastBadHtml. All other error codes are ignored.
        if (i == -3 || i == -1)
        {
            this$0.lastBadHtml = s;
        }
    }

    Audio456018$16(Audio456018 obj, AudioItem audioitem)
    {
        this$0 = obj;
        val$item = audioitem;
    }
}

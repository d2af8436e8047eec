/*
 * Passes a finished metadata result for one item to owner.displayTrackInfo. On error it saves the
 * url as owner.lastBadHtml only for tokens -3 and -1.
 */
package com.mivorio.dev710560.app882923;

final class TrackInfoItemCallback implements MetadataTask.Callback
{
    final Audio456026 owner;
    final AudioItem item;
    TrackInfoItemCallback(Audio456026 owner,AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(DownloadResult result)
    {
        owner.displayTrackInfo(item,result);
    }

    @Override
    public final void onError(String url,int token)
    {
        if(token == -3 || token == -1)
            owner.lastBadHtml = url;
    }
}

package com.mivorio.dev710560.app882923;

final class TrackInfoItemCallback implements TrackInfoDownloader.Callback
{
    final Audio456026 owner;
    final AudioItem item;
    TrackInfoItemCallback(Audio456026 owner,AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onItemLoaded(DownloadResult result)
    {
        Audio456026.showTrackInfo(owner,item,result);
    }

    @Override
    public final void onItemError(String url,int token)
    {
        // Only tokens -1 and -3 record the URL in lastBadHtml. Other error tokens leave it
        // unchanged.
        if(token == -3 || token == -1)
            owner.lastBadHtml = url;
    }
}

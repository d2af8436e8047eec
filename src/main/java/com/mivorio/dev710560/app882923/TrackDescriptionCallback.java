/*
 * Callback for a metadata task on one item: a loaded result is shown through the activity's
 * showTrackInfo, while an error message with code -3 or -1 is stored in lastBadHtml and any other
 * error is ignored.
 */
package com.mivorio.dev710560.app882923;

final class TrackDescriptionCallback implements MetadataTask.Callback
{
	final Audio456020 outer;
	final AudioItem    item;

	TrackDescriptionCallback(final Audio456020 self, final AudioItem item)
	{
		this.outer         = self;
		this.item          = item;
	}
	
	@Override
	public final void onLoaded(final DownloadResult result)
	{
		outer.showTrackInfo(item, result);
	}

	@Override
	public final void onError (final String msg, final int err)
	{
		if (err == -3 || err == -1)
		{
			outer.lastBadHtml = msg;
		}
	}
}

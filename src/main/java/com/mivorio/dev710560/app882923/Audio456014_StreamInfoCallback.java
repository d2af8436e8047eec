/*
 * Audio456014's stream metadata callback: a loaded result goes to the screen's showTrackInfo with
 * this item; on failure the url is written to lastBadHtml for codes -3 and -1, while any other
 * code, say -2, leaves it as it was.
 */
package com.mivorio.dev710560.app882923;

final class Audio456014_StreamInfoCallback
	implements MetadataTask.Callback
{
	final Audio456014 activity;
	final AudioItem item;

	Audio456014_StreamInfoCallback(Audio456014 audio456014, AudioItem audioitem)
	{
		this.activity = audio456014;
		this.item = audioitem;
	}

	@Override
	public final void onLoaded(DownloadResult downloadresult)
	{
		activity.showTrackInfo(item, downloadresult);
	}

	@Override
	public final void onError(String url, int errorCode)
	{
		// Only error codes -3 and -1 are remembered
		if (errorCode == -3 || errorCode == -1){
			activity.lastBadHtml = url;
		}
	}
}

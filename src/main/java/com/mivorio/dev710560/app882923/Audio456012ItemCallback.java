/*
 * Forwards metadata task results to the activity: a loaded result is shown as track info for the
 * stored item. Errors with index -3 or -1 keep their message in lastBadHtml, and any other error
 * index is ignored.
 */
package com.mivorio.dev710560.app882923;

final class Audio456012ItemCallback implements MetadataTask.Callback {

	final Audio456012 audio;
	final AudioItem item;

	Audio456012ItemCallback (Audio456012 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(DownloadResult result) {
		audio.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(String message, int index) {

        switch (index) {
            case -3:
            case -1:
                audio.lastBadHtml = message;
                break;
        }

	}

}

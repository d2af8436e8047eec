/*
 * Receives one item's MetadataTask outcome: a load goes to owner.showTrackInfo, while an error can
 * only record its text.
 */
package com.mivorio.dev710560.app882923;

final class Audio456017_StreamInfoCallback implements com.mivorio.dev710560.app882923.MetadataTask.Callback {
	final Audio456017 owner;
	final AudioItem item;
	
	Audio456017_StreamInfoCallback(Audio456017 as, AudioItem ai) {
		owner = as;
		item = ai;
	}

	@Override
	public final void onLoaded(DownloadResult result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String error, int errorCode) {
		// Only codes -3 and -1 store the text in owner.lastBadHtml; other codes are ignored, and a
		// later match overwrites the earlier text.
		if (errorCode == -3
				|| errorCode == -1) {
			owner.lastBadHtml = error;
		}
	}
}

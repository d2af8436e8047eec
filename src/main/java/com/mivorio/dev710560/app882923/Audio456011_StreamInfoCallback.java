/*
 * Passes the Audio456011 stream fetch for one item back to the screen. A load goes to
 * showTrackInfo, which builds the dialog from the stream title and status.
 */
package com.mivorio.dev710560.app882923;

final class Audio456011_StreamInfoCallback implements MetadataTask.Callback {
	private final Audio456011 audio;
	private final com.mivorio.dev710560.app882923.AudioItem item;

	Audio456011_StreamInfoCallback(final Audio456011 audio, final com.mivorio.dev710560.app882923.AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
    public final void onLoaded(final DownloadResult trackInfo) {
        this.audio.showTrackInfo(this.item, trackInfo);
    }

	@Override
    public final void onError(final String error, final int errorCode) {
        // Only codes -3 and -1 store the message. Other codes leave trackInfoError unchanged.
        if (errorCode == -3 || errorCode == -1) {
            // isBadUrl matches only a uri equal to this stored message.
            this.audio.trackInfoError = error;
        }
    }
}

package com.mivorio.dev710560.app882923;

final class Audio456012TrackInfoCallback implements TrackInfoCallback {

	final Audio456012 audio;
	final AudioItem item;

	Audio456012TrackInfoCallback (Audio456012 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	/**
	 * Clears earlier info first, so nothing from a previous track survives if a field below is
	 * skipped.
	 */
	@Override final public void onTrackInfo (TrackInfo lastTrackInfo) {

		// progress dialog
		audio.removeDialog(3);

		Audio456012.clearTrackInfo(audio);

		audio.title = item.title;

		if (lastTrackInfo != null) {

			audio.artist = lastTrackInfo.artist;
			audio.album = lastTrackInfo.album;
			audio.genre = lastTrackInfo.genre;

		}

		else {

			// With no track info, the views show blanks rather than values from another track.
			audio.artist = "";
			audio.album = "";
			audio.genre = "";

		}

		// The comment is always cleared, since TrackInfo supplies no comment here.
		audio.comment = "";

		audio.path = item.path;

		Audio456012.refreshInfoViews(audio);

		audio.infoLoaded = true;

		Audio456012.prepareInfoDialog(audio);

		// track info dialog
		audio.showDialog(2);

	}

}

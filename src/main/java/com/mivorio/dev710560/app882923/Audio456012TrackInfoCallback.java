/*
 * Receives fetched track info for an item and displays it. The title and description come from the
 * item, while artist, album and the year field come from the TrackInfo. When the TrackInfo is null
 * these fields are blanked, and the shoutcast field is always cleared. It then refreshes the
 * views, marks track info as showing, and opens the info dialog.
 */
package com.mivorio.dev710560.app882923;

final class Audio456012TrackInfoCallback implements TrackInfoCallback {

	final Audio456012 audio;
	final AudioItem item;

	Audio456012TrackInfoCallback (Audio456012 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override final public void onTrackInfo (TrackInfo lastTrackInfo) {

		// progress dialog
		audio.removeDialog(3);

		Audio456012.clearTrackInfo(audio);

		audio.trackInfoTitle = item.title;

		if (lastTrackInfo != null) {

			audio.trackInfoArtist = lastTrackInfo.artist;
			audio.trackInfoAlbum = lastTrackInfo.album;
			audio.trackInfoYear = lastTrackInfo.genre;

		}

		else {

			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";

		}

		audio.trackInfoShoutcast = "";

		audio.trackInfoDescription = item.description;

		Audio456012.refreshInfoViews(audio);

		audio.showingTrackInfo = true;

		Audio456012.prepareInfoDialog(audio);

		// track info dialog
		audio.showDialog(2);

	}

}

/*
 * Builds the track-info dialog from the item alone. It closes the progress dialog, clears and
 * prepares the info fields, and sets the title and description from the item while blanking
 * artist, album, year and shoutcast. It then marks track info as showing and opens the dialog.
 */
package com.mivorio.dev710560.app882923;

final class Audio456012ShowInfoRunnable implements Runnable {

	final Audio456012 audio;
	final AudioItem item;

	Audio456012ShowInfoRunnable (Audio456012 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {

		// progress dialog
		audio.removeDialog(3);

		Audio456012.clearTrackInfo(audio);

		Audio456012.prepareInfoDialog(audio);

		audio.trackInfoTitle = item.title;

		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";

		audio.trackInfoDescription = item.description;

		Audio456012.refreshInfoViews(audio);

		audio.showingTrackInfo = true;

		// track info dialog
		audio.showDialog(2);

	}

}

/*
 * Shows dialog 2 for item with only its title and description, with artist, album, year and
 * shoutcast emptied; dialog 3 is removed first, and owner's static helpers clear and refresh the
 * track info state.
 */
package com.mivorio.dev710560.app882923;

final class Audio456017_ShowBasicTrackInfo implements Runnable {
	final Audio456017 owner;
	final AudioItem item;
	Audio456017_ShowBasicTrackInfo(Audio456017 as, AudioItem ai) {
		owner = as;
		item = ai;
	}
	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio456017.clearTrackInfoState(owner);
		// Unlike Audio456017_TrackInfoCallback, refreshTrackInfo runs here before the fields are
		// set.
		Audio456017.refreshTrackInfo(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio456017.updateTrackInfoViews(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
	
}

/*
 * Fills owner's track info fields from the TrackInfo fetched for item and shows dialog 2, after
 * removing dialog 3 and clearing the earlier state.
 */
package com.mivorio.dev710560.app882923;

final class Audio456017_TrackInfoCallback implements TrackInfoCallback {
	final Audio456017 owner;
	final AudioItem item;
	Audio456017_TrackInfoCallback(Audio456017 as, AudioItem ai) {
		owner = as;
		item = ai;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		Audio456017.clearTrackInfoState(owner);
		owner.trackInfoTitle = item.title;
		// A null TrackInfo still opens the dialog, with artist, album and year empty: the same
		// values Audio456017_ShowBasicTrackInfo sets.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear  = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio456017.updateTrackInfoViews(owner);
		owner.showingTrackInfo = true;
		// Here refreshTrackInfo runs after the fields and showingTrackInfo are set, just before
		// the dialog opens.
		Audio456017.refreshTrackInfo(owner);
		owner.showDialog(2);
	}
	
}

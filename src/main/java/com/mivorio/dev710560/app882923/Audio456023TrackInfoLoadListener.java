/*
 * Takes fetched track info for item and fills owner's track fields, then refreshes owner's
 * display, marks the info ready, hides progress and replaces the progress dialog (3) with the
 * track info dialog (2). Title and description always come from item; artist, album and genre come
 * from trackInfo.
 */
package com.mivorio.dev710560.app882923;

final class Audio456023TrackInfoLoadListener implements TrackInfoCallback {

	final Audio456023 owner;
	final AudioItem item;
	
	Audio456023TrackInfoLoadListener(Audio456023 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
    public final void onTrackInfo(TrackInfo trackInfo) {
		/* 3: track info progress dialog */
		owner.removeDialog(3);
        Audio456023.clearTrackDetails(owner);
        owner.trackTitle = item.title;
        if (trackInfo != null) {
        	owner.trackArtist = trackInfo.artist;
        	owner.trackAlbum = trackInfo.album;
        	owner.trackGenre = trackInfo.genre;
        }
        else {
        	owner.trackArtist = "";
        	owner.trackAlbum = "";
        	owner.trackGenre = "";
        }
        owner.trackComment = "";
        owner.trackDescription = item.description;
        Audio456023.refreshDisplay(owner);
        owner.trackInfoReady = true;
        Audio456023.hideProgress(owner);
        /* 2: track info dialog */
        owner.showDialog(2);
    }
	
}

/*
 * Shows the track info dialog (2) for item without fetched details, using item's title and
 * description and leaving the other fields blank. Unlike the load listener, it hides progress
 * before filling the fields, and it marks the info ready only after refreshDisplay.
 */
package com.mivorio.dev710560.app882923;

final class ShowTrackInfoRunnable implements Runnable {
	final Audio456023 owner;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Audio456023 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		/* 3: track info progress dialog */
		owner.removeDialog(3); 
        Audio456023.clearTrackDetails(owner);
        Audio456023.hideProgress(owner);
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackGenre = "";
        owner.trackComment = "";
        owner.trackDescription = item.description;
        Audio456023.refreshDisplay(owner);
        owner.trackInfoReady = true;
        /* 2: track info dialog */
        owner.showDialog(2);
	}
}

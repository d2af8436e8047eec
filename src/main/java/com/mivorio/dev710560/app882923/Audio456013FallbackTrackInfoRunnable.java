/*
 * Shows dialog 2 using only the item's own title and description, with artist, album, year and
 * shoutcast set to empty strings. The state is reset and the dialog prepared before the fields are
 * set, and the views are updated before the dialog is shown.
 */
package com.mivorio.dev710560.app882923;

final class Audio456013FallbackTrackInfoRunnable implements
		Runnable {
    
	final Audio456013 owner;
	final AudioItem item;
	
	Audio456013FallbackTrackInfoRunnable(Audio456013 owner,
			AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * <p> Implementation of {@link
	 * Runnable#run}
	 */
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.resetTrackInfoState();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle =
			item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription =
			item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
    
}

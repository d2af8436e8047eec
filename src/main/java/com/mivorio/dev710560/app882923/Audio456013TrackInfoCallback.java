/*
 * Fills the owner's track info fields when track info arrives: the title and description come from
 * the item, and artist, album and year come from trackInfo. Shoutcast is set to an empty string,
 * and the views are then updated and dialog 2 shown.
 */
package com.mivorio.dev710560.app882923;

final class Audio456013TrackInfoCallback implements TrackInfoCallback
{
	final Audio456013 owner;
	final AudioItem item;
	
	Audio456013TrackInfoCallback(Audio456013 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * <p> Implementation of {@link
	 * TrackInfoCallback#onTrackInfo}
	 */
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.resetTrackInfoState();
		owner.trackInfoTitle =
			item.title;
		// A null trackInfo sets artist, album and year to empty strings instead of null.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
			
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription =
			item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		// Here the dialog is prepared after the views are updated, just before it is shown.
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}

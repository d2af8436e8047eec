/*
 * Audio456014's fallback runnable: opens the info dialog (2) showing just the item's title and
 * description, after removing the progress dialog (3) and ending the fetch.
 */
package com.mivorio.dev710560.app882923;

final class Audio456014_ShowBasicTrackInfo
	implements Runnable
{
	final Audio456014 activity;
	final AudioItem item;

	Audio456014_ShowBasicTrackInfo(Audio456014 audio456014, AudioItem audioitem)
	{
		this.activity = audio456014;
		this.item = audioitem;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.resetTrackInfoViews();
		activity.refreshTrackInfoViews();

		activity.trackInfoTitle = item.title;
		// Blank strings overwrite any tags left from an earlier track.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.populateTrackInfoViews();

		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}

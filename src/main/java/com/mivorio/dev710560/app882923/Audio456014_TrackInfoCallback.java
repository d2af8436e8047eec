/*
 * Audio456014's tag callback: fills the info dialog (2) with the item's title and description plus
 * the artist, album and year read from the file, then shows it once the progress dialog (3) is
 * gone.
 */
package com.mivorio.dev710560.app882923;

final class Audio456014_TrackInfoCallback
	implements TrackInfoCallback
{
	final Audio456014 activity;
	final AudioItem item;

	Audio456014_TrackInfoCallback(Audio456014 audio456014, AudioItem audioitem)
	{
		this.activity = audio456014;
		this.item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		activity.removeDialog(3);
		activity.resetTrackInfoViews();
		activity.trackInfoTitle = item.title;
		// With a null TrackInfo, as AssetInfoTask returns for an unreadable file, the tag fields
		// go blank.
		if (info != null)
		{
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}

		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.populateTrackInfoViews();

		activity.showingTrackInfo = true;
		activity.refreshTrackInfoViews();

		activity.showDialog(2);
	}
}

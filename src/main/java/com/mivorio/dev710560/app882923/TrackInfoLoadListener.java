/*
 * Receives track info for an item and fills the activity's track info fields. Title and
 * description come from the item, and artist, album and year come from the info, or are left empty
 * when it is null. It then removes dialog 3, cancels the timeout, stops retrieval and prepares and
 * shows dialog 2.
 */
package com.mivorio.dev710560.app882923;

final class TrackInfoLoadListener implements TrackInfoCallback
{
	final Audio456020 outer;
	final AudioItem    item;

	TrackInfoLoadListener(final Audio456020 self, final AudioItem item)
	{
		this.outer         = self;
		this.item          = item;
	}
	
	@Override
    public final void onTrackInfo(final TrackInfo info)
    {
        outer.removeDialog(3);

		outer.cancelTrackInfoTimeout();

		outer.trackInfoTitle = item.title;
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// Shoutcast is always blanked, since the received info supplies no value for it.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.prepareTrackInfoDialog();
		outer.showingTrackInfo = true;

		outer.stopTrackInfoRetreival();
		outer.showDialog(2);
	}
}

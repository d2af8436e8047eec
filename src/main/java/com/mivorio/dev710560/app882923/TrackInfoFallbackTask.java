/*
 * Runnable that shows the track info dialog from the item alone. It removes dialog 3, cancels the
 * timeout, stops retrieval and blanks artist, album, year and shoutcast. Title and description
 * come from the item, and it then prepares and shows dialog 2.
 */
package com.mivorio.dev710560.app882923;

final class TrackInfoFallbackTask implements Runnable
{
	final Audio456020 outer;
	final AudioItem    item;

	TrackInfoFallbackTask(final Audio456020 self, final AudioItem item)
	{
		this.outer         = self;
		this.item          = item;
	}
	
	@Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.cancelTrackInfoTimeout();
        outer.stopTrackInfoRetreival();

		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		
		outer.prepareTrackInfoDialog();
		outer.showingTrackInfo = true;

		outer.showDialog(2);
    }
}

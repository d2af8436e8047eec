/*
 * Audio456011's fallback runnable: shows the info dialog (2) with only the item's title and
 * description, blanking artist, album, genre and notes, after ending the fetch and removing the
 * progress dialog (3).
 */
package com.mivorio.dev710560.app882923;

final class Audio456011_ShowBasicTrackInfo implements Runnable {
	private final Audio456011 audio;
	private final com.mivorio.dev710560.app882923.AudioItem item;

	Audio456011_ShowBasicTrackInfo(final Audio456011 audio, final com.mivorio.dev710560.app882923.AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.resetTrackInfoViews();
        this.audio.refreshTrackInfoViews();
        this.audio.infoTitle = this.item.title;
        this.audio.infoArtist = "";
        this.audio.infoAlbum = "";
        this.audio.infoGenre = "";
        this.audio.infoNotes = "";
        this.audio.infoDescription = this.item.description;
        this.audio.populateTrackInfoViews();
        // Set before showDialog; isTrackInfoShown returns this flag and saveTrackInfo stores it in
        // the bundle.
        this.audio.trackInfoReady = true;
        this.audio.showDialog(2);
    }
}

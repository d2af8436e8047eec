/*
 * Receives the tags read for a track of Audio456011 and shows them in the info dialog (2): title
 * and description come from the item, artist, album and genre from the tags, and notes stay blank.
 */
package com.mivorio.dev710560.app882923;

final class Audio456011_TrackInfoCallback implements TrackInfoCallback {
	private final Audio456011 audio;
	private final com.mivorio.dev710560.app882923.AudioItem item;

	Audio456011_TrackInfoCallback(final Audio456011 audio, final com.mivorio.dev710560.app882923.AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        this.audio.resetTrackInfoViews();
        this.audio.infoTitle = this.item.title;
        // A null TrackInfo, which AssetInfoTask delivers when the retriever can't read the file,
        // still opens the dialog, with blank tag fields.
        if (trackInfo != null) {
            this.audio.infoArtist = trackInfo.artist;
            this.audio.infoAlbum = trackInfo.album;
            this.audio.infoGenre = trackInfo.genre;
        } else {
            this.audio.infoArtist = "";
            this.audio.infoAlbum = "";
            this.audio.infoGenre = "";
        }
        this.audio.infoNotes = "";
        this.audio.infoDescription = this.item.description;
        this.audio.populateTrackInfoViews();
        this.audio.trackInfoReady = true;
        this.audio.refreshTrackInfoViews();
        this.audio.showDialog(2);
    }
}

package com.mivorio.dev710560.app882923;

final class Audio456011$17 implements TrackTagsCallback {
	private final Audio456011 audio;
	private final com.mivorio.dev710560.app882923.AudioItem item;

	Audio456011$17(final Audio456011 audio, final com.mivorio.dev710560.app882923.AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
    public final void onTrackTags(final TrackTags trackInfo) {
        this.audio.removeDialog(3);
        Audio456011.access$5300(this.audio);
        this.audio.infoTitle = this.item.title;
        // Null tags leave artist, album and genre as empty strings, not null. Title and
        // description always come from the item.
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
        Audio456011.access$5100(this.audio);
        // Set only after every info field is filled and before the dialog is shown.
        this.audio.trackInfoReady = true;
        Audio456011.access$5500(this.audio);
        this.audio.showDialog(2);
    }
}

/*
 * Receives the track info for one AudioItem and fills Audio456010's info fields, taking the title
 * and description from the item and the artist, album and year from the track info, then swaps
 * dialog 3 for dialog 2.
 */
package com.mivorio.dev710560.app882923;

final class Audio456010TrackInfoListener implements TrackInfoCallback {
    final AudioItem item;
    final Audio456010 audio;

    Audio456010TrackInfoListener(Audio456010 audio, AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        audio.removeDialog(3);

        audio.prepareTrackInfo();

        audio.infoTitle = item.title;
        // A null result blanks artist, album and year, the same as the item-only path in
        // Audio456010PrepareRunnable.
        if (trackInfo != null) {
            audio.infoArtist = trackInfo.artist;
            audio.infoAlbum = trackInfo.album;
            audio.infoYear = trackInfo.year;
        } else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoYear = "";
        }
        audio.infoComment = "";
        audio.infoDescription = item.description;
        audio.setImageView();

        audio.infoDialogShown = true;
        audio.setBottomComponentListener();
        audio.showDialog(2);
    }
}

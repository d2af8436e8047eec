/*
 * Runnable that swaps dialog 3 for dialog 2 after filling Audio456010's info fields from the
 * AudioItem alone, using its title and description and leaving artist, album, year and comment
 * empty.
 */
package com.mivorio.dev710560.app882923;

final class Audio456010PrepareRunnable implements Runnable {
    final AudioItem item;
    final Audio456010 audio;

    Audio456010PrepareRunnable(final Audio456010 audio, AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }


    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.prepareTrackInfo();
        audio.setBottomComponentListener();
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoYear = "";
        audio.infoComment = "";
        audio.infoDescription = item.description;
        audio.setImageView();
        audio.infoDialogShown = true;
        audio.showDialog(2);
    }
}

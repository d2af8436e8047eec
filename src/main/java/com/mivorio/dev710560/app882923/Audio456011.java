package com.mivorio.dev710560.app882923;

import android.content.Intent;
import android.os.Bundle;

/**
 * The playlist screen of Audio456011_PlaylistManager. Its track-info helpers, Audio456011_StreamInfoCallback..$19,
 * write the fields below and call the hooks under these names.
 */
public class Audio456011 extends PlaylistScreen {
    /** A live stream whose status page failed with -3 or -1 ($16): the page is not asked again. */
    volatile String trackInfoError;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoNotes;
    String infoDescription;
    boolean trackInfoReady;

    public Audio456011() {
        super(R.string.Audio456011_activity_title, R.layout.audio_list_row_audio456011,
                R.array.Audio456011_track_files, R.array.Audio456011_track_titles,
                R.array.Audio456011_track_descriptions, R.array.Audio456011_track_types);
    }

    /** $16's result: the stream's title with the song on the air, and the stream's status. */
    void showTrackInfo(AudioItem item, DownloadResult result) {
        resetTrackInfoViews();
        infoTitle = streamTitle(item, result);
        infoArtist = "";
        infoAlbum = "";
        infoGenre = "";
        infoNotes = streamStatus(result);
        infoDescription = item.description;
        populateTrackInfoViews();
        trackInfoReady = true;
        refreshTrackInfoViews();
        showDialog(2);
    }

    /** The helpers' hook once a fetch is over: no task, no item. */
    void resetTrackInfoViews() {
        endTrackInfoFetch();
    }

    /** The info dialog opens at its top, also when it still holds an earlier track. */
    void populateTrackInfoViews() {
        scrollTrackInfoToTop();
    }

    /** Before the info dialog shows, the progress dialog (3) goes. */
    void refreshTrackInfoViews() {
        removeDialog(3);
    }

    @Override
    Class<?> managerClass() {
        return Audio456011_PlaylistManager.class;
    }

    @Override
    String managerPrefix() {
        return Audio456011_PlaylistManager.getPrefix();
    }

    @Override
    Playlist managerPlaylist() {
        return Audio456011_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio456011_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Intent managerLoadIntent(String filename) {
        return Audio456011_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    MetadataTask.Callback fetchCallback(AudioItem item) {
        return new Audio456011_StreamInfoCallback(this, item);
    }

    @Override
    TrackInfoCallback tagCallback(AudioItem item) {
        return new Audio456011_TrackInfoCallback(this, item);
    }

    @Override
    Runnable fallbackRunnable(AudioItem item) {
        return new Audio456011_ShowBasicTrackInfo(this, item);
    }

    @Override
    Runnable errorRunnable() {
        return new Audio456011_TrackInfoFailed(this);
    }

    @Override
    boolean isBadUrl(String uri) {
        return uri.equals(trackInfoError);
    }

    @Override
    String[] trackInfoTexts() {
        return new String[] {infoTitle, infoArtist, infoAlbum, infoGenre, infoNotes, infoDescription};
    }

    @Override
    int fourthHeading() {
        return R.string.genre;
    }

    @Override
    boolean isTrackInfoShown() {
        return trackInfoReady;
    }

    @Override
    void clearTrackInfoShown() {
        trackInfoReady = false;
    }

    @Override
    void saveTrackInfo(Bundle bundle) {
        bundle.putBoolean("TrackInfoReady", trackInfoReady);
        bundle.putString("TrackInfoError", trackInfoError);
        bundle.putString("TrackInfoTitle", infoTitle);
        bundle.putString("TrackInfoArtist", infoArtist);
        bundle.putString("TrackInfoAlbum", infoAlbum);
        bundle.putString("TrackInfoGenre", infoGenre);
        bundle.putString("TrackInfoNotes", infoNotes);
        bundle.putString("TrackInfoDescription", infoDescription);
    }

    @Override
    void restoreTrackInfo(Bundle bundle) {
        trackInfoReady = bundle.getBoolean("TrackInfoReady");
        trackInfoError = bundle.getString("TrackInfoError");
        infoTitle = bundle.getString("TrackInfoTitle");
        infoArtist = bundle.getString("TrackInfoArtist");
        infoAlbum = bundle.getString("TrackInfoAlbum");
        infoGenre = bundle.getString("TrackInfoGenre");
        infoNotes = bundle.getString("TrackInfoNotes");
        infoDescription = bundle.getString("TrackInfoDescription");
    }
}

package com.mivorio.dev710560.app882923;

import android.content.Intent;
import android.os.Bundle;

/**
 * The playlist screen of Audio456023_PlaylistManager. Its track-info helpers, ItemLoadCallback,
 * Audio456023TrackInfoLoadListener, ShowTrackInfoRunnable and Audio456023TrackInfoErrorRunnable,
 * write the fields below and call the hooks under these names.
 */
public class Audio456023 extends PlaylistScreen {
    /** A live stream whose status page failed with -3 or -1 (ItemLoadCallback): not asked again. */
    volatile String errorMessage;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackDescription;
    boolean trackInfoReady;

    public Audio456023() {
        super(R.string.Audio456023_activity_title, R.layout.audio_list_row_audio456023,
                R.array.Audio456023_track_files, R.array.Audio456023_track_titles,
                R.array.Audio456023_track_descriptions, R.array.Audio456023_track_types);
    }

    /** ItemLoadCallback's result: the stream's title with the song on the air, and the stream's status. */
    static void applyLoadResult(Audio456023 screen, AudioItem item, DownloadResult result) {
        clearTrackDetails(screen);
        screen.trackTitle = streamTitle(item, result);
        screen.trackArtist = "";
        screen.trackAlbum = "";
        screen.trackGenre = "";
        screen.trackComment = screen.streamStatus(result);
        screen.trackDescription = item.description;
        refreshDisplay(screen);
        screen.trackInfoReady = true;
        hideProgress(screen);
        screen.showDialog(2);
    }

    /** The helpers' hook once a fetch is over: no task, no item. */
    static void clearTrackDetails(Audio456023 screen) {
        screen.endTrackInfoFetch();
    }

    /** The info dialog opens at its top, also when it still holds an earlier track. */
    static void refreshDisplay(Audio456023 screen) {
        screen.scrollTrackInfoToTop();
    }

    /** Before the info dialog shows, the progress dialog (3) goes. */
    static void hideProgress(Audio456023 screen) {
        screen.removeDialog(3);
    }

    @Override
    Class<?> managerClass() {
        return Audio456023_PlaylistManager.class;
    }

    @Override
    String managerPrefix() {
        return Audio456023_PlaylistManager.getPrefix();
    }

    @Override
    Playlist managerPlaylist() {
        return Audio456023_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio456023_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Intent managerLoadIntent(String filename) {
        return Audio456023_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    MetadataTask.Callback fetchCallback(AudioItem item) {
        return new ItemLoadCallback(this, item);
    }

    @Override
    TrackInfoCallback tagCallback(AudioItem item) {
        return new Audio456023TrackInfoLoadListener(this, item);
    }

    @Override
    Runnable fallbackRunnable(AudioItem item) {
        return new ShowTrackInfoRunnable(this, item);
    }

    @Override
    Runnable errorRunnable() {
        return new Audio456023TrackInfoErrorRunnable(this);
    }

    @Override
    boolean isBadUrl(String uri) {
        return uri.equals(errorMessage);
    }

    @Override
    String[] trackInfoTexts() {
        return new String[] {trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackDescription};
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
        bundle.putString("ErrorMessage", errorMessage);
        bundle.putString("TrackInfoTitle", trackTitle);
        bundle.putString("TrackInfoArtist", trackArtist);
        bundle.putString("TrackInfoAlbum", trackAlbum);
        bundle.putString("TrackInfoGenre", trackGenre);
        bundle.putString("TrackInfoNotes", trackComment);
        bundle.putString("TrackInfoDescription", trackDescription);
    }

    @Override
    void restoreTrackInfo(Bundle bundle) {
        trackInfoReady = bundle.getBoolean("TrackInfoReady");
        errorMessage = bundle.getString("ErrorMessage");
        trackTitle = bundle.getString("TrackInfoTitle");
        trackArtist = bundle.getString("TrackInfoArtist");
        trackAlbum = bundle.getString("TrackInfoAlbum");
        trackGenre = bundle.getString("TrackInfoGenre");
        trackComment = bundle.getString("TrackInfoNotes");
        trackDescription = bundle.getString("TrackInfoDescription");
    }
}

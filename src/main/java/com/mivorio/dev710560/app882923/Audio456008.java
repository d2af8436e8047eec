package com.mivorio.dev710560.app882923;

import android.content.Intent;

/**
 * The playlist screen of Audio456008_PlaylistManager. Its track-info helpers, Audio456008_StreamInfoCallback..$19,
 * write TrackInfoScreen's fields and call the hooks below under these names.
 */
public class Audio456008 extends TrackInfoScreen {
    public Audio456008() {
        super(R.string.Audio456008_activity_title, R.layout.audio_list_row_audio456008,
                R.array.Audio456008_track_files, R.array.Audio456008_track_titles,
                R.array.Audio456008_track_descriptions, R.array.Audio456008_track_types);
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
        return Audio456008_PlaylistManager.class;
    }

    @Override
    String managerPrefix() {
        return Audio456008_PlaylistManager.getPrefix();
    }

    @Override
    Playlist managerPlaylist() {
        return Audio456008_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio456008_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Intent managerLoadIntent(String filename) {
        return Audio456008_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    MetadataTask.Callback fetchCallback(AudioItem item) {
        return new Audio456008_StreamInfoCallback(this, item);
    }

    @Override
    TrackInfoCallback tagCallback(AudioItem item) {
        return new Audio456008_TrackInfoCallback(this, item);
    }

    @Override
    Runnable fallbackRunnable(AudioItem item) {
        return new Audio456008_ShowBasicTrackInfo(this, item);
    }

    @Override
    Runnable errorRunnable() {
        return new Audio456008_TrackInfoFailed(this);
    }
}

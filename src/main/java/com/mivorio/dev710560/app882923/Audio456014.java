package com.mivorio.dev710560.app882923;

import android.content.Intent;

/**
 * The playlist screen of Audio456014_PlaylistManager. Its track-info helpers, Audio456014_StreamInfoCallback..$19,
 * write TrackInfoScreen's fields and call the hooks below under these names.
 */
public class Audio456014 extends TrackInfoScreen {
    public Audio456014() {
        super(R.string.Audio456014_activity_title, R.layout.audio_list_row_audio456014,
                R.array.Audio456014_track_files, R.array.Audio456014_track_titles,
                R.array.Audio456014_track_descriptions, R.array.Audio456014_track_types);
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
        return Audio456014_PlaylistManager.class;
    }

    @Override
    String managerPrefix() {
        return Audio456014_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist managerPlaylist() {
        return Audio456014_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio456014_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Intent managerLoadIntent(String filename) {
        return Audio456014_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    MetadataTask.Callback fetchCallback(AudioItem item) {
        return new Audio456014_StreamInfoCallback(this, item);
    }

    @Override
    TrackInfoCallback tagCallback(AudioItem item) {
        return new Audio456014_TrackInfoCallback(this, item);
    }

    @Override
    Runnable fallbackRunnable(AudioItem item) {
        return new Audio456014_ShowBasicTrackInfo(this, item);
    }

    @Override
    Runnable errorRunnable() {
        return new Audio456014_TrackInfoFailed(this);
    }
}

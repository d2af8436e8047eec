package com.mivorio.dev710560.app882923;

import android.content.Intent;

/**
 * The playlist screen of Audio456022_PlaylistManager. Its track-info helpers, Audio456022_StreamInfoCallback..$19,
 * write TrackInfoScreen's fields and call the hooks below under these names.
 */
public class Audio456022 extends TrackInfoScreen {
    public Audio456022() {
        super(R.string.Audio456022_activity_title, R.layout.audio_list_row_audio456022,
                R.array.Audio456022_track_files, R.array.Audio456022_track_titles,
                R.array.Audio456022_track_descriptions, R.array.Audio456022_track_types);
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
        return Audio456022_PlaylistManager.class;
    }

    @Override
    String managerPrefix() {
        return Audio456022_PlaylistManager.getPrefix();
    }

    @Override
    Playlist managerPlaylist() {
        return Audio456022_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio456022_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Intent managerLoadIntent(String filename) {
        return Audio456022_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    MetadataTask.Callback fetchCallback(AudioItem item) {
        return new Audio456022_StreamInfoCallback(this, item);
    }

    @Override
    TrackInfoCallback tagCallback(AudioItem item) {
        return new Audio456022_TrackInfoCallback(this, item);
    }

    @Override
    Runnable fallbackRunnable(AudioItem item) {
        return new Audio456022_ShowBasicTrackInfo(this, item);
    }

    @Override
    Runnable errorRunnable() {
        return new Audio456022_TrackInfoFailed(this);
    }
}

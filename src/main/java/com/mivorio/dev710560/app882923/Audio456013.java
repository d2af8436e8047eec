package com.mivorio.dev710560.app882923;

import android.content.Intent;

/**
 * The playlist screen of Audio456013_PlaylistManager. Its track-info helpers,
 * Audio456013ItemCallback, -TrackInfoCallback, -FallbackTrackInfoRunnable and -ErrorToastRunnable,
 * write TrackInfoScreen's fields and call the hooks below under these names.
 */
public class Audio456013 extends TrackInfoScreen {
    public Audio456013() {
        super(R.string.Audio456013_activity_title, R.layout.audio_list_row_audio456013,
                R.array.Audio456013_track_files, R.array.Audio456013_track_titles,
                R.array.Audio456013_track_descriptions, R.array.Audio456013_track_types);
    }

    /** The helpers' hook once a fetch is over: no task, no item. */
    void resetTrackInfoState() {
        endTrackInfoFetch();
    }

    /** The info dialog opens at its top, also when it still holds an earlier track. */
    void updateTrackInfoViews() {
        scrollTrackInfoToTop();
    }

    /** Before the info dialog shows, the progress dialog (3) goes. */
    void prepareTrackInfoDialog() {
        removeDialog(3);
    }

    @Override
    Class<?> managerClass() {
        return Audio456013_PlaylistManager.class;
    }

    @Override
    String managerPrefix() {
        return Audio456013_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist managerPlaylist() {
        return Audio456013_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio456013_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Intent managerLoadIntent(String filename) {
        return Audio456013_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    MetadataTask.Callback fetchCallback(AudioItem item) {
        return new Audio456013ItemCallback(this, item);
    }

    @Override
    TrackInfoCallback tagCallback(AudioItem item) {
        return new Audio456013TrackInfoCallback(this, item);
    }

    @Override
    Runnable fallbackRunnable(AudioItem item) {
        return new Audio456013FallbackTrackInfoRunnable(this, item);
    }

    @Override
    Runnable errorRunnable() {
        return new Audio456013ErrorToastRunnable(this);
    }
}

package com.mivorio.dev710560.app882923;

import android.content.Intent;
import android.os.Bundle;

/**
 * The playlist screen of Audio456016_PlaylistManager. Its track-info helpers, ItemCallbackHandler,
 * TrackInfoHandler, EmptyTrackInfoRunnable and TrackInfoErrorRunnable, write TrackInfoScreen's
 * fields and call the hooks below under these names.
 */
public class Audio456016 extends TrackInfoScreen {
    /** A live stream whose status page failed with -3 or -1: ItemCallbackHandler keeps it here, not in lastBadHtml. */
    volatile String lastHtml;

    public Audio456016() {
        super(R.string.Audio456016_activity_title, R.layout.audio_list_row_audio456016,
                R.array.Audio456016_track_files, R.array.Audio456016_track_titles,
                R.array.Audio456016_track_descriptions, R.array.Audio456016_track_types);
    }

    /** The helpers' hook once a fetch is over: no task, no item. */
    void clearTrackInfo() {
        endTrackInfoFetch();
    }

    /** The info dialog opens at its top, also when it still holds an earlier track. */
    void refreshTrackInfo() {
        scrollTrackInfoToTop();
    }

    /** Before the info dialog shows, the progress dialog (3) goes. */
    void updateTrackInfoViews() {
        removeDialog(3);
    }

    @Override
    Class<?> managerClass() {
        return Audio456016_PlaylistManager.class;
    }

    @Override
    String managerPrefix() {
        return Audio456016_PlaylistManager.getPrefix();
    }

    @Override
    Playlist managerPlaylist() {
        return Audio456016_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio456016_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Intent managerLoadIntent(String filename) {
        return Audio456016_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    MetadataTask.Callback fetchCallback(AudioItem item) {
        return new ItemCallbackHandler(this, item);
    }

    @Override
    TrackInfoCallback tagCallback(AudioItem item) {
        return new TrackInfoHandler(this, item);
    }

    @Override
    Runnable fallbackRunnable(AudioItem item) {
        return new EmptyTrackInfoRunnable(this, item);
    }

    @Override
    Runnable errorRunnable() {
        return new TrackInfoErrorRunnable(this);
    }

    @Override
    boolean isBadUrl(String uri) {
        return uri.equals(lastHtml);
    }

    @Override
    void saveTrackInfo(Bundle bundle) {
        super.saveTrackInfo(bundle);
        bundle.putString("LastBadHtml", lastHtml);
    }

    @Override
    void restoreTrackInfo(Bundle bundle) {
        super.restoreTrackInfo(bundle);
        lastHtml = bundle.getString("LastBadHtml");
    }
}

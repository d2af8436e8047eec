package com.mivorio.dev710560.app882923;

import android.content.Intent;
import android.os.Bundle;

/**
 * The playlist screen of Audio456016_PlaylistManager. Its track-info helpers, ItemCallbackHandler,
 * TrackInfoHandler, EmptyTrackInfoRunnable and TrackInfoErrorRunnable, write the fields below and
 * call the hooks under these names.
 */
public class Audio456016 extends PlaylistScreen {
    /** A live stream whose status page failed with -3 or -1 (ItemCallbackHandler): the page is not asked again. */
    volatile String lastHtml;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;

    public Audio456016() {
        super(R.string.Audio456016_activity_title, R.layout.audio_list_row_audio456016,
                R.array.Audio456016_track_files, R.array.Audio456016_track_titles,
                R.array.Audio456016_track_descriptions, R.array.Audio456016_track_types);
    }

    /** ItemCallbackHandler's result: the stream's title with the song on the air, and the stream's status. */
    void showTrackInfo(AudioItem item, DownloadResult result) {
        clearTrackInfo();
        trackInfoTitle = streamTitle(item, result);
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = streamStatus(result);
        trackInfoDescription = item.description;
        refreshTrackInfo();
        showingTrackInfo = true;
        updateTrackInfoViews();
        showDialog(2);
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
    String[] trackInfoTexts() {
        return new String[] {trackInfoTitle, trackInfoArtist, trackInfoAlbum,
                trackInfoYear, trackInfoShoutcast, trackInfoDescription};
    }

    @Override
    boolean isTrackInfoShown() {
        return showingTrackInfo;
    }

    @Override
    void clearTrackInfoShown() {
        showingTrackInfo = false;
    }

    @Override
    void saveTrackInfo(Bundle bundle) {
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        bundle.putString("LastBadHtml", lastHtml);
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
    }

    @Override
    void restoreTrackInfo(Bundle bundle) {
        showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
        lastHtml = bundle.getString("LastBadHtml");
        trackInfoTitle = bundle.getString("TrackInfoTitle");
        trackInfoArtist = bundle.getString("TrackInfoArtist");
        trackInfoAlbum = bundle.getString("TrackInfoAlbum");
        trackInfoYear = bundle.getString("TrackInfoYear");
        trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
        trackInfoDescription = bundle.getString("TrackInfoDescription");
    }
}

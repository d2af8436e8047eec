package com.mivorio.dev710560.app882923;

import android.content.Intent;
import android.os.Bundle;

/**
 * The playlist screen of Audio456022_PlaylistManager. Its track-info helpers, Audio456022$16..$19,
 * write the fields below and call the hooks under these names.
 */
public class Audio456022 extends PlaylistScreen {
    /** A live stream whose status page failed with -3 or -1 ($16): the page is not asked again. */
    volatile String lastBadHtml;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;

    public Audio456022() {
        super(R.string.Audio456022_activity_title, R.layout.audio_list_row_audio456022,
                R.array.Audio456022_track_files, R.array.Audio456022_track_titles,
                R.array.Audio456022_track_descriptions, R.array.Audio456022_track_types);
    }

    /** $16's result: the stream's title with the song on the air, and the stream's status. */
    void showTrackInfo(AudioItem item, DownloadResult result) {
        resetTrackInfoViews();
        trackInfoTitle = streamTitle(item, result);
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = streamStatus(result);
        trackInfoDescription = item.description;
        populateTrackInfoViews();
        showingTrackInfo = true;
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
        return new Audio456022$16(this, item);
    }

    @Override
    TrackInfoCallback tagCallback(AudioItem item) {
        return new Audio456022$17(this, item);
    }

    @Override
    Runnable fallbackRunnable(AudioItem item) {
        return new Audio456022$18(this, item);
    }

    @Override
    Runnable errorRunnable() {
        return new Audio456022$19(this);
    }

    @Override
    boolean isBadUrl(String uri) {
        return uri.equals(lastBadHtml);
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
        bundle.putString("LastBadHtml", lastBadHtml);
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
        lastBadHtml = bundle.getString("LastBadHtml");
        trackInfoTitle = bundle.getString("TrackInfoTitle");
        trackInfoArtist = bundle.getString("TrackInfoArtist");
        trackInfoAlbum = bundle.getString("TrackInfoAlbum");
        trackInfoYear = bundle.getString("TrackInfoYear");
        trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
        trackInfoDescription = bundle.getString("TrackInfoDescription");
    }
}

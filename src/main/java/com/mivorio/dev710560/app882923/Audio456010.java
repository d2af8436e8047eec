package com.mivorio.dev710560.app882923;

import android.content.Intent;
import android.os.Bundle;

/**
 * The playlist screen of Audio456010_PlaylistManager. Its track-info helpers,
 * Audio456010ItemCallback, -TrackInfoListener, -PrepareRunnable and -ErrorRunnable, write the
 * fields below and call the hooks under these names.
 */
public class Audio456010 extends PlaylistScreen {
    /** A live stream whose status page failed with -3 or -1 (ItemCallback): the page is not asked again. */
    volatile String lastMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoDescription;
    boolean infoDialogShown;

    public Audio456010() {
        super(R.string.Audio456010_activity_title, R.layout.audio_list_row_audio456010,
                R.array.Audio456010_track_files, R.array.Audio456010_track_titles,
                R.array.Audio456010_track_descriptions, R.array.Audio456010_track_types);
    }

    /** ItemCallback's result: the stream's title with the song on the air, and the stream's status. */
    void onItemLoaded(AudioItem item, DownloadResult result) {
        prepareTrackInfo();
        infoTitle = streamTitle(item, result);
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoComment = streamStatus(result);
        infoDescription = item.description;
        setImageView();
        infoDialogShown = true;
        setBottomComponentListener();
        showDialog(2);
    }

    /** The helpers' hook once a fetch is over: no task, no item. */
    void prepareTrackInfo() {
        endTrackInfoFetch();
    }

    /** The info dialog opens at its top, also when it still holds an earlier track. */
    void setImageView() {
        scrollTrackInfoToTop();
    }

    /** Before the info dialog shows, the progress dialog (3) goes. */
    void setBottomComponentListener() {
        removeDialog(3);
    }

    @Override
    Class<?> managerClass() {
        return Audio456010_PlaylistManager.class;
    }

    @Override
    String managerPrefix() {
        return Audio456010_PlaylistManager.getPrefix();
    }

    @Override
    Playlist managerPlaylist() {
        return Audio456010_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio456010_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Intent managerLoadIntent(String filename) {
        return Audio456010_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    MetadataTask.Callback fetchCallback(AudioItem item) {
        return new Audio456010ItemCallback(this, item);
    }

    @Override
    TrackInfoCallback tagCallback(AudioItem item) {
        return new Audio456010TrackInfoListener(this, item);
    }

    @Override
    Runnable fallbackRunnable(AudioItem item) {
        return new Audio456010PrepareRunnable(this, item);
    }

    @Override
    Runnable errorRunnable() {
        return new Audio456010ErrorRunnable(this);
    }

    @Override
    boolean isBadUrl(String uri) {
        return uri.equals(lastMessage);
    }

    @Override
    String[] trackInfoTexts() {
        return new String[] {infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoDescription};
    }

    @Override
    boolean isTrackInfoShown() {
        return infoDialogShown;
    }

    @Override
    void clearTrackInfoShown() {
        infoDialogShown = false;
    }

    @Override
    void saveTrackInfo(Bundle bundle) {
        bundle.putBoolean("ShowingTrackInfo", infoDialogShown);
        bundle.putString("LastBadHtml", lastMessage);
        bundle.putString("TrackInfoTitle", infoTitle);
        bundle.putString("TrackInfoArtist", infoArtist);
        bundle.putString("TrackInfoAlbum", infoAlbum);
        bundle.putString("TrackInfoYear", infoYear);
        bundle.putString("TrackInfoShoutcast", infoComment);
        bundle.putString("TrackInfoDescription", infoDescription);
    }

    @Override
    void restoreTrackInfo(Bundle bundle) {
        infoDialogShown = bundle.getBoolean("ShowingTrackInfo");
        lastMessage = bundle.getString("LastBadHtml");
        infoTitle = bundle.getString("TrackInfoTitle");
        infoArtist = bundle.getString("TrackInfoArtist");
        infoAlbum = bundle.getString("TrackInfoAlbum");
        infoYear = bundle.getString("TrackInfoYear");
        infoComment = bundle.getString("TrackInfoShoutcast");
        infoDescription = bundle.getString("TrackInfoDescription");
    }
}

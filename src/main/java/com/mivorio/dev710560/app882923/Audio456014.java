package com.mivorio.dev710560.app882923;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * Lists its playlist, which Audio456014_PlaylistManager loads or expands from the screen's arrays,
 * plays a tapped track through AudioService, and shows a track's info: context menu, progress
 * dialog (3), a tag or stream-status task, the helpers Audio456014$16..$19, info dialog (2).
 */
public class Audio456014 extends MivorioActivity
        implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static final String MANAGER = Audio456014_PlaylistManager.getActionPrefix();
    private static final String EXTRA = "com.mivorio.dev710560.app882923.PlaylistManager.extra.";
    private static final String FILENAME = "Audio456014_playlist.json";
    private static final MivorioActivity.ParentChecker parentNavigation = new MivorioActivity.ParentChecker();

    private final Handler handler = new Handler();
    private RecyclerView recyclerView;
    private Playlist playlist;
    private AudioService audioService;
    private boolean audioServiceBound;
    private View trackInfoView;
    AudioItem trackInfoItem;
    TrackInfoTask<?, ?> trackInfoTask;
    /** A live stream whose status page failed with -3 or -1 ($16): the page is not asked again. */
    volatile String lastBadHtml;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;

    private final ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder<?>) binder).serviceRef.get();
            audioServiceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioServiceBound = false;
        }
    };

    private final BroadcastReceiver playlistManagerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((MANAGER + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                // No saved list, or a stale one: it is built again from the arrays.
                expandPlaylist();
                return;
            }
            // PLAYLIST_LOADED or PLAYLIST_EXPANDED: the manager holds the list.
            playlist = Audio456014_PlaylistManager.getCurrentPlaylist();
            ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
        }
    };

    /** The manager expands the arrays into the list (remote playlists fetched) and saves it. */
    private void expandPlaylist() {
        Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(this);
        template.name = "Audio456014/playlist";
        template.id = getClass().getName();
        template.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        Audio456014_PlaylistManager.setCurrentPlaylist(template.build());
        Intent intent = new Intent(MANAGER + "action.EXPAND", null, this, Audio456014_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio456014_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio456014_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio456014_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio456014_track_types);
        intent.putExtra(EXTRA + "FILENAME", FILENAME);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Audio456014_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, null, R.layout.audio_list_row_audio456014));
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBadHtml = bundle.getString("LastBadHtml");
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
        }
        IntentFilter filter = new IntentFilter(MANAGER + "broadcast.PLAYLIST_LOADED");
        filter.addAction(MANAGER + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(MANAGER + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistManagerReceiver, filter);
        // The saved list is used when it is at most a day old.
        Intent load = Audio456014_PlaylistManager.createLoadIntent(this, FILENAME);
        load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
        startService(load);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!audioServiceBound) {
            bindService(new Intent("com.mivorio.dev710560.app882923.audio.action.START", null, this, AudioService.class),
                    audioServiceConnection, BIND_AUTO_CREATE);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
        }
    }

    @Override
    public void onDestroy() {
        // A running fetch is cancelled so that no helper touches the destroyed screen.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
        }
        resetTrackInfoViews();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistManagerReceiver);
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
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
    public void onItemClick(int position) {
        if (playlist == null || audioService == null || !playlist.isValidIndex(position)) {
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.retryCount = 0;
        audioService.setAutoResume(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
        intent.putExtra("com.mivorio.dev710560.app882923.extra.TRACK_INDEX", position);
        startService(intent);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        AudioItem item = playlist == null ? null : playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Group 6 is track info; the item id carries the position.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() != 6 || playlist == null) {
            return super.onContextItemSelected(item);
        }
        trackInfoItem = playlist.getItem(item.getItemId());
        // Showing the progress dialog runs onPrepareDialog(3), which starts the fetch.
        showDialog(3);
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> showingTrackInfo = false)
                    .setOnCancelListener(dialog -> showingTrackInfo = false).create();
        }
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            // Cancelling stops the fetch, so no helper opens the info dialog afterwards.
            progress.setOnCancelListener(dialog -> {
                if (trackInfoTask != null) {
                    trackInfoTask.cancel(true);
                }
                resetTrackInfoViews();
                removeDialog(3);
            });
            return progress;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2 && showingTrackInfo) {
            ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(trackInfoTitle != null
                    && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
            showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
            showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
            showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
            showSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
        } else if (id == 3) {
            getTrackInfo(trackInfoItem);
        }
    }

    /** A section of the info dialog shows its heading, line and text only when there is text. */
    private void showSection(int headingId, int lineId, int textId, String text) {
        int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    /** Starts the task for the item; its helper shows the info dialog or reports the failure. */
    private void getTrackInfo(AudioItem item) {
        if (item == null) {
            // A progress dialog with no track to fetch (restored after its screen was recreated).
            handler.post(new Audio456014$19(this));
            return;
        }
        if (item.type.isLiveStream()) {
            if (!item.uri.equals(lastBadHtml)) {
                MetadataTask task = new MetadataTask(new Audio456014$16(this, item));
                trackInfoTask = task;
                task.execute(item.uri);
                return;
            }
        } else if (item.isAsset()) {
            String folder = playlist.folder;
            try {
                AssetInfoTask task = new AssetInfoTask(new Audio456014$17(this, item));
                trackInfoTask = task;
                task.execute(getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri));
                return;
            } catch (IOException e) {
                trackInfoTask = null;
            }
        } else {
            ItemInfoTask task = new ItemInfoTask(new Audio456014$17(this, item));
            trackInfoTask = task;
            task.execute(item.uri);
            return;
        }
        // A stream whose status page failed before, or an asset that cannot be opened: the title
        // and description alone.
        handler.post(new Audio456014$18(this, item));
    }

    /** $16's result: the stream's title with the song on the air, and the stream's status. */
    void showTrackInfo(AudioItem item, DownloadResult result) {
        resetTrackInfoViews();
        String lines = System.getProperty("line.separator");
        boolean known = result != DownloadResult.empty();
        trackInfoTitle = known && result.getSongTitle().length() > 0
                ? item.title + lines + lines + result.getSongTitle() : item.title;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = !known ? "" : getString(result.status != 0 ? R.string.metadata_status_online
                : R.string.metadata_status_offline) + lines
                + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lines
                + getString(R.string.metadata_peak_listeners, result.peakListeners) + lines
                + getString(R.string.metadata_max_listeners, result.maxListeners) + lines
                + getString(R.string.metadata_bitrate, result.bitrate);
        trackInfoDescription = item.description;
        populateTrackInfoViews();
        showingTrackInfo = true;
        refreshTrackInfoViews();
        showDialog(2);
    }

    /** The helpers' hook once a fetch is over: no task, no item. */
    void resetTrackInfoViews() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /** The info dialog opens at its top, also when it still holds an earlier track. */
    void populateTrackInfoViews() {
        if (trackInfoView != null) {
            trackInfoView.findViewById(R.id.scrollview).scrollTo(0, 0);
        }
    }

    /** Before the info dialog shows, the progress dialog (3) goes. */
    void refreshTrackInfoViews() {
        removeDialog(3);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio456014_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentNavigation.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}

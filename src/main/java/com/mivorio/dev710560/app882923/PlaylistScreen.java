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
 * The shortest audio screen: lists its playlist, which its own manager loads or expands from its
 * arrays, plays a tapped track through AudioService, and shows a track's info (context menu,
 * progress dialog (3), a tag or stream-status task, info dialog (2)) through the screen's own four
 * helpers, which write the screen's fields under their own names.
 */
abstract class PlaylistScreen extends MivorioActivity
        implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static final String EXTRA = "com.mivorio.dev710560.app882923.PlaylistManager.extra.";
    private static final MivorioActivity.ParentChecker parentNavigation = new MivorioActivity.ParentChecker();

    private final Handler handler = new Handler();
    private RecyclerView recyclerView;
    private Playlist playlist;
    private AudioService audioService;
    private boolean audioServiceBound;
    private View trackInfoView;
    AudioItem trackInfoItem;
    TrackInfoTask<?, ?> trackInfoTask;

    private final ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder<?>) binder).serviceRef.get();
            audioServiceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioService = null;
        }
    };

    private final BroadcastReceiver playlistManagerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((managerPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                // No saved list, or a stale one: it is built again from the arrays.
                expandPlaylist();
                return;
            }
            // PLAYLIST_LOADED or PLAYLIST_EXPANDED: the manager holds the list.
            playlist = managerPlaylist();
            ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
        }
    };

    /** The screen's title (toolbar and analytics), its row layout, and the four arrays its manager expands. */
    private final int titleRes;
    private final int rowLayoutRes;
    private final int filesArray;
    private final int titlesArray;
    private final int descriptionsArray;
    private final int trackTypesArray;

    PlaylistScreen(int titleRes, int rowLayoutRes, int filesArray, int titlesArray, int descriptionsArray,
            int trackTypesArray) {
        this.titleRes = titleRes;
        this.rowLayoutRes = rowLayoutRes;
        this.filesArray = filesArray;
        this.titlesArray = titlesArray;
        this.descriptionsArray = descriptionsArray;
        this.trackTypesArray = trackTypesArray;
    }

    /** The file the manager saves the expanded playlist in, named after the screen. */
    private String playlistFile() {
        return getClass().getSimpleName() + "_playlist.json";
    }

    /** The screen's manager: its class, its action prefix, its current playlist, its load intent. */
    abstract Class<?> managerClass();

    abstract String managerPrefix();

    abstract Playlist managerPlaylist();

    abstract void setManagerPlaylist(Playlist playlist);

    abstract Intent managerLoadIntent(String filename);

    /** The screen's helpers: a live stream's status, a file's tags, title alone, failure. */
    abstract MetadataTask.Callback fetchCallback(AudioItem item);

    abstract TrackInfoCallback tagCallback(AudioItem item);

    abstract Runnable fallbackRunnable(AudioItem item);

    abstract Runnable errorRunnable();

    /** A live stream whose status page failed before (the fetch helper keeps its URL). */
    abstract boolean isBadUrl(String uri);

    /** The info dialog's title and its five sections' texts, in order. */
    abstract String[] trackInfoTexts();

    /** The heading of the info dialog's fourth section, or 0 for the layout's (the year). */
    int fourthHeading() {
        return 0;
    }

    abstract boolean isTrackInfoShown();

    abstract void clearTrackInfoShown();

    abstract void saveTrackInfo(Bundle bundle);

    abstract void restoreTrackInfo(Bundle bundle);

    /** The manager expands the arrays into the list (remote playlists fetched) and saves it. */
    private void expandPlaylist() {
        Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(this);
        template.name = getClass().getSimpleName() + "/playlist";
        template.id = getClass().getName();
        template.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        setManagerPlaylist(template.build());
        Intent intent = new Intent(managerPrefix() + "action.EXPAND", null, this, managerClass());
        intent.putExtra(EXTRA + "FILES_RES_ID", filesArray);
        intent.putExtra(EXTRA + "TITLES_RES_ID", titlesArray);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", descriptionsArray);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", trackTypesArray);
        intent.putExtra(EXTRA + "FILENAME", playlistFile());
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setToolbarTitle(titleRes);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, null, rowLayoutRes));
        if (bundle != null) {
            restoreTrackInfo(bundle);
        }
        String manager = managerPrefix();
        IntentFilter filter = new IntentFilter(manager + "broadcast.PLAYLIST_LOADED");
        filter.addAction(manager + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(manager + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistManagerReceiver, filter);
        // The saved list is used when it is at most a day old.
        Intent load = managerLoadIntent(playlistFile());
        load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
        startService(load);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!audioServiceBound) {
            audioServiceBound = bindService(new Intent("com.mivorio.dev710560.app882923.audio.action.START", null, this, AudioService.class),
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
        endTrackInfoFetch();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistManagerReceiver);
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        saveTrackInfo(bundle);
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
            if (fourthHeading() != 0) {
                // The fourth section holds the genre on this screen.
                ((TextView) trackInfoView.findViewById(R.id.year_heading)).setText(fourthHeading());
            }
            return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> clearTrackInfoShown())
                    .setOnCancelListener(dialog -> clearTrackInfoShown()).create();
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
                endTrackInfoFetch();
                removeDialog(3);
            });
            return progress;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2 && isTrackInfoShown()) {
            String[] texts = trackInfoTexts();
            ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(texts[0] != null
                    && texts[0].length() > 0 ? texts[0] : getString(R.string.track_has_no_title));
            showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, texts[1]);
            showSection(R.id.album_heading, R.id.album_line, R.id.album_text, texts[2]);
            showSection(R.id.year_heading, R.id.year_line, R.id.year_text, texts[3]);
            showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, texts[4]);
            showSection(R.id.description_heading, R.id.description_line, R.id.description_text, texts[5]);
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
            handler.post(errorRunnable());
            return;
        }
        if (item.type.isLiveStream()) {
            if (!isBadUrl(item.uri)) {
                MetadataTask task = new MetadataTask(fetchCallback(item));
                trackInfoTask = task;
                task.execute(item.uri);
                return;
            }
        } else if (item.isAsset()) {
            String folder = playlist != null ? playlist.folder : null;
            try {
                AssetInfoTask task = new AssetInfoTask(tagCallback(item));
                trackInfoTask = task;
                task.execute(getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri));
                return;
            } catch (IOException e) {
                trackInfoTask = null;
            }
        } else {
            ItemInfoTask task = new ItemInfoTask(tagCallback(item));
            trackInfoTask = task;
            task.execute(item.uri);
            return;
        }
        // A stream whose status page failed before, or an asset that cannot be opened: the title
        // and description alone.
        handler.post(fallbackRunnable(item));
    }

    /** The info dialog's title for a live stream: the stream's title with the song on the air. */
    static String streamTitle(AudioItem item, DownloadResult result) {
        String lines = System.getProperty("line.separator");
        return result != DownloadResult.empty() && result.getSongTitle().length() > 0
                ? item.title + lines + lines + result.getSongTitle() : item.title;
    }

    /** A live stream's status as the info dialog's fifth section shows it; "" when unknown. */
    String streamStatus(DownloadResult result) {
        String lines = System.getProperty("line.separator");
        return result == DownloadResult.empty() ? "" : getString(result.status != 0 ? R.string.metadata_status_online
                : R.string.metadata_status_offline) + lines
                + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lines
                + getString(R.string.metadata_peak_listeners, result.peakListeners) + lines
                + getString(R.string.metadata_max_listeners, result.maxListeners) + lines
                + getString(R.string.metadata_bitrate, result.bitrate);
    }

    /** Once a fetch is over: no task, no item (the screens' helpers reach it through their hook). */
    void endTrackInfoFetch() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /** The info dialog opens at its top, also when it still holds an earlier track. */
    void scrollTrackInfoToTop() {
        if (trackInfoView != null) {
            trackInfoView.findViewById(R.id.scrollview).scrollTo(0, 0);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(titleRes);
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

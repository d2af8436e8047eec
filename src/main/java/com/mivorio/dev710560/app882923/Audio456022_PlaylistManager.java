/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a local broadcast. Each step records a PlaylistStatus both in
 * the volatile status field and in private SharedPreferences, so the static getStatus, isLoading,
 * isSaving and isExpanding calls can read progress without the service. A loaded or expanded
 * playlist is kept in the static currentPlaylist, which EXPAND and SAVE then work on, so a LOAD or
 * setCurrentPlaylist must come before them. A CANCEL intent is handled in onStartCommand before
 * queuing, where it sets the cancelled flag and cancels the active loader or expander, which the
 * worker checks afterwards.
 */
package com.mivorio.dev710560.app882923;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio456022_PlaylistManager extends IntentService {

    /**
     * Returns the prefix that the action and broadcast names here start with; the extra keys use a
     * shorter prefix without the Audio456022 part.
     */
    public static String getPrefix() {
        return "com.mivorio.dev710560.app882923.Audio456022.PlaylistManager.";
    }
    
    /**
     * The only action with a constant, because createLoadIntent builds it; EXPAND, SAVE and CANCEL
     * are matched by their literal strings.
     */
    private static final String
            ACTION_LOAD = "com.mivorio.dev710560.app882923.Audio456022.PlaylistManager.action.LOAD";

    /**
     * Extra keys that onHandleIntent reads for LOAD, EXPAND and SAVE.
     */
    private static final String
            EXTRA_FILENAME = "com.mivorio.dev710560.app882923.PlaylistManager.extra.FILENAME",
            EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app882923.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    /**
     * Set in onCreate, which runs before any onHandleIntent call; every broadcast method sends
     * through it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because the worker thread writes it while onDestroy and the broadcasts read it;
     * broadcastError and broadcastPlaylistNotLoadedIfNeeded send its name, so set it before
     * broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The running loader and expander are held in fields so onStartCommand and onDestroy can
     * cancel them from outside the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    /**
     * Static, so the playlist outlives this service instance and is shared through
     * setCurrentPlaylist and getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * The name passed to super names the worker thread.
     */
    public Audio456022_PlaylistManager() {
        super("Audio456022_PlaylistManager");
    }

    /**
     * Returns the playlist only if the load neither failed nor was cancelled and the saved
     * timestamp is fresh enough; otherwise it returns null with the reason in status. The clock is
     * read before loading, so age is measured from the start of the load. With maxAgeMillis
     * 86400000 and a timestamp 1000 ms older than that reading, age is 1000 and the result is
     * FRESH; a timestamp after the reading gives a negative age and STALE; maxAgeMillis 0 accepts
     * any age.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load sets no status here and returns null; onHandleIntent then sees
                // the cancelled loader and reports CANCELLED_LOADING.
                if (!(loader.isCancelled() || loader.hasFailed())) {
                    /* Check freshness */
                    long age = currentTimeMillis - loader.timestamp;
                    /* Can't just compare - what if clock has moved back? */
                    if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else {
                        /* Stale - too old */
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Saving a null playlist or a null or empty filename goes straight to ERROR_SAVING. On success
     * the method returns early, so only failures reach the final error broadcast. The loader is
     * replaced by one wrapping the playlist, and onDestroy leaves it alone while status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !("".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        /* Something went wrong.... */
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every status change goes through here so the field and the stored preference stay in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        savePlaylistManagerPreference("STATUS", status);
    }

    /**
     * commit writes synchronously, so a getStatus call right after sees the new value; the enum
     * name is stored and getStatus parses it back with valueOf.
     */
    private void savePlaylistManagerPreference(String pref, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app882923.Audio456022.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(pref, value.name());
                editor.commit();
            }
        }
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Local broadcasts reach only receivers in this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here rather than in onHandleIntent because the worker runs intents one
        // after another, so a queued CANCEL would not be seen until a running LOAD or EXPAND
        // ended. The intent still goes to super and is queued, where no branch in onHandleIntent
        // matches it.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app882923.Audio456022.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Only a pending or running loader is cancelled, and not while saving, so a save in
        // progress is not marked cancelled.
        if ((status != PlaylistStatus.SAVING)
                && (loader != null)
                && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null)
                && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOAD: loads filename and broadcasts PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or
                // ERROR.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 86400000 ms (24 hours) applies only when the extra is absent;
                // createLoadIntent always sends 0.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if ((filename != null) && !("".equals(filename))) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Checked after loading because a cancel can arrive during the load; any one
                    // of the three signals counts as cancelled.
                    if (!cancelled
                            && ((loader == null) || !loader.isCancelled())
                            && ((expander == null) || !expander.isCancelled())) {
                        if (playlist != null) {
                            broadcastPlaylistLoadedIfNeeded(playlist, filename);
                        }
                        else {
                            // The broadcast carries the status loadPlaylist set, such as STALE or
                            // NOT_FOUND.
                            broadcastPlaylistNotLoadedIfNeeded(filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }

            else if ("com.mivorio.dev710560.app882923.Audio456022.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND: expands currentPlaylist using four string arrays whose resource ids come
                // in extras, each defaulting to 0, then optionally saves the result.
                setStatus(PlaylistStatus.EXPANDING);
                // Reads the static once so a later setCurrentPlaylist cannot change the playlist
                // in use partway through.
                Playlist playlist = null, expandedPlaylist = currentPlaylist;
                if (expandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                boolean save = false;
                // Kept for the error broadcasts after expansion.
                String playListId = expandedPlaylist.id;
                int filesResId = intent.getIntExtra("com.mivorio.dev710560.app882923.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.mivorio.dev710560.app882923.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.mivorio.dev710560.app882923.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.mivorio.dev710560.app882923.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving happens only when SAVE_AFTER_EXPANDING is true and filename is not empty.
                if (!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev710560.app882923.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                    save = true;
                }
                if (!cancelled) {
                    if (expandedPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(expandedPlaylist.id, expandedPlaylist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Folder, shuffle, repeat and expand policy are copied from the
                                // current playlist so the expanded one keeps them.
                                expander.folder = expandedPlaylist.folder;
                                expander.shuffleMode = expandedPlaylist.shuffleMode;
                                expander.repeatMode = expandedPlaylist.repeatMode;
                                expander.expandPolicy = expandedPlaylist.expandPolicy;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, expandedPlaylist.id);
                    playlist = null;
                    return;
                }
                // A cancel during expansion takes priority over any result the expander returned.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playListId);
                }
                else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told before the broadcast, and
                    // broadcastPlaylistExpandedIfNeeded makes the expanded playlist the current
                    // one.
                    AudioService.onPlaylistExpanded(playlist);
                    broadcastPlaylistExpandedIfNeeded(playlist);
                    if (save) {
                        savePlaylist(playlist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playListId);
                }
            }

            else if ("com.mivorio.dev710560.app882923.Audio456022.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE: writes currentPlaylist to the filename extra; savePlaylist reports
                // ERROR_SAVING if either is missing.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }

        }
    }

    /**
     * Reads the stored status rather than the field, so it works from any context whether or not
     * the service is running; it returns UNKNOWN if no status was ever stored.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev710560.app882923.Audio456022.PlaylistManager", MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * EXPANDING also counts as saving here.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper context) {
        /* Expanding is treated as part of loading. */
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev710560.app882923.Audio456022.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * currentPlaylist is set and AudioService told before sending, so receivers calling
     * getCurrentPlaylist get the new playlist.
     */
    private void broadcastPlaylistLoadedIfNeeded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev710560.app882923.Audio456022.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            AudioService.onPlaylistLoaded(playlist);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra("com.mivorio.dev710560.app882923.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Always sends, with the current status so receivers can tell why nothing was loaded.
     */
    private void broadcastPlaylistNotLoadedIfNeeded(String filename) { {
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev710560.app882923.Audio456022.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev710560.app882923.PlaylistManager.extra.STATUS", status.name());
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistExpandedIfNeeded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev710560.app882923.Audio456022.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra("com.mivorio.dev710560.app882923.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * filename and playlistId are added only when non-null; EXPAND errors pass a null filename and
     * LOAD errors a null id.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev710560.app882923.Audio456022.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev710560.app882923.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev710560.app882923.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends a max age of 0, so loads started this way accept a saved playlist of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        /* maxAgeMillis = 0 disables the staleness check */
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio456022_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }
    
}

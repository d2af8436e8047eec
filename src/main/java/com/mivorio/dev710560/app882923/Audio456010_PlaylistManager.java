/*
 * Loads, expands and saves one playlist in the background, records each step as a status in
 * private shared preferences, and reports results to the app through local broadcasts. A LOAD
 * intent reads a file into a playlist and stores it in the static currentPlaylist. EXPAND builds a
 * new playlist from that stored playlist plus four string-array resources, and can save it
 * afterwards. SAVE writes whatever currentPlaylist holds. So EXPAND and SAVE need a prior LOAD or
 * a call to setCurrentPlaylist. A CANCEL intent is acted on in onStartCommand on the main thread,
 * setting flags that the worker thread checks after loading or expanding.
 */
package com.mivorio.dev710560.app882923;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService hands intents to onHandleIntent one at a time on a single worker thread. Load,
 * expand and save therefore never overlap within one instance, and only cancellation runs on
 * another thread.
 */
public class Audio456010_PlaylistManager extends IntentService {

    private static final String PREFS_NAME = "com.mivorio.dev710560.app882923.Audio456010.PlaylistManager";
    private static final String ACTION_LOAD = "com.mivorio.dev710560.app882923.Audio456010.PlaylistManager.action.LOAD";
    /**
     * Used only when a LOAD intent has no max-age extra. createLoadIntent always puts 0L, so
     * intents built there never fall back to it.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000;
    // 60 * 60 * 24 * 1000
    private static final String ACTION_CANCEL = "com.mivorio.dev710560.app882923.Audio456010.PlaylistManager.action.CANCEL";
    private static final String ACTION_SAVE = "com.mivorio.dev710560.app882923.Audio456010.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev710560.app882923.Audio456010.PlaylistManager.action.EXPAND";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev710560.app882923.Audio456010.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev710560.app882923.Audio456010.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev710560.app882923.Audio456010.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String EXTRA_FILENAME = "com.mivorio.dev710560.app882923.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app882923.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev710560.app882923.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app882923.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app882923.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app882923.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * Written by onStartCommand on the main thread and read by the worker thread in
     * onHandleIntent, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by a new loader on each load and each save, so onDestroy and a cancel request act
     * on whichever ran last.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private static final String ACTION_SAVED = "com.mivorio.dev710560.app882923.Audio456010.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app882923.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app882923.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String ACTION_ERROR = "com.mivorio.dev710560.app882923.Audio456010.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app882923.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the persisted status. setStatus keeps the two in step, and the error and
     * not-loaded broadcasts send this value's name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives a single service instance and is what getCurrentPlaylist returns to
     * other classes between requests.
     */
    private static Playlist currentPlaylist;

    public Audio456010_PlaylistManager() {
        super("Audio456010_PlaylistManager");
    }

    /**
     * A max age of 0 switches off the staleness check in loadPlaylist, which only tests age when
     * the limit is above zero, so any saved copy is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio456010_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the copy is stale, the load failed or the loader was cancelled; the status
     * left behind tells the caller which. Example: with a limit of 86400000 and a saved timestamp
     * 25 hours old, the age is 90000000, so status becomes STALE. A timestamp in the future gives
     * a negative age, which also counts as stale. On cancellation without failure, status stays
     * LOADING, and onHandleIntent replaces it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // Taken before load so that the time spent reading the file does not add to the
                // measured age.
                long requestTime = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    long ageMillisecs = requestTime - playlistStore.timestamp;
                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }

                    // Create playlist and tracks
                    playlist = playlistStore.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                } else if (playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so any component can query it whether or not the service is
     * running. valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
     * name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Returns UNKNOWN until a status has been written.
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getPrefix() {
        return PREFS_NAME + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename. Otherwise, or on an IOException, it ends
     * with ERROR_SAVING and an error broadcast. On success it ends with SAVED and a saved
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean savedOk = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Wraps the playlist in a fresh loader and assigns it to playlistStore, so onDestroy
            // and cancel see the loader doing the save.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                savedOk = true;
                sendSavedBroadcast(filename);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!savedOk) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }

    /**
     * Writes both copies so that the static isLoading, isSaving and isExpanding checks, which read
     * preferences, match the service's own field.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void sendSavedBroadcast(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(Audio456010_PlaylistManager.ACTION_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(savedIntent);
    }

    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the status is stored before the worker thread
                // sends the broadcast that follows.
                editor.commit();
            }
        }
    }

    /**
     * Receivers learn which failure happened from the status name. Filename and playlist id are
     * added only when known.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(Audio456010_PlaylistManager.ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading because expansion produces a new playlist.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as saving because an expand request can end in a save.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any broadcast is sent. onCreate runs before the first intent reaches
        // onHandleIntent, so the worker thread always finds it set.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Tidy up any loader instances if we are stopped. A running loader is
     * only cancelled when no save is in progress; a running expander is
     * always cancelled.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
                // Cancels by writing the loader's state field directly, the same way
                // onStartCommand does.
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    // Handles the load, expand and save actions.
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Status goes to LOADING first, so isLoading reports true for the whole load,
            // including a request with an empty filename.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of one day applies only when the extra is absent; an explicit 0
                // disables the age check.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // A cancel that arrives during the load discards even a successfully loaded
                    // playlist, so a cancelled request never replaces currentPlaylist.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(Audio456010_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Store the playlist
                            currentPlaylist = playlist;
                            // The audio service gets the playlist before the broadcast goes out,
                            // so receivers reacting to it can rely on that hand-over having
                            // happened.
                            AudioService.onPlaylistLoaded(playlist);
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        // Carries whatever status loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(Audio456010_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedIntent.putExtra(EXTRA_STATUS, status.name());
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is set before currentPlaylist is read, so even a missing playlist
                // passes through this status before ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = Audio456010_PlaylistManager.currentPlaylist;

                if (playlist != null) {
                    final String playlistId = playlist.id;

                    // Get the resource ids
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    // Get the playlist saving info
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename blocks saving here. A null filename with the flag set
                    // still reaches savePlaylist, which rejects it and ends with ERROR_SAVING
                    // after the expanded broadcast.
                    boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;
                    // Covers a cancel that arrived before expansion began; nothing is built and
                    // currentPlaylist is left as it was.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        // Get the string arrays
                        final Resources res = getResources();
                        if (res != null) {
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (playlistExpander != null) {
                                // Get all the string arrays for expanding the playlist
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);

                                // Carries the source playlist's folder and playback settings over,
                                // so the expanded playlist behaves like the one it came from.
                                playlistExpander.folder = playlist.folder;
                                playlistExpander.shuffleMode = playlist.shuffleMode;
                                playlistExpander.repeatMode = playlist.repeatMode;
                                playlistExpander.expandPolicy = playlist.expandPolicy;
                                // Expand it now
                                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Covers a cancel during expand. The result is dropped even if build returned
                    // a playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        // Got cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                        return;
                    }

                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The audio service is told before currentPlaylist is replaced and before
                        // the broadcast.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(Audio456010_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Store the expanded playlist
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so status then moves on to
                        // SAVING and ends as SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                } else {
                    // No playlist is loaded, so there is neither a filename nor an id to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself. Setting it here marks the request as
                // started, which matters if currentPlaylist is null and the save goes straight to
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(Audio456010_PlaylistManager.currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Runs on the main thread as soon as the intent arrives, so it can stop a load or
            // expand already running on the worker thread. The CANCEL intent is still passed to
            // super and later reaches onHandleIntent, which ignores it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // Stop the loader and the expander.
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Asks the service to stop; onDestroy then repeats the cancellation checks before
                // the service goes away.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}

/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts and a PlaylistStatus kept both in a field and
 * in private shared preferences. A LOAD reads a file, can reject it as stale, stores it as the
 * static current playlist and tells AudioService. An EXPAND builds a new playlist from four
 * string-array resources plus the current playlist's settings, replaces the current one and can
 * then save it; a SAVE writes the current playlist. A CANCEL is handled on the main thread in
 * onStartCommand, which flags the instance and cancels the running loader or expander. Other
 * components query progress through the static helpers, which read the persisted status rather
 * than the instance.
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

public class Audio456008_PlaylistManager extends IntentService {
    // preferences
    private static final String PREFS_NAME = "com.mivorio.dev710560.app882923.Audio456008.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    // broadcasts
    private static final String BROADCAST_PLAYLIST_LOADED_ACTION =
            "com.mivorio.dev710560.app882923.Audio456008.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED_ACTION =
            "com.mivorio.dev710560.app882923.Audio456008.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED_ACTION =
            "com.mivorio.dev710560.app882923.Audio456008.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED_ACTION =
            "com.mivorio.dev710560.app882923.Audio456008.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR_ACTION =
            "com.mivorio.dev710560.app882923.Audio456008.PlaylistManager.broadcast.ERROR";

    // actions
    private static final String ACTION_LOAD =
            "com.mivorio.dev710560.app882923.Audio456008.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.mivorio.dev710560.app882923.Audio456008.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.mivorio.dev710560.app882923.Audio456008.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.mivorio.dev710560.app882923.Audio456008.PlaylistManager.action.CANCEL";

    // extras
    private static final String EXTRA_FILENAME =
            "com.mivorio.dev710560.app882923.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev710560.app882923.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
            "com.mivorio.dev710560.app882923.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev710560.app882923.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev710560.app882923.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev710560.app882923.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev710560.app882923.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev710560.app882923.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev710560.app882923.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // one day
    private static final long DEFAULT_MAX_PL_AGE = 86400000L;

    /**
     * Create an intent to load a playlist file.
     * <p/>
     * This does not check the playlist status, and does not check whether it is already loading /
     * expanding.
     *
     * @param context  The context
     * @param fileName The playlist file name
     * @return An intent to load a playlist file
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        Intent alarmService =
                new Intent(ACTION_LOAD, null, context, Audio456008_PlaylistManager.class);

        alarmService.putExtra(EXTRA_FILENAME, fileName);
        // A max age of 0 skips the staleness check in loadPlaylist, so a load started with this
        // intent accepts a file of any age.
        alarmService.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return alarmService;
    }

    /**
     * Written on the worker thread and read on the main thread by onStartCommand and onDestroy,
     * hence volatile; savePlaylist also replaces it, so it holds whichever load or save ran last.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL; once set, a later LOAD on this instance still reads the file but
     * reports CANCELLED_LOADING, and a later EXPAND with a current playlist stops with
     * CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;

    /**
     * Mirrors the persisted status; broadcastError and the not-loaded broadcast read it, so
     * setStatus must run before those broadcasts are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // keeps the status in memory and in the shared preferences
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    /**
     * Static, so it outlives a service instance and is shared through setCurrentPlaylist and
     * getCurrentPlaylist; EXPAND and SAVE work on it, so a playlist must be loaded or set first.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    public Audio456008_PlaylistManager() {
        super("Audio456008_PlaylistManager");
    }

    /**
     * Returns null on cancel, on error, when the file is stale, or when it is missing. After
     * cancel the status stays as the caller set it (LOADING); a loader error sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus errorStatus;
            try {
                // Taken before loading, so the file age is measured from when the request started,
                // not from when reading finished.
                long startTime = System.currentTimeMillis();
                loader.load(this, fileName);
                // Cancel is checked before failure, so a cancelled load leaves the status at
                // LOADING and onHandleIntent then reports CANCELLED_LOADING.
                if (loader.isCancelled()) {
                    // cancelled, just return
                    return null;
                }
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }

                long lastModifiedTime = loader.timestamp;
                long fileAge = startTime - lastModifiedTime;
                // Example: with a max age of 86400000, a file modified two days before startTime
                // has age 172800000 and is stale; a timestamp later than startTime gives a
                // negative age, which is also stale.
                if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
                    // File may be stale.
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                Playlist playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                return playlist;
            } catch (FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Reached only through one of the two catch blocks.
            setStatus(errorStatus);
        }
        return null;
    }

    /**
     * Returns UNKNOWN when the preference was never written; otherwise valueOf maps the stored
     * name back, and it throws IllegalArgumentException for a name that is not a PlaylistStatus
     * constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref =
                contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (pref != null && pref.contains(PREF_STATUS)) {
            String statusName = pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * Equals the leading part of every broadcast and action string declared above.
     */
    public static String getPrefix() {
        return "com.mivorio.dev710560.app882923.Audio456008.PlaylistManager.";
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty name fails at once; otherwise the status goes to SAVING
     * and then to SAVED with a saved broadcast, or to ERROR_SAVING with an error broadcast if the
     * write throws.
     */
    private void savePlaylist(Playlist playlist, final String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        // SAVING is stored before the loader field is replaced, so onDestroy, which skips
        // cancelling while SAVING, leaves this write running.
        setStatus(PlaylistStatus.SAVING);
        // The playlist is wrapped in a PlaylistLoader to use its save routine, which also replaces
        // the loader that cancellation acts on.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(fileName);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    private void broadcastPlaylistSaved(final String fileName) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED_ACTION);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * commit writes synchronously, so the static readers see the new status once setStatus
     * returns; the shown callers always pass PREF_STATUS as the key.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences pref = getSharedPreferences(
                PREFS_NAME, MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name, and adds the file name and playlist id only when they are
     * non-null, so receivers must treat both as optional.
     */
    private void broadcastError(final String fileName, final String id) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR_ACTION);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            localIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (id != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(localIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained once per instance, before any intent reaches onHandleIntent or a broadcast
        // helper.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Called on the main thread, including after stopSelf from a CANCEL; a pending or running
        // load is flagged through its state field and a pending or running expansion through
        // cancel().
        if (status != PlaylistStatus.SAVING && // don't cancel saving on exit, let it come down
                                                // nicely
                loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, one intent at a time in arrival order, so a
        // LOAD queued before an EXPAND sets the current playlist that the expansion uses.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the name is checked, so readers see it even for a
                // request that then fails.
                setStatus(PlaylistStatus.LOADING);

                // do the work
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra gives one day; createLoadIntent sends 0, which turns the age
                // check off.
                final long maxAgeMillis =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PL_AGE);
                if (fileName != null && !"".equals(fileName)) {
                    Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
                    // The instance flag, a cancelled loader or a cancelled expander each turn the
                    // result into CANCELLED_LOADING, even when loading produced a playlist.
                    if (!cancelled &&
                            (loader == null || !loader.isCancelled()) &&
                            (expander == null || !expander.isCancelled())) {
                        // The not-loaded broadcast carries whatever status loadPlaylist left, such
                        // as STALE or NOT_FOUND.
                        if (loadedPlaylist == null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED_ACTION);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            localIntent.putExtra(EXTRA_STATUS, status.name());
                            localIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastManager.sendBroadcast(localIntent);
                        } else {
                            if (loadedPlaylist != null) {
                                Intent localIntent = new Intent();
                                localIntent.setAction(BROADCAST_PLAYLIST_LOADED_ACTION);
                                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist becomes current and AudioService is told before the
                                // broadcast is sent, so receivers can read it through
                                // getCurrentPlaylist.
                                setCurrentPlaylist(loadedPlaylist);
                                AudioService.onPlaylistLoaded(loadedPlaylist);
                                localIntent.putExtra(EXTRA_FILENAME, fileName);
                                localIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                                broadcastManager.sendBroadcast(localIntent);
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                } else {
                    // A null or empty file name never reaches loadPlaylist.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion needs a current playlist from an earlier LOAD or setCurrentPlaylist;
                // without one it fails with an error broadcast carrying neither file name nor id.
                Playlist playlist = getCurrentPlaylist();
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // The id is taken before expansion so the error and cancel broadcasts name the
                // source playlist.
                String id = playlist.id;

                // All four array ids must be supplied: the default 0 is not a resource id, so
                // getStringArray would throw Resources.NotFoundException.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Example: a null file name passes the empty-string test, so with the flag set the
                // save still runs and ends in ERROR_SAVING; an empty name turns saving off.
                boolean saveAfterExpanding =
                        (!"".equals(fileName) && intent.getBooleanExtra(
                                EXTRA_SAVE_AFTER_EXPANDING, false));

                Playlist expandedPlaylist = null;
                // A CANCEL received earlier on this instance stops the expansion before any
                // resources are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    final Resources res = getResources();
                    if (res != null) {
                        expander =
                                new Playlist.PlaylistExpander(playlist.id,
                                        playlist.name);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            // set defaults from original playlist
                            expander.folder = playlist.folder;
                            expander.shuffleMode = playlist.shuffleMode;
                            expander.repeatMode = playlist.repeatMode;
                            expander.expandPolicy = playlist.expandPolicy;

                            expandedPlaylist =
                                    expander.expand(files, titles, descriptions,
                                            trackTypes).build();
                        }
                    }
                }
                // Cancellation is tested before success, so a cancelled expander reports
                // CANCELLED_EXPANDING even if build returned a playlist.
                if (expander != null && expander.isCancelled()) {
                    // cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                } else if (expandedPlaylist != null) {
                    // EXPANDED is stored before AudioService and the receivers are told; a
                    // following save moves the status on to SAVING and then SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    // replace the current playlist
                    if (expandedPlaylist != null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED_ACTION);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(expandedPlaylist);
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(localIntent);
                    }

                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING when there is no current
                // playlist or no file name.
                setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getCurrentPlaylist(), fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // noop
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL reaches a load or
        // expansion that is already running instead of waiting behind it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // cancel future activities
                cancelled = true;

                // stop the running loader and expander
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the system to stop the service; onDestroy then repeats the cancellation for
                // anything still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, so they answer without a service instance and
     * report the last status written, even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
}

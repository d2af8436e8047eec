/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the branch by the intent's action string. Each step records a PlaylistStatus both in
 * the status field and in private SharedPreferences, so other components can poll progress through
 * readStatus and the is… helpers without a service instance. Results and failures go out as local
 * broadcasts. A loaded or expanded playlist is kept in the static currentPlaylist, which later
 * expand and save requests read. Cancel requests are acted on in onStartCommand on the main
 * thread, and onHandleIntent checks the cancel flags once the blocking work returns.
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

public class Audio456015_PlaylistManager extends IntentService {

    /**
     * Each action string selects a branch in onHandleIntent, except CANCEL, which does its work in
     * onStartCommand.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev710560.app882923.Audio456015.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev710560.app882923.Audio456015.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev710560.app882923.Audio456015.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev710560.app882923.Audio456015.PlaylistManager.action.CANCEL";

    private static final String PACKAGE_KEY = "com.mivorio.dev710560.app882923.Audio456015.PlaylistManager";
    /**
     * These are sent through LocalBroadcastManager, so only receivers registered in this app's
     * process get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =  PACKAGE_KEY + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_KEY + ".broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_KEY + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_KEY + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR =  PACKAGE_KEY + ".broadcast.ERROR";

    // Intent extras use a key without the audio id
    private static final String EXTRA_PACKAGE_KEY = "com.mivorio.dev710560.app882923.PlaylistManager";
    private static final String EXTRA_FILENAME = EXTRA_PACKAGE_KEY + ".extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PACKAGE_KEY + ".extra.MAX_AGE_MILLISECS";
	/**
	 * This is 86,400,000 ms, used only when a load intent has no max-age extra; createLoadIntent
	 * always puts 0L, which turns the staleness check off.
	 */
	private static final int DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; // 24 hours
	private static final String EXTRA_FILES_RES_ID = EXTRA_PACKAGE_KEY + ".extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PACKAGE_KEY + ".extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PACKAGE_KEY + ".extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PACKAGE_KEY + ".extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PACKAGE_KEY + ".extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PACKAGE_KEY + ".extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PACKAGE_KEY + ".extra.PLAYLIST_ID";

    /**
     * One preference file, named after PACKAGE_KEY, holds the status enum's name under STATUS_KEY.
     */
    private static final String PREFERENCES_KEY = PACKAGE_KEY;   // Key for preferences
    private static final String STATUS_KEY = "STATUS";

    private LocalBroadcastManager broadcaster;
    /**
     * The status fields are volatile because onStartCommand and onDestroy run on the main thread
     * while onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only a cancel intent sets this, and nothing here clears it, so it stays true for the rest of
     * this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives each service instance; it is set by a successful load or expand and
     * by setCurrentPlaylist, and read by expand and save.
     */
    private static Playlist currentPlaylist;

    public Audio456015_PlaylistManager() {
        super("Audio456015_PlaylistManager");
    }       // constructor

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio456015_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept a stored playlist of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;

    }	// createLoadIntent (Context, String)

    /**
     * Returns a playlist only in the FRESH case; STALE, NOT_FOUND, ERROR_LOADING and cancellation
     * all return null, and the caller tells them apart by status and the cancel checks.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        // The store is kept in a field so onStartCommand or onDestroy can mark it CANCELLED while
        // load blocks.
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                // If the store is cancelled, neither branch runs and status stays LOADING.
                // The caller then sees isCancelled() and reports a cancelled load.
                if (! playlistStore.isCancelled() && ! playlistStore.hasFailed()) {
                    long age = now - playlistStore.timestamp;
                    // Example: with maxAgeMillis 86,400,000 and a timestamp 25 hours old, age is
                    // 90,000,000, so the playlist is STALE; a timestamp in the future gives a
                    // negative age and is also stale.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        // Playlist is stale
                        setStatus(PlaylistStatus.STALE);
                        // Playlist loading is done (not failed)
                    } else {
                        // Load the playlist
                        result = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (! playlistStore.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException x) {
                setStatus(PlaylistStatus.NOT_FOUND);
                // Playlist loading failed
            } catch (IOException x) {
                x.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                // Playlist loading failed
            }
        }
        return result;
    }	// loadPlaylist

    /**
     * Returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the
     * stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS_KEY)) {
            String str = preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(str);
        }
        return result;
    }

    /**
     * Same prefix as the broadcast action names, so receivers can match them.
     */
    public static String getKeyPrefix() {
        return PACKAGE_KEY + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips the save and reports ERROR_SAVING with an
     * error broadcast; only a save that returns without an IOException reports SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if (playlist != null && filename != null && ! "".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.save(this, filename);
                saved = true;
            } catch (IOException x) {
				x.printStackTrace();
            }
        }
        if (! saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        }
    }	// savePlaylist (Playlist, String)

    /**
     * The field feeds the status extra on broadcasts, and the preference is what the static
     * readers see.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(STATUS_KEY, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so readStatus sees the new value as soon as
                // setStatus returns.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra tells receivers which failure happened; filename and playlist id are
        // added only when known.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These read the persisted status, so they work from any context, even when the service is not
     * running.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every broadcast method depends on it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel loading only if it's not saving
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // Cancellation is checked before success, so a cancelled run reports
                    // CANCELLED_LOADING even if a playlist was returned.
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlistStore != null && playlistStore.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(filename, playlist);
                    } else {
                        // The status extra then carries what loadPlaylist set: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding works on the static currentPlaylist; without one the request ends with
                // ERROR_EXPANDING and no playlist id.
                Playlist source = currentPlaylist;
                Playlist playlist = null;
                String playlistId = null;
                if (source != null) {
                    playlistId = source.id;
                    // All four extras must be valid string-array resource ids, because
                    // getStringArray is called with each of them.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trkTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the extra set to true and a non-empty filename; a null filename
                    // passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = ! ("".equals(filename) ) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    } else if (source != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(source.id, source.name);
                            if (expander != null) {
                                String[] expFiles = res.getStringArray(filesResId);
                                String[] expTitles = res.getStringArray(titlesResId);
                                String[] expDescriptions = res.getStringArray(descrsResId);
                                String[] expTypes = res.getStringArray(trkTypesResId);
                                // Copying these settings lets the expanded playlist keep the
                                // source's folder, shuffle, repeat and expand policy.
                                expander.folder = source.folder;
                                expander.shuffleMode = source.shuffleMode;
                                expander.repeatMode = source.repeatMode;
                                expander.expandPolicy = source.expandPolicy;
                                playlist = expander.expand(
                                        expFiles,
                                        expTitles,
                                        expDescriptions,
                                        expTypes
                                ).build();
                            }
                        }
                    }
                    // A cancel that arrives during expand wins over a playlist that was built
                    // anyway.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first, then broadcastPlaylistExpanded replaces
                        // currentPlaylist before the save reads it.
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastPlaylistExpanded(playlist);
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // savePlaylist sets SAVING again itself and handles a null currentPlaylist by
                // reporting ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }	// onHandleIntent (Intent)

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }	// onStartComand (Intent, int, int)

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist and AudioService are updated before the broadcast, so receivers can
            // read the new playlist at once.
            currentPlaylist = playlist;
            AudioService.onPlaylistLoaded(playlist);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }	// broadcastPlaylistLoaded (String, Playlist)

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }	// broadcastPlaylistExpanded (Playlist)

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra gives receivers the reason no playlist was returned.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }	// broadcastPlaylistNotLoaded (String)

}
//Audio456015_PlaylistManager

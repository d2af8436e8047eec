/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to in-process receivers through LocalBroadcastManager intents.
 * onHandleIntent dispatches on the intent action: loading goes through loadPlaylist with an age
 * check, expanding builds a new playlist from four resource string arrays on top of the current
 * one, and saving writes a playlist through savePlaylist. Each stage records its PlaylistStatus
 * both in the status field and in private SharedPreferences, so the static getStatus, isLoading,
 * isSaving and isExpanding can read it from other components. The static currentPlaylist is shared
 * with callers, while cancel requests arrive through onStartCommand on the main thread and reach
 * the worker through volatile fields.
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

public class Audio456026_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name below is built from this prefix; getActionPrefix exposes it
     * so receivers can match these broadcasts.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev710560.app882923.Audio456026.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Local broadcasts: PLAYLIST_NOT_LOADED and ERROR carry EXTRA_STATUS, and each also carries
     * EXTRA_FILENAME or EXTRA_PLAYLIST_ID as the sending code sets them.
     */
    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    // Extras use a prefix without the "Audio456026" part
    private static final String EXTRA_PREFIX = "com.mivorio.dev710560.app882923.PlaylistManager.";

    /**
     * Preference key under which setStatus stores the status name and getStatus reads it back.
     */
    private static final String STATUS = "STATUS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING= EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Applies to ACTION_LOAD only when the intent has no EXTRA_MAX_AGE_MILLISECS; createLoadIntent
     * always sets 0, so its loads never use this default.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
    private static final String PREFS_NAME = "com.mivorio.dev710560.app882923.Audio456026.PlaylistManager";

    /**
     * Static, so the playlist outlives a single intent and service instance within the process;
     * written on the worker thread after a load or expand.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and touch these while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcaster;

    public Audio456026_PlaylistManager() {
        super("Audio456026_PlaylistManager");
    }

    /**
     * Builds an explicit intent for this service; with a max age of 0 the loaded file is accepted
     * whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context, Audio456026_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness check
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /**
     * The stored status may come from an earlier run of the service; with nothing stored the
     * result is UNKNOWN, and valueOf throws IllegalArgumentException if the stored name matches no
     * constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            String statusName = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusName);
        }
        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = getStatus(context);
        return currentStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as both loading and saving (see isSaving), so a caller checking either also
     * sees an expansion in progress.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus currentStatus = getStatus(context);
        return currentStatus == PlaylistStatus.LOADING ||
               currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus currentStatus = getStatus(context);
        return currentStatus == PlaylistStatus.SAVING ||
               currentStatus == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread as each intent arrives, so a cancel takes effect at once even while
     * onHandleIntent is busy with an earlier intent; the cancel intent still goes to super, and
     * onHandleIntent matches none of its branches for it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Nothing in this class resets the flag, so any later LOAD or EXPAND handled by
                // this instance is reported as cancelled.
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A pending or running loader is cancelled unless a save is in progress, so a save is not
        // marked cancelled on destroy; the expander is cancelled whenever it is still pending or
        // running.
        if (status != PlaylistStatus.SAVING &&
                playlistFile != null &&
                (playlistFile.isPending() || playlistFile.isRunning())) {
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null &&
                (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A max age of 0 or less turns the age check in loadPlaylist off.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // A null filename reaches broadcastError as null, so that error broadcast has no
                // EXTRA_FILENAME; an empty one is sent as is.
                if (filename != null && !"".equals(filename)) {
                    Playlist result = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, so a playlist loaded just before
                    // a cancel is dropped and reported as an error with CANCELLED_LOADING.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (result != null) {
                        if (result != null) {
                            Intent notifIntent = new Intent();
                            notifIntent.setAction(ACTION_PLAYLIST_LOADED);
                            notifIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before AudioService.onPlaylistLoaded
                            // runs, so getCurrentPlaylist already returns the new playlist during
                            // that call.
                            currentPlaylist = result;
                            AudioService.onPlaylistLoaded(result);
                            notifIntent.putExtra(EXTRA_FILENAME, filename);
                            notifIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            broadcaster.sendBroadcast(notifIntent);
                        }
                    } else {
                        Intent notifIntent = new Intent();
                        notifIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        notifIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing was loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING as set in loadPlaylist.
                        notifIntent.putExtra(EXTRA_STATUS, status.name());
                        notifIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(notifIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds now; with no playlist or no filename
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String basePlaylistID = null;
                Playlist playlist = null;
                // The current playlist's id, name, folder, shuffle mode, repeat mode and expand
                // policy carry over to the expanded playlist.
                Playlist basePlaylist = currentPlaylist;
                if (basePlaylist != null) {
                    basePlaylistID = basePlaylist.id;
                    // Missing resource extras default to 0, which is not a resource id, so
                    // getStringArray below throws Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, and savePlaylist then reports ERROR_SAVING
                    // rather than saving.
                    boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before expansion started ends here with
                    // CANCELLED_EXPANDING, before any expander is created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else if (basePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
                            if (playlistExpander != null) {
                                String[] filenames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                playlistExpander.folder = basePlaylist.folder;
                                playlistExpander.shuffleMode = basePlaylist.shuffleMode;
                                playlistExpander.repeatMode = basePlaylist.repeatMode;
                                playlistExpander.expandPolicy = basePlaylist.expandPolicy;
                                playlist = playlistExpander.expand(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation wins over a result: if a cancel reached the expander, a
                    // playlist that was still built is discarded.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistID);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the expanded playlist, before currentPlaylist is
                        // replaced below.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent notifIntent = new Intent();
                            notifIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            notifIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            notifIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(notifIntent);
                        }
                        // savePlaylist moves the status on from EXPANDED to SAVING and then SAVED
                        // or ERROR_SAVING, after PLAYLIST_EXPANDED has been sent.
                        if (saveAfter) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, basePlaylistID);
                    }
                } else {
                    // With no current playlist to expand, the error broadcast has neither a
                    // filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
        }
    }

    /**
     * The field feeds EXTRA_STATUS in broadcasts and the onDestroy check; the preference makes the
     * same value visible to getStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS, status);
    }

    private void putStatus(final String name, final PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, value.name());
                // commit writes synchronously, so the status is stored before the worker thread
                // moves on and a later getStatus sees it.
                editor.commit();
            }
        }
    }

    /**
     * The new loader is kept in playlistFile so a cancel can reach it; returns the playlist only
     * when loading succeeds and the file passes the age check, otherwise null with STALE,
     * NOT_FOUND or ERROR_LOADING set, or with LOADING left in place after a cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // now is taken before load, so time spent loading does not count toward the file's
                // age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    // Only use the file if no max age is given or it is not older than maxAge
                    long age = now - playlistFile.timestamp;
                    // Example: with maxAge 60000 and a timestamp 30000 ms before now, age is 30000
                    // and the file is FRESH; at 90000 ms it is STALE, and a timestamp after now
                    // gives a negative age, which is STALE unless maxAge is 0 or less.
                    if (maxAge <= 0 || (age >= 0 && age <=maxAge)) {
                        result = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * A loader wrapping the playlist replaces playlistFile, so a cancel during the save targets
     * it; onDestroy leaves it alone while status is SAVING.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean ok = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, filename);
                ok = true;
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        // Any failure, including a null playlist or a null or empty filename, sets ERROR_SAVING
        // before broadcastError so the broadcast carries that status.
        if (!ok) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * EXTRA_STATUS is read from the status field, so each caller sets the status first; a null
     * filename or id is left out of the intent.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent notifIntent = new Intent();
        notifIntent.setAction(ACTION_ERROR);
        notifIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notifIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            notifIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            notifIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(notifIntent);
    }


    /**
     * Called only after save returned without an IOException and the status was set to SAVED.
     */
    private void broadcastSaved(final String filename) {
        Intent notifIntent = new Intent();
        notifIntent.setAction(ACTION_PLAYLIST_SAVED);
        notifIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notifIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(notifIntent);
    }

}

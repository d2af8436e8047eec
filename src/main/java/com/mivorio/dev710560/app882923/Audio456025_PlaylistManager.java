/*
 * Runs playlist load, expand, save and cancel requests one at a time on a worker thread, and keeps
 * the resulting playlist in a static field that receivers read through getCurrentPlaylist after a
 * local broadcast. Each state change goes through setStatus, which keeps it in a volatile field
 * and also commits it to private shared preferences, so the static isLoading, isExpanding and
 * isBusy helpers can query it from any context. onHandleIntent dispatches on the action to
 * loadPlaylist, an expander built from resource string arrays, or savePlaylist. onStartCommand
 * runs on the main thread and handles CANCEL by setting cancelled and cancelling whichever loader
 * or expander is held in the fields.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio456025_PlaylistManager extends IntentService {

    /**
     * Volatile because the worker thread replaces it on each load or save while onStartCommand and
     * onDestroy read it and set its state from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent; it is checked after a load finishes and before an expansion
     * starts.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives any one service instance; it is replaced only after a successful load
     * or expand, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Mirrors the last status passed to setStatus, and its name is sent as the STATUS extra in
     * error and not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio456025_PlaylistManager() {
        super("Audio456025_PlaylistManager");
    }

    /**
     * Sets a max age of 0, which turns off the staleness check in loadPlaylist because that check
     * needs a positive limit; without the extra, onHandleIntent would use a default of 86400000
     * ms.
     */
    static Intent createLoadIntent(Context context, String filename){
        Intent intent = new Intent("com.mivorio.dev710560.app882923.Audio456025.PlaylistManager.action.LOAD", null, context,
                Audio456025_PlaylistManager.class);
        intent
                .putExtra("com.mivorio.dev710560.app882923.PlaylistManager.extra.FILENAME", filename);
        intent
                .putExtra("com.mivorio.dev710560.app882923.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /* Returns a newly-loaded Playlist without updating the Main Thread's "current" Playlist */
    private Playlist loadPlaylist(String filename, long maxAgeMillisec) {
        // Returns null on cancel, failure, missing file or stale data, with the status set to
        // match, except that a cancel leaves the status untouched.
        Playlist playlist = null;
        // Kept in a field, not a local, so a CANCEL arriving on the main thread can mark this
        // loader as cancelled while load() is running.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the load, so the age is measured from the start of the
                // request and does not include the load time.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    // playlist has an error or was cancelled
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // just because you can load it fully and parse it doesn't mean you should
                    // use it !  Maybe it's stale
                    long age = now - loader.timestamp;
                    // Example: with maxAgeMillisec 86400000 and a loader timestamp two days old,
                    // age is 172800000, which exceeds the limit, so the result is STALE and null;
                    // a timestamp in the future gives a negative age and is also treated as stale.
                    if (maxAgeMillisec > 0 && (age < 0 || age > maxAgeMillisec)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            } catch (FileNotFoundException e) {
                // This handler must stay above the IOException one, because FileNotFoundException
                // is a subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads from the same preferences file and key that storeStatus writes, and gives UNKNOWN when
     * nothing has been stored yet; Enum.valueOf throws IllegalArgumentException if the stored name
     * is not a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings;
        settings = contextWrapper.getSharedPreferences("com.mivorio.dev710560.app882923.Audio456025.PlaylistManager", Context.MODE_PRIVATE);
        if (null != settings) {
            if (settings.contains("STATUS")) {
                String statusName = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    /**
     * Every action and broadcast string used in this class starts with this prefix.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev710560.app882923.Audio456025.PlaylistManager.";
    }

    // Store a Playlist in memory, assuming you've generated it another way.
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /* Store a Playlist, assuming you've generated it another way. */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;
        if ((null != playlist) && (null != filename) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the shared loader field here means a later CANCEL or onDestroy acts on the
            // save loader rather than on any earlier load.
            loader = new Playlist.PlaylistLoader(playlist);
            if (null == loader) return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                success = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Both copies are needed: broadcasts read the field, while the static helpers can only see the
     * persisted value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev710560.app882923.Audio456025.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev710560.app882923.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences settings;
        settings = getSharedPreferences("com.mivorio.dev710560.app882923.Audio456025.PlaylistManager", Context.MODE_PRIVATE);
        if (null != settings) {
            SharedPreferences.Editor editor = settings.edit();  // need editor
            if (null != editor) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so the new status is already stored before any
                // broadcast that follows setStatus is sent.
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is taken from the field, so callers must call setStatus before this method
     * for the broadcast to carry the right reason.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev710560.app882923.Audio456025.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev710560.app882923.PlaylistManager.extra.STATUS", status.name());
        if (null != filename) {
            broadcastIntent.putExtra("com.mivorio.dev710560.app882923.PlaylistManager.extra.FILENAME", filename);
        }
        if (null != playlistId) {
            broadcastIntent.putExtra("com.mivorio.dev710560.app882923.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        // Expanding counts as loading too
        PlaylistStatus stat = readStatus(contextWrapper);
        return ((stat == PlaylistStatus.LOADING) || (stat == PlaylistStatus.EXPANDING));
    }

    /**
     * Loading by itself does not count as busy; only saving and expanding do.
     */
    static boolean isBusy(ContextWrapper contextWrapper) {
        PlaylistStatus stat = readStatus(contextWrapper);
        return ((stat == PlaylistStatus.SAVING) || (stat == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Each broadcast method uses this manager, so none of them may run before onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left running so the file write is not abandoned halfway; the
        // expander is cancelled in every status.
        if (status != PlaylistStatus.SAVING) {
            if (null != loader) { // cancelled while saving is NOT okay
                if (loader.isRunning() || loader.isPending()) { // cancel current operation
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if ((null != expander) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic. So,
     * if this code takes a long time, it will hold up other requests to the
     * same IntentService, but it will not hold up anything else. When all
     * requests have been handled, the IntentService stops itself, so you should
     * not call {@link #stopSelf}.
     *
     * @param intent
     *            the value passed to
     *            {@link android.content.Context#startService(android.content.Intent)}
     *            .
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOADING is stored first so that isLoading reports true for the whole load.
            if ("com.mivorio.dev710560.app882923.Audio456025.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev710560.app882923.PlaylistManager.extra.FILENAME");
                // When the extra is missing, the default of 86400000 ms allows data up to one day
                // old.
                final long maxAge = intent.getLongExtra(
                        "com.mivorio.dev710560.app882923.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);

                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist loadedPlaylist = loadPlaylist(filename,
                            maxAge);
                    // Cancellation is checked after loadPlaylist returns, so even a load that
                    // completed is discarded and currentPlaylist keeps its old value.
                    if (cancelled
                            || ((loader != null) && loader.isCancelled())
                            || ((expander != null) && expander.isCancelled())) {
                        // the Playlist stays inaccessible, even if the load completed before the cancellation
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (null == loadedPlaylist) {
                        // The STATUS extra carries whatever status loadPlaylist left, such as
                        // NOT_FOUND, STALE or ERROR_LOADING, so receivers can tell these cases
                        // apart.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent
                                .setAction(("com.mivorio.dev710560.app882923.Audio456025.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"));
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.mivorio.dev710560.app882923.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.mivorio.dev710560.app882923.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager
                                .sendBroadcast(broadcastIntent);
                    } else {
                        if (loadedPlaylist != null) {
                            // Send this new Playlist to any Activities that may need it
                            Intent broadcastIntent = new Intent();
                            broadcastIntent
                                    .setAction(("com.mivorio.dev710560.app882923.Audio456025.PlaylistManager.broadcast.PLAYLIST_LOADED"));
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Receivers get the Playlist itself via getCurrentPlaylist().

                            // Do NOT replace the "current" Playlist if loading failed!
                            Audio456025_PlaylistManager.currentPlaylist = loadedPlaylist;
                            // hand the freshly loaded playlist to the audio service
                            AudioService.onPlaylistLoaded(loadedPlaylist);

                            // The filename and the playlist id let receivers match this broadcast
                            // to their request before they call getCurrentPlaylist.
                            broadcastIntent.putExtra("com.mivorio.dev710560.app882923.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("com.mivorio.dev710560.app882923.PlaylistManager.extra.PLAYLIST_ID",
                                    loadedPlaylist.id);

                            broadcastManager
                                    .sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if ("com.mivorio.dev710560.app882923.Audio456025.PlaylistManager.action.EXPAND".equals(action)) {
                // Expansion works on the current playlist using four string-array resource ids
                // from the extras. If there is no current playlist, no expander is built and the
                // request ends as ERROR_EXPANDING with a null playlist id.
                setStatus(PlaylistStatus.EXPANDING);
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                String saveFileName = "";
                boolean saveAfterExpanding = false;
                // Taken as a snapshot, so this expansion keeps working on the same playlist even
                // if the static field is replaced.
                Playlist partialPlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                String partialPlaylistId = null;
                if (partialPlaylist != null) {
                    filesResId = intent.getIntExtra("com.mivorio.dev710560.app882923.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResId = intent.getIntExtra("com.mivorio.dev710560.app882923.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionsResId = intent.getIntExtra(
                            "com.mivorio.dev710560.app882923.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypesResId = intent.getIntExtra(
                            "com.mivorio.dev710560.app882923.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    saveFileName = intent
                            .getStringExtra("com.mivorio.dev710560.app882923.PlaylistManager.extra.FILENAME");
                    // Saving needs both the flag and a filename that is not empty; a null filename
                    // passes this test, and savePlaylist then reports ERROR_SAVING.
                    saveAfterExpanding = (!"".equals(saveFileName) && (intent
                            .getBooleanExtra(
                                    "com.mivorio.dev710560.app882923.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)));

                    partialPlaylistId = partialPlaylist.id;
                    // Checked before any resources are read, so a cancel that has already arrived
                    // skips the expansion and returns early.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, partialPlaylist.id);
                        return;
                    } else {
                        if (partialPlaylist != null) {
                            Resources r = getResources();
                            if (r != null) {
                                // Stored in the field so onStartCommand or onDestroy can cancel it
                                // while expand() runs.
                                expander = new Playlist.PlaylistExpander(partialPlaylist.id,
                                        partialPlaylist.name);
                                if (expander != null) {
                                    String[] files = null;
                                    String[] titles = null;
                                    String[] descriptions = null;
                                    String[] trackTypes = null;
                                    // Each id must name an existing string-array resource;
                                    // getStringArray throws Resources.NotFoundException for any id
                                    // it cannot find.
                                    files = r
                                            .getStringArray(filesResId);
                                    titles = r
                                            .getStringArray(titlesResId);
                                    descriptions = r
                                            .getStringArray(descriptionsResId);
                                    trackTypes = r
                                            .getStringArray(trackTypesResId);
                                    // The playback settings are copied from the partial playlist
                                    // so the built playlist keeps its folder, shuffle, repeat and
                                    // expand policy.
                                    expander.folder = partialPlaylist.folder;
                                    expander.shuffleMode = partialPlaylist.shuffleMode;
                                    expander.repeatMode = partialPlaylist.repeatMode;
                                    expander.expandPolicy = partialPlaylist.expandPolicy;
                                    expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                }
                if ((partialPlaylist != null) && (expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, partialPlaylistId);
                } else if (null == expandedPlaylist) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, partialPlaylistId);
                } else {
                    // The status is set before the broadcast so that, by the time receivers see
                    // PLAYLIST_EXPANDED, isExpanding and isBusy already return false.
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        // Send this new Playlist to any Activities that may need it
                        Intent broadcastIntent = new Intent();
                        broadcastIntent
                                .setAction(("com.mivorio.dev710560.app882923.Audio456025.PlaylistManager.broadcast.PLAYLIST_EXPANDED"));
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Receivers get the Playlist itself via getCurrentPlaylist().

                        Audio456025_PlaylistManager.currentPlaylist = expandedPlaylist;

                        broadcastIntent.putExtra("com.mivorio.dev710560.app882923.PlaylistManager.extra.PLAYLIST_ID",
                                expandedPlaylist.id);

                        broadcastManager
                                .sendBroadcast(broadcastIntent);
                    }
                    // The save runs only after the expanded broadcast, so the status moves from
                    // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, saveFileName);
                    }
                }
            } else if ("com.mivorio.dev710560.app882923.Audio456025.PlaylistManager.action.SAVE".equals(action)) {
                // Saves the static current playlist; if there is none, savePlaylist reports
                // ERROR_SAVING and sends an error broadcast.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.mivorio.dev710560.app882923.PlaylistManager.extra.FILENAME");
                savePlaylist(Audio456025_PlaylistManager.currentPlaylist, filename);
            } else if ("com.mivorio.dev710560.app882923.Audio456025.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand()
            }
        }
    }

    /*  onStartCommand()
    *
    * This can execute concurrently with onHandleIntent()
    * */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The CANCEL intent is still passed to super, which queues it for onHandleIntent, where
        // that branch does nothing. stopSelf then ends the service, which leads to onDestroy.
        if (intent != null) {
            // Once set, cancelled is never reset to false.
            if ("com.mivorio.dev710560.app882923.Audio456025.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                cancelled = true;
                if (null != loader) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (null != expander) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

}

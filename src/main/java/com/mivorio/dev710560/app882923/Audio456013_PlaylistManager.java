/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * records each step's status in shared preferences and reports outcomes through local broadcasts.
 * onHandleIntent dispatches on the intent action. A load reads a file through a PlaylistLoader
 * and, if the file is recent enough, makes it the static current playlist. An expand builds a new
 * playlist from the current one plus four string-array resources, and a save writes the current
 * playlist to a file. Cancel requests are caught on the main thread in onStartCommand, which sets
 * a volatile flag and cancels the live loader or expander; the worker checks both after each step.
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
 * An {@link IntentService} subclass that loads, expands and saves playlists on a separate handler thread
 * and reports the results through local broadcasts.
 */
public class Audio456013_PlaylistManager extends IntentService {

    /**
     * Action strings that select a branch of onHandleIntent. CANCEL is acted on in onStartCommand
     * instead.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev710560.app882923.Audio456013.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev710560.app882923.Audio456013.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev710560.app882923.Audio456013.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.mivorio.dev710560.app882923.Audio456013.PlaylistManager.action.EXPAND";

    /**
     * Broadcast actions sent through the LocalBroadcastManager, so only receivers in this process
     * get them.
     */
    private static final String BROADCAST_ERROR = "com.mivorio.dev710560.app882923.Audio456013.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev710560.app882923.Audio456013.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev710560.app882923.Audio456013.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev710560.app882923.Audio456013.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev710560.app882923.Audio456013.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String EXTRA_FILENAME = "com.mivorio.dev710560.app882923.PlaylistManager.extra.FILENAME";
    /**
     * When this extra is absent from a load intent, onHandleIntent falls back to one day
     * (24*60*60*1000 = 86,400,000 ms).
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app882923.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Resource ids of the string arrays passed to the expander. Each is read with a default of 0
     * when the extra is absent.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app882923.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app882923.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app882923.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app882923.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Asks the expand branch to save the new playlist afterwards. It is ignored when the filename
     * extra is an empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app882923.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Extras put on outgoing broadcasts: the status enum's name and the playlist id.
     */
    private static final String EXTRA_STATUS = "com.mivorio.dev710560.app882923.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app882923.PlaylistManager.extra.PLAYLIST_ID";

    private static final String SHARED_PREFS_NAME = "com.mivorio.dev710560.app882923.Audio456013.PlaylistManager";// Define a shared preferences name for this service
    private static final String SHARED_PREF_KEY_STATUS = "STATUS";// Key to save/retrieve status using the shared preferences

    /**
     * Last status given to setStatus. It is mirrored into shared preferences so the static helpers
     * can read it without an instance. It is volatile because onDestroy reads it on the main
     * thread while the worker writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Assigned in onCreate. Every broadcast helper uses it, so they depend on onCreate having run
     * first.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * These are volatile because onStartCommand and onDestroy cancel them on the main thread while
     * the worker thread uses them. Each load or save replaces the loader, and each expand replaces
     * the expander.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Static, so the playlist outlives this service instance. Successful loads and expands replace
     * it, and it is the source for expand and save.
     */
    private static Playlist currentPlaylist;

    /**
     * Set by a cancel request. Nothing in this class sets it back to false, so it stays set for
     * the rest of this instance's life.
     */
    private volatile boolean cancelled;

    public Audio456013_PlaylistManager() {
        // The name passed to super names the worker thread.
        super("Audio456013_PlaylistManager");
    }

    /**
     * Creates an {@link Intent Intent} that asks this service to load the given playlist file, regardless of its age.
     * <p/>
     * When the load operation has completed, the service broadcasts one of the following actions:
     * <ul>
     * <li>
     * {@link #BROADCAST_PLAYLIST_LOADED PlaylistManager.PLAYLIST_LOADED}, if the playlist was loaded. The playlist's id is sent as
     * {@link #EXTRA_PLAYLIST_ID extra} data.
     * </li>
     * <li>
     * {@link #BROADCAST_PLAYLIST_NOT_LOADED PlaylistManager.PLAYLIST_NOT_LOADED}, if the file could not be used.
     * </li>
     * <li>
     * {@link #BROADCAST_ERROR PlaylistManager.ERROR}, if the file name was missing or the load was cancelled.
     * </li>
     * </ul>
     *
     * @see #loadPlaylist(String, long)
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audio456013_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist skip the age check, unlike the one-day default used
        // when the extra is absent.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Loads a playlist file and returns its content as a {@link Playlist Playlist}.
     *
     * @param filename       The playlist file to load.
     * @param maxAgeMillisec If the file is older than the number of milliseconds specified by this parameter, the file won't be used. If this is zero, the age is ignored.
     * @return A {@link Playlist Playlist} object with the content of the file. If an error occured while loading, or the loaded file is too old, {@code null} will be returned instead.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisec) {
        Playlist playlist = null;

        // A new loader is made for each call and stored in the field, so a cancel arriving on the
        // main thread can mark it cancelled mid-load.
        this.playlistLoader = new Playlist.PlaylistLoader();
        if (this.playlistLoader == null)
            return playlist;

        long now;

        try {
            // The time is taken before loading, so the age is measured from the start of the load.
            now = System.currentTimeMillis();
            this.playlistLoader.load(this, filename);
            // A cancelled load returns null without changing the status. LOADING stays, and
            // onHandleIntent then sees the cancelled loader and reports CANCELLED_LOADING.
            if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                if (playlistLoader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }

            // Example: maxAge 86,400,000 and a timestamp 90,000,000 ms before now gives age
            // 90,000,000, which is greater, so STALE and null. A negative age (timestamp in the
            // future) also counts as stale.
            long age = now - playlistLoader.timestamp;
            if (maxAgeMillisec > 0 && (age < 0 || age > maxAgeMillisec)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }

            playlist = this.playlistLoader.getPlaylist(this);

            setStatus(PlaylistStatus.FRESH);
        } catch (FileNotFoundException e) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Reads the persisted status rather than the instance field, so callers holding only a context
     * can query it. Returns UNKNOWN when no status has been written yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus defValue = PlaylistStatus.UNKNOWN;

        SharedPreferences sp = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (sp == null)
            return defValue;

        if (!sp.contains(SHARED_PREF_KEY_STATUS))
            return defValue;

        String defStrValue = defValue.name();
        String strValue = sp.getString(SHARED_PREF_KEY_STATUS, defStrValue);
        // valueOf throws IllegalArgumentException for a string that is not a constant name.
        // setStatus always stores name(), so its values round-trip.
        PlaylistStatus status = PlaylistStatus.valueOf(strValue);

        return status;
    }

    public static String getActionPrefix() {
        // Removes the trailing "action.LOAD" from the load action, leaving the shared prefix that
        // ends in "PlaylistManager.".
        return ACTION_LOAD.substring(0, ACTION_LOAD.length() - "action.LOAD".length());
    }

    /**
     * Sets the playlist held by this service.
     * @param playlist The Playlist object to hold as the current playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // The playlist set here is the one the save action writes and the expand action builds
        // from.
        Audio456013_PlaylistManager.currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Null or empty inputs are reported as ERROR_SAVING with an error broadcast before any
        // loader is created.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field, so a later onDestroy inspects this save loader rather than an
        // earlier load loader.
        this.playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (this.playlistLoader == null)
            return;

        try {
            this.playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
            // Success returns here, so the code below runs only after an IOException.
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        // The field is set before the preferences write. Broadcast helpers read the field, so
        // callers set the status before broadcasting.
        this.status = status;

        saveStatus(SHARED_PREF_KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(i);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        // We need an editor object to make preference changes.
        SharedPreferences sp = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (sp == null)
            return;

        SharedPreferences.Editor editor = sp.edit();
        if (editor == null)
            return;

        editor.putString(key, status.name());

        // commit writes synchronously on the worker thread, so readStatus sees the new value once
        // this returns.
        editor.commit();
    }

    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status name so receivers can tell which kind of error occurred. The
        // filename and id are added only when non-null.
        i.putExtra(EXTRA_STATUS, this.status.name());

        if (filename != null)
            i.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(i);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks use the persisted status. EXPANDING counts as expanding, loading and saving.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        if (status == PlaylistStatus.EXPANDING)
            return true;

        return false;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
            return true;

        return false;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        // SAVED and ERROR_SAVING give false. EXPANDING gives true even when no save will follow.
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
            return true;

        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created before any intent is handled, so the broadcast helpers can use it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is validated, so an empty name moves
                // straight from LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist newPlaylist = this.loadPlaylist(filename, maxAgeInMillisecs);

                // This is checked after loading, so a cancel that arrived during the load
                // overrides both success and failure. The expander check also catches a cancel
                // left over from an earlier expand in this instance.
                if (this.cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // A null result covers stale, not-found and failed loads. The not-loaded broadcast
                // carries the status that tells these apart.
                if (newPlaylist != null)
                    broadcastPlaylistLoaded(filename, newPlaylist);
                else
                    broadcastPlaylistNotLoaded(filename);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion starts from the static current playlist, so a load or
                // setCurrentPlaylist must come first; otherwise the result is ERROR_EXPANDING.
                Playlist basePlaylist = Audio456013_PlaylistManager.currentPlaylist;
                String playlistId = null;
                if (basePlaylist != null)
                    playlistId = basePlaylist.id;
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final int tempFileArrayID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesArrayID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsArrayID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesArrayID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Example: filename null with the flag true gives !"".equals(null) == true, so a
                // save is attempted and savePlaylist reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist newPlaylist = null;

                // A cancel received before expansion starts aborts without building anything.
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylist.id);
                    return;
                } else {
                    if (basePlaylist != null) {
                        Resources res = this.getResources();
                        if (res != null) {
                            this.playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
                            if (this.playlistExpander != null) {
                                String[] tempFilesArray = res.getStringArray(tempFileArrayID);
                                String[] titles = res.getStringArray(titlesArrayID);
                                String[] descriptions = res.getStringArray(descriptionsArrayID);
                                String[] trackTypes = res.getStringArray(trackTypesArrayID);

                                // The expanded playlist keeps the base playlist's folder, shuffle,
                                // repeat and expand settings.
                                this.playlistExpander.folder = basePlaylist.folder;
                                this.playlistExpander.shuffleMode = basePlaylist.shuffleMode;
                                this.playlistExpander.repeatMode = basePlaylist.repeatMode;
                                this.playlistExpander.expandPolicy = basePlaylist.expandPolicy;

                                newPlaylist = this.playlistExpander.expand(tempFilesArray, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }

                // Checked before the success path, so the result of a cancelled expander is never
                // used or broadcast.
                if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is passed the expanded playlist, and is called before
                    // broadcastExpanded replaces the current playlist.
                    AudioService.onPlaylistExpanded(newPlaylist);

                    // Order matters: AudioService gets the new playlist first, then
                    // broadcastExpanded replaces the current playlist, then the optional save
                    // writes it.
                    if (newPlaylist != null)
                        broadcastExpanded(basePlaylist, newPlaylist);

                    // savePlaylist overwrites EXPANDED with SAVING, then SAVED or ERROR_SAVING,
                    // and sends its own broadcast after the expanded one.
                    if (saveAfterExpanding)
                        savePlaylist(newPlaylist, filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves the static current playlist. The save intent carries only the filename.
                Playlist currentPlaylist = Audio456013_PlaylistManager.getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    private void broadcastPlaylistLoaded(final String filename, final Playlist newPlaylist) {
        if (newPlaylist != null) {
            Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_LOADED);
            i.addCategory(Intent.CATEGORY_DEFAULT);

            // The current playlist and AudioService are updated before the broadcast, so receivers
            // calling getCurrentPlaylist see the new playlist.
            Audio456013_PlaylistManager.currentPlaylist = newPlaylist;
            AudioService.onPlaylistLoaded(newPlaylist);

            i.putExtra(EXTRA_FILENAME, filename);
            i.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

            broadcastManager.sendBroadcast(i);
        }
    }

    private void broadcastExpanded(final Playlist basePlaylist, final Playlist newPlaylist) {
        if (newPlaylist != null) {
            Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
            i.addCategory(Intent.CATEGORY_DEFAULT);

            // Replaced before sending, so receivers reading getCurrentPlaylist get the expanded
            // playlist.
            Audio456013_PlaylistManager.currentPlaylist = newPlaylist;

            i.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

            broadcastManager.sendBroadcast(i);
        }
    }

    private void broadcastPlaylistNotLoaded(final String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
        i.putExtra(EXTRA_STATUS, this.status.name());
        i.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(i);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // takes effect while the worker is still busy with earlier work.
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;

                if (this.playlistLoader != null)
                    this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                if (playlistExpander != null)
                    playlistExpander.cancel();

                // Requests the service stop. onDestroy then cancels any loader or expander that is
                // still running or pending.
                stopSelf();
            }
        }
        // super queues every intent, cancel included, for onHandleIntent, where a cancel does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A running or pending loader is cancelled unless the status is SAVING, so a save in
        // progress is not marked cancelled.
        if (status != PlaylistStatus.SAVING && this.playlistLoader != null && (this.playlistLoader.isRunning() || this.playlistLoader.isPending())) {
            this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // The expander is cancelled whenever it is running or pending, whatever the status.
        if (playlistExpander != null && (this.playlistExpander.isRunning() || this.playlistExpander.isPending()))
            playlistExpander.cancel();

        super.onDestroy();
    }
}

/*
 * An IntentService that loads a playlist file, expands the current playlist from string-array
 * resources, and saves it, all on its worker thread. It reports each step both as a status kept in
 * private SharedPreferences and as local broadcasts. A static current playlist is the shared
 * state: LOAD sets it, EXPAND reads and replaces it, and SAVE writes it out, so EXPAND and SAVE
 * need a prior LOAD or setCurrentPlaylist. CANCEL is handled in onStartCommand on the main thread,
 * which is why the cancel flag and the active loader and expander are volatile. Static readers let
 * other components query the persisted status.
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

public class Audio456007_PlaylistManager extends IntentService {
    public Audio456007_PlaylistManager() {
        super("Audio456007_PlaylistManager");
        // The in-memory status starts as UNKNOWN, but the persisted value stays untouched until
        // the first setStatus.
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * This field is static, so it outlives a single intent and service instance within the
     * process; setCurrentPlaylist and getCurrentPlaylist read and write the same field.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * It is written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread; once set, it stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status;
    /**
     * The active loader and expander are kept here so that onStartCommand and onDestroy can cancel
     * them while they run.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, whereas an intent without this
     * extra gets the 24-hour default.
     */
    static Intent createLoadIntent(final Context context, final String str) {
        final Intent intent = new Intent("com.mivorio.dev710560.app882923.Audio456007.PlaylistManager.action.LOAD", null, context, Audio456007_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app882923.PlaylistManager.extra.FILENAME", str);
        intent.putExtra("com.mivorio.dev710560.app882923.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null on a cancelled or failed load, a stale or missing file, or an I/O error. A
     * cancelled load leaves the status at LOADING, a failed one sets ERROR_LOADING. Only success
     * sets FRESH.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
        this.playlistFile = new Playlist.PlaylistLoader();
        if (this.playlistFile == null) {
            return null;
        }
        try {
            // The time is taken before loading, so the age is measured from the start of the load.
            final long currentTimeMillis = System.currentTimeMillis();
            this.playlistFile.load(this, fileName);
            if (this.playlistFile.isCancelled() || this.playlistFile.hasFailed()) {
                if (this.playlistFile.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            // The age is the gap between now and the file's timestamp. For example, with a
            // timestamp one hour old, age is 3,600,000, which the 86,400,000 default accepts.
            final long age = currentTimeMillis - this.playlistFile.timestamp;
            Playlist playlist;
            // A positive maximum age rejects files older than that or dated in the future
            if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                this.setStatus(PlaylistStatus.STALE);
                playlist = null;
            }
            else {
                playlist = this.playlistFile.getPlaylist(this);
                this.setStatus(PlaylistStatus.FRESH);
            }
            return playlist;
        }
        catch (FileNotFoundException e) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        }
        catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }
    }

    /**
     * This reads the persisted status, not this instance's field, so it works from any context. A
     * stored string that is not a PlaylistStatus name makes valueOf throw.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev710560.app882923.Audio456007.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * The action and broadcast names here start with this prefix, but the extra keys use a shorter
     * one without the Audio456007 part.
     */
    public static String getPrefix() {
        return "com.mivorio.dev710560.app882923.Audio456007.PlaylistManager.";
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        Audio456007_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty file name, or an IOException all fall through to
     * ERROR_SAVING and an error broadcast. Only a completed save returns early with SAVED and
     * PLAYLIST_SAVED.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if (playlist != null && fileName != null) {
            if (!"".equals(fileName)) {
                this.setStatus(PlaylistStatus.SAVING);
                this.playlistFile = new Playlist.PlaylistLoader(playlist);
                if (this.playlistFile == null) {
                    return;
                }
                try {
                    this.playlistFile.save(this, fileName);
                    this.setStatus(PlaylistStatus.SAVED);
                    this.sendPlaylistSaved(fileName);
                    return;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.sendError(fileName, null);
    }

    /**
     * Keeps the field and the persisted copy in step; the field is what the STATUS extra in the
     * broadcasts reports.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        this.writeStatus("STATUS", status);
    }

    private void sendPlaylistSaved(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev710560.app882923.Audio456007.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev710560.app882923.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so readStatus already sees the new value when the broadcast
     * that usually follows arrives.
     */
    private void writeStatus(final String key, final PlaylistStatus playlistStatus) {
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev710560.app882923.Audio456007.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(key, playlistStatus.name());
                edit.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the current field, so callers set the status before calling
     * this.
     */
    private void sendError(final String fileName, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev710560.app882923.Audio456007.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev710560.app882923.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.mivorio.dev710560.app882923.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev710560.app882923.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return Audio456007_PlaylistManager.currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Like the other checks, this reads the persisted status, so it answers even when no service
     * instance is running.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The send methods use broadcastManager, which is only set here, so nothing is sent before
        // onCreate.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is still pending or running is marked cancelled unless the status is
        // SAVING; a running expander is cancelled in any case.
        if (this.status != PlaylistStatus.SAVING && this.playlistFile != null && (this.playlistFile.isPending() || this.playlistFile.isRunning())) {
            this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev710560.app882923.Audio456007.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is set before the file name is checked, so a missing name moves LOADING
                // to ERROR_LOADING.
                this.setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra("com.mivorio.dev710560.app882923.PlaylistManager.extra.FILENAME");
                // The default of 24*60*60*1000 = 86,400,000 ms applies only when the intent
                // carries no max-age extra.
                final long maxAge = intent.getLongExtra("com.mivorio.dev710560.app882923.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * (60L * (60L * 1000L)));
                if (fileName != null && !"".equals(fileName)) {
                    final Playlist playlist = this.loadPlaylist(fileName, maxAge);
                    // The load counts as cancelled if the service flag is set, the loader was
                    // cancelled, or an expander exists and is cancelled; any of these gives
                    // CANCELLED_LOADING and an error broadcast.
                    if (!this.cancelled && (this.playlistFile == null || !this.playlistFile.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent loadedIntent = new Intent();
                                loadedIntent.setAction("com.mivorio.dev710560.app882923.Audio456007.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                loadedIntent.addCategory("android.intent.category.DEFAULT");
                                // The static playlist is replaced before AudioService is told and
                                // the broadcast is sent, so listeners calling getCurrentPlaylist
                                // see the new one.
                                Audio456007_PlaylistManager.currentPlaylist = playlist;
                                AudioService.onPlaylistLoaded(playlist);
                                loadedIntent.putExtra("com.mivorio.dev710560.app882923.PlaylistManager.extra.FILENAME", fileName);
                                loadedIntent.putExtra("com.mivorio.dev710560.app882923.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                this.broadcastManager.sendBroadcast(loadedIntent);
                            }
                            return;
                        }
                        // A null result that was not cancelled reports PLAYLIST_NOT_LOADED with
                        // whatever status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.mivorio.dev710560.app882923.Audio456007.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                        notLoadedIntent.putExtra("com.mivorio.dev710560.app882923.PlaylistManager.extra.STATUS", this.status.name());
                        notLoadedIntent.putExtra("com.mivorio.dev710560.app882923.PlaylistManager.extra.FILENAME", fileName);
                        this.broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                    else {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.sendError(fileName, null);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.sendError(fileName, null);
                }
            }
            else {
                if ("com.mivorio.dev710560.app882923.Audio456007.PlaylistManager.action.EXPAND".equals(action)) {
                    // EXPAND works on the static current playlist; without one it reports
                    // ERROR_EXPANDING with no playlist id.
                    this.setStatus(PlaylistStatus.EXPANDING);
                    final Playlist currentPlaylist = Audio456007_PlaylistManager.currentPlaylist;
                    Playlist expandAndSort = null;
                    if (currentPlaylist != null) {
                        final String playlistId = currentPlaylist.id;
                        // An absent resource id extra yields 0, and getStringArray throws
                        // Resources.NotFoundException for an id that does not exist.
                        final int filesResId = intent.getIntExtra("com.mivorio.dev710560.app882923.PlaylistManager.extra.FILES_RES_ID", 0);
                        final int titlesResId = intent.getIntExtra("com.mivorio.dev710560.app882923.PlaylistManager.extra.TITLES_RES_ID", 0);
                        final int descriptionsResId = intent.getIntExtra("com.mivorio.dev710560.app882923.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                        final int trackTypesResId = intent.getIntExtra("com.mivorio.dev710560.app882923.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                        final String fileName = intent.getStringExtra("com.mivorio.dev710560.app882923.PlaylistManager.extra.FILENAME");
                        // An empty file name disables the later save. A null name with the flag
                        // set still passes here, and savePlaylist then reports ERROR_SAVING.
                        final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.mivorio.dev710560.app882923.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                        // Cancellation is checked before any expander is built, so a service
                        // cancelled earlier does no expansion work.
                        if (this.cancelled) {
                            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            this.sendError(null, currentPlaylist.id);
                            return;
                        }
                        else if (currentPlaylist != null) {
                            final Resources resources = this.getResources();
                            if (resources != null) {
                                // The new expander copies the folder, shuffle and repeat modes,
                                // and expand policy from the current playlist; expand fills in the
                                // tracks and build returns the new playlist.
                                this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                                if (this.expander != null) {
                                    final String[] files = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    final Playlist.PlaylistExpander expander = this.expander;
                                    expander.folder = currentPlaylist.folder;
                                    expander.shuffleMode = currentPlaylist.shuffleMode;
                                    expander.repeatMode = currentPlaylist.repeatMode;
                                    expander.expandPolicy = currentPlaylist.expandPolicy;
                                    expandAndSort = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                        // Cancellation is checked again after building; a cancelled expander's
                        // result is discarded.
                        if (this.expander != null && this.expander.isCancelled()) {
                            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            this.sendError(null, playlistId);
                            return;
                        }
                        // On success the status becomes EXPANDED and AudioService is notified
                        // before the static playlist is replaced and PLAYLIST_EXPANDED is
                        // broadcast.
                        if (expandAndSort != null) {
                            this.setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expandAndSort);
                            if (expandAndSort != null) {
                                final Intent expandedIntent = new Intent();
                                expandedIntent.setAction("com.mivorio.dev710560.app882923.Audio456007.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                expandedIntent.addCategory("android.intent.category.DEFAULT");
                                Audio456007_PlaylistManager.currentPlaylist = expandAndSort;
                                expandedIntent.putExtra("com.mivorio.dev710560.app882923.PlaylistManager.extra.PLAYLIST_ID", expandAndSort.id);
                                this.broadcastManager.sendBroadcast(expandedIntent);
                            }
                            // The optional save runs after the broadcast, so the status then moves
                            // on to SAVING and then SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                this.savePlaylist(expandAndSort, fileName);
                            }
                            return;
                        }
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.sendError(null, playlistId);
                    }
                    else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.sendError(null, null);
                    }
                }
                else if ("com.mivorio.dev710560.app882923.Audio456007.PlaylistManager.action.SAVE".equals(action)) {
                    // SAVE writes whatever playlist is current; if there is none, savePlaylist
                    // reports ERROR_SAVING. A CANCEL reaching onHandleIntent does nothing, since
                    // onStartCommand has already acted on it.
                    this.setStatus(PlaylistStatus.SAVING);
                    this.savePlaylist(Audio456007_PlaylistManager.currentPlaylist, intent.getStringExtra("com.mivorio.dev710560.app882923.PlaylistManager.extra.FILENAME"));
                }
                else {
                    "com.mivorio.dev710560.app882923.Audio456007.PlaylistManager.action.CANCEL".equals(action);
                }
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // onStartCommand runs on the main thread as soon as the intent arrives, so CANCEL takes
        // effect while an earlier intent is still being handled on the worker thread. stopSelf
        // then ends the service, and onDestroy repeats the cancellation.
        if (intent != null && "com.mivorio.dev710560.app882923.Audio456007.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistFile != null) {
                // The loader is cancelled by setting its state directly, which loadPlaylist then
                // observes through isCancelled.
                this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}

/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Every status change is also written to shared
 * preferences, so other components can poll it through the static getStatus and is* helpers
 * without binding to the service. A load stores its result as the static current playlist and
 * notifies AudioService. An expand rebuilds that playlist from four string-array resources and can
 * then save it, and a save writes the current playlist to a file. A cancel intent is acted on in
 * onStartCommand on the main thread, which sets a flag and cancels any live loader or expander;
 * the worker checks these after each long step.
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
 * An {@link android.app.IntentService} subclass for handling
 * playlists in the background on a single additional thread.
 * <p/>
 *
 * Though the service runs in the background, it also broadcasts intents for things like
 * playlist loaded / playlist saved. And if you start it with the cancel action, it will
 * stop despite running on a background thread.
 */
public class Audio456011_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives any one service instance and is shared with callers. It is set after
	 * a successful load or expand, read as the input to expand and save, and can be replaced from
	 * outside through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Name of the private preferences file that holds the persisted status. getPrefix also exposes
	 * it with a trailing dot.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev710560.app882923.Audio456011.PlaylistManager";

	private static final String ACTION_LOAD
		= "com.mivorio.dev710560.app882923.Audio456011.PlaylistManager.action.LOAD";

	private static final String ACTION_EXPAND
		= "com.mivorio.dev710560.app882923.Audio456011.PlaylistManager.action.EXPAND";

	private static final String ACTION_SAVE
		= "com.mivorio.dev710560.app882923.Audio456011.PlaylistManager.action.SAVE";

	private static final String ACTION_CANCEL
		= "com.mivorio.dev710560.app882923.Audio456011.PlaylistManager.action.CANCEL";

	private static final String ACTION_PLAYLIST_LOADED
		= "com.mivorio.dev710560.app882923.Audio456011.PlaylistManager.broadcast.PLAYLIST_LOADED";

	private static final String ACTION_PLAYLIST_NOT_LOADED
		= "com.mivorio.dev710560.app882923.Audio456011.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	private static final String ACTION_PLAYLIST_SAVED
		= "com.mivorio.dev710560.app882923.Audio456011.PlaylistManager.broadcast.PLAYLIST_SAVED";

	private static final String ACTION_PLAYLIST_EXPANDED
		= "com.mivorio.dev710560.app882923.Audio456011.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	private static final String ACTION_ERROR
		= "com.mivorio.dev710560.app882923.Audio456011.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME
		= "com.mivorio.dev710560.app882923.PlaylistManager.extra.FILENAME";

	private static final String EXTRA_MAX_AGE_MILLISECS
		= "com.mivorio.dev710560.app882923.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_PLAYLIST_ID
		= "com.mivorio.dev710560.app882923.PlaylistManager.extra.PLAYLIST_ID";

	private static final String EXTRA_STATUS
		= "com.mivorio.dev710560.app882923.PlaylistManager.extra.STATUS";

	private static final String EXTRA_FILES_RES_ID
		= "com.mivorio.dev710560.app882923.PlaylistManager.extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID
		= "com.mivorio.dev710560.app882923.PlaylistManager.extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID
		= "com.mivorio.dev710560.app882923.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID
		= "com.mivorio.dev710560.app882923.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING
		= "com.mivorio.dev710560.app882923.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Key under which the status enum name is stored in the preferences file.
	 */
	private static final String KEY_STATUS = "STATUS";

	/**
	 * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
	 * on the worker thread.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because they are replaced on the worker thread but cancelled from the main thread
	 * in onStartCommand and onDestroy.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Holds the last value passed to setStatus; error and not-loaded broadcasts copy its name into
	 * EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


	public Audio456011_PlaylistManager() {
		super("Audio456011_PlaylistManager");
	}


	/**
	 * Creates an intent that makes this service load the given playlist file.
	 *
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {

		Intent intent = new Intent(ACTION_LOAD, null, context,
			Audio456011_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist. The one-day default in
		// onHandleIntent applies only when this extra is missing.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;

	}

	/**
	 * Returns the loaded playlist, or null for any failure, staleness or cancellation, with the
	 * reason left in the status.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {

		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		if (loader == null)
			return null;

		try {

			// Taken before the load, so the file's timestamp is compared with the time the request
			// started.
			long nowMillis = System.currentTimeMillis();

			loader.load(this, filename);

			// A failed load is marked ERROR_LOADING. A cancelled one returns null without setting a
			// status, and onHandleIntent reports it.
			if (loader.hasFailed())
				setStatus(PlaylistStatus.ERROR_LOADING);

			if (loader.isCancelled() || loader.hasFailed())
				return playlist;

			long age = nowMillis - loader.timestamp;

			// Example: with maxAge 86,400,000 (one day) and a timestamp 90,000,000 ms before now,
			// age exceeds maxAge, so the playlist is marked STALE and null is returned. A
			// timestamp later than now gives a negative age and is also treated as stale.
			if (maxAge > 0 && (age < 0 || age > maxAge)) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}

			playlist = loader.getPlaylist(this);

			setStatus(PlaylistStatus.FRESH);

		}

		catch (FileNotFoundException e) {

			// This catch must stay ahead of the IOException one, because FileNotFoundException is
			// a subclass and would otherwise be reported as ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);

		}

		catch (IOException e) {

			e.printStackTrace();

			setStatus(PlaylistStatus.ERROR_LOADING);

		}

		return playlist;

	}

	/**
	 * Reads the persisted status, so it works from any context even when the service is not
	 * running. It returns UNKNOWN if nothing has been stored yet.
	 */
	static PlaylistStatus getStatus (ContextWrapper context) {

		PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs
			= context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains(KEY_STATUS))
			savedStatus = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS,
				PlaylistStatus.UNKNOWN.name()));

		return savedStatus;

	}

	public static String getPrefix () {
		return PREFS_NAME + ".";
	}

	static void setCurrentPlaylist (Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
	 * broadcast. Otherwise the status moves from SAVING to SAVED or ERROR_SAVING. While the status
	 * is SAVING, onDestroy leaves the loader running.
	 */
	private void savePlaylist (Playlist playlist, String filename) {

		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		loader = new Playlist.PlaylistLoader(playlist);

		if (loader == null) return;

		try {

			loader.save(this, filename);

			setStatus(PlaylistStatus.SAVED);

			broadcastSaved(filename);

		}

		catch (IOException e) {

			e.printStackTrace();

			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);

		}

	}

	/**
	 * The field and the preferences entry are updated together, so broadcasts from this service
	 * and getStatus callers elsewhere see the same value.
	 */
	private void setStatus (PlaylistStatus value) {
		status = value;
		putStatus(KEY_STATUS, value);
	}

	private void broadcastSaved (String filename) {

		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}

	private void putStatus (String strKey, PlaylistStatus value) {

		SharedPreferences prefs
			= getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs == null)
			return;

		SharedPreferences.Editor editor = prefs.edit();

		if (editor == null)
			return;

		editor.putString(strKey, value.name());

		// commit writes synchronously, so the new status is on disk before the next step runs;
		// this blocks only the worker thread.
		editor.commit();

	}

	/**
	 * Takes the status from the field, so callers set the status before calling. Filename and id
	 * are added only when they are non-null.
	 */
	private void broadcastError (String filename, String id) {

		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);

		if (id != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, id);

		broadcastManager.sendBroadcast(intent);

	}

	static Playlist getCurrentPlaylist () {
		return currentPlaylist;
	}

	static boolean isExpanding (ContextWrapper context) {

		PlaylistStatus status = getStatus(context);

		if (status == PlaylistStatus.EXPANDING)
			return true;

		return false;

	}

	/**
	 * EXPANDING also counts as loading here.
	 */
	static boolean isLoading (ContextWrapper context) {

		PlaylistStatus status = getStatus(context);

		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
			return true;

		return false;

	}

	static boolean isSavingOrExpanding (ContextWrapper context) {

		PlaylistStatus status = getStatus(context);

		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
			return true;

		return false;

	}

	@Override public void onCreate () {
		super.onCreate();
		// Created before any onHandleIntent call; all of the broadcast helpers depend on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override public void onDestroy () {

		// A running or pending load is cancelled by setting its state directly. Once SAVING has
		// been set, this is skipped, so an in-progress save is not interrupted on shutdown.
		if (status != PlaylistStatus.SAVING
			&& loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();

	}

	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
	@Override protected void onHandleIntent (Intent intent) {

		if (intent == null)
			return;

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {


			setStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra(EXTRA_FILENAME);

			// 1000*60*60*24 = 86,400,000 ms, which is one day. It is used only when the intent
			// carries no max-age extra.
			long maxAge
				= intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);

			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAge);

			// Cancellation is checked after the load returns and takes priority over its result.
			if (cancelled || (loader != null && loader.isCancelled())
				|| (expander != null && expander.isCancelled())) {

				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;

			}

			// The broadcast carries the status set by loadPlaylist (ERROR_LOADING, STALE or
			// NOT_FOUND), so receivers can tell why nothing was loaded.
			if (playlist == null) {

				Intent iFail = new Intent();
				iFail.setAction(ACTION_PLAYLIST_NOT_LOADED);
				iFail.addCategory(Intent.CATEGORY_DEFAULT);
				iFail.putExtra(EXTRA_STATUS, status.name());
				iFail.putExtra(EXTRA_FILENAME, filename);

				broadcastManager.sendBroadcast(iFail);

				return;

			}

			if (playlist != null) {

				Intent iSuccess = new Intent();
				iSuccess.setAction(ACTION_PLAYLIST_LOADED);
				iSuccess.addCategory(Intent.CATEGORY_DEFAULT);

				// Stored before AudioService is notified and the broadcast is sent, so receivers
				// that call getCurrentPlaylist see the new playlist.
				currentPlaylist = playlist;

				AudioService.onPlaylistLoaded(playlist);

				iSuccess.putExtra(EXTRA_FILENAME, filename);
				iSuccess.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

				broadcastManager.sendBroadcast(iSuccess);

			}

		}

		else if (ACTION_EXPAND.equals(action)) {

			setStatus(PlaylistStatus.EXPANDING);

			Playlist playlist = currentPlaylist;

			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			final Playlist original = playlist;

			// Kept because playlist is reassigned to the expanded result or null, and the later
			// error broadcasts still need the original id.
			final String id = playlist.id;

			// A missing extra gives 0, which is not a valid resource id, so callers must supply
			// all four ids for getStringArray to succeed.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

			String filename = intent.getStringExtra(EXTRA_FILENAME);

			// Saving after expanding needs both the flag and a filename that is not empty. A null
			// filename passes this test, and savePlaylist then rejects it with ERROR_SAVING.
			boolean saveAfter = !"".equals(filename) &&
				intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			String[] files = null;
			String[] titles = null;
			String[] descriptions = null;
			String[] trackTypes = null;

			if (cancelled) {

				setStatus(PlaylistStatus.CANCELLED_EXPANDING);

				broadcastError(null, playlist.id);

				return;

			}

			else if (playlist != null) {

				Resources res = getResources();

				if (res != null) {

					expander
						= new Playlist.PlaylistExpander(playlist.id, playlist.name);

					if (expander != null) {

						files = res.getStringArray(filesResId);
						titles = res.getStringArray(titlesResId);
						descriptions = res.getStringArray(descriptionsResId);
						trackTypes = res.getStringArray(trackTypesResId);

						// Copies these settings across so the rebuilt playlist keeps the
						// original's folder, shuffle, repeat and expand behaviour.
						expander.folder = playlist.folder;
						expander.shuffleMode = playlist.shuffleMode;
						expander.repeatMode = playlist.repeatMode;
						expander.expandPolicy = playlist.expandPolicy;

						playlist =
							expander.expand(files, titles, descriptions, trackTypes).build();

					}

					else { // expander == null
						playlist = null;
					}

				}

				else { // res == null
					playlist = null;
				}

			}

			// A cancel that arrives during expansion overrides any result the expander returned.
			if (expander != null && expander.isCancelled()) {

				setStatus(PlaylistStatus.CANCELLED_EXPANDING);

				broadcastError(null, id);

				return;

			}

			if (playlist != null) {

				setStatus(PlaylistStatus.EXPANDED);

				AudioService.onPlaylistExpanded(playlist);

			}

			if (playlist != null) {

				Intent iSuccess = new Intent();
				iSuccess.setAction(ACTION_PLAYLIST_EXPANDED);

				iSuccess.addCategory(Intent.CATEGORY_DEFAULT);

				// The expanded playlist replaces the current one before the broadcast, and the
				// optional save then writes this new playlist.
				currentPlaylist = playlist;

				iSuccess.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

				broadcastManager.sendBroadcast(iSuccess);

				if (saveAfter) savePlaylist(playlist, filename);

				return;

			}

			else {

				setStatus(PlaylistStatus.ERROR_EXPANDING);

				broadcastError(null, id);

			}

		}

		else if (ACTION_SAVE.equals(action)) {

			// SAVING is set before savePlaylist validates its arguments, so pollers see the save
			// as started even when it is rejected at once.
			setStatus(PlaylistStatus.SAVING);

			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

		}

		else if (ACTION_CANCEL.equals(action)) {
			// cancellation is handled in onStartCommand
		}

	}

	/**
	 * Runs on the main thread for every start request, so a cancel takes effect while the worker
	 * is busy. The cancel intent is still passed to super and queued, where onHandleIntent ignores
	 * it.
	 */
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {

		if (intent != null &&
			ACTION_CANCEL.equals(intent.getAction())) {

			cancelled = true;
			if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null) expander.cancel();
			stopSelf();

		}

		return super.onStartCommand(intent, flags, startId);

	}

}

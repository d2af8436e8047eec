/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one queued intent
 * at a time, and reports each outcome to the app through local broadcasts. Each job records its
 * progress as a PlaylistStatus, both in a field and in private shared preferences under "STATUS",
 * so the static helpers such as isLoading can read it from any context without a service instance.
 * The loaded or expanded playlist is kept in a static field that the expand and save jobs read
 * from and that AudioService is told about. A cancel intent is acted on in onStartCommand, ahead
 * of the queue, and marks the active loader or expander cancelled.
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

public class Audio456014_PlaylistManager extends IntentService {

	/**
	 * Used for the action and broadcast names; the extra keys below are built from
	 * ACTION_PREFS_KEY, a different prefix, so receivers must use those constants rather than this
	 * prefix.
	 */
	private final static String ACTION_PREFIX = "com.mivorio.dev710560.app882923.Audio456014.PlaylistManager.";
	private final static String PREFS_NAME = "com.mivorio.dev710560.app882923.Audio456014.PlaylistManager";
	
	/**
	 * Shared by every instance of the service: set when a playlist is loaded or expanded and
	 * through setCurrentPlaylist, and read as the input of the expand and save jobs.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because handleActionCancel and onDestroy run on the main thread while the worker
	 * thread creates and runs the expander.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * A max age of 0 makes loadPlaylist accept the file however old it is; an intent without this
	 * extra would fall back to the one-day default instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD,
				null, context,
				Audio456014_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	/**
	 * Set on the main thread by handleActionCancel and checked by the load and expand handlers
	 * after or before their work.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;

	public Audio456014_PlaylistManager() {
		super("Audio456014_PlaylistManager");
	}

	/**
	 * Returns UNKNOWN when no status has been written yet; a stored name that is not a
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN; 
		
		final String prefsFilename = PREFS_NAME;
		SharedPreferences prefs = cw.getSharedPreferences(prefsFilename, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio456014_PlaylistManager.currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return Audio456014_PlaylistManager.currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper cw) {
		boolean result = false;
		PlaylistStatus status = readStatus(cw);
		if (status == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}

	/**
	 * EXPANDING counts as loading here as well as in isExpanding.
	 */
	static boolean isLoading(ContextWrapper cw) {
		boolean result = false;
		PlaylistStatus status = readStatus(cw);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}

	/**
	 * EXPANDING also counts as saving, since an expand job may end by saving the result.
	 */
	static boolean isSaving(ContextWrapper cw) {
		boolean result = false;
		PlaylistStatus status = readStatus(cw);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}

	private android.support.v4.content.LocalBroadcastManager broadcaster;
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	
	private static final String ACTION_PREFS_KEY = "com.mivorio.dev710560.app882923.PlaylistManager.";
	private static final String EXTRA_FILENAME = ACTION_PREFS_KEY + "extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = ACTION_PREFS_KEY + "extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = ACTION_PREFS_KEY + "extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = ACTION_PREFS_KEY + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = ACTION_PREFS_KEY + "extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = ACTION_PREFS_KEY + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = ACTION_PREFS_KEY + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = ACTION_PREFS_KEY + "extra.SAVE_AFTER_EXPANDING";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String EXTRA_MAX_AGE_MILLISECS = ACTION_PREFS_KEY + "extra.MAX_AGE_MILLISECS";
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 milliseconds, which fits easily in a long.
	 */
	private static final long MILLISECS_PER_DAY = 24 * 60 * 60 * 1000;
	private static final long DEFAULT_MAX_AGE_MILLISECS = MILLISECS_PER_DAY;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Don't cancel the loader if we're just saving
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// Unlike the loader, the expander is cancelled whatever the current status is.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				handleActionCancel();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns a playlist only when the file loads and is fresh; a stale, missing, failed or
	 * cancelled load returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		loader = new Playlist.PlaylistLoader();
		Playlist result = null;

		if (loader != null) {
			try {
				// Taken before load, so the time spent reading the file does not add to the
				// measured age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled open returns null and leaves the status at LOADING, a failed one sets
				// ERROR_LOADING; the not-loaded broadcast then carries it.
				if (!loader.isCancelled()) {
					if (!loader.hasFailed()) {
						// Example: with the one-day default of 86,400,000 and a timestamp two days
						// old, age is 172,800,000, which exceeds the limit, so the status becomes
						// STALE and null is returned; a timestamp later than now gives a negative
						// age and is also stale.
						long age = now - loader.timestamp;
						// A non-positive max age accepts a playlist of any age
						if (maxAgeMilliseconds <= 0 || !(age < 0 || age > maxAgeMilliseconds)) {
							result = loader.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
						} else {
							setStatus(PlaylistStatus.STALE);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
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

	private void savePlaylist(Playlist playlist, final String filename) {
		// A null playlist or a null or empty filename skips the save and reports ERROR_SAVING with
		// an error broadcast.
		if (playlist != null && filename != null && !filename.equals("")) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					sendSavedBroadcast(filename);
				} catch (IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					sendErrorBroadcast(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		}
	}

	private void handleActionLoad(Intent intent) {
		// Written before any work so isLoading reports true for the whole job.
		setStatus(PlaylistStatus.LOADING);

		final String filename = intent.getStringExtra(EXTRA_FILENAME);
		// Without this extra, a playlist older than one day counts as stale.
		final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

		if (filename == null || filename.equals("")) {
			setStatus(PlaylistStatus.ERROR_LOADING);
			sendErrorBroadcast(filename, null);
		} else {
			Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

			// Cancellation wins over any result: even a playlist that loaded is dropped and an
			// error broadcast sent.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				sendErrorBroadcast(filename, null);
			} else if (playlist != null) {
				if (playlist != null) {
					sendPlaylistLoadedBroadcast(filename, playlist);
				}
			} else {
				// Status here is STALE, NOT_FOUND or ERROR_LOADING, and the broadcast passes it on
				// so receivers can tell which.
				sendPlaylistNotLoadedBroadcast(filename);
			}
		}
	}

	private void handleActionExpand(Intent intent) {
		setStatus(PlaylistStatus.EXPANDING);

		// Expansion works on whatever playlist is current, so a load or setCurrentPlaylist must
		// have happened first; with none, the job ends with ERROR_EXPANDING.
		final Playlist source = currentPlaylist;
		if (source != null) {
			final String playlistId = source.id;

			// The four resource ids come only from the intent; a missing extra reads as 0.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename turns saving off; a null filename passes this test and then makes
			// savePlaylist report ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(filename) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			Playlist playlist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendErrorBroadcast(null, source.id);
				return;
			} else if (source != null) {
				Resources resources = getResources();
				if (resources != null) {
					expander = new Playlist.PlaylistExpander(source.id, source.name);
					if (expander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);

						// Copies the source's settings so the expanded playlist keeps its folder,
						// shuffle, repeat and expand policy.
						expander.folder = source.folder;
						expander.shuffleMode = source.shuffleMode;
						expander.repeatMode = source.repeatMode;
						expander.expandPolicy = source.expandPolicy;
						playlist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// As in loading, a cancelled expander overrides any result it produced.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendErrorBroadcast(null, playlistId);
			} else if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService gets the playlist before the broadcast, and the broadcast also
				// makes it the current playlist.
				AudioService.onPlaylistExpanded(playlist);
				if (playlist != null) {
					sendPlaylistExpandedBroadcast(playlist);
				}
				if (saveAfterExpanding) {
					// The save overwrites the EXPANDED status with SAVED or ERROR_SAVING and sends
					// its own broadcast.
					savePlaylist(playlist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendErrorBroadcast(null, playlistId);
			}
		} else {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			sendErrorBroadcast(null, null);
		}
	}

	private void handleActionSave(Intent intent) {
		setStatus(PlaylistStatus.SAVING);

		// Saves the current playlist, which is null until one has been loaded, expanded or set.
		Playlist playlist = currentPlaylist;
		final String filename = intent.getStringExtra(EXTRA_FILENAME);
		savePlaylist(playlist, filename);
	}

	private void handleActionCancel() {
		// Runs on the main thread, not the worker; stopSelf then lets onDestroy cancel anything
		// still pending.
		cancelled = true;
		if (loader != null) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null) {
			expander.cancel();
		}
		stopSelf();
	}				

	private void sendPlaylistLoadedBroadcast(String filename, Playlist playlist) {
		Intent resultIntent = new Intent();
		resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// A null playlist sends nothing and leaves the current playlist unchanged; otherwise the
		// playlist is published to currentPlaylist and AudioService before receivers hear of it.
		if (playlist != null) {
			currentPlaylist = playlist;
			AudioService.onPlaylistLoaded(playlist);
			resultIntent.putExtra(EXTRA_FILENAME, filename);
			resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(resultIntent);
		}
	}

	private void sendPlaylistNotLoadedBroadcast(String filename) {
		Intent resultIntent = new Intent();
		resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra(EXTRA_STATUS, status.name());
		resultIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(resultIntent);
	}

	private void sendPlaylistExpandedBroadcast(Playlist playlist) {
		Intent resultIntent = new Intent();
		resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcaster.sendBroadcast(resultIntent);
	}

	private void sendSavedBroadcast(String filename) {
		Intent resultIntent = new Intent();
		resultIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(resultIntent);
	}

	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent resultIntent = new Intent();
		resultIntent.setAction(BROADCAST_ERROR);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers read the cause from the status name; the filename and playlist id are added
		// only when known.
		resultIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) resultIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(resultIntent);
	}

	private void setStatus(PlaylistStatus status) {
		// The field feeds this instance's broadcasts; the preference feeds readStatus for callers
		// outside the service.
		this.status = status;
		writeStatus("STATUS", status);
	}

	private void writeStatus(String name, PlaylistStatus status) {
		final String prefsFilename = PREFS_NAME;
		SharedPreferences prefs = getSharedPreferences(prefsFilename, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				// commit writes synchronously, so the new status is stored before the job's next
				// step or broadcast.
				editor.commit();			
			}			
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();
		// Any other action, and a cancel reaching the queue, falls through without effect.
		if (ACTION_LOAD.equals(action)) {
			handleActionLoad(intent);
		} else if (ACTION_EXPAND.equals(action)) {
			handleActionExpand(intent);
		} else if (ACTION_SAVE.equals(action)) {
			handleActionSave(intent);
		} else if (ACTION_CANCEL.equals(action)) {
			// Nothing to do here; cancelling is handled in onStartCommand
		}
	}
}

/*
 * Handles playlist load, expand and save requests on the IntentService worker thread, one intent
 * at a time, around a single static current playlist that other classes can read and replace. Each
 * step records a PlaylistStatus both in a field and in private SharedPreferences, so the static
 * helpers can check progress from any Context, and each outcome is reported as a local broadcast.
 * Loading reads a file through Playlist.PlaylistLoader and rejects it when it is older than a
 * maximum age. Expanding builds a new playlist from four string-array resources through
 * Playlist.PlaylistExpander and can save it afterwards. Cancel requests are handled in
 * onStartCommand on the main thread, which flags the running loader or expander.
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

public class Audio456017_PlaylistManager extends IntentService {
	/**
	 * Action and broadcast names share this prefix, which getActionPrefix exposes; extras use the
	 * separate extraPrefix.
	 */
	private static final String actionPrefix = "com.mivorio.dev710560.app882923.Audio456017.PlaylistManager.";
	private static final String extraPrefix = "com.mivorio.dev710560.app882923.PlaylistManager.";
	/**
	 * Preferences file that keeps the last status under PREF_STATUS; unlike the status field, it
	 * outlives any one service instance.
	 */
	private static final String PREFS = "com.mivorio.dev710560.app882923.Audio456017.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	private static final String ACTION_LOAD_PLAYLIST = actionPrefix + "action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST = actionPrefix + "action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = actionPrefix + "action.SAVE";
	private static final String ACTION_CANCEL = actionPrefix + "action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = actionPrefix + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = actionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = actionPrefix + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = actionPrefix + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = actionPrefix + "broadcast.ERROR";
	
	protected static final String EXTRA_FILENAME = extraPrefix + "extra.FILENAME";
	protected static final String EXTRA_MAX_AGE_MILLISECONDS = extraPrefix + "extra.MAX_AGE_MILLISECS";
	protected static final String EXTRA_PLAYLIST_ID = extraPrefix + "extra.PLAYLIST_ID";
	protected static final String EXTRA_STATUS = extraPrefix + "extra.STATUS";
	protected static final String EXTRA_SAVE_AFTER_EXPANDING = extraPrefix + "extra.SAVE_AFTER_EXPANDING";
	protected static final String EXTRA_FILES_RES_ID = extraPrefix + "extra.FILES_RES_ID";
	protected static final String EXTRA_TITLES_RES_ID = extraPrefix + "extra.TITLES_RES_ID";
	protected static final String EXTRA_DESCRIPTIONS_RES_ID = extraPrefix + "extra.DESCRIPTIONS_RES_ID";
	protected static final String EXTRA_TRACK_TYPES_RES_ID = extraPrefix + "extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread; cancelled, playlistLoader and playlistExpander cross the same two
	 * threads.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Static, so it survives between service instances; it is set after each successful load or
	 * expansion and is the input to expansion and saving.
	 */
	private static Playlist currentPlaylist;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private android.support.v4.content.LocalBroadcastManager broadcaster;

	public Audio456017_PlaylistManager() {
		super("Audio456017_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age loads;
	 * without this extra, onHandleIntent falls back to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context,
				Audio456017_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECONDS, 0L);
		return intent;
	}

	/**
	 * Returns null when the playlist is stale, the file is not found, an IOException occurs, or
	 * the loader reports cancelled or failed. Each of these except a cancel also sets the matching
	 * status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			PlaylistStatus errStatus;
			try {
				// Taken before loading, so age is measured from when the request started, not from
				// when the file finished reading.
				long thisTime = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long age = thisTime - playlistLoader.timestamp;
					if (maxAgeMilliseconds > 0) {
						// Example: with a max of 86,400,000 ms and a timestamp 90,000,000 ms
						// before thisTime, age exceeds the max and the status is STALE; a
						// timestamp later than thisTime gives a negative age, which is also STALE.
						if (age < 0 || age > maxAgeMilliseconds) {
							setStatus(PlaylistStatus.STALE);
							return null;
						}
					}
					playlist = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				// A cancelled loader matches neither branch and returns null without a new status,
				// so onHandleIntent reports CANCELLED_LOADING.
				return playlist;
			} catch (FileNotFoundException e) {
				errStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				errStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(errStatus);
		}
		return playlist;
	}

	/**
	 * Saves through a new PlaylistLoader that wraps the playlist, ends at SAVED or ERROR_SAVING
	 * and broadcasts the matching result; a null playlist or a null or empty filename fails before
	 * any loader is made.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if (playlist == null || filename == null || "".equals(filename)) {
			// The status must be set before broadcastError, which copies the status field into the
			// broadcast.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Assigned to the shared field so onDestroy can see it; while the status is SAVING,
			// onDestroy leaves it alone.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					saved = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (saved) {
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} else {
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Updates the field and persists the same value for the static getters; commit writes
	 * synchronously on the calling thread.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(PREF_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcast);
	}

	private void putStatus(String statusKey, PlaylistStatus status) {
		final SharedPreferences sp = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (sp != null) {
			final SharedPreferences.Editor e = sp.edit();
			if (e != null) {
				e.putString(statusKey, status.name());
				e.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistTitle) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistTitle != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistTitle);
		}
		broadcaster.sendBroadcast(broadcast);
	}

	/**
	 * Returns UNKNOWN when nothing is stored yet; a stored value must be a PlaylistStatus name, as
	 * putStatus writes, or valueOf throws.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (sp != null && sp.contains(PREF_STATUS)) {
			ret = PlaylistStatus.valueOf(sp.getString(PREF_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return ret;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Read from preferences, so these reflect the last status any instance wrote.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	public static String getActionPrefix() {
		return actionPrefix;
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
		// The broadcast methods depend on this; intents are only handled after onCreate has run.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService handles queued intents one by one, so cancel is acted on here to reach
		// work that is already running; super still queues the intent, which then reaches an empty
		// branch in onHandleIntent.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					// The loader is cancelled by setting its state, and the expander by its cancel
					// method.
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
		if (status != PlaylistStatus.SAVING && // Don't cancel save on exit
				playlistLoader != null
				&& (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// Any expansion that is still pending or running is cancelled, whatever the status.
		if (playlistExpander != null
				&& (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread and dispatches on the action; each load, expand or save path ends
	 * with a status and one broadcast, except a successful expansion with saving, which also sends
	 * the save result.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist = null;
		final boolean saveAfterExpanding;
		String playlistTitle;
		if (intent != null) {
			String filename;
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to 24 * 60 * 60000 = 86,400,000 ms, one day, when the extra is absent.
				long maxMilliSecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECONDS, 24 * 60 * 60000);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxMilliSecs);
					// Checked before the result: a cancel seen on the flag or on either worker
					// reports CANCELLED_LOADING even if a playlist came back.
					if (cancelled
							|| (playlistLoader != null && playlistLoader
									.isCancelled())
							|| (playlistExpander != null && playlistExpander
									.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored as current before AudioService is notified, so the service
							// and later expansions see the same playlist.
							currentPlaylist = playlist;
							AudioService.onPlaylistLoaded(playlist);
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcaster.sendBroadcast(broadcast);
						}
					} else {
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status that loadPlaylist left, such as STALE, NOT_FOUND or
						// ERROR_LOADING, so receivers can tell why the load failed.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcast);
					}
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					playlistTitle = playlist.id;
					// Each of the four ids must name a string-array resource; the default 0 names
					// none, and getStringArray throws Resources.NotFoundException for it.
					final int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty check: with the save extra true and no
					// filename, saveAfterExpanding is true and savePlaylist then reports
					// ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
							false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						final Resources res = getResources();
						if (res != null) {
							// The expander copies the id, name, folder, shuffle mode, repeat mode
							// and expand policy from the current playlist; the track data come
							// only from the resource arrays.
							playlistExpander = new Playlist.PlaylistExpander(
									playlist.id, playlist.name);
							if (playlistExpander != null) {
								String[] files = res
										.getStringArray(filesResId);
								String[] titles = res
										.getStringArray(titlesResId);
								String[] descriptions = res
										.getStringArray(descriptionsResId);
								String[] trackTypes = res
										.getStringArray(trackTypesResId);
								playlistExpander.folder = playlist.folder;
								playlistExpander.shuffleMode = playlist.shuffleMode;
								playlistExpander.repeatMode = playlist.repeatMode;
								playlistExpander.expandPolicy = playlist.expandPolicy;
								Playlist expandedPlaylist = playlistExpander
										.expand(files, titles,
												descriptions,
												trackTypes).build();
								playlist = expandedPlaylist;
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					}
					// A cancelled builder wins over its result, even if a playlist was
					// built.
					if (playlistExpander == null
							|| !playlistExpander.isCancelled()) {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// This receives the expanded playlist before it is stored as
							// current below.
							AudioService
									.onPlaylistExpanded(playlist);
							if (playlist != null) {
								final Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcast.putExtra(
										EXTRA_PLAYLIST_ID,
										playlist.id);
								broadcaster.sendBroadcast(broadcast);
							}
							if (saveAfterExpanding) {
								// Runs after the expanded broadcast, so receivers get EXPANDED
								// before the save result.
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							// playlistTitle still holds the id of the playlist before expansion,
							// because playlist is null here.
							broadcastError(null, playlistTitle);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistTitle);
					}
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
}

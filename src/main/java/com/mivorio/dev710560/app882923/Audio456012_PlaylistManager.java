/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent's action string. Each step records a PlaylistStatus in mStatus and also
 * writes it to private SharedPreferences, so the static helpers can read progress from other
 * components. Results go out as local broadcasts that carry the file name, the playlist id or the
 * status name. A loaded or expanded playlist is kept in the static sSharedPlaylist, which the
 * expand and save actions read, so they rely on an earlier load or setSharedPlaylist call. Cancel
 * requests are caught in onStartCommand on the main thread and set flags that the worker checks.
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

public class Audio456012_PlaylistManager extends IntentService {
	
	/**
	 * Root for the action names, the broadcast names and the preferences file name; extras use the
	 * separate EXTRA_PREFIX root, so senders and receivers must use these constants rather than
	 * rebuilding the strings.
	 */
	private static final String PACKAGE_PREFIX =
		"com.mivorio.dev710560.app882923.Audio456012.PlaylistManager";
	
	private static final String ACTION_LOAD =
		PACKAGE_PREFIX + ".action.LOAD";
	private static final String ACTION_EXPAND =
		PACKAGE_PREFIX + ".action.EXPAND";
	private static final String ACTION_SAVE =
		PACKAGE_PREFIX + ".action.SAVE";
	private static final String ACTION_CANCEL =
		PACKAGE_PREFIX + ".action.CANCEL";
	
	private static final String EXTRA_PREFIX =
		"com.mivorio.dev710560.app882923.PlaylistManager";
	
	
	private static final String EXTRA_FILENAME =
		EXTRA_PREFIX + ".extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
		EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID =
		EXTRA_PREFIX + ".extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
		EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID =
		EXTRA_PREFIX + ".extra.PLAYLIST_ID";
	
	private static final String EXTRA_STATUS =
		EXTRA_PREFIX + ".extra.STATUS";
	
	
	private static final String BROADCAST_PREFIX = PACKAGE_PREFIX +
		".broadcast";
	
	/**
	 * Public so that receivers registered with LocalBroadcastManager can match these actions.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED =
		BROADCAST_PREFIX + ".PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
		BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED =
		BROADCAST_PREFIX + ".PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR =
		BROADCAST_PREFIX + ".ERROR";
	
	
	/**
	 * The preferences file shares the package prefix and holds a single key, STATUS, whose value
	 * is an enum constant name.
	 */
	private static final String PREFS_PREFIX = PACKAGE_PREFIX;
	private static final String PREFS_KEY_STATUS = "STATUS";
	
	/**
	 * Static, so it outlives any one service instance; written by a successful load or expand and
	 * by setSharedPlaylist, and read by the expand and save actions.
	 */
	private static Playlist sSharedPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread, and each side reads what the other writes.
	 */
	private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent in onStartCommand; checked by the load and expand branches.
	 */
	private volatile boolean mCancelled;
	private volatile Playlist.PlaylistLoader mPlaylistLoader;
	private volatile Playlist.PlaylistExpander mPlaylistExpander;
	private LocalBroadcastManager mBroadcastManager;

	public Audio456012_PlaylistManager() {
		super("Audio456012_PlaylistManager");
	}
	
	/**
	 * Returns a playlist only when loading succeeds and the data is fresh; in every other case it
	 * returns null after recording why in the status, and onHandleIntent turns that status into a
	 * broadcast.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
		Playlist playlist = null;
		
		mPlaylistLoader = new Playlist.PlaylistLoader();
		if (mPlaylistLoader == null) {
			return null;
		}
		
		try {
			// Taken before the load starts; subtracting the loader's timestamp afterwards gives
			// the data's age in milliseconds.
			long fileLastModified = System.currentTimeMillis();
			mPlaylistLoader.load(this, fileName);
			// A cancel returns null without changing the status, and onHandleIntent then reports
			// CANCELLED_LOADING; a failure is recorded as ERROR_LOADING.
			if (mPlaylistLoader.isCancelled()
					|| mPlaylistLoader.hasFailed()) {
				if (mPlaylistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}
			fileLastModified -= mPlaylistLoader.timestamp;
			
			// A max age of 0 turns the check off. Example: now 90,000,000 and timestamp 1,000,000
			// give an age of 89,000,000, which exceeds the 86,400,000 default, so the result is
			// STALE; a negative age, from a timestamp later than now, also counts as stale.
			if (maxAgeMilliSecs > 0 &&
					(fileLastModified < 0
					|| fileLastModified > maxAgeMilliSecs)) {
				
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			
			playlist = mPlaylistLoader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);

		} catch (final FileNotFoundException fnfe) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (final IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}
	
	/**
	 * Reads the last persisted status, or UNKNOWN when nothing has been written yet; the value is
	 * only ever written by persistStatus using name(), so it converts back through valueOf.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(
				PREFS_PREFIX, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(
					PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Adds a trailing dot so callers can append their own suffixes.
	 */
	public static String getPackagePrefix() {
		return PACKAGE_PREFIX + ".";
	}
	
	static void setSharedPlaylist(Playlist playlist) {
		sSharedPlaylist = playlist;
	}
	
	/**
	 * Moves the status to SAVING, then to SAVED with a saved broadcast, or to ERROR_SAVING with an
	 * error broadcast; a null or empty file name goes straight to ERROR_SAVING without touching
	 * the loader.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null
				|| fileName == null
				|| "".equals(fileName)) {
			
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		
		mPlaylistLoader = new Playlist.PlaylistLoader(playlist);
		if (mPlaylistLoader == null) {
			return;
		}
		
		try {
			mPlaylistLoader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(fileName);
		} catch (final IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	
	/**
	 * Every status change goes through here, so the copy in memory and the copy in preferences
	 * stay the same.
	 */
	private void setStatus(PlaylistStatus status) {
		mStatus = status;
		persistStatus(PREFS_KEY_STATUS, mStatus);
	}
	
	private void broadcastPlaylistSaved(String fileName) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		mBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit blocks until the write finishes, which means a getStatus call made right after
	 * setStatus already sees the new value.
	 */
	private void persistStatus(String key, PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(
				PREFS_PREFIX, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * EXTRA_STATUS carries the current mStatus, so callers set the failure status first; receivers
	 * use it to tell, for example, CANCELLED_LOADING from ERROR_SAVING. Null file name or id
	 * extras are left out.
	 */
	private void broadcastError(String fileName, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, mStatus.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		mBroadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getSharedPlaylist() {
		return sSharedPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading here, and isSaving also counts it, because an expand may end
	 * with a save.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Passes a max age of 0, which turns off the staleness check; load intents without this extra
	 * use the 24-hour default instead.
	 */
	static Intent newLoadIntent(Context context, String fileName) {
		final Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio456012_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any broadcast; onCreate runs before the first onHandleIntent call.
		mBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left alone so the write can finish; otherwise a running or
		// pending loader is marked cancelled, and so is the expander.
		if (mStatus != PlaylistStatus.SAVING
				&& mPlaylistLoader != null) {
			
			if (mPlaylistLoader.isRunning()
					|| mPlaylistLoader.isPending()) {
				
				mPlaylistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (mPlaylistExpander != null) {
			if (mPlaylistExpander.isRunning()
					|| mPlaylistExpander.isPending()) {
				
				mPlaylistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Persisted first so that isLoading reports true while the work runs.
				setStatus(PlaylistStatus.LOADING);
				
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 24 * 60 * 60 * 1000 is 86,400,000 ms, or one day.
				final long maxAgeMilliSecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				
				final Playlist playlist = loadPlaylist(fileName,
						maxAgeMilliSecs);
				
				// Any of the three cancel signals wins over the load result, even when a playlist
				// was returned.
				if (mCancelled
						|| mPlaylistLoader != null && mPlaylistLoader.isCancelled()
						|| mPlaylistExpander != null
						&& mPlaylistExpander.isCancelled()) {
					
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				
				if (playlist != null) {
					if (playlist != null) {
						// Create and send playlist loaded broadcast
						final Intent bcast = new Intent();
						bcast.setAction(BROADCAST_PLAYLIST_LOADED);
						bcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is set before the broadcast goes out, so a receiver
						// calling getSharedPlaylist sees the new one.
						sSharedPlaylist = playlist;
						AudioService.onPlaylistLoaded(playlist);
						bcast.putExtra(EXTRA_FILENAME, fileName);
						bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						mBroadcastManager.sendBroadcast(bcast);
					}
					return;
				}
				
				// Create and send playlist not loaded broadcast
				final Intent bcast = new Intent();
				bcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				bcast.addCategory(Intent.CATEGORY_DEFAULT);
				bcast.putExtra(EXTRA_STATUS, mStatus.name());
				bcast.putExtra(EXTRA_FILENAME, fileName);
				mBroadcastManager.sendBroadcast(bcast);
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Reads the static field once into a local, so the rest of this branch works on
				// one playlist even if setSharedPlaylist replaces it meanwhile.
				final Playlist shared = sSharedPlaylist;
				if (shared == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// Attempt to expand the playlist
				final String playlistId = shared.id;
				Playlist playlist = null;
				boolean save;

				// All four ids must name string-array resources: 0 is not a valid resource id, and
				// getStringArray throws Resources.NotFoundException for it.
				int filesResId = intent.
					getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.
					getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.
					getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.
					getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				
				final String fileName = intent.getStringExtra(
						EXTRA_FILENAME);
				
				// Example: file name "" never saves, even when the flag is true. A null file name
				// passes this test, and savePlaylist then reports ERROR_SAVING.
				save = !"".equals(fileName) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				// Checked before building the expander, so a cancel that arrives first skips
				// expansion entirely.
				if (mCancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, shared.id);
					return;
				} else if (shared != null) {
					final Resources res = getResources();
					if (res != null) {
						mPlaylistExpander = new Playlist.PlaylistExpander(shared.id,
								shared.name);
						if (mPlaylistExpander != null) {
							final String[] files = res.getStringArray(
								filesResId);
							final String[] titles = res.getStringArray(
								titlesResId);
							final String[] descriptions = res.getStringArray(
								descriptionsResId);
							final String[] trackTypes = res.getStringArray(
								trackTypesResId);
							// The expanded playlist keeps the shared playlist's folder, shuffle,
							// repeat and expand settings.
							mPlaylistExpander.folder = shared.folder;
							mPlaylistExpander.shuffleMode = shared.shuffleMode;
							mPlaylistExpander.repeatMode = shared.repeatMode;
							mPlaylistExpander.expandPolicy = shared.expandPolicy;
							playlist = mPlaylistExpander.expand(files, titles,
									descriptions, trackTypes).build();
						}
					}
				}

				// A cancel during expansion wins over a result, even a complete one.
				if (mPlaylistExpander != null
						&& mPlaylistExpander.isCancelled()) {
					// Expansion cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (playlist != null) {
					// Expansion successful

					setStatus(PlaylistStatus.EXPANDED);

					// The status moves to EXPANDED before the optional save, then to SAVING and
					// finally to SAVED or ERROR_SAVING.
					AudioService.onPlaylistExpanded(playlist);

					if (playlist != null) {
						// Create and send playlist expanded broadcast
						final Intent bcast = new Intent();
						bcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						bcast.addCategory(Intent.CATEGORY_DEFAULT);
						sSharedPlaylist = playlist;
						bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						mBroadcastManager.sendBroadcast(bcast);
					}

					if (save) {
						savePlaylist(playlist, fileName);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever sSharedPlaylist holds when this request runs; if it is null,
				// savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(sSharedPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * onStartCommand runs on the main thread, so a cancel takes effect even while the worker is
	 * busy. The cancel intent is still passed to super, which queues it, and onHandleIntent then
	 * ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			mCancelled = true;
			if (mPlaylistLoader != null) {
				mPlaylistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (mPlaylistExpander != null) {
				mPlaylistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}

/*
 * Runs playlist load, expand and save requests one at a time on a background worker and reports
 * each outcome as a local broadcast. Callers start it with intents whose action and extras share
 * fixed string prefixes. Progress is kept in the instance field status and also written to shared
 * preferences, so the static helpers can read it from other components. The loaded or expanded
 * playlist is held in the static currentPlaylist, which both expand and save read. A cancel intent
 * raises flags in onStartCommand, which the worker checks after each step.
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

public class Audio456016_PlaylistManager extends IntentService { // extends IntentService

	/**
	 * Preference file where setStatus writes each status change and readStatus reads it back.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev710560.app882923.Audio456016.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";
	
	/**
	 * Actions and broadcasts share the getPrefix() value, so changing getPrefix() renames every
	 * action and broadcast but not the extras.
	 */
	private static final String ACTION_PREFIX = getPrefix() + "action.";
	private static final String BROADCAST_PREFIX = getPrefix() + "broadcast.";
	// Extras use a shorter prefix than actions and broadcasts
	private static final String EXTRA_PREFIX = "com.mivorio.dev710560.app882923.PlaylistManager.extra.";
		
	private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	/**
	 * Updated on the worker thread and read in onDestroy on the main thread, which is why it is
	 * volatile. It starts as UNKNOWN in each new service instance.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by the worker and cancelled from onStartCommand or onDestroy on the main thread.
	 * savePlaylist replaces it with a loader that wraps the playlist being saved.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Once set by a cancel intent it is never reset, so every later load or expand handled by the
	 * same instance reports a cancelled status.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Static and shared with the rest of the app. It is replaced only after a successful load or
	 * expand, and it is the playlist that ACTION_SAVE writes.
	 */
	private static Playlist currentPlaylist;

	public Audio456016_PlaylistManager() {
		super("Audio456016_PlaylistManager");
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	public static String getPrefix()
	{
		return "com.mivorio.dev710560.app882923.Audio456016.PlaylistManager.";
	}

	/**
	 * The literals must stay equal to ACTION_LOAD and EXTRA_PREFIX + "FILENAME" or onHandleIntent
	 * will not match them. A max age of 0 turns off the staleness check in loadPlaylist, so any
	 * readable file is accepted.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent("com.mivorio.dev710560.app882923.Audio456016.PlaylistManager.action.LOAD",
				null, context, Audio456016_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev710560.app882923.PlaylistManager.extra.FILENAME",
				fileName);
		intent.putExtra("com.mivorio.dev710560.app882923.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns UNKNOWN if nothing was ever stored. Enum valueOf throws IllegalArgumentException if
	 * the stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREFS_KEY_STATUS)) {
			String statusName = preferences.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	/**
	 * Reads the persisted status, not the instance field, so it can be called from any component
	 * that holds a context.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every result goes through this local broadcaster, so only receivers registered in this
		// process see the outcomes.
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save also works through loader, so the loader is left alone while status is SAVING and
		// an unfinished save is not marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before validation, so readers see it even if the request
                // fails at once.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                // default maximum age is one day
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 86400000L);
                boolean error = false;
                // A null or empty name skips loading, and the request ends as ERROR_LOADING.
                if (fileName == null || "".equals(fileName)) {
                    error = true;
                }

                Playlist newPlaylist = null;

                if (!error) {
                    // Load the playlist
                    newPlaylist = loadPlaylist(fileName, maxAgeMilliseconds);
                }
                // The order matters. A bad name wins over cancellation, and cancellation wins over
                // a playlist that finished loading anyway.
                if (error) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else if (newPlaylist != null) {
                    // No setStatus call here: status is still FRESH from loadPlaylist, since only
                    // the FRESH path returns a playlist.
                    if (newPlaylist != null) {
                        // Broadcast that a new playlist has been loaded
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before AudioService is notified and before
                        // receivers get the broadcast, so both see the new playlist.
                        Audio456016_PlaylistManager.currentPlaylist = newPlaylist;
                        AudioService.onPlaylistLoaded(newPlaylist);
                        broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
                        broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", newPlaylist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // The carried status tells receivers why nothing was loaded, for example
                    // STALE, NOT_FOUND or ERROR_LOADING.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
                    broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expanding builds a new playlist from the current one plus track data held in
                // string-array resources.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist newPlaylist = null;
                // With no current playlist there is nothing to expand, and the request ends as
                // ERROR_EXPANDING with no playlist id.
                final Playlist oldPlaylist = Audio456016_PlaylistManager.currentPlaylist;
                if (oldPlaylist != null) {
                    String playlistId = oldPlaylist.id;
                    // Each resource id defaults to 0, which is not a valid resource, so
                    // getStringArray throws Resources.NotFoundException. Callers must pass all
                    // four ids.
                    final int filesResId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
                    final String fileName = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                    // Saving is skipped only for an empty name. For a null name, save is true when
                    // the flag is set, and savePlaylist then reports ERROR_SAVING.
                    boolean save = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);

                    // Cancellation is checked once before the expander exists. After this, only
                    // expander.cancel() from onStartCommand or onDestroy can stop the work.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else {
                        if (oldPlaylist != null) {
                            final Resources res = getResources();
                            if (res != null) {
                                expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                                if (expander != null) {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);
                                    // The new playlist keeps the old playlist's id, name, shuffle,
                                    // repeat, folder and expand policy, so only its tracks change.
                                    expander.shuffleMode = oldPlaylist.shuffleMode;
                                    expander.folder = oldPlaylist.folder;
                                    expander.repeatMode = oldPlaylist.repeatMode;
                                    expander.expandPolicy = oldPlaylist.expandPolicy;
                                    newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // A cancel that arrives while expand runs is seen here, and no partial result
                    // is published.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (newPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told about the expanded playlist before
                            // currentPlaylist is replaced below.
                            AudioService.onPlaylistExpanded(newPlaylist);

                            if (newPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                Audio456016_PlaylistManager.currentPlaylist = newPlaylist;
                                broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", newPlaylist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                            // The save runs only after the expanded playlist has become current,
                            // and it moves status on to SAVING and then to SAVED or ERROR_SAVING.
                            if (save) {
                                savePlaylist(newPlaylist, fileName);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds. If it is null, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                savePlaylist(Audio456016_PlaylistManager.currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
	}

	private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds) {
		// Stored in the field before loading starts, so a cancel from the main thread can mark
		// this loader while load() runs.
		loader = new Playlist.PlaylistLoader();
		Playlist newPlaylist = null;
		if (loader != null) {
			try {
				final long currentTime = System.currentTimeMillis();
				loader.load(this, fileName);
				// Age is the time between the moment loading started and the loader's timestamp.
				// With the one-day default of 86400000, a timestamp 100000000 ms old gives STALE.
				// A timestamp in the future gives a negative age and is also stale.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long age = currentTime - loader.timestamp;
					if (maxAgeMilliseconds > 0L && (age < 0 || age > maxAgeMilliseconds)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						newPlaylist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (!loader.isCancelled()) {
					// Reached when the loader failed without being cancelled. A cancelled load
					// sets no status here and is reported by onHandleIntent.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Must come before the IOException catch because FileNotFoundException is its
				// subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return newPlaylist;
	}

	private void savePlaylist(Playlist playlist, String fileName) {
		boolean error = false;

		// Each failure path, bad input or an IOException, ends in ERROR_SAVING plus an error
		// broadcast carrying the file name.
		if (playlist == null || fileName == null || "".equals(fileName)) {
			error = true;
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replacing loader means a later cancel or onDestroy acts on this save loader, not the
			// earlier load loader.
			loader = new Playlist.PlaylistLoader(playlist);
			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
			} catch (IOException e) {
				e.printStackTrace();
				error = true;
			}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	
	/**
	 * The field serves this instance, and the preference lets readStatus in other components see
	 * the same value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(PREFS_KEY_STATUS, newStatus);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit;
	    if (preferences != null && (edit = preferences.edit())!= null) {
			edit.putString(key, value.name());
			// commit writes synchronously, so a readStatus call right after setStatus already sees
			// the new value.
			edit.commit();
		}
	}

	private void broadcastError(String fileName, String playlistId) {
	    Intent broadcastIntent = new Intent();
	    broadcastIntent.setAction(BROADCAST_ERROR);
	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    // The status name is the only thing that tells receivers which kind of failure or
	    // cancellation happened.
	    broadcastIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
	    if (fileName != null)
	    {
	      broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
	    }
	    if (playlistId != null)
	    {
	      broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
	    }
	    broadcaster.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistSaved(String fileName)
	{
	    Intent broadcastIntent = new Intent();
	    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
	    broadcaster.sendBroadcast(broadcastIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread, while onHandleIntent handles earlier intents on
		// the worker thread. Setting the flags here lets a cancel reach work already in progress.
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
                // The cancel intent is still passed to super below and queued, and onHandleIntent
                // then ignores it.
                stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);

	}
}

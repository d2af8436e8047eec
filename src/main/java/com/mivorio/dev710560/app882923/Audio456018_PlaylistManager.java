/*
 * Loads, expands and saves playlists on the IntentService worker thread, handling one queued
 * intent at a time. Each step records a PlaylistStatus through setStatus, which keeps it in a
 * field and in private shared preferences, so other components can query progress with readStatus,
 * isLoading, isExpanding and isSaving. Results go out as local broadcasts. A loaded or expanded
 * playlist becomes the static currentPlaylist and is passed to AudioService, and the expand and
 * save actions work from that shared playlist. A load or setCurrentPlaylist must therefore come
 * first. ACTION_CANCEL is caught in onStartCommand on the main thread, where it sets a flag and
 * cancels the active loader or expander.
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
public class Audio456018_PlaylistManager extends IntentService

{
	/**
	 * Volatile because onHandleIntent assigns it on the worker thread while onStartCommand and
	 * onDestroy read and cancel it on the main thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Last value passed to setStatus; broadcastError and the not-loaded broadcast send its name as
	 * EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set only by ACTION_CANCEL in onStartCommand; checked after a load and before an expansion
	 * begins.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so it outlives a single service instance; replaced after each successful load or
	 * expansion and read by the expand and save actions.
	 */
	private static Playlist currentPlaylist;

	public static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev710560.app882923.Audio456018.PlaylistManager.action.LOAD";

	public static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev710560.app882923.Audio456018.PlaylistManager.action.EXPAND";

	public static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev710560.app882923.Audio456018.PlaylistManager.action.SAVE";

	public static final String ACTION_CANCEL = "com.mivorio.dev710560.app882923.Audio456018.PlaylistManager.action.CANCEL";
	
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev710560.app882923.Audio456018.PlaylistManager.broadcast.PLAYLIST_LOADED";

	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev710560.app882923.Audio456018.PlaylistManager.broadcast.PLAYLIST_SAVED";

	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev710560.app882923.Audio456018.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev710560.app882923.Audio456018.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_ERROR = "com.mivorio.dev710560.app882923.Audio456018.PlaylistManager.broadcast.ERROR";

	/**
	 * Resource id of a string array handed to the expander; a missing extra reads as 0.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app882923.PlaylistManager.extra.FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app882923.PlaylistManager.extra.TITLES_RES_ID";
	
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app882923.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app882923.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	public static final String EXTRA_FILENAME = "com.mivorio.dev710560.app882923.PlaylistManager.extra.FILENAME";

	/**
	 * Optional on load intents; when absent onHandleIntent uses ONE_DAY, and a value of 0 or less
	 * turns the staleness check off.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app882923.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app882923.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Honoured only when the filename is not empty; a null filename still passes that test, and
	 * savePlaylist then reports ERROR_SAVING.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app882923.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String EXTRA_STATUS = "com.mivorio.dev710560.app882923.PlaylistManager.extra.STATUS";
	
	private static final String PREFERENCES = "com.mivorio.dev710560.app882923.Audio456018.PlaylistManager";	
	
	private static final String KEY_STATUS = "STATUS";

	// In milliseconds
	public static final long ONE_HOUR = 1000 * 60 * 60;
	/**
	 * 24 * 3,600,000 = 86,400,000 ms.
	 */
	public static final long ONE_DAY = 24 * ONE_HOUR;

	public Audio456018_PlaylistManager()

	{
		// Name given to the IntentService worker thread.
		super("Audio456018_PlaylistManager");
	}

	/**
	 * The status name tells receivers which failure occurred; the filename and playlist id are
	 * added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId)

	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);

		return;
	}

	private void broadcastPlaylistSaved(final String filename)

	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * A max age of 0 skips the freshness test in loadPlaylist, so any readable file loads whatever
	 * its timestamp.
	 */
	static Intent createLoadIntent(final Context context, final String filename)

	{
		final Intent loadIntent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio456018_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);

		return loadIntent;
	}

	/**
	 * Shared prefix of every ACTION_ and BROADCAST_ constant; the EXTRA_ constants use a different
	 * prefix.
	 */
	public static String getActionPrefix()

	{
		return "com.mivorio.dev710560.app882923.Audio456018.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist()

	{
		return currentPlaylist;
	}

	/**
	 * Lets other code supply the playlist that a later expand or save acts on without going
	 * through a load.
	 */
	static void setCurrentPlaylist(final Playlist playlist)

	{
		currentPlaylist = playlist;
	}

	// The status is kept in the shared preferences so that other
	// components can query it.

	static PlaylistStatus readStatus(final ContextWrapper context)

	{
		// Stays UNKNOWN when the preferences or the key are absent.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences preferences = context.getSharedPreferences(
				PREFERENCES, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(KEY_STATUS)) {
				final String statusName = preferences.getString(KEY_STATUS,
						PlaylistStatus.UNKNOWN.name());
				// valueOf throws IllegalArgumentException for a name that is not a constant;
				// persistStatus writes only constant names.
				status = PlaylistStatus.valueOf(statusName);
			}

		}
		
		return status;	
	}
	
	static boolean isExpanding(final ContextWrapper context)

	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(final ContextWrapper context)

	{
		final PlaylistStatus status = readStatus(context) ;
		
		// EXPANDING counts here and in isSaving, so either check reports an expansion in progress
		// as busy.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(final ContextWrapper context)

	{
		final PlaylistStatus status = readStatus(context) ;
		
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns null when the file is stale, missing, not found or unreadable; the status then says
	 * which. If the loader reports an error, the status is ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge)

	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// The clock is sampled before loading, so time spent reading the file does not add
				// to its age.
				final long currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load that did not fail sets no status here, leaving LOADING;
				// onHandleIntent detects the cancellation afterwards.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long fileAge = currentTime - loader.timestamp;
					// Example: maxAge ONE_DAY and a timestamp 25 hours old give fileAge 90,000,000
					// > 86,400,000, so the status is STALE and null is returned; a timestamp in
					// the future makes fileAge negative and is also STALE.
					if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
	            e.printStackTrace();

	            setStatus(PlaylistStatus.ERROR_LOADING);
            }
		}

		return playlist;

	}

	@Override
    public void onCreate()

    {
	    super.onCreate();

	    // Every branch of onHandleIntent broadcasts through this manager, so it must exist before
	    // any intent is handled.
	    broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	@Override
    public void onDestroy()

    {

		// The loader field also holds the saver created by savePlaylist, so its state is left
		// alone while a save is in progress.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

	    super.onDestroy();
    }

	@Override
	protected void onHandleIntent(final Intent intent)

	{
		if (intent != null) {

			final String action = intent.getAction();

			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				// LOADING is stored before the filename is validated, so observers see activity at
				// once.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						ONE_DAY);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAge);

					// A playlist that loaded successfully is still discarded here if cancellation
					// was requested in the meantime.
					if (cancelled || (loader != null && loader.isCancelled()) ||
					    (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent
								        .setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent
								        .addCategory(Intent.CATEGORY_DEFAULT);
								// The static is set before AudioService is notified and before the
								// broadcast, so receivers calling getCurrentPlaylist get the new
								// playlist.
								currentPlaylist = playlist;
								AudioService.onPlaylistLoaded(playlist);

								broadcastIntent.putExtra(EXTRA_FILENAME,
								        filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
								        playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							// The attached status tells the receiver why nothing loaded, for
							// example STALE, NOT_FOUND or ERROR_LOADING.
							final Intent broadcastIntent = new Intent();
							broadcastIntent
							        .setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent
							        .addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS,
							        status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}

			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Takes a local snapshot so that a concurrent setCurrentPlaylist cannot change the
				// base in the middle of expansion.
				final Playlist basePlaylist = currentPlaylist;
				if (basePlaylist == null) {
					// There is no current playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String playlistId = basePlaylist.id;

					// A missing id reads as 0, and getStringArray(0) throws
					// Resources.NotFoundException, which nothing here catches.
					final int filesResourceId = intent.getIntExtra(
					        EXTRA_FILES_RES_ID, 0);
					final int titlesResourceId = intent.getIntExtra(
					        EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResourceId = intent.getIntExtra(
					        EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResourceId = intent.getIntExtra(
					        EXTRA_TRACK_TYPES_RES_ID, 0);
					
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					final boolean saveAfterExpanding = !"".equals(filename)
					        && intent.getBooleanExtra(
					                EXTRA_SAVE_AFTER_EXPANDING, false);

					final Playlist playlist;
					// Cancellation before expansion starts returns early, with no expander work
					// and no save.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, (basePlaylist == null) ? null
						        : basePlaylist.id);
						return;

					} else if (basePlaylist == null) {
						playlist = null;
					} else {

						final Resources resources = this.getResources();

						if (resources == null) {
							playlist = null;
						} else {
							expander = new Playlist.PlaylistExpander(basePlaylist.id,
							        basePlaylist.name);

							if (expander == null) {
								playlist = null;
							} else {
								final String[] files  =
								    resources.getStringArray(filesResourceId);
								final String[] titles =
								    resources.getStringArray(titlesResourceId);
								final String[] descriptions =
								    resources.getStringArray(descriptionsResourceId);
								final String[] trackTypes =
								    resources.getStringArray(trackTypesResourceId);
								
								// Carries folder, shuffle, repeat and expand policy from the base,
								// so the expanded playlist keeps those settings.
								expander.folder = basePlaylist.folder;
								expander.shuffleMode = basePlaylist.shuffleMode;
								expander.repeatMode = basePlaylist.repeatMode;
								expander.expandPolicy = basePlaylist.expandPolicy;

								playlist = expander.expand(files, titles, descriptions, trackTypes)
								        .build();
							}
						}
					}

					// Cancellation during expansion discards the result, even if expand returned
					// one.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, playlistId);
					} else {
						if (playlist != null) {
							// EXPANDED is stored before AudioService is notified and before the
							// broadcast; currentPlaylist is replaced just before that broadcast is
							// sent.
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(playlist);

							if (playlist != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent
								        .setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent
								        .addCategory(Intent.CATEGORY_DEFAULT);

								currentPlaylist = playlist;

								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
								        playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}

							// The save runs after the expansion broadcast, moving the status
							// through SAVING to SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(playlist, filename);
							}

						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							// We've been unable to expand the playlist
							broadcastError(null, playlistId);
						}
					}
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				// Saves whatever currentPlaylist holds; a null playlist or an empty filename ends
				// in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}

	private void persistStatus(final String key,
			                 final PlaylistStatus value)

	{
		final SharedPreferences preferences = getSharedPreferences(PREFERENCES,
				Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {

				editor.putString(key, value.name());
				// commit writes synchronously, so a readStatus made immediately afterwards sees
				// the new value; this is acceptable on the worker thread.
				editor.commit();
			}
		}
	}

	/**
	 * Replaces the loader field with one that wraps the playlist. Invalid arguments or an
	 * IOException both end in ERROR_SAVING and an error broadcast carrying the filename.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)

	{
		boolean saved = false;
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			
			if(loader == null) {
				return;
			}
			try {
                loader.save(this, filename);
                saved = true;
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
            }
		}
		
		if(!saved) {
		    setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Every status change goes through here, so the field and the stored preference stay in step.
	 */
	private void setStatus(final PlaylistStatus status)

	{
		this.status = status;
		persistStatus(KEY_STATUS, status);
	}

	/**
	 * Runs on the main thread as each intent arrives, so a cancel takes effect while the worker is
	 * still busy. The cancel intent is still passed to super, queued, and then ignored by
	 * onHandleIntent. stopSelf asks the system to stop the service, which leads to onDestroy.
	 */
	@Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)

    {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				stopSelf();

			}
			
		}
		return super.onStartCommand(intent, flags, startId);
	}
}

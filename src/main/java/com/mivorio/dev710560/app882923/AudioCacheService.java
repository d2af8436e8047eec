/*
 * Runs an audio cache as an Android service. It keeps a map of cached items keyed by source URI,
 * starts the loader, saver, downloader and updater services with intents, and listens for their
 * local broadcasts. From those broadcasts it updates the current map, the set of pending URIs and
 * the foreground notification, then sends its own AudioCache broadcasts to the rest of the app.
 * The current map and currentFilename decide which events apply, and loadingFilename and
 * savingFilename stop a second load or save of the same file while one is running. activeDownloads
 * and pendingUris pair each download request with one foreground release, and the last release
 * saves the map if lastChangeTime is newer than lastSaveTime. The static cacheMaps table outlives
 * any one service instance and passes maps between this service and the others by file name.
 */
package com.mivorio.dev710560.app882923;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.mivorio.dev710560.app882923.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service
	implements AudioCacheHolder
{
	/**
	 * Every AudioCacheMap created in this class takes this value as its first constructor
	 * argument.
	 */
	static int defaultCacheSize()
	{
		return 1024;
	}

	/**
	 * Both names start as "" rather than null, so the equals checks against incoming file names
	 * need no null guard.
	 */
	private String currentFilename = "";
	/**
	 * When a save ends in any of its three outcomes and this is non-empty, the saver receiver
	 * starts a load of this file and then clears it.
	 */
	private String queuedFilename = "";
	/**
	 * Name of the file whose load is running. It is reset to "" in onCreate, onDestroy and when
	 * the loader reports a result, and startLoad will not start a second load of this name.
	 */
	private String loadingFilename;
	/**
	 * Name of the file whose save is running. The saver receiver ignores results for any other
	 * name, and startSave will not start a second save of this name.
	 */
	private String savingFilename;
	/**
	 * hasChanged compares these two timestamps. The state listener and finished loads stamp
	 * lastChangeTime, and a SAVED broadcast for savingFilename stamps lastSaveTime.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	/**
	 * Static so a map stored here by name can still be reached by getCacheMap after this instance
	 * is gone; it is created lazily by putCacheMap.
	 */
	private static Map<String,AudioCacheMap> cacheMaps;
	/**
	 * URIs whose download this service is waiting on; the field is set to null whenever the set
	 * becomes empty.
	 */
	private Set<String> pendingUris;

	/**
	 * Number of foreground holds not yet released; it goes up in startForegroundNotification and
	 * down in releaseForeground.
	 */
	private int activeDownloads;
	/**
	 * Records in the private "AudioCacheService" preferences that this cache file could not be
	 * found, so mergeCache skips it from then on. apply() writes in the background.
	 */
	private static void markNotFound(Context ctx, String filename)
	{
		if (filename == null || filename.length() <= 0)
			return;

		SharedPreferences sp = ctx.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
		if (sp == null)
			return;

		SharedPreferences.Editor editor = sp.edit();
		if (editor == null)
			return;

		editor.putBoolean("notfound_" + filename, true);
		editor.apply();
	}

	/**
	 * Reads the flag written by markNotFound; an empty or null name reads as not found = false.
	 */
	private static boolean isNotFound(Context ctx, String filename)
	{
		if (filename == null || filename.length() <= 0)
			return false;

		SharedPreferences sp = ctx.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
		if (sp == null)
			return false;

		return sp.getBoolean("notfound_" + filename, false);
	}

	/**
	 * Set in onCreate. Every receiver and every outgoing broadcast goes through this
	 * LocalBroadcastManager, so these events stay inside the app process.
	 */
	LocalBroadcastManager broadcastManager;

	/**
	 * ConcurrentHashMap does not accept null values, so a null map removes the entry instead of
	 * storing it. An empty or null file name is ignored.
	 */
	public static void putCacheMap(String filename, AudioCacheMap map)
	{
		if (filename == null || filename.length() <= 0)
			return;

		if (cacheMaps == null)
			cacheMaps = new ConcurrentHashMap<>();

		if (cacheMaps != null)
		{
			if (map != null)
				cacheMaps.put(filename, map);
			else
				cacheMaps.remove(filename);
		}

	}

	/**
	 * Returns null when the table has not been created yet or has no entry under this name.
	 */
	public static AudioCacheMap getCacheMap(String filename)
	{
		if (filename == null || filename.length() <= 0)
			return null;

		if (cacheMaps != null)
			return cacheMaps.get(filename);

		return null;
	}

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Built once and then reused, so progress updates keep the same title, icon and ongoing flag.
	 * It posts on the "audio_cache" channel that onCreate creates on API 26 and later.
	 */
	private NotificationCompat.Builder notificationBuilder()
	{
		if (notificationBuilder == null)
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false)
			;

		return notificationBuilder;
	}

	/**
	 * The count goes up before startForeground, so each call must be matched by exactly one
	 * releaseForeground.
	 */
	private void startForegroundNotification(Notification notification)
	{
		activeDownloads += 1;
		startForeground(R.id.audio_download_notification, notification);
	}

	private FileDownloaderReceiver downloaderReceiver;

	/**
	 * Applies FileDownloader events to the current map. An event counts when its cache file name
	 * equals currentFilename or when currentMap already holds the URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			String filename = intent.getStringExtra("com.mivorio.dev710560.app882923.extra.AUDIO_CACHE_FILENAME");
			// True only when the download was requested for the cache file that is current now.
			boolean isCurrentFile = filename != null && filename.equals(currentFilename);

			if ("com.mivorio.dev710560.app882923.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String uri = intent.getStringExtra("com.mivorio.dev710560.app882923.extra.FROM_URI");

				if (uri != null && uri.length() > 0 && (isCurrentFile || currentMap.contains(uri)))
				{
					String path = intent.getStringExtra("com.mivorio.dev710560.app882923.extra.TO_PATH");

					// The URI is marked pending here as well as in download, so a later
					// DOWNLOADED, CANCELLED or ERROR for it releases the foreground hold.
					currentMap.setState(uri, CacheState.DOWNLOADING);

					addPending(uri);

					broadcastDownloading(uri, path);
				}
			}

			if ("com.mivorio.dev710560.app882923.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String uri = intent.getStringExtra("com.mivorio.dev710560.app882923.extra.FROM_URI");
				boolean isPending = false;

				if (uri != null && uri.length() > 0)
				{
					if (isCurrentFile || currentMap.contains(uri))
					{
						String path = intent.getStringExtra("com.mivorio.dev710560.app882923.extra.TO_PATH");

						// Sets the cached flag and the DOWNLOADED state; a state change reaches
						// holderListener, which stamps lastChangeTime so the map will be saved.
						currentMap.setCached(uri, true);
						currentMap.setState(uri, CacheState.DOWNLOADED);

						// Sends the caller's autoplay PendingIntent if one was passed; a cancelled
						// PendingIntent is ignored.
						if (intent.getBooleanExtra("com.mivorio.dev710560.app882923.extra.AUTOPLAY", false))
						{
							PendingIntent pi = intent.getParcelableExtra("com.mivorio.dev710560.app882923.extra.AUTOPLAY_INTENT");
							if (pi != null)
							{
								try
								{
									pi.send();
								}
								catch (PendingIntent.CanceledException ce)
								{

								}
							}
						}

						// Read before removePending, because after removal isPending would always
						// return false and the hold would never be released.
						isPending = isCurrentFile || isPending(uri);

						removePending(uri);

						broadcastDownloaded(uri, path);
						if (isPending)
							releaseForeground();
					}

					// A download for another cache file, or one finished after the current file
					// changed, goes to AudioCacheUpdater so that file's record is updated. This
					// happens even when currentMap also holds the URI.
					if (!isCurrentFile)
					{
						String path = intent.getStringExtra("com.mivorio.dev710560.app882923.extra.TO_PATH");
						startUpdater(filename, uri, path, intent);
					}
				}
			}

			if ("com.mivorio.dev710560.app882923.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String uri = intent.getStringExtra("com.mivorio.dev710560.app882923.extra.FROM_URI");

				if (uri != null && uri.length() > 0 && (isCurrentFile || currentMap.contains(uri)))
				{
					long progressBytes = intent.getLongExtra("com.mivorio.dev710560.app882923.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.mivorio.dev710560.app882923.extra.TOTAL_BYTES", 0);
					String path = intent.getStringExtra("com.mivorio.dev710560.app882923.extra.TO_PATH");

					// Only the last path segment is shown, e.g. "/data/cache/song.mp3" becomes
					// "song.mp3".
					String downloading = (path != null) ? fileName(path) : "";

					// Missing byte extras default to 0, and both long values are cast to int for
					// setProgress.
					Notification notification = notificationBuilder().setContentText(downloading)
							.setProgress((int)totalBytes, (int)progressBytes, false).build();

					// Uses the same id as startForeground, so this replaces the content of the
					// foreground notification rather than adding a second one.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}

			if ("com.mivorio.dev710560.app882923.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String uri = intent.getStringExtra("com.mivorio.dev710560.app882923.extra.FROM_URI");

				if (uri != null && uri.length() > 0 && (isCurrentFile || currentMap.contains(uri)))
				{
					currentMap.setState(uri, CacheState.CANCELLED);

					// The hold is released only for the current file or for a URI still pending,
					// so a cancel for a download this service did not count leaves activeDownloads
					// unchanged.
					if (isCurrentFile || isPending(uri))
					{
						removePending(uri);

						releaseForeground();
					}
				}
			}

			if ("com.mivorio.dev710560.app882923.FileDownloader.broadcast.ERROR".equals(action))
			{
				String uri = intent.getStringExtra("com.mivorio.dev710560.app882923.extra.FROM_URI");

				if (uri != null && uri.length() > 0 && (isCurrentFile || currentMap.contains(uri)))
				{
					currentMap.setState(uri, CacheState.ERROR);

					// A non-empty downloader message is sent on as the FILE extra of the
					// AudioCache error. Otherwise broadcastError() sends an empty FILE.
					String file = intent.getStringExtra("com.mivorio.dev710560.app882923.extra.ERROR_MESSAGE");
					if (file != null && file.length() > 0)
					{
						Intent errorIntent = new Intent();

						errorIntent.setAction("com.mivorio.dev710560.app882923.AudioCache.broadcast.ERROR");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

						errorIntent.putExtra("com.mivorio.dev710560.app882923.extra.FILE", file);

						broadcastManager.sendBroadcast(errorIntent);
					}
					else
						broadcastError();

					if (isCurrentFile || isPending(uri))
					{
						removePending(uri);

						releaseForeground();
					}

				}
			}
		}
	}

	private AudioCacheSaverReceiver saverReceiver;

	/**
	 * Handles AudioCacheSaver results only when the file name matches savingFilename. Each outcome
	 * clears savingFilename and then starts the queued load, if one is waiting.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev710560.app882923.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev710560.app882923.extra.FILENAME");

				if (filename != null && filename.equals(savingFilename))
				{
					// Setting lastSaveTime makes hasChanged false until the next state change or
					// load stamps lastChangeTime.
					lastSaveTime = System.currentTimeMillis();

					broadcastSaved(filename);

					// Cleared before startLoad so the finished save does not look like it is still
					// running.
					savingFilename = "";

					if (queuedFilename != null && queuedFilename.length() > 0)
					{
						startLoad(queuedFilename);
						queuedFilename = "";
					}
				}
			}

			if ("com.mivorio.dev710560.app882923.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev710560.app882923.extra.FILENAME");

				if (filename != null && filename.equals(savingFilename))
				{
					broadcastCancelled(filename);

					savingFilename = "";

					if (queuedFilename != null && queuedFilename.length() > 0)
					{
						startLoad(queuedFilename);
						queuedFilename = "";
					}
				}
			}

			if ("com.mivorio.dev710560.app882923.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev710560.app882923.extra.FILENAME");

				if (filename != null && filename.equals(savingFilename))
				{
					broadcastError();

					savingFilename = "";

					if (queuedFilename != null && queuedFilename.length() > 0)
					{
						startLoad(queuedFilename);
						queuedFilename = "";
					}
				}
			}
		}
	}

	private AudioCacheLoaderReceiver loaderReceiver;

	/**
	 * Handles AudioCacheLoader results. Loads flagged MERGE_AND_DELETE come from mergeCache and go
	 * to mergeAndDelete; any other load is applied only if its file is still current.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev710560.app882923.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev710560.app882923.extra.FILENAME");
				if (filename != null && filename.length() > 0)
				{
					boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev710560.app882923.extra.MERGE_AND_DELETE", false);

					if (mergeAndDelete)
					{
						// A LOADED broadcast is sent only when mergeAndDelete found a map stored
						// under this name.
						if (mergeAndDelete(filename))
						{
							lastChangeTime = System.currentTimeMillis();

							broadcastLoaded(filename);
						}
					}
					else
					{
						if (filename.equals(currentFilename))
						{
							// Makes the map stored under this name current and merges the old
							// in-memory entries into it. If no map is stored, selectMap creates an
							// empty one, and its startLoad returns at once when loadingFilename
							// still holds this name.
							selectMap(filename, true);

							if (filename.equals(queuedFilename))
								queuedFilename = "";

							lastChangeTime = System.currentTimeMillis();

							broadcastLoaded(filename);

							loadingFilename = "";
						}
						else if (filename.equals(loadingFilename))
							loadingFilename = "";
					}
				}
			}

			if ("com.mivorio.dev710560.app882923.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev710560.app882923.extra.FILENAME");

				if (filename != null && filename.equals(loadingFilename))
				{
					broadcastCancelled(filename);

					loadingFilename = "";
				}
			}

			if ("com.mivorio.dev710560.app882923.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev710560.app882923.extra.FILENAME");

				boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev710560.app882923.extra.MERGE_AND_DELETE", false);

				// A missing file asked for by mergeCache is recorded, so later mergeCache calls
				// for it return early. It is not reported as an error.
				if (mergeAndDelete)
				{
					markNotFound(AudioCacheService.this, filename);
				}
				else
				{
					if (filename != null && filename.equals(loadingFilename))
					{
						broadcastError();

						loadingFilename = "";
					}
				}
			}

			if ("com.mivorio.dev710560.app882923.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev710560.app882923.extra.FILENAME");

				boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev710560.app882923.extra.MERGE_AND_DELETE", false);

				// Errors from merge loads are dropped without a broadcast; only a regular load
				// running under loadingFilename reports one.
				if (!mergeAndDelete)
				{
					if (filename != null && filename.equals(loadingFilename))
					{
						broadcastError();

						loadingFilename = "";
					}
				}
			}
		}
	}

	private AudioCacheUpdaterReceiver updaterReceiver = null;

	/**
	 * Handles AudioCacheUpdater results for downloads recorded in a non-current cache file by
	 * startUpdater. When currentMap held the URI, the downloader receiver has already removed it
	 * from pendingUris, so the isPending checks here stop a second release for the same download.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev710560.app882923.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String uri = intent.getStringExtra("com.mivorio.dev710560.app882923.extra.KEY");

				if (uri != null && uri.length() > 0)
				{
					String path = intent.getStringExtra("com.mivorio.dev710560.app882923.extra.PATH");

					if (intent.getBooleanExtra("com.mivorio.dev710560.app882923.extra.AUTOPLAY", false))
					{
						PendingIntent pi = intent.getParcelableExtra("com.mivorio.dev710560.app882923.extra.AUTOPLAY_INTENT");
						if (pi != null)
						{
							try
							{
								pi.send();
							}
							catch (PendingIntent.CanceledException ce)
							{

							}
						}
					}

					// DOWNLOADED is broadcast in both branches; only a URI that is still pending
					// also releases its foreground hold.
					if (isPending(uri))
					{
						removePending(uri);
						broadcastDownloaded(uri, path);
						releaseForeground();
					}
					else
						broadcastDownloaded(uri, path);
				}

			}

			if ("com.mivorio.dev710560.app882923.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String uri = intent.getStringExtra("com.mivorio.dev710560.app882923.extra.KEY");

				if (uri != null && uri.length() > 0 && isPending(uri))
				{
					removePending(uri);
					releaseForeground();
				}
			}

			if ("com.mivorio.dev710560.app882923.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String uri = intent.getStringExtra("com.mivorio.dev710560.app882923.extra.KEY");

				if (uri != null && uri.length() > 0 && isPending(uri))
				{
					removePending(uri);
					releaseForeground();
				}
			}
		}
	}

	/**
	 * Copies every extra from the downloader broadcast, including the autoplay ones, then sets the
	 * cache file name, KEY and PATH. Returns without starting anything if any of the three is
	 * empty. ContextCompat.startForegroundService uses startForegroundService on API 26 and later,
	 * which requires the updater to call startForeground soon after it starts.
	 */
	private void startUpdater(String filename, String uri, String path, Intent received)
	{
		if (filename == null || filename.isEmpty())
			return;

		if (uri == null || uri.isEmpty())
			return;

		if (path == null || path.isEmpty())
			return;

		Intent updaterIntent = new Intent("com.mivorio.dev710560.app882923.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
		if (received != null)
			updaterIntent.putExtras(received.getExtras());

		updaterIntent.putExtra("com.mivorio.dev710560.app882923.extra.AUDIO_CACHE_FILENAME", filename);
		updaterIntent.putExtra("com.mivorio.dev710560.app882923.extra.KEY", uri);
		updaterIntent.putExtra("com.mivorio.dev710560.app882923.extra.PATH", path);

		ContextCompat.startForegroundService(this, updaterIntent);
	}

	final void startLoad(String filename)
	{
		if (filename == null || filename.length() <= 0)
			return;

		// A load of the same file already running is not started twice; its LOADED result will
		// serve this request.
		if (filename.equals(loadingFilename))
			return;

		Intent intent = new Intent(this, AudioCacheLoader.class);

		intent.putExtra("com.mivorio.dev710560.app882923.extra.FILENAME", filename);

		// Set before startService so a second request that arrives before the loader answers is
		// turned away by the check above.
		loadingFilename = filename;

		startService(intent);

		// The queued request is now being served, so the saver receiver must not start it again.
		if (filename.equals(queuedFilename))
			queuedFilename = "";

	}

	/**
	 * Stores the map in cacheMaps under the file name before starting AudioCacheSaver, because the
	 * intent carries only the name and getCacheMap(filename) is how that map can be reached by
	 * name. A save already running for the same name is not started twice.
	 */
	private void startSave(String filename, AudioCacheMap map)
	{
		if (filename == null || filename.length() <= 0)
			return;

		if (map == null)
			return;

		if (filename.equals(savingFilename))
			return;

		Intent intent = new Intent(this, AudioCacheSaver.class);

		putCacheMap(filename, map);

		intent.putExtra("com.mivorio.dev710560.app882923.extra.FILENAME", filename);

		savingFilename = filename;

		ContextCompat.startForegroundService(this, intent);
	}

	/**
	 * The broadcast helpers below each send one AudioCache action through broadcastManager with
	 * CATEGORY_DEFAULT, which the receivers registered in onCreate also add to their filters.
	 */
	private void broadcastSaved(String filename)
	{
		Intent intent = new Intent();

		intent.setAction("com.mivorio.dev710560.app882923.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.mivorio.dev710560.app882923.extra.FILENAME", filename);

		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String filename)
	{
		Intent intent = new Intent();

		intent.setAction("com.mivorio.dev710560.app882923.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.mivorio.dev710560.app882923.extra.FILENAME", filename);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The second argument is the local cache path, sent as TO_PATH.
	 */
	final void broadcastDownloaded(String uri, String filename)
	{
		Intent intent = new Intent();

		intent.setAction("com.mivorio.dev710560.app882923.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.mivorio.dev710560.app882923.extra.FROM_URI", uri);
		intent.putExtra("com.mivorio.dev710560.app882923.extra.TO_PATH", filename);

		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastDownloading(String uri, String filename)
	{
		Intent intent = new Intent();

		intent.setAction("com.mivorio.dev710560.app882923.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.mivorio.dev710560.app882923.extra.FROM_URI", uri);
		intent.putExtra("com.mivorio.dev710560.app882923.extra.TO_PATH", filename);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The first argument is sent as FILE; mapListener and deleteCachedFile pass the URI there
	 * together with a localized message.
	 */
	final void broadcastError(String filename, String error)
	{
		Intent intent = new Intent();

		intent.setAction("com.mivorio.dev710560.app882923.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.mivorio.dev710560.app882923.extra.ERROR_MESSAGE", error);
		intent.putExtra("com.mivorio.dev710560.app882923.extra.FILE", filename);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sends an empty FILE and no message, for failures that have no file to name.
	 */
	final void broadcastError()
	{
		Intent intent = new Intent();

		intent.setAction("com.mivorio.dev710560.app882923.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.mivorio.dev710560.app882923.extra.FILE", "");

		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastAlreadyInCache(String uri, String filename)
	{
		Intent intent = new Intent();

		intent.setAction("com.mivorio.dev710560.app882923.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.mivorio.dev710560.app882923.extra.FROM_URI", uri);
		intent.putExtra("com.mivorio.dev710560.app882923.extra.TO_PATH", filename);

		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename)
	{
		Intent intent = new Intent();

		intent.setAction("com.mivorio.dev710560.app882923.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.mivorio.dev710560.app882923.extra.FILENAME", filename);

		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String uri, String path)
	{
		Intent intent = new Intent();

		intent.setAction("com.mivorio.dev710560.app882923.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.mivorio.dev710560.app882923.extra.FROM_URI", uri);
		intent.putExtra("com.mivorio.dev710560.app882923.extra.TO_PATH", path);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Receives AudioCacheMap delete results and turns each one into a DELETED broadcast, or into
	 * an error that names the path.
	 */
	private AudioCacheMap.CacheMapListener mapListener = new AudioCacheMap.CacheMapListener()
	{
		@Override
		public void onFileDeleted(String uri, String path, boolean deleted)
		{
			if (deleted)
				broadcastDeleted(uri, path);
			else
				broadcastError(uri, getString(R.string.unable_to_delete_file, path));
		}
	};

	/**
	 * Created with the instance so the delegating accessors work before onCreate; onCreate
	 * attaches holderListener and replaces the map if it is null or AudioCacheMap.EMPTY.
	 */
	private AudioCacheMap currentMap = new AudioCacheMap(defaultCacheSize(), mapListener);

	/**
	 * The accessors below pass calls to currentMap. After onDestroy sets it to null, they do
	 * nothing or return an empty item, false or "".
	 */
	public final void setProgress(String key, int progress)
	{
		if (currentMap != null)
			currentMap.setProgress(key, progress);
	}

	public final void setCached(String fromUri, boolean isCached)
	{
		if (currentMap != null)
			currentMap.setCached(fromUri, isCached);
	}

	public final void setState(String fromUri, CacheState state)
	{
		if (currentMap != null)
			currentMap.setState(fromUri, state);
	}

	public final CacheItem getItem(String key)
	{
		if (currentMap != null)
			return currentMap.getItem(key);

		return CacheItem.empty();
	}

	public final boolean contains(String fromUri)
	{
		if (currentMap != null)
			return currentMap.contains(fromUri);

		return false;
	}

	public final boolean isCached(String fromUri)
	{
		if (currentMap != null)
			return currentMap.isCached(fromUri);

		return false;
	}

	public final String getCachePath(String fromUri)
	{
		if (currentMap != null)
			return currentMap.getCachePath(fromUri);

		return "";
	}

	public final String getFileName(String fromUri)
	{
		if (currentMap != null)
			return currentMap.getFileName(fromUri);

		return "";
	}

	private AudioCacheHolder.CacheListener listener;

	/**
	 * Runs on every item state change in an attached map. It stamps lastChangeTime so hasChanged
	 * turns true, broadcasts STATUS_CHANGE with the state name and key, and then calls listener if
	 * one is set.
	 */
	private AudioCacheHolder.CacheListener holderListener = new CacheListener()
	{
		@Override
		public void onStateChanged(String key, CacheState state)
		{
			lastChangeTime = System.currentTimeMillis();

			Intent intent = new Intent();

			intent.setAction("com.mivorio.dev710560.app882923.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			intent.putExtra("com.mivorio.dev710560.app882923.extra.STATUS", state.name());
			intent.putExtra("com.mivorio.dev710560.app882923.extra.FILE", key);

			broadcastManager.sendBroadcast(intent);

			if (listener != null)
				listener.onStateChanged(key, state);
		}
	};

	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind gets a new ServiceBinder wrapping this service.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true asks the system to call onRebind when a client binds again later.
		return true;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Must come before the receivers are registered, because they are all registered with this
		// manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (android.app.NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// The channel must exist before the first startForeground on API 26 and later;
		// IMPORTANCE_LOW and the disabled lights and vibration keep progress updates quiet.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// Create the NotificationChannel, but only on API 26+
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), importance);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);

			// Register the channel with the system
			notificationManager.createNotificationChannel(channel);
		}

		if (currentMap == null || currentMap == AudioCacheMap.EMPTY)
			currentMap = new AudioCacheMap(defaultCacheSize(), mapListener);

		// Attached here, not at field creation, so onStateChanged always finds broadcastManager
		// set.
		currentMap.stateListener = holderListener;

		// Each receiver is registered only if its field is null, which keeps a second registration
		// from happening; onDestroy sets the fields back to null.
		if (downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter();

			filter.addAction("com.mivorio.dev710560.app882923.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev710560.app882923.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev710560.app882923.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev710560.app882923.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev710560.app882923.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();

			if (downloaderReceiver != null)
				broadcastManager.registerReceiver(downloaderReceiver, filter);
		}

		if (saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter();

			filter.addAction("com.mivorio.dev710560.app882923.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.dev710560.app882923.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev710560.app882923.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();

			if (saverReceiver != null)
			{
				broadcastManager.registerReceiver(saverReceiver, filter);
				// Any save name left from before is cleared when the saver receiver is registered;
				// loadingFilename is cleared the same way below.
				savingFilename = "";
			}
		}

		if (loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter();

			filter.addAction("com.mivorio.dev710560.app882923.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivorio.dev710560.app882923.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.mivorio.dev710560.app882923.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev710560.app882923.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();

			if (loaderReceiver != null)
			{
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFilename = "";
			}
		}

		if (updaterReceiver == null)
		{
			IntentFilter filter = new IntentFilter();

			filter.addAction("com.mivorio.dev710560.app882923.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.mivorio.dev710560.app882923.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev710560.app882923.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();

			if (updaterReceiver != null)
				broadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}

	@Override
	public void onDestroy()
	{
		// Receivers are unregistered first so no broadcast can reach currentMap after it is set to
		// null below.
		if (downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null)
		{
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}

		if (loaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}

		if (updaterReceiver != null)
		{
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Must run while currentMap is still set, because saveCache passes currentMap to
		// startSave.
		saveIfChanged();

		if (currentMap != null)
		{
			currentMap.stateListener = null;
			currentMap.deleteListener = null;
		}

		// Maps in the static table outlive this instance, so their listeners are cleared to stop
		// them calling into a destroyed service.
		if (cacheMaps != null)
		{
			for (AudioCacheMap map : cacheMaps.values())
			{
				map.stateListener = null;
				map.deleteListener = null;
			}
		}

		currentMap = null;

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// START and SET_ITEM do nothing besides making sure the service is running. For SAVE_CACHE
		// and LOAD_CACHE, an empty FILENAME falls back to currentFilename.
		String action = intent.getAction();

		if (action.equals("com.mivorio.dev710560.app882923.AudioCache.action.START"))
		{

		}
		else if (action.equals("com.mivorio.dev710560.app882923.AudioCache.action.SAVE_CACHE"))
		{
			String filename = intent.getStringExtra("com.mivorio.dev710560.app882923.extra.FILENAME");

			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
				filename = currentFilename;

			boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev710560.app882923.extra.ONLY_IF_CHANGED", false);

			// With ONLY_IF_CHANGED set, the save is skipped unless something changed after the
			// last successful save.
			if (!onlyIfChanged || hasChanged())
				saveCache(filename);
		}
		else if (action.equals("com.mivorio.dev710560.app882923.AudioCache.action.LOAD_CACHE"))
		{
			String filename = intent.getStringExtra("com.mivorio.dev710560.app882923.extra.FILENAME");

			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
				filename = currentFilename;

			startLoad(filename);
		}
		else if (action.equals("com.mivorio.dev710560.app882923.AudioCache.action.SET_ITEM"))
		{

		}
		else if (action.equals("com.mivorio.dev710560.app882923.AudioCache.action.DOWNLOAD"))
		{
			String uri = intent.getStringExtra("com.mivorio.dev710560.app882923.extra.FROM_URI");

			boolean overwrite = intent.getBooleanExtra("com.mivorio.dev710560.app882923.extra.OVERWRITE", false);
			boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev710560.app882923.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev710560.app882923.extra.AUTOPLAY_INTENT");

			download(uri, overwrite, autoPlay, autoplayIntent);
		}
		else if (action.equals("com.mivorio.dev710560.app882923.AudioCache.action.DELETE"))
		{
			String uri = intent.getStringExtra("com.mivorio.dev710560.app882923.extra.FROM_URI");

			deleteCachedFile(uri);
		}

		// START_NOT_STICKY: the system does not recreate the service just to deliver a null intent
		// after killing it.
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	/**
	 * Registers the current map under the current name before saving, so it can be found again by
	 * that name after another file becomes current.
	 */
	private void saveCurrent()
	{
		putCacheMap(currentFilename, currentMap);

		saveCache(currentFilename);
	}

	/**
	 * Used for a file loaded by mergeCache. The loaded map absorbs the current entries and becomes
	 * current under currentFilename, then the old file is deleted in the background, marked not
	 * found and dropped from cacheMaps. Returns false for the current file itself or when no map
	 * was stored under the name, and in that case no LOADED broadcast is sent.
	 */
	private boolean mergeAndDelete(String filename)
	{
		if (filename == null || filename.length() <= 0)
			return false;

		if (filename.equals(currentFilename))
			return false;

		AudioCacheMap map = getCacheMap(filename);

		if (map != null)
		{
			if (map != null)
			{
				map.deleteListener = mapListener;
				map.stateListener = holderListener;

				if (map != currentMap && currentMap != null)
					map.merge(currentMap);

				currentMap = map;

				// When currentFilename is still "", putCacheMap ignores this call, so the merged
				// map is current but not registered by name.
				putCacheMap(currentFilename, currentMap);
			}

			// getFileStreamPath resolves the name inside the app's private files directory, where
			// the cache file is kept.
			File file = getFileStreamPath(filename);
			String filePath = file.getAbsolutePath();

			if (file.exists())
			{
				FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback()
				{
					@Override
					public void onDeleted(boolean deleted)
					{
					}
				});

				deleter.execute(filePath);
			}

			markNotFound(AudioCacheService.this, filename);

			if (filename != null && filename.length() > 0)
			{
				if (cacheMaps != null)
					cacheMaps.remove(filename);
			}

			return true;
		}

		return false;
	}

	/**
	 * Keeps the text after the last '/'; a backslash is tried only when there is no '/'. For
	 * example, "a/b/c.mp3" gives "c.mp3", "x\\y.ogg" gives "y.ogg", "name" stays "name" and null
	 * gives "".
	 */
	static String fileName(String path)
	{
		if (path == null)
			return "";

		int i = path.lastIndexOf('/');

		if (i < 0)
		{
			i = path.lastIndexOf('\\');
		}

		if (i >= 0)
		{
			path = path.substring(i+1);
		}

		return path;

	}

	public final void setState(String key, int index, CacheState state)
	{
		if (currentMap != null)
			currentMap.setState(key, index, state);
	}

	/**
	 * False when nothing changed, or when the last change came before the last SAVED result.
	 */
	private boolean hasChanged()
	{
		return lastChangeTime > lastSaveTime;
	}

	private void saveIfChanged()
	{
		if (hasChanged())
		{
			long time = System.currentTimeMillis();

			saveCache(currentFilename);
		}
	}

	/**
	 * If no map is stored under the name, a new empty map is made current, registered under the
	 * name and loaded, and the LOADED result later merges into it. Otherwise the stored map gets
	 * this service's listeners and becomes current; when fromLoader is true, the old current
	 * entries are merged into it first. currentFilename is set last in both cases.
	 */
	private void selectMap(String filename, boolean fromLoader)
	{
		AudioCacheMap map = getCacheMap(filename);

		if (map == null)
		{
			currentMap = new AudioCacheMap(defaultCacheSize(), mapListener);

			currentMap.stateListener = holderListener;

			putCacheMap(filename, currentMap);

			startLoad(filename);
		}
		else
		{
			map.deleteListener = mapListener;
			map.stateListener = holderListener;

			if (fromLoader && currentMap != null && map != currentMap)
				map.merge(currentMap);

			currentMap = map;
		}

		currentFilename = filename;
	}

	private void saveCache(String filename)
	{
		startSave(filename, currentMap);
	}

	/**
	 * The name must not be null. Choosing the same name does nothing. With no current name yet,
	 * the in-memory entries are merged into the chosen map, e.g. items added before any file was
	 * chosen are kept. Otherwise the current map is saved under its old name and the new one is
	 * selected without a merge. After onDestroy, when currentMap is null, it goes straight to
	 * selectMap without saving.
	 */
	public final void setCurrentCache(String filename)
	{
		if (filename.length() <= 0)
			return;

		if (currentMap != null)
		{
			if (filename.equals(currentFilename))
				return;

			if (currentFilename == null || currentFilename.length() <= 0)
			{
				selectMap(filename, true);
				return;
			}
			else
				saveCurrent();
		}

		selectMap(filename, false);
	}

	/**
	 * Starts a background load with MERGE_AND_DELETE; the loader receiver then calls
	 * mergeAndDelete, which merges the entries into the current cache and deletes that file. Names
	 * marked not found and the current name are skipped. The name must not be null.
	 */
	public final void mergeCache(String filename)
	{
		if (filename.length() <= 0)
			return;

		if (isNotFound(this, filename))
			return;

		if (filename.equals(currentFilename))
			return;

		Intent intent = new Intent(this, AudioCacheLoader.class);

		intent.putExtra("com.mivorio.dev710560.app882923.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev710560.app882923.extra.MERGE_AND_DELETE", true);

		startService(intent);
	}

	public final String getCacheDirectory()
	{
		if (currentMap != null)
			return currentMap.getCacheDirectory();

		return "";
	}

	/**
	 * ArraySet ignores duplicates, so adding a URI twice still needs only one removePending.
	 */
	private void addPending(String uri)
	{
		if (pendingUris == null)
			pendingUris = new ArraySet<>();

		pendingUris.add(uri);
	}

	private void removePending(String uri)
	{
		if (pendingUris != null)
		{
			pendingUris.remove(uri);
			// Dropping the empty set to null keeps the rule that pendingUris is null whenever
			// nothing is pending; isPending handles the null case.
			if (pendingUris.isEmpty())
				pendingUris = null;
		}
	}

	final boolean isPending(String uri)
	{
		return pendingUris != null && uri != null && pendingUris.contains(uri);
	}

	/**
	 * Each startForegroundNotification call adds one to activeDownloads, and each pending download
	 * that finishes, is cancelled or fails takes one away, as does a request that starts no
	 * download (already cached, or caching off). The notification is removed and the
	 * cache saved only when the count reaches zero, so other running downloads keep the service in
	 * the foreground.
	 */
	private void releaseForeground()
	{
		activeDownloads -= 1;
		if (activeDownloads <= 0)
		{
			// Clamping stops an extra release from carrying over. Without it, a count of -1
			// followed by two downloads would give 1, and the first finish would drop the
			// foreground while the second was still running.
			activeDownloads = 0;
			// The map is saved before the notification goes, once no counted download remains.
			saveIfChanged();
			stopForeground(true);
		}
	}

	/**
	 * A URI already pending returns true with no change to the count. Otherwise the foreground is
	 * counted first, and the cached, disabled and invalid paths each release it right away. A
	 * queued download is released later by the downloader or updater receivers. Returns true when
	 * the file is already cached or a download was started.
	 */
	public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent)
	{
		if (isPending(uri))
			return true;

		startForegroundNotification(notificationBuilder().setContentText("").build());

		if (currentMap != null && uri != null && uri.length() > 0)
		{
			// The cached shortcut needs the file to still exist on disk; if it has gone, the code
			// falls through and downloads it again.
			if (!overwrite && currentMap.isCached(uri))
			{
				String path = currentMap.getCachePath(uri);
				File file = new File(path);

				if (file.exists())
				{
					currentMap.setState(uri, CacheState.READY);
					broadcastAlreadyInCache(uri, path);
					releaseForeground();
					return true;
				}
			}

			if (CacheSettings.isCacheEnabled())
			{
				currentMap.setState(uri, CacheState.QUEUED);

				// The cache directory is created before a path in it is handed to the downloader.
				new File(currentMap.getCacheDirectory()).mkdirs();

				String path = currentMap.createCachePath(uri);
				currentMap.setCachePath(uri, path);

				Intent intent = new Intent(this, FileDownloader.class);

				intent.putExtra("com.mivorio.dev710560.app882923.extra.FROM_URI", uri);
				intent.putExtra("com.mivorio.dev710560.app882923.extra.TO_PATH", currentMap.getCachePath(uri));
				intent.putExtra("com.mivorio.dev710560.app882923.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.mivorio.dev710560.app882923.extra.AUTOPLAY", autoplay);

				intent.putExtra("com.mivorio.dev710560.app882923.extra.AUDIO_CACHE_FILENAME", currentFilename);
				intent.putExtra("com.mivorio.dev710560.app882923.extra.TIMESTAMP", System.currentTimeMillis());

				if (pendingIntent != null)
					intent.putExtra("com.mivorio.dev710560.app882923.extra.AUTOPLAY_INTENT", pendingIntent);

				// overwrite only decides whether the cached check above is skipped; the downloader
				// is always sent false.
				intent.putExtra("com.mivorio.dev710560.app882923.extra.OVERWRITE", false);

				// A text/html response is refused, so an HTML error page is not saved as audio.
				ArrayList<String> unacceptable = new ArrayList<>();
				unacceptable.add("text/html");
				intent.putStringArrayListExtra("com.mivorio.dev710560.app882923.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

				startService(intent);

				addPending(uri);

				return true;
			}
		}

		releaseForeground();
		return false;
	}

	/**
	 * Same as download(uri, false, false, null): the cache is used if present and there is no
	 * autoplay.
	 */
	public final boolean download(String uri)
	{
		return download(uri, false, false, null);
	}

	/**
	 * Asks FileDownloader to cancel only QUEUED or DOWNLOADING items. Its CANCELLED broadcast then
	 * updates the state and releases the foreground hold.
	 */
	public final void cancelDownload(String uri)
	{
		if (currentMap == null || uri == null || uri.length() <= 0)
			return;

		CacheState state = currentMap.getState(uri);

		if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING)
		{
			Intent intent = new Intent("com.mivorio.dev710560.app882923.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
			intent.putExtra("com.mivorio.dev710560.app882923.extra.FROM_URI", uri);
			intent.putExtra("com.mivorio.dev710560.app882923.extra.TIMESTAMP", System.currentTimeMillis());

			intent.putExtra("com.mivorio.dev710560.app882923.extra.AUDIO_CACHE_FILENAME", currentFilename);

			startService(intent);
		}
	}

	/**
	 * Returns true for any cached item with a path, even though the delete runs in the background
	 * and may still fail. The callback holds the map that was current at call time, so the result
	 * updates that map even if another cache file becomes current before it runs. If the file is
	 * already missing, the item is simply marked not cached and READY. Returns false when caching
	 * is off or the item is not cached.
	 */
	public final boolean deleteCachedFile(final String uri)
	{
		if (currentMap != null && uri != null && uri.length() > 0 && CacheSettings.isCacheEnabled() && currentMap.isCached(uri))
		{
			final String path = currentMap.getCachePath(uri);

			if (path != null && path.length() > 0)
			{
				File file = new File(path);
				if (file.exists())
				{
					final AudioCacheMap map = currentMap;
					FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback()
					{
						@Override
						public void onDeleted(boolean deleted)
						{
							if (deleted)
							{
								map.setCached(uri, false);
								map.setState(uri, CacheState.READY);
								broadcastDeleted(uri, path);
							}
							else
							{
								broadcastError(uri, getString(R.string.unable_to_delete_file, path));
							}
						}
					});

					deleter.execute(path);
				}
				else
				{
					currentMap.setCached(uri, false);
					currentMap.setState(uri, CacheState.READY);
				}
			}

			return true;
		}

		return false;
	}

}

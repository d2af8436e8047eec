package com.mivorio.dev710560.app882923;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * <p>
 * An {@link IntentService} subclass for downloading a file from the web. The parameters are passed
 * as Intent Extras with the keys {@link FileDownloader#EXTRA_FROM_URI},
 * {@link FileDownloader#EXTRA_TO_PATH}, {@link FileDownloader#EXTRA_ACCEPT_HEADER},
 * {@link FileDownloader#EXTRA_UNACCEPTABLE_MIME_TYPES}, {@link FileDownloader#EXTRA_OVERWRITE}
 * and {@link FileDownloader#EXTRA_TIMESTAMP}.
 * A download can be cancelled using an Intent with the action
 * {@link FileDownloader#ACTION_CANCEL}.
 * Progress, completion, cancellation and errors are reported as local broadcasts.
 */
public class FileDownloader extends IntentService {

	/**
	 * Progress reporter of the current download.
	 */
	volatile ProgressReporter reporter;

	LocalBroadcastManager broadcastManager;

	/**
	 * These are written on the IntentService worker thread and read in onStartCommand on the main
	 * thread, hence volatile.
	 */
	private volatile String downloadUri;
	private volatile long timestamp;
	private volatile boolean cancelled;

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Downloads fromUri to toPath. Returns the file, or null if the download failed.
	 */
	private File downloadFile(final String fromUri, final String toPath,
		final String acceptHeader, final Collection<String> unacceptableMimeTypes,
		final boolean overwrite, final Intent intent) {
		File result = null;
		if (fromUri == null || toPath == null) {
			return result;
		}
		File toFile = new File(toPath);
		// A directory target gets a file name guessed from the URI. The exception thrown here is
		// not an IOException, so the catch below does not handle it and no error is broadcast.
		if (toFile.isDirectory()) {
			final String filename = URLUtil.guessFileName(fromUri, null, null);
			if (filename == null) {
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}
			toFile = new File(toFile, filename);
		}
		// With overwrite off and the file already present, the existing file is returned with no
		// DOWNLOADING broadcast.
		if (overwrite || !toFile.exists()) {
			final WifiManager wm = (WifiManager) this.getApplicationContext().getSystemService(WIFI_SERVICE);
			// keep the wifi awake during the download
			final WifiManager.WifiLock wakeLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
			try {
				if (wakeLock != null) {
					// Without reference counting, the single release in the finally block undoes
					// the acquire. The isHeld check there covers an acquire that threw.
					wakeLock.setReferenceCounted(false);
					// acquire() may throw UnsupportedOperationException; log it and keep going.
					try {
						wakeLock.acquire();
					} catch (final UnsupportedOperationException ignored) {
						ignored.printStackTrace();
					}
				}
				final String path = toFile.getAbsolutePath();
				final Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_DOWNLOADING);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent != null) {
					// The original extras go in first, so the URI and path put after them replace
					// any extras with the same keys.
					broadcast.putExtras(intent.getExtras());
				}
				broadcast.putExtra(EXTRA_FROM_URI, fromUri);
				broadcast.putExtra(EXTRA_TO_PATH, path);
				broadcastManager.sendBroadcast(broadcast);
				// The reporter is kept in a field so that a cancel or onDestroy can reach it while
				// the download runs.
				reporter = new ProgressReporter(fromUri, new Intent(intent));
				final ProgressReporter listener = reporter;
				if (fromUri == null) {
					throw new IllegalArgumentException("spec cannot be null");
				}
				final HttpURLConnection connection = DownloadUtil.openConnection(fromUri, acceptHeader, null,
					30000, 60000);
				if (connection != null) {
					if (unacceptableMimeTypes != null
						&& DownloadUtil.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
						connection.disconnect();
						throw new FileNotFoundException("Unacceptable content-type.");
					}
					DownloadUtil.download(connection, toFile, listener);
				}
				result = toFile;
			} catch (final IOException ex) {
				ex.printStackTrace();
				broadcastError(fromUri, ex.getMessage(), intent);
			} finally {
				if (wakeLock != null && wakeLock.isHeld()) {
					wakeLock.release();
				}
			}
		} else {
			result = toFile;
		}
		return result;
	}

	private void broadcastCancelled(final String fromUri, final Intent intent) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_CANCELLED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null) {
			broadcast.putExtras(intent.getExtras());
		}
		broadcast.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastError(final String fromUri, final String msg, final Intent intent) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null) {
			broadcast.putExtras(intent.getExtras());
		}
		broadcast.putExtra(EXTRA_FROM_URI, fromUri);
		broadcast.putExtra(EXTRA_ERROR_MESSAGE, msg);
		broadcastManager.sendBroadcast(broadcast);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// This sets both flags so that a download still running sees the stop at its next progress
		// report.
		cancelled = true;
		if (reporter != null) {
			reporter.cancelled = true;
		}
		super.onDestroy();
	}

	/**
	 * Stores the source URI and timestamp of the running download so that a cancel request
	 * in {@link #onStartCommand(Intent, int, int)} can be matched against it.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		// A cancel was acted on in onStartCommand; queued here it is no download request.
		if (ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}

		downloadUri = intent.getStringExtra(EXTRA_FROM_URI);
		timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
		final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// When the overwrite extra is absent, an existing file is replaced.
		final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
		// No download is tried here. The error broadcast may carry a null URI.
		if (downloadUri == null || toPath == null) {
			broadcastError(downloadUri, getString(R.string.error_invalid_parameters), intent);
		} else {
			final File file = downloadFile(downloadUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
			// Cancellation takes precedence, so a cancelled run never broadcasts DOWNLOADED, even
			// when a file came back.
			if (cancelled) {
				broadcastCancelled(downloadUri, intent);
			} else if (file != null) {
				final String fromUri = downloadUri;
				final String path = file.getAbsolutePath();
				final Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_DOWNLOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent != null) {
					broadcast.putExtras(intent.getExtras());
				}
				broadcast.putExtra(EXTRA_FROM_URI, fromUri);
				broadcast.putExtra(EXTRA_TO_PATH, path);
				broadcastManager.sendBroadcast(broadcast);
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (action != null && action.equals(ACTION_CANCEL)) {
				final String targetUri = intent.getStringExtra(EXTRA_FROM_URI);
				final long targetTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
				// A zero timestamp on either side means the cancel matches any run. Otherwise it
				// must not be older than the running one: with a running timestamp of 1000, a
				// cancel with 1000 or 0 matches and one with 999 does not.
				final boolean ok = ((targetTimestamp == 0L || timestamp == 0L) || (targetTimestamp >= timestamp));
				// only cancel if the uri is null, or the uri matches
				// and if timestamp for us exists, targetTimestamp >= timestamp
				// or targetTimestamp == 0.
				if (targetUri == null || (targetUri.length() > 0
					&& targetUri.equals(downloadUri)
					&& ok)) {
					// The reporter's flag makes its next progress report return true, which is how
					// a download already in progress sees the cancel.
					cancelled = true;
					if (reporter != null) {
						reporter.cancelled = true;
					}
					broadcastCancelled(downloadUri, intent);
					stopSelf();
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	final class ProgressReporter implements DownloadUtil.DownloadListener2 {
		/**
		 * Set by a matching cancel and by onDestroy, and read on every progress report.
		 */
		volatile boolean cancelled;

		private String fromUri;

		private Intent originalIntent;

		/**
		 * This stays 0 until setTotalBytes is called, and the buffer is then the 2 MB minimum. For
		 * example, 104857600 total bytes gives a 5242880-byte buffer (5%), while 10485760 gives
		 * 524288, which is raised to 2097152.
		 */
		private long totalBytes;

		/**
		 * Simple constructor to save the given arguments.
		 *
		 * @param fromUri URI of file to download.
		 * @param originalIntent original Intent for this request
		 */
		ProgressReporter(final String fromUri, final Intent originalIntent) {
			this.fromUri = fromUri;
			this.originalIntent = originalIntent;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public final int getBufferSize() {
			// 5% of size, but at least 2MB
			return Math.max((int) (totalBytes * 0.05d), 2097152);
		}

		/**
		 * {@inheritDoc}
		 * Broadcasts the progress unless cancelled, and returns whether the download was cancelled.
		 */
		@Override
		public final boolean reportProgress(final long currentBytes) {
			if (!cancelled) {
				FileDownloader.this.reportProgress(fromUri, currentBytes, totalBytes, originalIntent);
			}
			// Returning true asks the download to stop.
			return cancelled;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public final void setTotalBytes(final long totalBytes) {
			this.totalBytes = totalBytes;
		}
	}

	/**
	 * Posts a progress broadcast to any listening Receiver.
	 *
	 * @param fromUri the URI we're downloading from
	 * @param currentBytes number of bytes we've received so far
	 * @param totalBytes total number of bytes to expect
	 * @param intent The originating intent for this request, may be null
	 */
	void reportProgress(final String fromUri, final long currentBytes, final long totalBytes,
		final Intent intent) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PROGRESS);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null) {
			broadcast.putExtras(intent.getExtras());
		}
		broadcast.putExtra(EXTRA_FROM_URI, fromUri);
		broadcast.putExtra(EXTRA_PROGRESS_BYTES, currentBytes);
		broadcast.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Intent Action to stop/cancel downloading specifically for the given
	 * {@link #EXTRA_FROM_URI} with an optional {@link #EXTRA_TIMESTAMP} field.
	 * If {@link #EXTRA_FROM_URI} is null, the current download is cancelled.
	 */
	private static final String ACTION_CANCEL = "com.mivorio.dev710560.app882923.FileDownloader.action.CANCEL";

	private static final String BROADCAST_DOWNLOADED = "com.mivorio.dev710560.app882923.FileDownloader.broadcast.DOWNLOADED";
	private static final String BROADCAST_DOWNLOADING = "com.mivorio.dev710560.app882923.FileDownloader.broadcast.DOWNLOADING";
	private static final String BROADCAST_PROGRESS = "com.mivorio.dev710560.app882923.FileDownloader.broadcast.PROGRESS";
	private static final String BROADCAST_ERROR = "com.mivorio.dev710560.app882923.FileDownloader.broadcast.ERROR";
	private static final String BROADCAST_CANCELLED = "com.mivorio.dev710560.app882923.FileDownloader.broadcast.CANCELLED";

	private static final String EXTRA_FROM_URI = "com.mivorio.dev710560.app882923.extra.FROM_URI";
	private static final String EXTRA_TO_PATH = "com.mivorio.dev710560.app882923.extra.TO_PATH";
	private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev710560.app882923.extra.ACCEPT_HEADER";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev710560.app882923.extra.UNACCEPTABLE_MIME_TYPES";
	private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev710560.app882923.extra.ERROR_MESSAGE";
	private static final String EXTRA_TIMESTAMP = "com.mivorio.dev710560.app882923.extra.TIMESTAMP";
	private static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev710560.app882923.extra.PROGRESS_BYTES";
	private static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev710560.app882923.extra.TOTAL_BYTES";
	private static final String EXTRA_OVERWRITE = "com.mivorio.dev710560.app882923.extra.OVERWRITE";
}

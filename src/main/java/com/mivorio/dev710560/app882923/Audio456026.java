/*
 * Shows a fixed audio playlist in a RecyclerView and drives a bound AudioService through
 * start-service intents for play, pause, stop, previous and next. The playlist is either built at
 * once from resource arrays or loaded and expanded by a playlist manager service, which reports
 * back through local broadcasts. onStart binds the audio and cache services and registers the
 * broadcast receivers, and onStop undoes all of it. currentPlaylist is the shared state: the
 * service connection, the receivers, the context menu and CacheSyncTask all read or replace it.
 * Shuffle and repeat modes persist in shared preferences, and a two-dialog flow fetches and shows
 * track details.
 */
package com.mivorio.dev710560.app882923;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for its own transport buttons and as the adapter's row-click and
 * context-menu listener, so playlist rows and controls lead into the same playTrack and
 * onContextItemSelected paths.
 */
public class Audio456026 extends MivorioActivity implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {
	private static boolean initialized = true;
	/**
	 * Static, so one checker serves every instance; isParentReachable asks it with the "material"
	 * key.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Set only when the toolbar reports a swatch other than -1, and then painted behind the music
	 * controls.
	 */
	private int swatchColor;
	/**
	 * The last text given to the track title view, kept even when the view is missing. It is saved
	 * in instance state, and refreshPlaybackUi and the receivers compare it with the no_track
	 * string before replacing it.
	 */
	private String statusText;
	/**
	 * Read from the binder in onServiceConnected and set to null in onDestroy; nearly every
	 * control path checks it for null before sending the service an intent.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set from bindService's return in onStart and again on connection; onStop unbinds the cache
	 * connection only when it is true.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * At most one sync runs: startCacheSync cancels the previous task before it starts a new one,
	 * and onStop cancels and drops it.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Inflated in onCreateDialog for dialog 2; onPrepareDialog fills its sections and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * The info dialog's vertical scroll offset. It is saved across recreation and applied by a
	 * posted scrollTo once the description is shown.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	/**
	 * Multi-line listener and bitrate text built by showTrackInfo from a DownloadResult. It is
	 * empty when there is no result.
	 */
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * A non-null value marks a track-info fetch in progress. It is saved as a parcelable so a
	 * recreated activity sees the fetch as pending.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Compared by isNotLastBadHtml: a live stream whose URI equals it skips the metadata fetch and
	 * goes straight to the dialog. It is saved under the "LastBad7Html" key.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the playlist comes from the manager service. It decides whether onStop saves the
	 * list and whether onRestart reloads or expands it.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the first track plays once both the playlist and the service are ready.
	 * onServiceConnected and updatePlaylistAdapter clear it after one attempt.
	 */
	private boolean autoPlayFirst;
	/** Set while the activity is being recreated for a configuration change. */
	private boolean configChanging;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh progress request made before the options menu existed. onCreateOptionsMenu
	 * replays it once the refresh item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; without it the item is removed and
	 * refreshMenuItem stays null.
	 */
	private boolean needRefreshAction;
	/**
	 * True while dialog 2 is open. OK or cancel clears it, and it is saved so a recreated activity
	 * can reopen the dialog.
	 */
	boolean showingTrackInfo;

	private Playlist currentPlaylist;
	private AudioCacheHolder pendingServiceHolder;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Only used to pick a default title for share text when the item yields none; it stays at -1
	 * in this class.
	 */
	int currentTrackIndex = -1;
	/**
	 * Together with pendingTrackIndex, holds a sound request across permission dialogs, the
	 * settings screen and the permission result; -1 means no request is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Both colors start at a fixed value and are replaced by applyControlColors, which onCreate
	 * calls with -1.
	 */
	private int primaryColor = -536870913;
	private int accentColor = -536870913;
	/**
	 * serviceBindRequested blocks a second bindService while the first connection is still
	 * pending; onStop unbinds when either flag is set and clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * These three flags gate both the context-menu entries and the matching handlers in
	 * onContextItemSelected.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotificationSound = false;
	private boolean canSetAlarmSound = false;
	private boolean canShare = true;
	private boolean shareActionVisible = true;
	private boolean titleBlinkVisible = false;
	/**
	 * Created with the activity on its thread; track-info results and failures are posted through
	 * it so dialog changes run there.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Taken from the launch intent's "AutoPlayTrack" extra only on a fresh start, not on
	 * recreation. It is consumed once by whichever of onServiceConnected or updatePlaylistAdapter
	 * first has both the playlist and the service.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Reconciles the activity's playlist with the service's when the binding completes, then runs
	 * any pending auto-play.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// serviceRef.get() may return null, so each later step checks audioService before
			// using it.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			// The UI is refreshed before the playlist is reconciled, so the seek bar and buttons
			// reflect the service's state even when no playlist has loaded yet.
			refreshPlaybackUi();
			if (audioService != null && isPlayingThisList() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startTitleBlinker();
			}
			// A non-empty service list that is the same playlist replaces the activity's own, so
			// both share one instance and one current index. A different list is left playing
			// untouched, and an empty or missing one receives currentPlaylist.
			if (currentPlaylist != null && audioService != null) {
				Playlist playlist = audioService.getPlaylist();
				if (playlist != null && playlist.size() != 0) {
					if (currentPlaylist.isSamePlaylist(playlist)) {
						currentPlaylist = playlist;
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(playlist);
						}
					}
				}
				else {
					audioService.setPlaylist(currentPlaylist);
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
				}
				// Auto-play starts only when the service is stopped, or paused on another list.
				// Example: paused on this list, nothing plays. Playing anything, nothing plays. In
				// every case the request is cleared so it runs at most once.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped()
							|| audioService.isPaused() && !currentPlaylist.isSamePlaylist(audioService.getPlaylist())) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayFirst = false;
				}
				else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
			// Redrawn last, so the indicators match the modes that are now in effect.
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Binds the cache service and brings the cached-state flags of the playlist's tracks up to
	 * date.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			// The shared "audio_cache.dat" data is merged in before this activity's own cache file
			// becomes current, and the sync then runs against that current cache.
			cacheService.mergeCache("audio_cache.dat");
			cacheService.setCurrentCache("Audio456026_cache.dat");
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// Nothing waits on the cache any more once it disconnects, so the pending holder is
			// dropped.
			pendingServiceHolder = null;
		}
	};

	// Blinks the current time while playback is paused
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		// Each tick applies titleBlinkVisible and then flips it, so the time view alternates
		// between shown and hidden. stopTitleBlinker and onStop set it back to VISIBLE.
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	/**
	 * Reschedules itself every 1000 ms only while the service reports playing, so a pause or stop
	 * ends the loop. refreshPlaybackUi starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					// A position of -1 means the player has none, and the label then reads "0:00".
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Example: title "Song", artist "Band" and year "1999" with no album give "Song (Band, 1999)".
	 * Album and year alone give "Song (Album, 1999)", year alone "Song (1999)", and no details
	 * leave "Song". An item with a web URI gets a space and the URI appended. Without a title the
	 * URI alone is used. Text that is not empty goes through the listening_to string.
	 */
	private String getShareText(AudioItem item) {
		// With an empty result the method returns "" rather than a wrapped empty string, so
		// callers can test length() to choose their own fallback.
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					else if (!hasAlbum) {
						if (hasYear) {
							details = details + year;
						}
					}
					else {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					title = details + ")";
				}
				// The title is never empty at this point, so a remote item always gets a space
				// before its URI, e.g. "Song (Band) " followed by the URI.
				text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			}
			else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	// Request the storage permission if needed, then set the track as a sound
	private void requestSoundPermission(int requestCode, int trackIndex) {
		// Stored first, because the rationale dialog and onRequestPermissionsResult both finish
		// the request later from these fields.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		// A result of 0 is PERMISSION_GRANTED; any other value means storage writes still need the
		// user's consent.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				// Both dialog buttons share one listener, so the negative button takes the default
				// branch and clears the pending request like a cancel does.
				showChoiceDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio456026.this,
										new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
								break;
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
				return;
			}
			// No rationale is needed, so the system prompt opens at once. The outcome arrives in
			// onRequestPermissionsResult with the same code, 1 to 3.
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			return;
		}

		// Codes 1, 2 and 3 match the context-menu groups for ringtone, notification sound and
		// alarm sound. Any other code does nothing here.
		switch (requestCode) {
			case 1:
				setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}

		// Permission was already granted and the sound is set synchronously, so the pending
		// request is finished at this point.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Asks the playlist manager to load the saved JSON list if it is no older than maxAge
	 * milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
	 * the latter triggers expandPlaylist.
	 */
	protected void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev710560.app882923.Audio456026.PlaylistManager.action.LOAD", null,
				this, Audio456026_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev710560.app882923.PlaylistManager.extra.FILENAME", "Audio456026_playlist.json");
		intent.putExtra("com.mivorio.dev710560.app882923.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	protected void showTrackInfo(AudioItem item, DownloadResult downloadResult) {
		String statusTxt;

		// The empty result is compared by reference, so the sentinel from DownloadResult.empty()
		// gets the same plain treatment as null.
		if (downloadResult != null && downloadResult != DownloadResult.empty()) {
			String newline = System.getProperty("line.separator");
			// A song title from the result goes under the item title after a blank line. Example:
			// item "Radio" and song "Tune" give "Radio", an empty line, then "Tune".
			trackInfoTitle = downloadResult.getSongTitle().length() > 0 ? item.title + newline
					+ newline
					+ downloadResult.getSongTitle() : item.title;

			// status 0 selects the offline string, and any other value selects the online one.
			// Each listener count and the bitrate follow on its own line.
			statusTxt = getString(downloadResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
					+ newline
					+ getString(R.string.metadata_current_listeners, downloadResult.currentListeners, downloadResult.uniqueListeners)
					+ newline
					+ getString(R.string.metadata_peak_listeners, downloadResult.peakListeners)
					+ newline
					+ getString(R.string.metadata_max_listeners, downloadResult.maxListeners)
					+ newline
					+ getString(R.string.metadata_bitrate, downloadResult.bitrate);
		}
		else {
			trackInfoTitle = item.title;
			statusTxt = "";
		}

		trackInfoShoutcast = statusTxt;

		// Artist, album and year are always emptied here, so onPrepareDialog hides those three
		// sections for every track shown this way.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";

		trackInfoDescription = item.description;
	}

	void displayTrackInfo(final AudioItem item, final DownloadResult downloadResult) {
		// The pending-fetch fields are cleared at once, so a save before the posted step runs does
		// not record a finished fetch as still running.
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			// Posted through the handler, so the dialog swap runs on the handler's thread whatever
			// thread delivers the result. Progress dialog 3 goes before info dialog 2 is shown.
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					showTrackInfo(item, downloadResult);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNotLastBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * The track-info helpers' hooks. Reset: the fetch is over, so onSaveInstanceState no longer
	 * records one in progress.
	 */
	static void resetTrackInfoState(Audio456026 activity) {
		activity.trackInfoTask = null;
		activity.trackInfoItem = null;
	}

	/** The info dialog opens at its top, also when it is still built from an earlier track. */
	static void refreshTrackInfoFields(Audio456026 activity) {
		activity.trackInfoScrollY = 0;
		View scrollView = activity.trackInfoView != null ? activity.trackInfoView.findViewById(R.id.scrollview) : null;
		if (scrollView != null) {
			scrollView.scrollTo(0, 0);
		}
	}

	/** What the screen does before it shows the info dialog: the progress dialog (3) goes. */
	static void prepareTrackInfo(Audio456026 activity) {
		activity.removeDialog(3);
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		// SEQUENTIAL resets the shuffle icon and uses the accent color. SHUFFLE keeps the current
		// drawable tinted in the primary color. Any other value gets the accent tint and returns
		// early.
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color;
			switch (mode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = accentColor;
					break;
				case SHUFFLE:
					color = primaryColor;
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		// The activity's list is reshuffled first. The service's list is then shuffled only when
		// its order differs from that result, for example when it is a separate instance.
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				currentPlaylist.shuffle();
			}
		}
		Playlist playlist;
		if (audioService != null) {
			playlist = audioService.getPlaylist();
		}
		else {
			playlist = null;
		}
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE
					&& (currentPlaylist == null || !playlist.hasSameOrder(currentPlaylist))) {
				playlist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so getSavedShuffleMode sees the new mode at once,
				// including in the same click.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			// Menu actions pass null and so change the mode without a toast; the indicator button
			// passes a message.
			showToast(message);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		// OFF shows the repeat icon in the accent color, and ONE_TRACK shows the repeat-one icon
		// in the primary color. ALL_TRACKS shows the repeat icon, and its final tint is the
		// primary color applied after the switch.
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			int color;
			switch (mode) {
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = accentColor;
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = primaryColor;
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = primaryColor;
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// The service gets the mode first so playback follows it, then the activity's list, the
		// indicator and the stored preference are updated.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (currentPlaylist != null) {
			currentPlaylist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void showChoiceDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// The same listener handles both buttons, and callers tell them apart by BUTTON_POSITIVE.
		// Back or a touch outside the dialog reaches the cancel listener instead.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private void updatePlayPauseButtons(boolean playing) {
		// The pause button appears only when the service plays this activity's list. Playback of
		// another list shows the play button, and exactly one of the two is visible.
		boolean showPause = playing && isPlayingThisList();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	private boolean cachedFileExists(String fileName) {
		// False without a bound cache service or a non-empty name; otherwise true only when the
		// file exists in the service's cache directory. CacheSyncTask calls it from its background
		// thread.
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getCacheDirectory(), fileName).exists();
	}

	private boolean isNotLastBadHtml(String url) {
		// A null URL gives false, so an item without a URI never starts a metadata fetch.
		return url != null && !url.equals(lastBadHtml);
	}

	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		// OK opens the system write-settings screen for this package with request code 50.
		// onActivityResult re-checks the permission there and continues with the storage step.
		showChoiceDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.mivorio.dev710560.app882923"));
						startActivityForResult(intent, 50);
						break;
					}
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	// Hands the playlist to the service, keeping the service's current track selected
	private void syncServicePlaylist(Playlist playlist) {
		// Nothing happens without a service or a playlist. A service without a list simply
		// receives this one.
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepareComparison();
				// When the service's list differs from currentPlaylist, its current item is
				// carried into the new list, but only when it is the same playlist; a different
				// playlist returns here and the service keeps it.
				if (!servicePlaylist.equals(currentPlaylist)) {
					if (!servicePlaylist.isSamePlaylist(playlist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only if it still points at the item being
					// played. Otherwise the item is found by identity, then by URI. Example: the
					// service plays a track at index 3 that sits at index 5 in the new list, so 5
					// becomes current.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = playlist.indexOf(item);
							if (index == -1) {
								index = playlist.indexOfUri(item.uri);
							}
						}
						else {
							index = -1;
						}
					}
					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}
				// The player state is copied so the list the adapter shows reports what the
				// service is doing.
				playlist.playerState = audioService.getState();
			}
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
		}
	}

	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			// One Toast is created and reused, so a new message replaces the one on screen instead
			// of queuing behind it.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void applyControlColors(int color) {
		// -1 asks for the toolbar theme's text color. If the theme attribute does not resolve,
		// primaryColor keeps its previous value.
		if (color == -1) {
			int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeRes != 0) {
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeRes));
			}
		}
		else {
			primaryColor = color;
		}
		// The accent starts as the primary color and becomes the theme's secondary text color when
		// a toolbar theme exists. Shuffle and repeat use the accent; the other controls use the
		// primary color.
		accentColor = primaryColor;
		int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeRes != 0) {
			accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeRes), primaryColor);
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(primaryColor);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(primaryColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(primaryColor);
		}
	}

	protected void setTrackAsSound(int trackIndex, int soundType) {
		// The checks run in order: mounted storage, a playlist, an item at the index, not a live
		// stream, and a phone for ringtones. Each failure shows its own toast and stops. Only when
		// all pass does SetRingtoneService receive the item, the list's folder and the sound type.
		if (isExternalStorageMounted()) {
			if (currentPlaylist != null) {
				AudioItem item;
				if (currentPlaylist.isValidIndex(trackIndex)) {
					item = currentPlaylist.getItem(trackIndex);
				}
				else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev710560.app882923.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev710560.app882923.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
					intent.putExtra("com.mivorio.dev710560.app882923.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
				Toast.LENGTH_LONG).show();
	}

	private void setTotalTimeText(String text) {
		// The view is looked up lazily and cached. onStop does not clear this cache, unlike
		// trackTitleView and seekBar.
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	// Play the track at given index
	protected void playTrack(int index) {
		if (currentPlaylist != null) {
			// The index moves even when playback cannot start, so the list's selection always
			// follows the request.
			currentPlaylist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// Playback needs a row at the index and a connected service. The service receives the
		// list, a zero retry count and auto-resume off before the play intent.
		if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
			audioService.setPlaylist(currentPlaylist);
			audioService.retryCount = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev710560.app882923.extra.TRACK_INDEX", index);
			startService(intent);
			// Dropping the cached title view makes refreshPlaybackUi replace the status with the
			// service's now-playing text.
			trackTitleView = null;
			// When not yet bound, the same intent binds the service, and onServiceConnected
			// performs the UI refresh instead.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private static String getAnalyticsEventName() {
		// Always yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private String getSoundTypeName(int soundType) {
		int resId;
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				// Only the three RingtoneManager types are valid; any other type throws
				// IllegalArgumentException.
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(resId);
	}

	private void setStatusText(String text) {
		// The text is stored before the view lookup, so it is saved in instance state even when
		// the layout has no title view.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev710560.app882923.Audio456026.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio456026_PlaylistManager.class);
		// The built list carries only name, policy, modes and an id; the manager fills its tracks
		// from the resource arrays sent in the intent.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.name = "Audio456026/playlist_17";
		builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Audio456026_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev710560.app882923.PlaylistManager.extra.FILES_RES_ID", R.array.Audio456026_track_files);
		intent.putExtra("com.mivorio.dev710560.app882923.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio456026_track_titles);
		intent.putExtra("com.mivorio.dev710560.app882923.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio456026_track_descriptions);
		intent.putExtra("com.mivorio.dev710560.app882923.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio456026_track_types);
		intent.putExtra("com.mivorio.dev710560.app882923.PlaylistManager.extra.FILENAME", "Audio456026_playlist.json");
		intent.putExtra("com.mivorio.dev710560.app882923.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		// Refresh progress shows until a PLAYLIST_EXPANDED broadcast, or an ERROR broadcast with
		// ERROR_EXPANDING status, stops it.
		startService(intent);
		startRefreshProgress();
	}

	private void startCacheSync() {
		// Cancelling with interruption lets the old loop end at its next isCancelled check, so two
		// syncs do not overlap.
		if (cacheTask != null) {
			cacheTask.cancel(true);
		}
		cacheTask = new CacheSyncTask();
		cacheTask.activity = this;
		cacheTask.execute();
	}

	private void updatePlaylistAdapter() {
		// Without a RecyclerView there is nothing to show, and neither the cache sync nor
		// auto-play is started.
		if (recyclerView == null) {
			return;
		}
		// The adapter is created once and afterwards only receives the new playlist, so its
		// listeners and row layout stay in place.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio456026));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(currentPlaylist);
			}
		}
		restoreListPosition();
		startCacheSync();
		// Applies the same auto-play rule as onServiceConnected. Without a service both requests
		// stay set, for the connection to consume.
		if (currentPlaylist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean sameList = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !sameList) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				if (!autoPlayFirst) {
					return;
				}
				boolean sameList = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !sameList) {
					playTrack(0);
				}
			}
			autoPlayFirst = false;
		}
	}

	private SharedPreferences getAudioPreferences() {
		// A fixed preferences file, unlike getPreferences, which is private to this activity; the
		// shuffle and repeat modes stored here are read by that name.
		return getSharedPreferences("com.mivorio.dev710560.app882923.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode() {
		// The saved mode wins. Because getSavedRepeatMode defaults to OFF whenever the preferences
		// exist, the fallbacks to the playlist and the service run only when the preferences are
		// null.
		Playlist.RepeatMode mode = getSavedRepeatMode();
		if (mode == null) {
			if (currentPlaylist != null) {
				mode = currentPlaylist.repeatMode;
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = getSavedShuffleMode();
		if (mode == null) {
			if (currentPlaylist != null) {
				mode = currentPlaylist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences preferences = getAudioPreferences();
		// Enum.valueOf throws IllegalArgumentException if the stored text is not one of the mode
		// names.
		return preferences != null
				? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
				: null;
	}

	private Playlist.ShuffleMode getSavedShuffleMode() {
		SharedPreferences preferences = getAudioPreferences();
		return preferences != null
				? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
				: null;
	}

	private void restoreListPosition() {
		// getPreferences is private to this activity, so the "listIndex" stored here is separate
		// from the mode preferences.
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int position = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// -1 means no row is fully visible, for example with an empty list, and 0 is stored
			// instead.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (currentPlaylist != null) {
						// Player state and current index are written only when a playlist exists,
						// while the list position is always written.
						editor.putString("playerState", currentPlaylist.playerState.name());
						editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private boolean isPlayingThisList() {
		// Every control that must act only on this activity's list goes through this check; a
		// service playing another playlist gives false.
		return audioService != null && currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// On API 23 and later the user must grant write-settings access; before that it is
		// assumed.
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as a phone, and only PHONE_TYPE_NONE counts as no
		// telephony.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void startTitleBlinker() {
		if (titleBlinker != null) {
			titleBlinker.start();
		}
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	// Show the progress on the refresh action, or remember to once the menu exists
	private void startRefreshProgress() {
		boolean pending;
		if (refreshMenuItem != null) {
			// Expanding the refresh action view shows the progress indicator.
			MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		}
		else {
			pending = true;
		}
		startProgressWhenReady = pending;
	}

	private void stopRefreshProgress() {
		// Also clears the pending flag, so a later onCreateOptionsMenu does not show progress
		// again.
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	private void refreshPlaybackUi() {
		// Looked up on every call because onStop sets seekBar to null.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The interactive branch applies only when the service plays this list; otherwise
			// every control is reset and the method ends there.
			if (audioService != null && isPlayingThisList()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					// The duration becomes the seek bar's maximum, so progress values are the same
					// milliseconds getCurrentPosition reports.
					seekBar.setMax(audioService.getDuration());
					// Status text is replaced only if no title view is cached, no status exists or
					// it still says no_track, so a newer message from a broadcast is kept.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setStatusText(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					String positionText;
					if (position != -1) {
						seekBar.setProgress(position);
						positionText = TimeFormatter.format(position);
					}
					else {
						seekBar.setProgress(0);
						positionText = "0:00";
					}
					setCurrentTimeText(positionText);
					int duration = audioService.getDuration();
					setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				// Only user drags are acted on. The seek goes to the service only while it still
				// plays this list, but the time label follows the drag regardless.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisList()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setStatusText(getString(R.string.no_track));
			stopTitleBlinker();
			// The adapter is refreshed so rows stop marking a track as playing.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev710560.app882923.Audio456026.PlaylistManager.action.SAVE", null,
				this, Audio456026_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev710560.app882923.PlaylistManager.extra.FILENAME", "Audio456026_playlist.json");
		// The manager receives the list through its static setter before the SAVE intent starts
		// it.
		Audio456026_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		startService(intent);
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	private void stopTitleBlinker() {
		if (titleBlinker != null && currentTimeView != null) {
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Each entry uses the row position as its item id and the action as its group id;
		// onContextItemSelected decodes both.
		if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
			AudioItem item = currentPlaylist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				// Cache, cancel and delete (groups 12, 13, 19) are offered for the tracks they act on.
				if (item.isDownloadable()) {
					menu.add(12, position, 0, R.string.audio_context_menu_cache);
					menu.add(13, position, 0, R.string.audio_context_menu_cancel_caching);
					menu.add(19, position, 0, R.string.audio_context_menu_delete_cached_file);
				}
				// Play (group 14, which 15 shares), and download and play (11) where Cache acts. Pause and
				// stop (16, 17) act on the row the player is on; reset position (18) needs the player too.
				menu.add(14, position, 0, R.string.audio_context_menu_play);
				if (item.isDownloadable() && !item.type.isLiveStream()) {
					menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
				}
				if (audioService != null) {
					// The row must be the current index of the list the service is playing. The
					// same row in a different list gets no pause or stop entry.
					boolean onPlayer = currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position);
					if (onPlayer) {
						menu.add(16, position, 0, R.string.audio_context_menu_pause);
						menu.add(17, position, 0, R.string.audio_context_menu_stop);
					}
					if (onPlayer || cacheService != null) {
						menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
					}
				}
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Groups 1 to 4 are added even when the item is null; their handlers then report the
			// missing item.
			if (canSetRingtone && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (canSetNotificationSound) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (canSetAlarmSound) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (canShare) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio456026_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the write-settings screen's request code. resultCode is not used; the permission
		// is re-checked directly.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// A grant continues with the storage step for the stored request. Without a stored
				// request nothing follows.
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestSoundPermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Play always hands the activity's list to the service first and starts its
					// current index, or 0 without a list, in player type 0.
					audioService.setPlaylist(currentPlaylist);
					audioService.retryCount = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev710560.app882923.extra.TRACK_INDEX",
							currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev710560.app882923.extra.PLAYER_TYPE", 0);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev) {
				// While this list plays, the service moves to the previous track. Otherwise only
				// the list's current index moves and the rows are redrawn, without any playback.
				if (isPlayingThisList()) {
					startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
					return;
				}
				if (currentPlaylist != null) {
					currentPlaylist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					return;
				}
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.next) {
				if (isPlayingThisList()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
					return;
				}
				if (currentPlaylist != null) {
					currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					return;
				}
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.indicator_shuffle) {
				// The button toggles between SEQUENTIAL and SHUFFLE, deciding from the effective
				// mode so the saved preference is what flips.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					return;
				}
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (id == R.id.indicator_repeat) {
				// Each click moves one step through the cycle OFF, ONE_TRACK, ALL_TRACKS and back
				// to OFF, with a toast for each step.
				switch (getRepeatMode()) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// An id of -1 belongs to no row and goes to the superclass.
		if (itemId != -1) {
			int groupId = item.getGroupId();
			if (groupId != 6) {
				switch (groupId) {
					case 1:
						// Each sound action first checks write-settings access, so the storage
						// permission is asked only after the user has allowed it.
						if (canSetRingtone) {
							if (canWriteSettings()) {
								requestSoundPermission(1, itemId);
							}
							else {
								requestWriteSettingsPermission(1, itemId);
							}
						}
						break;
					case 2:
						if (canSetNotificationSound) {
							if (canWriteSettings()) {
								requestSoundPermission(2, itemId);
							}
							else {
								requestWriteSettingsPermission(2, itemId);
							}
						}
						break;
					case 3:
						if (canSetAlarmSound) {
							if (canWriteSettings()) {
								requestSoundPermission(3, itemId);
							}
							else {
								requestWriteSettingsPermission(3, itemId);
							}
						}
						break;
					case 4:
						if (canShare) {
							Intent intent = null;
							if (currentPlaylist != null) {
								AudioItem audioItem = currentPlaylist.getItem(itemId);
								if (audioItem != null) {
									String text = getShareText(audioItem);
									// An item that yields no share text falls back to a default
									// title.
									String shareText = text.length() == 0
											? getString(R.string.listening_to, DefaultTitles.getTitle(this, currentTrackIndex))
											: text;
									intent = new Intent(Intent.ACTION_SEND);
									intent.setType("text/plain");
									intent.putExtra(Intent.EXTRA_TEXT, shareText);
								}
								else {
									Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}
							}
							else {
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}
							if (intent != null) {
								startActivity(intent);
							}
						}
						break;
					case 11:
						// download the track and play it when done
						if (currentPlaylist != null) {
							AudioItem audioItem = currentPlaylist.getItem(itemId);
							if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
								// A fresh request code for each PendingIntent keeps earlier
								// intents from being reused with old extras, since the request
								// code is part of a PendingIntent's identity.
								int requestCode = IdGenerator.next();
								Playlist playlist = currentPlaylist;
								String title = audioItem.title;
								Intent playIntent = new Intent("com.mivorio.dev710560.app882923.audio.action.PLAY", null, this,
										AudioService.class);
								playIntent.putExtra("com.mivorio.dev710560.app882923.extra.TRACK_INDEX", itemId);
								playIntent.putExtra("com.mivorio.dev710560.app882923.extra.PLAYER_TYPE", 0);
								if (playlist != null) {
									playIntent.putExtra("com.mivorio.dev710560.app882923.extra.PLAYLIST_ID", playlist.id);
								}
								playIntent.putExtra("com.mivorio.dev710560.app882923.extra.PLAYLIST_MANAGER_PREFIX",
										Audio456026_PlaylistManager.getActionPrefix());
								if (title != null && !title.isEmpty()) {
									playIntent.putExtra("com.mivorio.dev710560.app882923.extra.TITLE", title);
								}
								// The play intent carries a nested PendingIntent that reloads the
								// saved playlist, so playback can start after the download with
								// the list restored.
								Intent loadIntent = Audio456026_PlaylistManager.createLoadIntent(this, "Audio456026_playlist.json");
								playIntent.putExtra("com.mivorio.dev710560.app882923.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
								PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
								if (service != null) {
									// A bound cache service downloads directly with the play
									// intent. Otherwise a DOWNLOAD intent starts the service with
									// AUTOPLAY true and the same PendingIntent.
									if (cacheService != null) {
										cacheService.download(audioItem.uri, false, true, service);
									}
									else {
										Intent downloadIntent = new Intent("com.mivorio.dev710560.app882923.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("com.mivorio.dev710560.app882923.extra.FROM_URI", audioItem.uri);
										downloadIntent.putExtra("com.mivorio.dev710560.app882923.extra.AUTOPLAY", true);
										downloadIntent.putExtra("com.mivorio.dev710560.app882923.extra.AUTOPLAY_INTENT", service);
										startService(downloadIntent);
									}
									getAnalyticsEventName();
									getActivityTitleForAnalytics();
								}
								else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
						break;
					case 12:
						if (currentPlaylist != null) {
							AudioItem audioItem = currentPlaylist.getItem(itemId);
							// Caching without autoplay covers only downloadable items that are not
							// live streams. Without a bound service the request goes out as an
							// intent.
							if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
								if (cacheService == null) {
									Intent downloadIntent = new Intent("com.mivorio.dev710560.app882923.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev710560.app882923.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.mivorio.dev710560.app882923.extra.AUTOPLAY", false);
									startService(downloadIntent);
								}
								else {
									cacheService.download(audioItem.uri);
								}
							}
						}
						break;
					case 13:
						// Cancelling needs the bound cache service; without it the action does
						// nothing.
						if (currentPlaylist != null && cacheService != null) {
							AudioItem audioItem = currentPlaylist.getItem(itemId);
							if (audioItem != null) {
								cacheService.cancelDownload(audioItem.uri);
							}
						}
						break;
					case 14:
					case 15:
						playTrack(itemId);
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
						break;
					case 16:
						if (audioService != null && currentPlaylist != null
								&& currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(itemId)) {
							// Retries are reset and auto-resume disabled, so the service does not
							// restart the track after the user's pause.
							audioService.retryCount = 0;
							audioService.setAutoResume(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
						break;
					case 17:
						if (audioService != null && currentPlaylist != null
								&& currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(itemId)) {
							audioService.retryCount = 0;
							audioService.setAutoResume(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
						break;
					case 18:
						// restart the track from the beginning
						if (audioService != null && currentPlaylist != null) {
							// On the current track, playback rewinds and the stored progress is
							// reset as well. On another row only the stored progress is cleared,
							// which needs the cache service. The rows are redrawn only when
							// something changed.
							boolean changed = false;
							if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(itemId)) {
								audioService.retryCount = 0;
								audioService.setAutoResume(false);
								audioService.seekTo(0);
								if (cacheService != null) {
									cacheService.setProgress(currentPlaylist.getUri(itemId), 0);
								}
								changed = true;
							}
							else if (cacheService != null) {
								cacheService.setProgress(currentPlaylist.getUri(itemId), 0);
								changed = true;
							}
							if (changed) {
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
						break;
					case 19:
						if (currentPlaylist != null) {
							AudioItem audioItem = currentPlaylist.getItem(itemId);
							if (audioItem != null) {
								if (cacheService == null) {
									Intent deleteIntent = new Intent("com.mivorio.dev710560.app882923.AudioCache.action.DELETE",
											null, getApplicationContext(), AudioCacheService.class);
									deleteIntent.putExtra("com.mivorio.dev710560.app882923.extra.FROM_URI", audioItem.uri);
									startService(deleteIntent);
								}
								else {
									cacheService.deleteCachedFile(audioItem.uri);
								}
							}
						}
						break;
					default:
						return super.onContextItemSelected(item);
				}
			}
			else if (currentPlaylist != null) {
				// Track info starts with progress dialog 3; onPrepareDialog then starts the fetch
				// for trackInfoItem.
				AudioItem audioItem = currentPlaylist.getItem(itemId);
				if (audioItem != null) {
					trackInfoItem = audioItem;
					showDialog(3);
				}
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio456026_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the id that the inflated layout's root declares.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		boolean trackInfoPending;
		if (savedInstanceState != null) {
			// A restored trackInfoItem means a fetch was cut off, so it counts as pending even
			// when the dialog was not showing.
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			trackInfoPending = false;
		}
		Intent intent = getIntent();
		if (intent != null) {
			// Read only on a fresh start, so a recreated activity does not play the requested
			// track a second time.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;
		// While the manager is loading, a broadcast will deliver the list. Otherwise an expandable
		// list is loaded from its file and a fixed one is built from resources at once.
		if (!Audio456026_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio456026_track_types, R.array.Audio456026_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The maximum age is 86400000 ms, or 24 hours, unless the info dialog is showing
				// or pending, in which case it is 0.
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			}
			else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.name = "Audio456026/playlist_17";
				Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio456026_track_files,
						R.array.Audio456026_track_titles, R.array.Audio456026_track_descriptions,
						R.array.Audio456026_track_types);
				resourceBuilder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.id = getClass().getName();
				currentPlaylist = resourceBuilder.build();
				updatePlaylistAdapter();
			}
		}
		else {
			if (savedInstanceState == null) {
				// A recreated activity restores these flags from its bundle, so they are computed
				// here only on a fresh start.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio456026_track_types,
						R.array.Audio456026_track_files);
			}
			if (Audio456026_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}
		// -1 applies the theme's colors until a toolbar swatch arrives.
		applyControlColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				// The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
				// reach it after the dialog is built.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialogInterface, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						// Cancelling interrupts the fetch and clears the pending item, so
						// recreation does not resume it; without a task the dialog just closes.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			// Kept so start and stop progress can expand or collapse it later; a pending request
			// is replayed now that the item exists.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshProgress();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// Cancelled here so a running fetch stops before the activity goes away.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if (currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.share: {
				String text = "";
				if (audioService != null && audioService.isPrepared()) {
					String nowPlaying = audioService.getNowPlayingText();
					// The service's now-playing text is shared unless it is empty or the no_track
					// string, and a remote item's URI is appended. Example: "Song" with a remote
					// item gives the listening_to text, a space, then the URI.
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (text.length() > 0) {
							text = text + " ";
						}
						text = text + currentItem.uri;
					}
				}
				else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
					text = getShareText(currentPlaylist.getCurrentItem());
				}
				String shareText = text.length() == 0
						? getString(R.string.listening_to, DefaultTitles.getTitle(this, currentTrackIndex))
						: text;
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The visible row and player state are stored on every pause, so restoreListPosition
		// returns to them.
		saveListPosition();
		configChanging = false;
	}

	/**
	 * Dialog 2 shows each section only when its text is non-empty, and missing views are skipped.
	 * Dialog 3 starts the fetch for trackInfoItem. Live streams use MetadataTask unless the
	 * URL equals lastBadHtml, assets are read through an AssetFileDescriptor, and anything else is
	 * read by URL.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// The superclass runs first, then dialog 2 is filled or dialog 3 starts its fetch.
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Dialog 2 is filled only while it is meant to show and its view exists.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty or missing title shows the track_has_no_title string.
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// restore the scroll position once the dialog has been laid out
							scrollView.post(new Runnable() {
								// Posted so the scroll runs after layout, when the description has
								// its height; before that scrollTo would have nothing to move.
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3) {
			final AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNotLastBadHtml(item.uri)) {
						trackInfoItem = item;
						MetadataTask task = new MetadataTask(new TrackInfoItemCallback(this, item));
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
						return;
					}
					displayTrackInfo(item, DownloadResult.empty());
					return;
				}
				trackInfoItem = item;
				TrackInfoCallback listener = new TrackInfoLoadCallback(this, item);
				if (item.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(listener);
					trackInfoTask = task;
					try {
						String uri = item.uri;
						String folder = currentPlaylist != null ? currentPlaylist.folder : null;
						// A non-empty folder is prefixed. Example: folder "tracks" and URI "a.mp3"
						// give "tracks/a.mp3"; with no folder the URI is used alone.
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						// openFd throws IOException when the asset cannot be opened as a
						// descriptor. The catch then clears the pending state and shows the dialog
						// without fetched data.
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					}
					catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						trackInfoItem = null;
						if (handler != null) {
							handler.post(new ShowTrackInfoTask(this, item));
						}
						return;
					}
				}
				ItemInfoTask task = new ItemInfoTask(listener);
				trackInfoTask = task;
				task.execute(new String[]{item.uri});
				return;
			}
			// Without an item there is nothing to fetch: the progress dialog is removed and the
			// failure reported. The removal is posted so it runs after the current showDialog call
			// has finished.
			if (handler != null) {
				// Also cleared when nothing else clears dialog 3, for example after a restore with
				// no pending item.
				handler.post(new TrackInfoFailureTask(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				// The submenu checks the item for the effective shuffle mode; any mode other than
				// SEQUENTIAL checks shuffle_mode_on.
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				// repeat_mode_off is the default and is replaced only for ONE_TRACK or ALL_TRACKS.
				int itemId = R.id.repeat_mode_off;
				switch (getRepeatMode()) {
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem checkedItem = subMenu.findItem(itemId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				// 0 is PERMISSION_GRANTED. An empty array, as when the request is interrupted,
				// counts as a denial.
				if (grantResults.length > 0 && grantResults[0] == 0) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == 0) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == 0) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared after every result, including codes this activity did not
		// issue.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.onRestart();
			PlaylistStatus status = Audio456026_PlaylistManager.getStatus(this);
			// An expanded list that was not saved is expanded again; a saved one is reloaded if it
			// is no older than 24 hours.
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored only while a fetch is pending, so its presence tells onCreate to treat the fetch
		// as unfinished.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				// The offset is read from the live view, since the field may be out of date while
				// the user scrolls.
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// Binding sends the START action with player type 0. The flag is set first so a second
		// onStart before the connection does not bind twice.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev710560.app882923.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev710560.app882923.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			// bindService returns whether the binding was accepted, and onStop unbinds only when
			// it was.
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered once per start and unregistered in onStop, so
		// broadcasts reach only a started activity.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app882923.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev710560.app882923.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev710560.app882923.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev710560.app882923.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev710560.app882923.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app882923.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev710560.app882923.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app882923.Audio456026.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev710560.app882923.Audio456026.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev710560.app882923.Audio456026.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev710560.app882923.Audio456026.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev710560.app882923.Audio456026.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// Brings the controls up to date with whatever state the service had while the activity
		// was stopped.
		refreshPlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		// An expandable playlist is saved on every stop, unless the manager is saving it already.
		if (playlistExpandable && !Audio456026_PlaylistManager.isSaving(this)) {
			// Saving is skipped when the manager is already saving.
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbinding also covers a requested but unfinished binding, and both flags are cleared so
		// the next onStart binds again.
		if (serviceBound || serviceBindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		if (titleBlinker != null) {
			titleBlinker.stop();
		}
		// Restores the time view in case the blinker stopped while it was hidden.
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}
		// The cached views are dropped so the next start looks them up again.
		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		// -1 means no swatch was found, and the control background is left as it is; the text
		// color is still applied.
		if (color != -1) {
			swatchColor = color;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(swatchColor);
			}
		}
		applyControlColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev710560.app882923.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev710560.app882923.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Applies loaded or expanded playlists from the manager and stops refresh progress on
	 * completion or on an expansion error.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean updateService = true;
			if ("com.mivorio.dev710560.app882923.Audio456026.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The service is given the new list only when it holds none or holds the same
				// playlist. A null service also sets false, which keeps setPlaylist from running
				// on null.
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(currentPlaylist)) {
					updateService = false;
				}
				// Modes are read before currentPlaylist is replaced, so preferences or the
				// previous list decide the new list's modes.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlist = Audio456026_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					currentPlaylist = playlist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					// The service's current track is carried over before the adapter, the
					// indicators and the saved file see the new list.
					syncServicePlaylist(currentPlaylist);
					updatePlaylistAdapter();
					updateModeIndicators();
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(currentPlaylist);
						audioService.retryCount = 0;
					}
					refreshPlaybackUi();
					if (audioService != null && isPlayingThisList()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startTitleBlinker();
					}
				}
				return;
			}
			if ("com.mivorio.dev710560.app882923.Audio456026.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved list could be loaded, so the list is built afresh from the resource
				// arrays.
				expandPlaylist();
				return;
			}
			if ("com.mivorio.dev710560.app882923.Audio456026.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(currentPlaylist)) {
					updateService = false;
				}
				// Same steps as a load, but an expanded list is not saved again here; the expand
				// intent already asks the manager to save.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlist = Audio456026_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					currentPlaylist = playlist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					syncServicePlaylist(currentPlaylist);
					updatePlaylistAdapter();
					updateModeIndicators();
					if (updateService) {
						audioService.setPlaylist(currentPlaylist);
						audioService.retryCount = 0;
					}
				}
				stopRefreshProgress();
				return;
			}
			if (!"com.mivorio.dev710560.app882923.Audio456026.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev710560.app882923.Audio456026.PlaylistManager.broadcast.ERROR".equals(action)) {
				// valueOf throws IllegalArgumentException for a status that is not a
				// PlaylistStatus name; only ERROR_EXPANDING has an effect.
				String status = intent.getStringExtra("com.mivorio.dev710560.app882923.PlaylistManager.extra.STATUS");
				if (status != null) {
					switch (PlaylistStatus.valueOf(status)) {
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Mirrors AudioService broadcasts onto the controls, but only while the service plays this
	 * activity's list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts about another list are ignored whole, so its state never reaches these
			// controls.
			if (!isPlayingThisList()) {
				return;
			}
			if ("com.mivorio.dev710560.app882923.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev710560.app882923.extra.STATE");
				intent.getIntExtra("com.mivorio.dev710560.app882923.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant, since valueOf throws for
				// anything else. Preparing and Playing show pause, Stopped and Paused show play,
				// and only Paused starts the blinking.
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Preparing:
						if (audioService != null) {
							setStatusText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTitleBlinker();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopTitleBlinker();
						// A finished track clears the title, unless it already says no_track.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setStatusText("");
						}
						break;
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopTitleBlinker();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startTitleBlinker();
						break;
					default:
						break;
				}
				// Rows are redrawn after any state change so the playing marker follows the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.mivorio.dev710560.app882923.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev710560.app882923.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				return;
			}
			if ("com.mivorio.dev710560.app882923.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.mivorio.dev710560.app882923.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track. A non-empty one is blanked while the service is
				// stopped and the title shows something other than no_track.
				if (nowPlaying != null && nowPlaying.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlaying = "";
					}
				}
				else {
					nowPlaying = getString(R.string.no_track);
				}
				setStatusText(nowPlaying);
				return;
			}
			if (!"com.mivorio.dev710560.app882923.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev710560.app882923.broadcast.ERROR".equals(action)) {
				// Errors replace the title with the service's message; TRACK_CHANGED sets nothing
				// here.
				String errorMessage = intent.getStringExtra("com.mivorio.dev710560.app882923.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setStatusText(errorMessage);
				}
			}
		}
	}

	// Brings the cache states of the playlist's tracks in line with the files and the player
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute; onPreExecute takes the playlist and the service from the
		 * activity on the main thread.
		 */
		Audio456026 activity;
		/**
		 * Snapshots taken on the main thread in onPreExecute, so the loop works on one list and
		 * one service even if the activity replaces them.
		 */
		private Playlist playlist;
		private AudioService service;

		@Override
		protected final void onPreExecute() {
			playlist = activity.currentPlaylist;
			service = activity.audioService;
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = this.playlist;
			AudioService service = this.service;
			boolean changed = false;
			// Needs both a playlist and a bound cache service; otherwise it returns false and
			// nothing is redrawn.
			if (playlist != null && activity.cacheService != null) {
				// These two settings gate the file checks and the queued downloads for the whole
				// pass.
				boolean storageAvailable = CacheSettings.isCacheEnabled();
				boolean networkAvailable = CacheSettings.isAutoDownloadAllowed();
				if (service != null) {
					// Current-track checks apply only when the service plays this same list. With
					// another list, every PLAYING or STREAMING entry is set to STOPPED.
					boolean sameList = playlist.isSamePlaylist(service.getPlaylist());
					AudioItem currentItem = sameList ? service.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.matches(currentItem);
							if (activity.cacheService.contains(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// A cached flag survives only if caching is enabled and the file
								// exists. A DOWNLOADED entry without the flag is marked cached
								// when its file exists, or reset to NONE otherwise.
								if (cacheItem.cached) {
									if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
										activity.cacheService.setCached(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
										activity.cacheService.setCached(uri, true);
									}
									else {
										activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								// A queued entry starts downloading only when auto-download is
								// allowed and the item can be downloaded and is not a live stream.
								if (networkAvailable && status == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.download(item.uri);
									}
								}
								else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
										&& (!sameList || !isCurrent)) {
									activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track gets STREAMING or PLAYING from the service, or
							// PAUSED. A service that is neither playing nor paused leaves the
							// entry as it is.
							if (sameList && isCurrent) {
								CacheItem.CacheState status;
								if (service.isPlaying()) {
									if (service.isStreaming()) {
										status = CacheItem.CacheState.STREAMING;
									}
									else {
										status = CacheItem.CacheState.PLAYING;
									}
								}
								else {
									if (!service.isPaused()) {
										continue;
									}
									status = CacheItem.CacheState.PAUSED;
								}
								activity.cacheService.setState(uri, status);
								changed = true;
							}
						}
					}
				}
				else {
					// Without a service only the file checks run; no playback states are changed
					// and no downloads start.
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.contains(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.cached) {
									if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.cacheService.setCached(uri, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
										activity.cacheService.setCached(uri, true);
									}
									else {
										activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// Rows are redrawn only when an entry changed and the task was not cancelled.
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}

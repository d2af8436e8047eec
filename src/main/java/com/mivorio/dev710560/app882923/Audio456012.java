/*
 * Runs a playlist screen that lists audio tracks in a RecyclerView and drives playback through a
 * bound AudioService. A bound AudioCacheService tracks downloads, and a background CacheSyncTask
 * reconciles its records with the files on disk and with the player. onStart binds both services
 * and registers local receivers for player, ringtone and playlist-manager broadcasts; onStop saves
 * the list, unbinds and unregisters. The playlist comes straight from resource arrays or, when
 * expandable, from Audio456012_PlaylistManager, which loads, expands and saves it and hands it
 * back through a static shared slot. Row context menus dispatch on menu group ids, and track info
 * flows from a progress dialog through a lookup task into showTrackInfo and the metadata dialog.
 */
package com.mivorio.dev710560.app882923;

import android.Manifest;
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
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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

public class Audio456012 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Managed-dialog ids for showDialog; onCreateDialog builds each dialog and onPrepareDialog
	 * fills it. DIALOG_STATUS is the progress dialog that starts a track-info lookup, and
	 * DIALOG_METADATA shows the lookup's result.
	 */
	private static final int DIALOG_METADATA = 2;
	private static final int DIALOG_STATUS = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume a
	 * pending ringtone request.
	 */
	private static final int REQUEST_ACTION_MANAGE_WRITE_SETTINGS = 50;

	private static boolean firstRun = true;
	/**
	 * Static, so every instance of this screen shares one checker; isParentReachable asks it about
	 * "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private TextView trackTitleView;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;

	private View trackInfoView; // provides the visuals for metadata display dialog
	/**
	 * Passed to DefaultTitles.getTitle to build the share text when a track yields no description.
	 */
	int defaultTitleIndex = -1;

	private int toolbarColor;

	/**
	 * Menu group of a ringtone request that is waiting on a permission prompt (1 ringtone, 2
	 * notification, 3 alarm), or -1 for none. It doubles as the storage-permission request code,
	 * and setRingtone receives 4 in place of group 3.
	 */
	private int pendingRingtoneType = -1;
	/**
	 * Row index for that pending request, or -1. Both pending values are set together before any
	 * prompt and reset together when the request completes or is declined.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * All three receivers below are registered on this local manager, so they receive only
	 * broadcasts sent through LocalBroadcastManager in this process.
	 */
	private LocalBroadcastManager broadcastManager;

	// Back end service information
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Each receiver field is non-null only between its registration in onStart and its removal in
	 * onStop, which is how onStart avoids registering the same receiver twice.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Taken from the binder on connection. onServiceDisconnected only clears serviceBound, and
	 * onDestroy is where this is set to null.
	 */
	private AudioService audioService;
	/**
	 * Set when the cache service connects. Code paths that need it fall back to starting the
	 * service with an intent while it is null.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * Set from the return value of bindService in onStart, so it is true while a bind is pending
	 * as well as after connection; onStop uses it to decide whether to unbind.
	 */
	private boolean cacheBound;

	/**
	 * At most one sync task is referenced: startCacheSync cancels the previous one, and onStop
	 * cancels and drops it.
	 */
	private CacheSyncTask cacheSyncTask;
	private AudioCacheHolder cacheHolder;

	/**
	 * Track-info texts for the metadata dialog. showTrackInfo fills them, onPrepareDialog copies
	 * them into the views, and onSaveInstanceState and onCreate carry them across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Stream URI checked by isNewStatus: a live stream with this URI skips the metadata task and
	 * shows an empty result instead. volatile makes a write from any thread visible to the main
	 * thread.
	 */
	volatile String lastBadHtml;
	/**
	 * Non-null while a lookup is requested or running. It is saved as a Parcelable, and onCreate
	 * treats its presence as track info being requested.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running lookup, kept so the progress dialog's cancel and onDestroy can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * True while the metadata dialog is up. showTrackInfo sets it, and the dialog's OK button and
	 * its cancel clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * Vertical scroll of the description in the metadata dialog, captured in onSaveInstanceState
	 * and reapplied after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * True when the track resources need the playlist manager to build the list; the refresh menu
	 * item and the save in onStop depend on it.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayFirst;
	/**
	 * Set when the framework asks for a retained instance, and cleared in each onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Last text passed to setTrackTitle. It is saved so the title survives recreation, and it is
	 * checked against the no_track placeholder.
	 */
	private String statusText;
	/**
	 * Set when startRefreshAnimation runs before the refresh menu item exists; onCreateOptionsMenu
	 * then starts the animation. Saved across recreation.
	 */
	private boolean refreshPending;
	/**
	 * Whether the options menu keeps the refresh item; when false, the item is removed and
	 * refreshItem stays null.
	 */
	private boolean needRefresh;
	private MenuItem refreshItem;

	// True if the ringtone is enabled for this device and activity.
	private boolean ringtoneEnabled = false;

	// True if notification sounds are enabled for this device and activity.
	private boolean notificationEnabled = false;

	// True if alarm sounds are enabled for this device and activity.
	private boolean alarmEnabled = false;

	// True if the activity is enabled for sharing.
	private boolean shareEnabled = true;

	// True if the option menu should enable for sharing.
	private boolean shareMenuEnabled = true;

	// The current playlist.
	private Playlist playlist;

	/**
	 * One Toast reused by showToast, which only changes its text before each show.
	 */
	private Toast toast = null;

	// The color used for the player controls and their text.
	private int primaryColor = -536870913;

	// The color used for the shuffle and repeat indicators when they are off.
	private int secondaryColor = -536870913;

	// True if we're currently bound to the service.
	private boolean serviceBound = false;

	// True if we're waiting for a Context.bindService() call to return a successful result.
	private boolean serviceBinding = false;

	// True if the "currentTime" field is visible. Used when it is blinking while playback is paused.
	private boolean blinkVisible = false;

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * there; showTrackInfo and the track-info error paths rely on that to touch views.
	 */
	private final Handler handler = new Handler();

	// If non-negative, the index of the track to play once the service and playlist are ready.
	private int autoPlayTrack = -1;

	// The screen rotation at creation time.
	private int lastRotation = -1;

	/**
	 * Connection to the player. On connect it matches the displayed playlist with the service's,
	 * resumes blinking if the player is paused, and serves any pending auto-play request.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder is a ServiceBinder carrying a reference to the service; the code below
			// allows for this result being null.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			// Runs first, so the controls match the service's state before the playlist handover
			// below.
			updateControls();

			// A paused player on this list restarts the blinking time display that onStop stopped.
			if (audioService != null && isCurrentPlaylistPlaying()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
			}

			// Send the existing playlist to the service, unless the service is already playing another one.
			if (playlist != null && audioService != null) {
				// A null or empty service playlist takes this screen's list. A non-empty one is
				// kept, and is adopted here only when it is the same playlist.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist( servicePlaylist )) {
						// Just grab the reference. No need to copy.
						playlist = servicePlaylist;
						// Whenever this screen hands a list to the service or adopts the service's
						// list, the service's retry counter is reset and its auto-resume is turned
						// off; the same pair recurs before explicit play, pause, stop and reset.
						audioService.retryCount = 0;
						audioService.setAutoResume( false );

						// Points the adapter at the service's instance, so the rows show the index
						// that the service moves.
						PlaylistAdapter listAdapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (listAdapter != null) {
							listAdapter.setPlaylist( servicePlaylist );
						}
					}
				} else {
					audioService.setPlaylist( playlist );
					audioService.retryCount = 0;
					audioService.setAutoResume( false );
				}

				// Play the requested track, if any.
				if (autoPlayTrack >= 0) {
					// Starts the requested track only if the service is stopped, or paused on a
					// different list, so a track of this list that is running or paused is not
					// interrupted. The request is used up either way: autoPlayTrack 3 with the
					// service playing another list is simply dropped.
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist( audioService.getPlaylist() ))) {
						playTrack( autoPlayTrack );
					}

					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrack( 0 );

					autoPlayFirst = false;
				}
			}

			// Refreshed after binding because getShuffleMode and getRepeatMode can fall back to
			// the service's modes.
			updateShuffleIcon( getShuffleMode() );
			updateRepeatIcon( getRepeatMode() );
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// mergeCache runs before setCurrentCache, and the sync starts only after both, so the
			// first pass reads the selected cache.
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;

			audioCacheService.mergeCache( "audio_cache.dat" );
			audioCacheService.setCurrentCache( "Audio456012_cache.dat" );
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Clears the holder along with the flag; audioCacheService itself keeps its last
			// value.
			cacheBound = false;
			cacheHolder = null;
		}
	};

	// Blinks the current time while playback is paused.
	private BlinkTimer blinkTimer = new BlinkTimer( new Runnable() {
		@Override
		public void run() {
			// currentTimeView is looked up lazily by setCurrentTimeText, so runs before that
			// lookup do nothing. Each run flips the view's visibility, which makes the time blink.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility( View.VISIBLE );
				} else {
					currentTimeView.setVisibility( View.INVISIBLE );
				}
				blinkVisible = !blinkVisible;
			}
		}
	} );

	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// The loop ends once seekBar is null, which onStop sets, or when there is no service.
			if (audioService != null && seekBar != null) {
				int seekPosition = audioService.getCurrentPosition();
				String seekPositionText;
				// -1 stands for no known position; the bar is given that value and the text shows
				// 0:00.
				if (seekPosition != -1) {
					seekBar.setProgress( seekPosition );
					seekPositionText = TimeFormatter.format( seekPosition );
				} else {
					seekBar.setProgress( seekPosition );
					seekPositionText = "0:00";
				}
				setCurrentTimeText( seekPositionText );

				// Reschedules itself one second later only while playing, so pausing or stopping
				// ends the loop; updateControls starts it again.
				if (audioService.isPlaying()) {
					seekBar.postDelayed( progressUpdater, 1000L );
				}
			}
		}
	};

	/**
	 * Builds the share text for an item, wrapped in the listening_to string. For example, title
	 * "Song", artist "Band", no album and year "1999" give "Song (Band, 1999)"; for a stream, a
	 * space and the item's URI follow. Without a title only the URI is used, and artist, album and
	 * year are ignored even when present. A null item, or one with neither title nor URI, yields an empty string.
	 */
	private String describeItem(AudioItem item) {
		String description = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// With any of artist, album or year present, the parenthesis lists them in that
				// order, comma-separated. Example: album "LP" and year "2001" without an artist
				// give "Song (LP, 2001)".
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title = title + ", " + album;
						}
						if (hasYear) {
							title = title + ", " + year;
						}
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title = title + ", " + year;
						}
					} else if (hasYear) {
						// A year alone has no comma, as in "Song (1999)".
						title = title + year;
					}
					title += ")";
				}

				description = title;
				if (item.isRemote()) {
					if (title.length() > 0) {
						description = title + " ";
					}
					description = description + item.uri;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					description = item.uri;
				}
			}
		}

		// Only non-empty text is wrapped, so callers can test for an empty result and substitute
		// their own fallback.
		if (description.length() > 0) {
			description = getString( R.string.listening_to, description );
		}
		return description;
	}

	/**
	 * Handles the player bar. Play, pause and stop always go to the service; prev and next go to
	 * it only when it holds this list, and otherwise just move the displayed list's current index.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Hands the displayed list to the service before playing, so Play on a list
					// the service is not holding switches it over. The index sent is the list's
					// current one, or 0 without a list.
					audioService.setPlaylist( playlist );
					audioService.retryCount = 0;
					Intent intent = new Intent(
							audioService.getPlayAction(),
							null,
							this,
							audioService.getClass() );

					intent.putExtra( "com.mivorio.dev710560.app882923.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0 );
					intent.putExtra( "com.mivorio.dev710560.app882923.extra.PLAYER_TYPE", 0 );
					startService( intent );

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				// Pause and stop act on whatever the service is playing, even while another list
				// is displayed.
				if (audioService != null) {
					startService( new Intent(
							audioService.getPauseAction(),
							null,
							this,
							audioService.getClass() ) );
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService( new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass() ) );
				}
			} else if (id == R.id.prev) {
				// When the service holds this list it moves its own index; otherwise only the
				// local index moves and the rows redraw, with no playback.
				if (isCurrentPlaylistPlaying()) {
					startService( new Intent(
							audioService.getPrevAction(),
							null,
							this,
							audioService.getClass() ) );
				} else {
					if (playlist != null) {
						playlist.previous();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
					}
				}
			} else if (id == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					startService( new Intent(
							audioService.getNextAction(),
							null,
							this,
							audioService.getClass() ) );
				} else {
					if (playlist != null) {
						playlist.advance( Playlist.AdvanceReason.MANUAL );

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggle shuffle
				Playlist.ShuffleMode currentMode = getShuffleMode();
				// Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
				if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
				} else {
					setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycle the repeat mode: off -> one track -> all tracks -> off.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
						break;
					case ONE_TRACK:
						setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
						break;
					case ALL_TRACKS:
						setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
						break;
				}
			}
		}
	}

	/**
	 * Each context-menu item carries the row index as its item id and the action as its group id,
	 * matching the groups added in onCreateItemContextMenu. Unhandled groups and items with id -1
	 * go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = true;

		int itemIndex = item.getItemId();
		if (itemIndex != -1) {
			int groupId = item.getGroupId();
			switch (groupId) {
				case 1: { // Ringtone
					// The three sound types share one path: with write-settings access the storage
					// permission is checked next; otherwise the user is first sent to the settings
					// screen while the request waits in the pending fields.
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							requestRingtonePermission( 1, itemIndex );
						} else {
							requestWriteSettingsPermission( 1, itemIndex );
						}
					}
					break;
				}

				case 2: { // Notification
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestRingtonePermission( 2, itemIndex );
						} else {
							requestWriteSettingsPermission( 2, itemIndex );
						}
					}
					break;
				}

				case 3: { // Alarm sound
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestRingtonePermission( 3, itemIndex );
						} else {
							requestWriteSettingsPermission( 3, itemIndex );
						}
					}
					break;
				}

				case 4: { // Share
					if (shareEnabled) {
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem selectedItem = playlist.getItem( itemIndex );
							if (selectedItem != null) {
								String status = describeItem( selectedItem );
								// An item that describes to nothing is shared under the default
								// title instead.
								if (status.length() == 0) {
									status = getString( R.string.listening_to, DefaultTitles.getTitle( this, defaultTitleIndex ) );
								}

								shareIntent = new Intent( Intent.ACTION_SEND );
								shareIntent.setType( "text/plain" );
								shareIntent.putExtra( Intent.EXTRA_TEXT, status );

							} else {
								Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
							}
						} else {
							Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
						}

						if (shareIntent != null) {
							this.startActivity( shareIntent );
						}
					}
					break;
				}

				case 6: { // Track info
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem( itemIndex );
						if (selectedItem != null) {
							trackInfoItem = selectedItem;
							showDialog( DIALOG_STATUS );
							// onPrepareDialog() will launch the task that gathers the track info.
						}
					}
					break;
				}

				// Download-then-play builds the play request in advance as a PendingIntent that
				// the cache service fires later. The request names the track index, the playlist
				// id and the manager prefix, and carries the title when there is one.
				case 11: { // Download, then play
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem( itemIndex );
						if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
							// Each IdGenerator.next() value serves as a separate request code, so
							// the outer and the nested PendingIntent are not matched to earlier
							// ones with equal intents.
							int requestCode = IdGenerator.next();

							// Create the intent that the cache service will dispatch later.
							Playlist activePlaylist = playlist;
							String title = selectedItem.title;
							Intent startIntent = new Intent(
									"com.mivorio.dev710560.app882923.audio.action.PLAY",
									null,
									this,
									AudioService.class );
							startIntent.putExtra( "com.mivorio.dev710560.app882923.extra.TRACK_INDEX", itemIndex );
							startIntent.putExtra( "com.mivorio.dev710560.app882923.extra.PLAYER_TYPE", 0 );
							if (activePlaylist != null) {
								startIntent.putExtra( "com.mivorio.dev710560.app882923.extra.PLAYLIST_ID", activePlaylist.id );
							}
							startIntent.putExtra( "com.mivorio.dev710560.app882923.extra.PLAYLIST_MANAGER_PREFIX", Audio456012_PlaylistManager.getPackagePrefix() );
							if (title != null && !title.isEmpty()) {
								startIntent.putExtra( "com.mivorio.dev710560.app882923.extra.TITLE", title );
							}

							// Create the PendingIntent that the play service will use to load its playlist, if necessary.
							Intent loadIntent = Audio456012_PlaylistManager.newLoadIntent( this, "Audio456012_playlist.json" );
							startIntent.putExtra( "com.mivorio.dev710560.app882923.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService( this, IdGenerator.next(), loadIntent, 0 ) );

							PendingIntent onDownloaded = PendingIntent.getService( this, requestCode, startIntent, 0 );
							// getService can return null, which is reported as a failure to start
							// the player.
							if (onDownloaded != null) {
								// A bound cache service is called directly; otherwise the same
								// download is sent as a DOWNLOAD intent with AUTOPLAY set and the
								// PendingIntent attached.
								if (audioCacheService != null) {
									audioCacheService.download(
											selectedItem.uri,
											false,
											true,
											onDownloaded );
								} else {
									Intent intent = new Intent(
											"com.mivorio.dev710560.app882923.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class
									);
									intent.putExtra( "com.mivorio.dev710560.app882923.extra.FROM_URI", selectedItem.uri );
									intent.putExtra( "com.mivorio.dev710560.app882923.extra.AUTOPLAY", true );
									intent.putExtra( "com.mivorio.dev710560.app882923.extra.AUTOPLAY_INTENT", onDownloaded );
									startService( intent );
								}

								getEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
							}
						}
					}
					break;
				}

				case 12: { // Download
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem( itemIndex );
						if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
							// Plain download takes the same two routes, with AUTOPLAY false and no
							// play request.
							if (audioCacheService == null) {
								Intent intent = new Intent(
										"com.mivorio.dev710560.app882923.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class
								);
								intent.putExtra( "com.mivorio.dev710560.app882923.extra.FROM_URI", selectedItem.uri );
								intent.putExtra( "com.mivorio.dev710560.app882923.extra.AUTOPLAY", false );
								startService( intent );
							} else {
								audioCacheService.download( selectedItem.uri );
							}
						}
					}
					break;
				}

				case 13: { // Cancel download
					if (playlist != null) {
						// Cancelling needs the bound cache service; while it is unbound, the menu
						// choice does nothing.
						if (audioCacheService != null) {
							AudioItem selectedItem = playlist.getItem( itemIndex );
							if (selectedItem != null) {
								audioCacheService.cancelDownload( selectedItem.uri );
							}
						}
					}
					break;
				}

				// Both groups play the row; the menu builder adds only group 14.
				case 14:
				case 15: {
					playTrack( itemIndex );

					getEventName();
					getActivityTitleForAnalytics();
					break;
				}

				case 16: { // Pause
					if (audioService != null && playlist != null) {
						// Pause and stop act only when the row is the current track of the list
						// the service holds; for any other row they do nothing.
						if (playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( itemIndex )) {
							audioService.retryCount = 0;
							audioService.setAutoResume( false );

							Intent intent = new Intent(
									audioService.getPauseAction(),
									null,
									this,
									audioService.getClass() );
							startService( intent );
						}
					}
					break;
				}

				case 17: { // Stop
					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( itemIndex )) {
							audioService.retryCount = 0;
							audioService.setAutoResume( false );

							Intent intent = new Intent(
									audioService.getStopAction(),
									null,
									this,
									audioService.getClass() );
							startService( intent );
						}
					}
					break;
				}

				case 18: { // Reset the track's resume position to 0.
					boolean repaint = false;
					// On the player's current row the player seeks to 0 and the stored progress is
					// reset; on any other row only the stored progress is reset, which needs the
					// cache service. The list redraws only if something changed.
					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( itemIndex )) {
							audioService.retryCount = 0;
							audioService.setAutoResume( false );

							audioService.seekTo( 0 );
							if (audioCacheService != null) {
								audioCacheService.setProgress( playlist.getUri( itemIndex ), 0 );
							}
							repaint = true;
						} else {
							if (audioCacheService != null) {
								audioCacheService.setProgress( playlist.getUri( itemIndex ), 0 );
								repaint = true;
							}
						}
					}
					if (repaint) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					break;
				}

				case 19: { // Delete from cache
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem( itemIndex );
						if (selectedItem != null) {
							// Unbound, the deletion goes to the cache service as a DELETE intent;
							// bound, the service is called directly.
							if (audioCacheService == null) {
								Intent intent = new Intent(
										"com.mivorio.dev710560.app882923.AudioCache.action.DELETE",
										null,
										getApplicationContext(),
										AudioCacheService.class
								);
								intent.putExtra( "com.mivorio.dev710560.app882923.extra.FROM_URI", selectedItem.uri );
								startService( intent );
							} else {
								audioCacheService.deleteCachedFile( selectedItem.uri );
							}
						}
					}
					break;
				}

				default:
					// Group ids not handled above go to the superclass.
					result = super.onContextItemSelected( item );
					break;
			}
		} else {
			result = super.onContextItemSelected( item );
		}

		return result;
	}

	/**
	 * -1 asks for the toolbar theme's text color. Because -1 is also opaque white (0xFFFFFFFF),
	 * white cannot be passed explicitly. If the theme attribute is missing, primaryColor keeps its
	 * current value. The shuffle and repeat indicators use secondaryColor, which comes from
	 * ThemeUtils.getSecondaryTextColor() when a toolbar theme exists and otherwise equals primaryColor.
	 */
	private void applyThemeColors(int primaryColor) {
		if (primaryColor == -1) {
			int toolbarThemeId = ThemeUtils.resolveResourceId( this, R.attr.toolbar_theme );
			if (toolbarThemeId != 0) {
				primaryColor = ThemeUtils.getTextColor( ThemeUtils.createThemedContext( this, toolbarThemeId ) );

				this.primaryColor = primaryColor;
			}
		} else {
			this.primaryColor = primaryColor;
		}

		// The secondary color starts equal to the primary one and is replaced by the theme's
		// secondary text color when a toolbar theme resolves.
		secondaryColor = this.primaryColor;

		int toolbarThemeId = ThemeUtils.resolveResourceId( this, R.attr.toolbar_theme );
		if (toolbarThemeId != 0) {
			secondaryColor = ThemeUtils.getSecondaryTextColor( ThemeUtils.createThemedContext( this, toolbarThemeId ), this.primaryColor );
		}

		// Play, pause, prev, next, the title and both time texts take the primary color; the
		// shuffle and repeat indicators take the secondary one.
		ImageView imageView = (ImageView)findViewById( R.id.play );
		if (imageView != null) {
			imageView.setColorFilter( this.primaryColor, PorterDuff.Mode.SRC_IN );
		}

		imageView = (ImageView)findViewById( R.id.pause );
		if (imageView != null) {
			imageView.setColorFilter( this.primaryColor, PorterDuff.Mode.SRC_IN );
		}

		// Don't set the color of the stop button.

		TextView textView = (TextView)findViewById( R.id.track_title );
		if (textView != null) {
			textView.setTextColor( this.primaryColor );
		}

		textView = (TextView)findViewById( R.id.time_current );
		if (textView != null) {
			textView.setTextColor( this.primaryColor );
		}

		imageView = (ImageView)findViewById( R.id.prev );
		if (imageView != null) {
			imageView.setColorFilter( this.primaryColor, PorterDuff.Mode.SRC_IN );
		}

		imageView = (ImageView)findViewById( R.id.next );
		if (imageView != null) {
			imageView.setColorFilter( this.primaryColor, PorterDuff.Mode.SRC_IN );
		}

		imageView = (ImageView)findViewById( R.id.indicator_shuffle );
		if (imageView != null) {
			imageView.setColorFilter( this.secondaryColor, PorterDuff.Mode.SRC_IN );
		}

		imageView = (ImageView)findViewById( R.id.indicator_repeat );
		if (imageView != null) {
			imageView.setColorFilter( this.secondaryColor, PorterDuff.Mode.SRC_IN );
		}

		textView = (TextView)findViewById( R.id.time_total );
		if (textView != null) {
			textView.setTextColor( this.primaryColor );
		}
	}

	private boolean canWriteSettings() {
		// Before Android M there is no runtime write-settings grant, so access counts as given.
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite( this );
		}
		return result;
	}

	@SuppressWarnings( {"deprecation", "RedundantSuppression"} )
	private boolean hasTelephony() {
		// Without a TelephonyManager the device counts as a phone; only PHONE_TYPE_NONE gives
		// false. The result hides the ringtone menu item and blocks setting a ringtone.
		boolean result = true;
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService( Context.TELEPHONY_SERVICE );
		if (telephonyManager != null) {
			int phoneType = telephonyManager.getPhoneType();
			result = phoneType != TelephonyManager.PHONE_TYPE_NONE;
		}

		return result;
	}

	private static String getEventName() {
		// Evaluates to "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString( R.string.Audio456012_activity_title );
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Takes the setRingtone type codes 1, 2 and 4, not the menu groups 1 to 3, and reuses the
	 * parameter to hold the string resource id. Any other value, such as 3, throws
	 * IllegalArgumentException.
	 */
	private String getPermissionLabel(int ringtoneType) {
		switch (ringtoneType) {
			case 1:
				ringtoneType = R.string.ringtone;
				break;
			case 2:
				ringtoneType = R.string.notification_sound;
				break;
			case 4:
				ringtoneType = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException( "Invalid type: " + ringtoneType );
		}

		return getString( ringtoneType );
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray( R.array.activity_000_classes );
	}

	/**
	 * True only in the MEDIA_MOUNTED state; read-only or removed storage counts as unmounted.
	 */
	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals( state );
	}

	/**
	 * True whenever the service holds the same playlist as this screen, whether it is playing,
	 * paused or stopped; false when there is no service or no list.
	 */
	private boolean isCurrentPlaylistPlaying() {
		boolean result = false;
		if (audioService != null && playlist != null) {
			result = playlist.isSamePlaylist( audioService.getPlaylist() );
		}
		return result;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static checker with the key "material".
		return parentChecker.isReachable( this, "material" );
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Asks the playlist manager to load the saved playlist file with a maximum age. Callers pass
	 * 86400000, one day, or 0 when track info is involved. The answer arrives as a PLAYLIST_LOADED
	 * or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent( "com.mivorio.dev710560.app882923.Audio456012.PlaylistManager.action.LOAD", null, this, Audio456012_PlaylistManager.class );
		intent.putExtra( "com.mivorio.dev710560.app882923.PlaylistManager.extra.FILENAME", "Audio456012_playlist.json" );
		intent.putExtra( "com.mivorio.dev710560.app882923.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis );
		startService( intent );
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the system settings screen: with access granted, a complete pending request
		// continues to the storage-permission step; without access, both pending fields are
		// cleared.
		if (requestCode == REQUEST_ACTION_MANAGE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1) {
					if (pendingTrackIndex != -1) {
						requestRingtonePermission( pendingRingtoneType, pendingTrackIndex );
					}
				}
			} else {
				pendingRingtoneType = -1; // reset
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult( requestCode, resultCode, data );
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Builds the screen: inflates and wires the player controls, sets up the list, restores saved
	 * state, reads the auto-play request, then builds the playlist from resources or asks the
	 * manager to load it. Services are bound later, in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate( savedInstanceState );

		broadcastManager = LocalBroadcastManager.getInstance( this );

		setToolbarTitle( R.string.Audio456012_activity_title );

		ViewStub stub = (ViewStub)findViewById( R.id.music_controls );
		if (stub != null) {
			stub.setLayoutResource( R.layout.music_controls );
			// NO_ID leaves the inflated root with the id from its own layout.
			stub.setInflatedId( ViewStub.NO_ID );
			View view = stub.inflate();
			if (view == null) {
				stub.setVisibility( View.GONE );
			}
		}

		// Make controls live
		if (playButton == null) {
			// The buttons are looked up here, and updatePlayPauseButtons looks them up again if
			// they are still null.
			playButton = (ImageButton)findViewById( R.id.play );
		}
		if (playButton != null) {
			playButton.setOnClickListener( this );
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById( R.id.pause );
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener( this );
		}

		ImageButton imageButton = (ImageButton)findViewById( R.id.prev );
		if (imageButton != null) {
			imageButton.setOnClickListener( this );
		}

		imageButton = (ImageButton)findViewById( R.id.next );
		if (imageButton != null) {
			imageButton.setOnClickListener( this );
		}

		imageButton = (ImageButton)findViewById( R.id.indicator_shuffle );
		if (imageButton != null) {
			imageButton.setOnClickListener( this );
		}

		imageButton = (ImageButton)findViewById( R.id.indicator_repeat );
		if (imageButton != null) {
			imageButton.setOnClickListener( this );
		}

		recyclerView = (RecyclerView)findViewById( R.id.recycler );
		recyclerView.setHasFixedSize( true );

		layoutManager = new LinearLayoutManager( this );
		recyclerView.setLayoutManager( layoutManager );

		boolean launchTrackInfo = false;
		// A saved trackInfoItem also counts as track info being requested, which affects only the
		// load age chosen below.
		if (savedInstanceState != null) {
			launchTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
			showingTrackInfo = launchTrackInfo;
			lastBadHtml = savedInstanceState.getString( "LastBad7Html" );
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable( "GettingTrackInfo" );
			if (trackInfoItem != null) {
				launchTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
			trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
			trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
			trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
			trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
			trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
			trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
			statusText = savedInstanceState.getString( "StatusText" );
			// A restored status text is shown at once rather than waiting for the service.
			if (statusText != null) {
				setTrackTitle( statusText );
			}
			refreshPending = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
			needRefresh = savedInstanceState.getBoolean( "NeedRefreshAction" );
			playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
		}

		Intent intent = getIntent();
		if (intent != null) {
			// The auto-play index is read only on a fresh start, so recreation after a rotation
			// does not start the track again.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra( "AutoPlayTrack", -1 ) : -1;
			intent.getBooleanExtra( "fromNotification", false );
		}
		autoPlayFirst = false;

		// Don't do this if the playlist manager is currently already running.
		if (!Audio456012_PlaylistManager.isLoading( this )) {
			// With the manager idle, the resource arrays decide whether the list needs expanding;
			// the expandable path loads asynchronously, and the list appears when the manager's
			// broadcast arrives.
			playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio456012_track_types,
					R.array.Audio456012_track_files );

			if (playlistExpandable) {
				needRefresh = true;

				// Force a fresh load if track info is being shown or requested.
				loadPlaylist( !showingTrackInfo && !launchTrackInfo ? 86400000L : 0L );

			} else {
				// Populate this activity's playlist directly from the resources.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander( this );
				// The name and the id set below are the same ones expandPlaylist uses.
				builder.name = "Audio456012/playlist_6";
				Playlist.PlaylistExpander resourceBuilder = builder.fromResources(
						this,
						R.array.Audio456012_track_files,
						R.array.Audio456012_track_titles,
						R.array.Audio456012_track_descriptions,
						R.array.Audio456012_track_types );
				// The modes come from the saved preferences, so a list built from resources starts
				// in the last shuffle and repeat modes.
				resourceBuilder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();

				// At this point no service is bound yet, so refreshList creates the adapter and
				// starts a sync but skips its auto-play branch.
				refreshList();
			}

		} else {
			// While the manager is busy, a fresh start recomputes the flags; after recreation the
			// saved values stand.
			if (savedInstanceState == null) {
				needRefresh = playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Audio456012_track_types,
						R.array.Audio456012_track_files );
			}

			// Start the progress animation.
			if (Audio456012_PlaylistManager.isExpanding( this )) {
				// Only an expansion in progress restarts the animation; a plain load does not.
				startRefreshAnimation();
			}
		}

		// The volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream( AudioManager.STREAM_MUSIC );

		AdHelper.loadAd( this, (LinearLayout)findViewById( R.id.contentAdLayout ) );

		// The rotation at creation time is recorded.
		Display display = ((WindowManager)getSystemService( Context.WINDOW_SERVICE )).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 asks applyThemeColors for the toolbar theme's text color.
		applyThemeColors( -1 );
	}

	/**
	 * Builds each managed dialog once; the framework reuses it, and onPrepareDialog refreshes its
	 * content before every show.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case DIALOG_METADATA:
				// The layout is inflated once per build of this dialog, and its year heading is
				// relabelled with the genre string.
				trackInfoView = LayoutInflater.from( this )
						.inflate(
								R.layout.audio_track_info,
								null );
				((TextView)trackInfoView.findViewById( R.id.year_heading )).setText( R.string.genre );

				// OK and cancel both clear showingTrackInfo, so onSaveInstanceState stops
				// recording the dialog as open.
				dialog = new android.support.v7.app.AlertDialog.Builder( this )
						.setTitle( R.string.track_info_dialog_title )
						.setView( trackInfoView )
						.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						} )
						.setOnCancelListener( new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						} )
						.create();
				break;

			case DIALOG_STATUS:
				ProgressDialog progressDialog = new ProgressDialog( this );
				dialog = progressDialog;
				progressDialog.setMessage( getString( R.string.getting_track_info ) );
				progressDialog.setIndeterminate( true );
				// Cancelling the progress dialog cancels the lookup and removes the dialog, so the
				// next showDialog builds it afresh. With no task running, cancel only dismisses
				// it.
				progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel( true );
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog( DIALOG_STATUS );
						}
					}
				} );
				break;

			default:
				dialog = super.onCreateDialog( id );
				break;
		}

		return dialog;
	}

	/**
	 * Inflates the options: share is pinned to the toolbar or removed, and refresh is kept only
	 * when needRefresh is set. A refresh animation requested before the menu existed starts here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate( R.menu.audio_list_options_menu, menu );

		if (shareMenuEnabled) {
			MenuItem item = menu.findItem( R.id.share );
			if (item != null) {
				item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
				if (item != null) {
					item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
					item.setIcon( R.drawable.ic_share_black_24dp );
				}
			}
		} else {
			menu.removeItem( R.id.share );
		}

		if (needRefresh) {
			refreshItem = menu.findItem( R.id.refresh );
			if (refreshPending) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem( R.id.refresh );
		}

		return super.onCreateOptionsMenu( inflater, menu, false );
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdHelper.loadAd( this, (LinearLayout)findViewById( R.id.contentAdLayout ) );
	}

	@Override
	public void onDestroy() {
		// Cancels any running lookup and drops the item and the service reference; unbinding
		// already happened in onStop.
		if (trackInfoTask != null) {
			trackInfoTask.cancel( true );
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onItemClick(int index) {
		// Negative indexes are ignored.
		if (index < 0) {
			return;
		}

		playTrack( index );

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		// An invalid index gets no items at all. A valid row whose item is null still gets the
		// sound and share items under a generic header.
		if (playlist != null && playlist.isValidIndex( index )) {
			AudioItem item = playlist.getItem( index );
			if (item != null) {
				menu.setHeaderTitle( item.title );

				menu.add( 6, index, 0, R.string.audio_context_menu_track_info );
				// Cache, cancel and delete (groups 12, 13, 19) are offered for the tracks they act on.
				if (item.isDownloadable()) {
					menu.add( 12, index, 0, R.string.audio_context_menu_cache );
					menu.add( 13, index, 0, R.string.audio_context_menu_cancel_caching );
					menu.add( 19, index, 0, R.string.audio_context_menu_delete_cached_file );
				}
				// Play (group 14, which 15 shares), and download and play (11) where Cache acts. Pause and
				// stop (16, 17) act on the row the player is on; reset position (18) needs the player too.
				menu.add( 14, index, 0, R.string.audio_context_menu_play );
				if (item.isDownloadable() && !item.type.isLiveStream()) {
					menu.add( 11, index, 0, R.string.audio_context_menu_download_and_play );
				}
				if (audioService != null) {
					// onPlayer is true only for the row at the current index of the list the
					// service holds.
					boolean onPlayer = playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( index );
					if (onPlayer) {
						menu.add( 16, index, 0, R.string.audio_context_menu_pause );
						menu.add( 17, index, 0, R.string.audio_context_menu_stop );
					}
					if (onPlayer || audioCacheService != null) {
						menu.add( 18, index, 0, R.string.audio_context_menu_reset_position );
					}
				}
			} else {
				menu.setHeaderTitle( R.string.audio_context_menu_title );
			}

			// The ringtone item needs a phone; the notification, alarm and share items need only
			// their flags.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add( 1, index, 0, R.string.audio_context_menu_ringtone );
			}

			if (notificationEnabled) {
				menu.add( 2, index, 0, R.string.audio_context_menu_notification_sound );
			}

			if (alarmEnabled) {
				menu.add( 3, index, 0, R.string.audio_context_menu_alarm_sound );
			}

			if (shareEnabled) {
				menu.add( 4, index, 0, R.string.audio_context_menu_share );
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Saves the scroll position on every pause, so restoreListPosition can return to it.
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * Runs before each show. For the metadata dialog it copies the saved texts into the views,
	 * showing each section only when its text is non-empty; for the progress dialog it starts the
	 * lookup that fits the item.
	 */
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog( dialogId, dialog );

		if (dialogId == DIALOG_METADATA) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView textView = (TextView)trackInfoView.findViewById( R.id.title_text );
					if (textView != null) {
						// A missing title shows the track_has_no_title string in its place.
						String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
								trackInfoTitle : getString( R.string.track_has_no_title );
						textView.setText( title );
					}

					// The artist heading, artist line, and artist text are either all visible or all invisible.
					View artistHeading = trackInfoView.findViewById( R.id.artist_heading );
					View artistLine = trackInfoView.findViewById( R.id.artist_line );
					textView = (TextView)trackInfoView.findViewById( R.id.artist_text );
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility( View.VISIBLE );
						}

						if (artistLine != null) {
							artistLine.setVisibility( View.VISIBLE );
						}

						if (textView != null) {
							textView.setText( trackInfoArtist );
							textView.setVisibility( View.VISIBLE );
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility( View.GONE );
						}

						if (artistLine != null) {
							artistLine.setVisibility( View.GONE );
						}

						if (textView != null) {
							textView.setVisibility( View.GONE );
						}
					}

					// The album heading, album line, and album text are either all visible or all invisible.
					View albumHeading = trackInfoView.findViewById( R.id.album_heading );
					View albumLine = trackInfoView.findViewById( R.id.album_line );
					textView = (TextView)trackInfoView.findViewById( R.id.album_text );
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility( View.VISIBLE );
						}

						if (albumLine != null) {
							albumLine.setVisibility( View.VISIBLE );
						}

						if (textView != null) {
							textView.setText( trackInfoAlbum );
							textView.setVisibility( View.VISIBLE );
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility( View.GONE );
						}

						if (albumLine != null) {
							albumLine.setVisibility( View.GONE );
						}

						if (textView != null) {
							textView.setVisibility( View.GONE );
						}
					}

					// The year heading, year line, and year text are either all visible or all invisible.
					View yearHeading = trackInfoView.findViewById( R.id.year_heading );
					View yearLine = trackInfoView.findViewById( R.id.year_line );
					textView = (TextView)trackInfoView.findViewById( R.id.year_text );
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility( View.VISIBLE );
						}

						if (yearLine != null) {
							yearLine.setVisibility( View.VISIBLE );
						}

						if (textView != null) {
							textView.setText( trackInfoYear );
							textView.setVisibility( View.VISIBLE );
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility( View.GONE );
						}

						if (yearLine != null) {
							yearLine.setVisibility( View.GONE );
						}

						if (textView != null) {
							textView.setVisibility( View.GONE );
						}
					}

					// The Shoutcast heading, Shoutcast line, and Shoutcast text are either all visible or all invisible.
					View shoutcastHeading = trackInfoView.findViewById( R.id.shoutcast_heading );
					View shoutcastLine = trackInfoView.findViewById( R.id.shoutcast_line );
					textView = (TextView)trackInfoView.findViewById( R.id.shoutcast_text );
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility( View.VISIBLE );
						}

						if (shoutcastLine != null) {
							shoutcastLine.setVisibility( View.VISIBLE );
						}

						if (textView != null) {
							textView.setText( trackInfoShoutcast );
							textView.setVisibility( View.VISIBLE );
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility( View.GONE );
						}

						if (shoutcastLine != null) {
							shoutcastLine.setVisibility( View.GONE );
						}

						if (textView != null) {
							textView.setVisibility( View.GONE );
						}
					}

					// The description heading, description line, and description text are either all visible or all invisible.
					// Description text may be really long, and so we need to use a scroll view.
					View descriptionHeading = trackInfoView.findViewById( R.id.description_heading );
					View descriptionLine = trackInfoView.findViewById( R.id.description_line );
					textView = (TextView)trackInfoView.findViewById( R.id.description_text );
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility( View.VISIBLE );
						}

						if (descriptionLine != null) {
							descriptionLine.setVisibility( View.VISIBLE );
						}

						if (textView != null) {
							textView.setText( trackInfoDescription );
							textView.setVisibility( View.VISIBLE );

							final ScrollView scrollView =
									(ScrollView)trackInfoView.findViewById( R.id.scrollview );
							if (scrollView != null) {
								// Posted so the scroll runs after the dialog's layout, once the
								// ScrollView has content. Example: a saved offset of 240 returns
								// the description to where it stood before recreation.
								scrollView.post( new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo( 0, trackInfoScrollY );
									}
								} );
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility( View.GONE );
						}

						if (descriptionLine != null) {
							descriptionLine.setVisibility( View.GONE );
						}

						if (textView != null) {
							textView.setVisibility( View.GONE );
						}
					}
				}
			}
		} else if (dialogId == DIALOG_STATUS) {
			if (trackInfoItem != null) {
				// Have each task remember the item it's gathering info for.
				final AudioItem itemInTask = trackInfoItem;
				// Live streams use MetadataTask, unless the URI equals lastBadHtml; then the
				// dialog is shown right away with an empty result.
				if (itemInTask.type.isLiveStream()) {
					if (isNewStatus( itemInTask.uri )) {
						this.trackInfoItem = itemInTask;
						MetadataTask metadataTask = new MetadataTask( new Audio456012ItemCallback( this, itemInTask ) );
						this.trackInfoTask = metadataTask;
						metadataTask.execute( itemInTask.uri );
					} else {
						showTrackInfo( itemInTask, DownloadResult.empty() );
					}
				} else {
					this.trackInfoItem = itemInTask;
					final TrackInfoCallback callback = new Audio456012TrackInfoCallback( this, itemInTask );

					// Assets are opened through the AssetManager with the playlist folder
					// prefixed, so folder "tracks" and URI "a.mp3" open "tracks/a.mp3".
					if (itemInTask.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask( callback );
						this.trackInfoTask = assetInfoTask;
						try {
							String uri = itemInTask.uri;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals( folder )) {
								uri = folder + "/" + uri;
							}
							assetInfoTask.execute( getAssets().openFd( uri ) );
						} catch (IOException ex) {
							// If the asset cannot be opened, the lookup is abandoned and a
							// runnable posted to the main thread handles the item instead.
							ex.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post( new Audio456012ShowInfoRunnable( this, itemInTask ) );
							}
						}
					} else {
						// Any other item is looked up by its URI.
						ItemInfoTask itemInfoTask = new ItemInfoTask( callback );
						this.trackInfoTask = itemInfoTask;
						itemInfoTask.execute( itemInTask.uri );
					}
				}
			} else {
				// With nothing to look up, as after a restart without a saved item, the dialog is
				// removed and the failure reported on a later pass of the message loop rather than
				// inside its own prepare call.
				if (handler != null) {
					handler.post( new Audio456012ToastRunnable( this ) );
				}
			}
		}
	}

	/**
	 * Checks the entries of the shuffle and repeat submenus that match the current modes before
	 * the menu shows.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem( R.id.shuffle_mode );
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				int menuID = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;

				MenuItem item = subMenu.findItem( menuID );
				if (item != null) {
					item.setChecked( true );
				}
			}
		}

		menuItem = menu.findItem( R.id.repeat_mode );
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int menuID = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						menuID = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuID = R.id.repeat_mode_all;
						break;
					default:
						break;
				}

				MenuItem item = subMenu.findItem( menuID );
				if (item != null) {
					item.setChecked( true );
				}
			}
		}

		return super.onPrepareOptionsMenu( menu );
	}

	/**
	 * Handles toolbar actions. The shuffle entries leave result false, so after changing the mode
	 * the call also reaches the superclass; the repeat entries do the same when there is no
	 * playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
					startService( intent );
				}
				result = true;
				break;

			case R.id.goto_current_track:
				// This entry only shows the no_current_track message.
				Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
				result = true;
				break;

			case R.id.refresh:
				// The scroll position is saved before expanding, so the refreshed list can scroll
				// back to it.
				saveListPosition();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;

			case R.id.share: {
				String displayText = "";
				// A prepared player supplies the now-playing text plus the URI of a remote track;
				// otherwise the displayed list's current item is described. Either way an empty
				// text falls back to the default title.
				if (audioService != null && audioService.isPrepared()) {
					String trackTitle = audioService.getNowPlayingText();
					// The no_track placeholder is never shared as a title.
					if (trackTitle != null && trackTitle.length() > 0 &&
							!trackTitle.equals( getString( R.string.no_track ) )) {
						displayText = getString( R.string.listening_to, trackTitle );
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (displayText.length() > 0) {
							displayText += " ";
						}
						displayText = displayText + currentItem.uri;
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						AudioItem currentItem = playlist.getCurrentItem();
						displayText = describeItem( currentItem );
					}
				}

				if (displayText.length() == 0) {
					displayText = getString( R.string.listening_to, DefaultTitles.getTitle( this, defaultTitleIndex ) );
				}

				Intent shareIntent = new Intent( Intent.ACTION_SEND );
				shareIntent.setType( "text/plain" );
				shareIntent.putExtra( Intent.EXTRA_TEXT, displayText );

				startActivity( shareIntent );

				result = true;
				break;
			}

			case R.id.shuffle_mode_on:
				setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode( Playlist.RepeatMode.OFF, null );
					result = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
					result = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
					result = true;
				}
				break;
		}

		return result || super.onOptionsItemSelected( item );
	}

	/**
	 * The request code is the menu group from requestRingtonePermission: 1 and 2 pass through, and
	 * 3 becomes the alarm type 4. The pending fields are cleared afterwards for every request
	 * code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED) {
					// permission granted
					setRingtone( pendingTrackIndex, 1 );
				}
				break;
			}

			case 2: {
				if (grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED) {
					// permission granted
					setRingtone( pendingTrackIndex, 2 );
				}
				break;
			}

			case 3: {
				if (grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED) {
					// permission granted
					setRingtone( pendingTrackIndex, 4 );
				}
				break;
			}

			default: {
				super.onRequestPermissionsResult( requestCode, permissions, grantResults );
				break;
			}
		}

		pendingRingtoneType = -1; // reset
		pendingTrackIndex = -1; // reset
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable lists are reloaded on restart. An EXPANDED status runs the expansion
		// again, SAVED reloads the file with a one-day maximum age, and any other status changes
		// nothing.
		if (playlistExpandable) {
			AdHelper.onRestart();
			PlaylistStatus status = Audio456012_PlaylistManager.getStatus( this );
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				// Expire after 1 day (in milliseconds)
				loadPlaylist( 86400000L );
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState( savedInstanceState );
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being retained; onPause clears the flag again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys that onCreate reads back. The scroll position is written only while the
	 * metadata dialog is open, so otherwise onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState( savedInstanceState );

		if (trackInfoItem != null) {
			savedInstanceState.putParcelable( "GettingTrackInfo", trackInfoItem );
		}
		savedInstanceState.putString( "LastBad7Html", lastBadHtml );
		savedInstanceState.putBoolean( "ShowingTrackInfo", showingTrackInfo );

		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById( R.id.scrollview );
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt( "TrackInfoScrollY", trackInfoScrollY );
			}
		}

		savedInstanceState.putString( "TrackInfoTitle", trackInfoTitle );
		savedInstanceState.putString( "TrackInfoAlbum", trackInfoAlbum );
		savedInstanceState.putString( "TrackInfoArtist", trackInfoArtist );
		savedInstanceState.putString( "TrackInfoYear", trackInfoYear );
		savedInstanceState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
		savedInstanceState.putString( "TrackInfoDescription", trackInfoDescription );

		savedInstanceState.putBoolean( "StartProgressWhenActionReady", refreshPending );
		savedInstanceState.putBoolean( "NeedRefreshAction", needRefresh );
		savedInstanceState.putBoolean( "PlaylistIsExpandable", playlistExpandable );

		savedInstanceState.putString( "StatusText", statusText );
	}

	/**
	 * Binds the player once per start, with serviceBinding guarding against a second bind while
	 * the first is pending, binds the cache service, registers the three receivers and redraws the
	 * controls. onStop undoes each step.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType( this );

		if (!serviceBound) {
			if (!serviceBinding) {
				serviceBinding = true;

				Intent i = new Intent( "com.mivorio.dev710560.app882923.audio.action.START", null, this, AudioService.class );
				i.putExtra( "com.mivorio.dev710560.app882923.extra.PLAYER_TYPE", 0 );
				bindService( i, audioServiceConnection, Context.BIND_AUTO_CREATE );
			}
		}
		if (!cacheBound) {
			cacheBound = bindService( new Intent( this, AudioCacheService.class ), cacheServiceConnection, Context.BIND_AUTO_CREATE );
		}

		if (audioServiceReceiver == null) {
			// The player receiver listens for state, now-playing text, position, track and error
			// broadcasts.
			IntentFilter intentFilter = new IntentFilter( "com.mivorio.dev710560.app882923.broadcast.STATE_CHANGED" );
			intentFilter.addAction( "com.mivorio.dev710560.app882923.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			intentFilter.addAction( "com.mivorio.dev710560.app882923.broadcast.POSITION_CHANGED" );
			intentFilter.addAction( "com.mivorio.dev710560.app882923.broadcast.TRACK_CHANGED" );
			intentFilter.addAction( "com.mivorio.dev710560.app882923.broadcast.ERROR" );
			intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver( audioServiceReceiver, intentFilter );
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter( "com.mivorio.dev710560.app882923.SetRingtoneService.RINGTONE_SET" );
			ringtoneFilter.addAction( "com.mivorio.dev710560.app882923.SetRingtoneService.ERROR" );
			ringtoneFilter.addCategory( Intent.CATEGORY_DEFAULT );
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver( ringtoneReceiver, ringtoneFilter );
			}
		}

		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter(
					"com.mivorio.dev710560.app882923.Audio456012.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			playlistFilter.addAction(
					"com.mivorio.dev710560.app882923.Audio456012.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			playlistFilter.addAction(
					"com.mivorio.dev710560.app882923.Audio456012.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			playlistFilter.addAction(
					"com.mivorio.dev710560.app882923.Audio456012.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			playlistFilter.addAction(
					"com.mivorio.dev710560.app882923.Audio456012.PlaylistManager.broadcast.ERROR" );
			playlistFilter.addCategory( Intent.CATEGORY_DEFAULT );

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver( playlistReceiver, playlistFilter );
			}
		}

		// On a first start this runs before the connection arrives, so the controls show the off
		// state until onServiceConnected updates them.
		updateControls();
	}

	/**
	 * Stops blinking, saves an expandable list, cancels the sync, unbinds both services and
	 * unregisters all receivers, so nothing reaches this screen while it is stopped.
	 */
	@Override
	public void onStop() {
		super.onStop();
		stopBlinking();

		// Don't do this if the playlist manager is currently saving the playlist.
		if (playlistExpandable && !Audio456012_PlaylistManager.isSaving( this )) {
			savePlaylist();
		}

		// The sync task keeps a reference to this activity, so it is cancelled and dropped here.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel( true );
			cacheSyncTask = null;
		}

		// Unbinds even while a bind is still pending, and clears both flags for the next onStart.
		if (serviceBound || serviceBinding) {
			unbindService( audioServiceConnection );

			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService( cacheServiceConnection );
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver( audioServiceReceiver );
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver( ringtoneReceiver );
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver( playlistReceiver );
			playlistReceiver = null;
		}

		// Dropping trackTitleView makes setTrackTitle look the view up again, and updateControls
		// treats a null view as a cue to reload the title from the service. With seekBar null,
		// progressUpdater stops at its next run.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		// A color of -1 leaves the control bar's background unchanged. The text color always goes
		// to applyThemeColors, where -1 means the theme's color.
		if (color != -1) {
			toolbarColor = color;

			LinearLayout layout = (LinearLayout)findViewById( R.id.music_controls );
			if (layout != null) {
				layout.setBackgroundColor( toolbarColor );
			}
		}

		applyThemeColors( textColor );
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView( R.layout.audio_main );
	}

	/**
	 * Sets the list's current index, then reads the row through the adapter; with no adapter item
	 * or no service nothing is sent. The service gets this list and a play action for the index,
	 * and is bound with the same intent if not yet bound.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex( index );
		}

		PlaylistAdapter listAdapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = listAdapter != null ? (AudioItem)listAdapter.getItem( index ) : null;

		if (item != null && audioService != null) {
			audioService.setPlaylist( playlist );
			audioService.retryCount = 0;
			audioService.setAutoResume( false );

			Intent intent = new Intent(
					audioService.getPlayAction(),
					null,
					this,
					audioService.getClass() );
			intent.putExtra( "com.mivorio.dev710560.app882923.extra.TRACK_INDEX", index );
			startService( intent );

			// Dropping the title view lets updateControls replace the title with the new track's
			// text.
			trackTitleView = null;

			if (!serviceBound) {
				serviceBinding = true;
				bindService( intent, audioServiceConnection, Context.BIND_AUTO_CREATE );
			} else {
				updateControls();
			}
		}
	}

	private void updateControls() {
		// If the displayed playlist is the one the service is playing, show the service's state.
		// Otherwise, force every indicator to the off position.
		seekBar = (SeekBar)findViewById( R.id.seekbar );
		if (seekBar != null) {
			if (audioService != null && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled( true );

				if (audioService.isPrepared()) {
					seekBar.setMax( audioService.getDuration() );

					// The title is replaced only when no view is held, no status is known, or the
					// placeholder is showing, so a text set by a now-playing broadcast is not
					// overwritten.
					if (trackTitleView == null || statusText == null ||
							statusText.equals( getString( R.string.no_track ) )) {
						setTrackTitle( audioService.getNowPlayingText() );
					}

					String seekPositionText;
					int seekPosition = audioService.getCurrentPosition();
					if (seekPosition != -1) {
						seekBar.setProgress( seekPosition );
						seekPositionText = TimeFormatter.format( seekPosition );
					} else {
						seekBar.setProgress( 0 );
						seekPositionText = "0:00";
					}
					setCurrentTimeText( seekPositionText );

					String totalTimeText;
					int totalTime = audioService.getDuration();
					if (totalTime != -1) {
						totalTimeText = TimeFormatter.format( totalTime );
					} else {
						totalTimeText = "0:00";
					}
					setTotalTimeText( totalTimeText );

					if (audioService.isPlaying()) {
						seekBar.postDelayed( progressUpdater, 1000L );
					}
				} else {
					seekBar.setProgress( 0 );
				}

				// A new listener is set on each update. Only user drags seek, and only while the
				// service holds this list, though the time text follows the thumb either way.
				seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(
							SeekBar seekBar,
							int progress,
							boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								// Can't seek on a different playlist.
								if (isCurrentPlaylistPlaying()) {
									audioService.seekTo( progress );
								}
								setCurrentTimeText( TimeFormatter.format( progress ) );
							}
						}
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				} );

				updatePlayPauseButtons( audioService.isPlaying() );

			} else {
				// Another list or no service: the bar is disabled, every readout is reset,
				// blinking stops and the rows redraw.
				seekBar.setEnabled( false );
				seekBar.setProgress( 0 );
				updatePlayPauseButtons( false );
				setCurrentTimeText( "0:00" );
				setTotalTimeText( "0:00" );
				setTrackTitle( getString( R.string.no_track ) );

				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Stops the timer only when the time view has been looked up, and then leaves the view
	 * visible, so a blink cannot end with it hidden.
	 */
	private void stopBlinking() {
		if (blinkTimer != null) {
			if (currentTimeView != null) {
				blinkTimer.stop();
				currentTimeView.setVisibility( View.VISIBLE );
			}
		}
	}

	/**
	 * Looks the bar up again if onStop cleared it, then zeroes it and the time text.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById( R.id.seekbar );
		}
		if (seekBar != null) {
			seekBar.setProgress( 0 );
		}
		setCurrentTimeText( "0:00" );
	}

	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById( R.id.time_current );
		}
		if (currentTimeView != null) {
			currentTimeView.setText( timeText );
		}
	}

	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById( R.id.time_total );
		}
		if (totalTimeView != null) {
			totalTimeView.setText( timeText );
		}
	}

	private void setTrackTitle(String title) {
		// statusText is updated even when no title view is found, so saved state and
		// updateControls still see the text.
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById( R.id.track_title );
		}
		if (trackTitleView != null) {
			trackTitleView.setText( title );
		}
	}

	// Shows the pause button while the displayed playlist is playing, and the play button otherwise.
	private void updatePlayPauseButtons(boolean isPlaying) {
		// A service playing another list still leaves the play button showing.
		isPlaying = isPlaying && isCurrentPlaylistPlaying();

		if (playButton == null) {
			playButton = (ImageButton)findViewById( R.id.play );
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility( View.GONE );
			} else {
				playButton.setVisibility( View.VISIBLE );
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById( R.id.pause );
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility( View.VISIBLE );
			} else {
				pauseButton.setVisibility( View.GONE );
			}
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it with primaryColor; SEQUENTIAL resets the
	 * drawable and uses secondaryColor. Any other mode resets the drawable, tints it and returns
	 * early.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton button = (ImageButton)findViewById( R.id.indicator_shuffle );
		if (button != null) {
			int color;
			switch (shuffleMode) {
				case SEQUENTIAL:
					button.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
					color = secondaryColor;
					break;
				case SHUFFLE:
					color = primaryColor;
					break;
				default:
					button.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
					button.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
					return;
			}
			button.setColorFilter( color, PorterDuff.Mode.SRC_IN );
		}
	}

	/**
	 * ONE_TRACK has its own drawable; OFF and ALL_TRACKS share one and differ by tint, with OFF
	 * using secondaryColor.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView view = (ImageView)findViewById( R.id.indicator_repeat );
		if (view != null) {
			int color;
			switch (repeatMode) {
				case OFF:
					view.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					color = secondaryColor;
					break;
				case ONE_TRACK:
					view.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
					color = primaryColor;
					break;
				case ALL_TRACKS:
					view.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					// The setColorFilter after the switch replaces this filter, so ALL_TRACKS ends
					// up tinted with primaryColor.
					view.setColorFilter( ThemeUtils.resolveColor( this, R.attr.colorPrimary ) );
					color = primaryColor;
					break;
				default:
					view.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					view.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
					return;
			}
			view.setColorFilter( color, PorterDuff.Mode.SRC_IN );
		}
	}

	/**
	 * Sets the mode on both the displayed list and the service's list, persists it under
	 * PLAYLIST_MODE, updates the icon and shows the message when one is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			// The service list is reshuffled only when its order differs from the displayed
			// list's, so a service list already in the displayed order is not shuffled again.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder( playlist ))) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIcon( shuffleMode );

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString( "PLAYLIST_MODE", shuffleMode.name() );
				// commit writes synchronously, so the mode is stored before any later read of the
				// preferences.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast( message );
		}
	}

	/**
	 * Same sequence for repeat: service, displayed list, icon, the REPEAT_MODE preference and the
	 * optional message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode( repeatMode );
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon( repeatMode );

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString( "REPEAT_MODE", repeatMode.name() );
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast( message );
		}
	}

	// Carries the service's current track and playback state over to a newly loaded copy of its playlist,
	// then hands that copy to the service.
	private void applyPlaylistSettings(Playlist newPlaylist) {
		// Does nothing without a service or a new list. When the service has no list, the new list
		// is handed over unchanged.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepareComparison();
				// When the service's list is not the displayed one, a new list for a different
				// playlist is not handed over; for the same playlist the service's current item is
				// located in the new list.
				if (!servicePlaylist.equals( playlist )) {
					if (!servicePlaylist.isSamePlaylist( newPlaylist )) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is kept only if its item matches the service's current
					// item; otherwise the new list is searched by item, then by URI. Example: the
					// current item at 5 in the old list, found at 7 in the new one, makes 7
					// current.
					if (index == -1 || !AudioItem.areSame( servicePlaylist.getItem( index ), audioService.getCurrentItem() )) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf( currentItem );
							if (index == -1) {
								index = newPlaylist.indexOfUri( currentItem.uri );
							}
						} else {
							index = -1;
						}
					}
					// An index that was not found leaves the new list's current index as it was.
					if (newPlaylist.isValidIndex( index )) {
						newPlaylist.setCurrentIndex( index );
					}
				}
				// The player state is copied whenever the service has a list, including when that
				// list equals the displayed one.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist( newPlaylist );
			audioService.retryCount = 0;
		}
	}

	/**
	 * Builds an empty playlist with this screen's name, id and modes, parks it in the manager's
	 * static slot, and asks the manager to fill it from the four resource arrays and save it to
	 * the playlist file. PLAYLIST_EXPANDED, or ERROR with ERROR_EXPANDING, stops the animation.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev710560.app882923.Audio456012.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio456012_PlaylistManager.class );

		Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander( this );
		playlistBuilder.name = "Audio456012/playlist_6";
		playlistBuilder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.id = getClass().getName();

		// Share it with the manager service, which will populate it and then broadcast a message
		// back to us.
		Audio456012_PlaylistManager.setSharedPlaylist( playlistBuilder.build() );

		intent.putExtra( "com.mivorio.dev710560.app882923.PlaylistManager.extra.FILES_RES_ID", R.array.Audio456012_track_files );
		intent.putExtra( "com.mivorio.dev710560.app882923.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio456012_track_titles );
		intent.putExtra( "com.mivorio.dev710560.app882923.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio456012_track_descriptions );
		intent.putExtra( "com.mivorio.dev710560.app882923.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio456012_track_types );

		intent.putExtra( "com.mivorio.dev710560.app882923.PlaylistManager.extra.FILENAME", "Audio456012_playlist.json" );

		intent.putExtra( "com.mivorio.dev710560.app882923.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );

		startService( intent );

		startRefreshAnimation();
	}

	/**
	 * An AsyncTask runs only once, so each sync needs a new task; activity is set before execute
	 * because onPreExecute reads its playlist.
	 */
	private void startCacheSync() {
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel( true );
		}
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	/**
	 * Creates the adapter the first time and afterwards swaps its list, restores the scroll,
	 * starts a cache sync and, with both a list and a service, serves any pending auto-play.
	 * Without a recycler it does nothing.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter( new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio456012 ) );
		} else {
			PlaylistAdapter listAdapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (listAdapter != null) {
				listAdapter.setPlaylist( playlist );
			}
		}

		restoreListPosition();
		startCacheSync();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean matches = playlist.isSamePlaylist( audioService.getPlaylist() );
				// Same rule as on connection: the track plays only when the service is stopped, or
				// paused on another list, and the request is consumed either way.
				if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
					playTrack( autoPlayTrack );
				}

				autoPlayTrack = -1;

			} else {
				if (!autoPlayFirst) {
					// Returning here leaves autoPlayFirst unchanged.
					return;
				}
				boolean matches = playlist.isSamePlaylist( audioService.getPlaylist() );
				if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
					playTrack( 0 );
				}
			}

			autoPlayFirst = false;
		}
	}

	private SharedPreferences getPrefs() {
		// A private preference file with a fixed name, so every instance of this screen reads the
		// same saved modes.
		return getSharedPreferences( "com.mivorio.dev710560.app882923.AudioActivity", Context.MODE_PRIVATE );
	}

	private Playlist.RepeatMode getRepeatMode() {
		// loadRepeatMode yields OFF when nothing is stored, so the list and service fallbacks
		// apply only when no preferences are returned.
		Playlist.RepeatMode repeatMode = loadRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// Same for shuffle: SEQUENTIAL is the stored default, so the fallbacks apply only without
		// preferences.
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	// Returns the persisted repeat mode, or null if the preferences are unavailable.
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode result = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// valueOf throws IllegalArgumentException if the stored name matches no mode.
			result = Playlist.RepeatMode.valueOf( prefs.getString( "REPEAT_MODE", Playlist.RepeatMode.OFF.name() ) );
		}
		return result;
	}

	// Returns the persisted shuffle mode, or null if the preferences are unavailable.
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode result = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			result = Playlist.ShuffleMode.valueOf( prefs.getString( "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name() ) );
		}
		return result;
	}

	private void restoreListPosition() {
		// getPreferences uses a file private to this activity, separate from getPrefs; listIndex
		// defaults to the top row.
		SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
		if (prefs != null) {
			int scrollTo = prefs.getInt( "listIndex", 0 );

			if (layoutManager != null) {
				layoutManager.scrollToPosition( scrollTo );
			}
		}
	}

	/**
	 * Stores the first fully visible row, plus the list's player state and current index, in the
	 * activity's own preference file.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			// Remember the first item that's entirely visible, or start at position zero.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}

			SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt( "listIndex", index );

					if (playlist != null) {
						editor.putString( "playerState", playlist.playerState.name() );
						editor.putInt( "currentTrack", playlist.getCurrentIndex() );
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * False for a null URL; otherwise true when it differs from lastBadHtml, which includes every
	 * URL while lastBadHtml is null.
	 */
	private boolean isNewStatus(String url) {
		boolean result = false;
		if (url != null) {
			result = !url.equals( lastBadHtml );
		}
		return result;
	}

	/**
	 * Requires a bound cache service and a non-empty name, then checks that the file exists in the
	 * cache directory. CacheSyncTask calls it from its background thread.
	 */
	private boolean isCachedFileValid(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File( audioCacheService.getCacheDirectory(), fileName ).exists();
	}

	/**
	 * The list itself travels through the manager's static slot, and the intent carries only the
	 * file name, so the slot is set before the service starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev710560.app882923.Audio456012.PlaylistManager.action.SAVE",
				null,
				this,
				Audio456012_PlaylistManager.class );

		intent.putExtra( "com.mivorio.dev710560.app882923.PlaylistManager.extra.FILENAME", "Audio456012_playlist.json" );

		Audio456012_PlaylistManager.setSharedPlaylist( playlist );

		startService( intent );
	}

	// Starts the progress animation, or defers it until the menu item is available.
	private void startRefreshAnimation() {
		boolean pending;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView( refreshItem );
			pending = false;
		} else {
			pending = true;
		}
		refreshPending = pending;
	}

	// Stops the progress animation.
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView( refreshItem );
		}

		refreshPending = false;
	}

	/**
	 * Here ringtoneType is the menu group 1 to 3. Without storage permission it asks for it, after
	 * a rationale dialog when Android recommends one, using the group as request code; the answer
	 * arrives in onRequestPermissionsResult. With permission it sets the sound at once and clears
	 * the pending fields.
	 */
	private void requestRingtonePermission(int ringtoneType, int trackIndex) {
		// Save the parameters so they survive the permission request.
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;

		int result = ContextCompat.checkSelfPermission(
				this, Manifest.permission.WRITE_EXTERNAL_STORAGE );
		if (result != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this, Manifest.permission.WRITE_EXTERNAL_STORAGE )) {
				String message = getString( R.string.file_save_permission_request );
				showPermissionDialog( message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case Dialog.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions( Audio456012.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRingtoneType );
								break;

							default:
								// Reset these so a stale request isn't reused.
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Reset these so a stale request isn't reused.
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				} );
			} else {
				ActivityCompat.requestPermissions( this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						ringtoneType );
			}
		} else {
			// Group 3 maps to type 4 for setRingtone; any other group sets nothing.
			switch (ringtoneType) {
				case 1:
					setRingtone( trackIndex, 1 );
					break;
				case 2:
					setRingtone( trackIndex, 2 );
					break;
				case 3:
					setRingtone( trackIndex, 4 );
					break;
			}

			pendingRingtoneType = -1; // reset
			pendingTrackIndex = -1; // reset
		}
	}

	/**
	 * Shows an explanation, then opens the system screen that grants this package write-settings
	 * access; onActivityResult picks up the pending request on return.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
		// Save the parameters so they survive the trip to the system settings screen.
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;

		String message = getString( R.string.write_settings_permission_request );
		showPermissionDialog( message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case Dialog.BUTTON_POSITIVE: {
						Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
						intent.setData( Uri.parse( "package:com.mivorio.dev710560.app882923" ) );
						startActivityForResult( intent, REQUEST_ACTION_MANAGE_WRITE_SETTINGS );
						break;
					}

					default:
						// Reset these so a stale request isn't reused.
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Reset these so a stale request isn't reused.
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		} );
	}

	/**
	 * Here ringtoneType is 1, 2 or 4. The checks run in order: storage mounted, list present,
	 * index valid, not a live stream, and for type 1 a phone; each failure shows its own toast. On
	 * success SetRingtoneService receives the item, the list's folder and the type.
	 */
	private void setRingtone(int trackIndex, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item =
						playlist.isValidIndex( trackIndex ) ?
								playlist.getItem( trackIndex ) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText( this,
								getString( R.string.unable_to_set_live_stream,
										getPermissionLabel( ringtoneType ) ),
								Toast.LENGTH_LONG ).show();
					} else {
						// Notification and alarm sounds are allowed without telephony; only the
						// ringtone needs a phone.
						if (hasTelephony() || ringtoneType != 1) {
							Intent intent = new Intent( this, SetRingtoneService.class );
							intent.putExtra( "com.mivorio.dev710560.app882923.SetRingtoneService.AUDIO_ITEM", item );
							intent.putExtra( "com.mivorio.dev710560.app882923.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
							intent.putExtra( "com.mivorio.dev710560.app882923.SetRingtoneService.RINGTONE_TYPE", ringtoneType );
							startService( intent );
						} else {
							Toast.makeText( this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG ).show();
						}
					}
				} else {
					Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
				}
			} else {
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			}
		} else {
			Toast.makeText( this,
					getString( R.string.unable_to_set_no_external_storage,
							getPermissionLabel( ringtoneType ) ),
					Toast.LENGTH_LONG ).show();
		}
	}

	/**
	 * Both buttons report to one click listener, told apart by its which argument; back or a touch
	 * outside reaches the cancel listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder( this )
				.setMessage( message )
				.setPositiveButton( android.R.string.ok, clickListener )
				.setNegativeButton( android.R.string.cancel, clickListener )
				.setOnCancelListener( cancelListener )
				.create()
				.show();
	}

	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
			}

			if (toast != null) {
				toast.setText( message );
				toast.show();
			}
		}
	}

	/**
	 * Clears the task and the item at once, so a later save no longer records a lookup, then on
	 * the main thread removes the progress dialog, fills the track-info fields and shows the
	 * metadata dialog.
	 */
	void showTrackInfo(
			final AudioItem item,
			final DownloadResult result) {
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null) {
			handler.post( new Runnable() {
				@Override
				public void run() {
					removeDialog( DIALOG_STATUS );

					String shoutcast = "";
					// A result identical to DownloadResult.empty() counts as no data: the title
					// stays the item's own and the Shoutcast text is empty, which hides that
					// section.
					if (result != null && result != DownloadResult.empty()) {
						String eol = System.getProperty( "line.separator" );

						if (result.getSongTitle().length() > 0) {
							// A song title follows the item title after a blank line: "Radio" and
							// "Tune" give "Radio", an empty line, then "Tune".
							Audio456012.this.trackInfoTitle = item.title + eol + eol + result.getSongTitle();
						} else {
							Audio456012.this.trackInfoTitle = item.title;
						}

						// A non-zero status reads as online, zero as offline.
						shoutcast += getString( result.status != 0 ?
								R.string.metadata_status_online :
								R.string.metadata_status_offline );

						shoutcast += eol;
						shoutcast += getString( R.string.metadata_current_listeners,
								result.currentListeners, result.uniqueListeners );

						shoutcast += eol;
						shoutcast += getString( R.string.metadata_peak_listeners,
								result.peakListeners );

						shoutcast += eol;
						shoutcast += getString( R.string.metadata_max_listeners,
								result.maxListeners );

						shoutcast += eol;
						shoutcast += getString( R.string.metadata_bitrate,
								result.bitrate );
					} else {
						Audio456012.this.trackInfoTitle = item.title;
					}
					Audio456012.this.trackInfoShoutcast = shoutcast;

					// Artist, album and year are blanked, so those sections stay hidden for every
					// result shown through here.
					Audio456012.this.trackInfoArtist = "";
					Audio456012.this.trackInfoAlbum = "";
					Audio456012.this.trackInfoYear = "";

					Audio456012.this.trackInfoDescription = item.description;
					// The description opens at its top.
					Audio456012.this.trackInfoScrollY = 0;

					Audio456012.this.showingTrackInfo = true;
					showDialog( DIALOG_METADATA );

					Audio456012.this.isNewStatus( item.uri );
				}
			} );
		}
	}

	/**
	 * The track-info helpers' hooks. Clear: the lookup is over, so onSaveInstanceState() no longer
	 * records one in progress.
	 */
	static void clearTrackInfo(Audio456012 audio) {
		audio.trackInfoTask = null;
		audio.trackInfoItem = null;
	}

	// The info dialog opens at its top, also when it is still built from an earlier track.
	static void refreshInfoViews(Audio456012 audio) {
		audio.trackInfoScrollY = 0;
		View scrollView = audio.trackInfoView != null ? audio.trackInfoView.findViewById( R.id.scrollview ) : null;
		if (scrollView != null) {
			scrollView.scrollTo( 0, 0 );
		}
	}

	// What the screen does before it shows the info dialog: the progress dialog goes.
	static void prepareInfoDialog(Audio456012 audio) {
		audio.removeDialog( DIALOG_STATUS );
	}

	/**
	 * Reconciles the cache service's record for every track of the displayed list with the files
	 * on disk and, when the player is bound, with its state. It runs off the main thread and
	 * reports whether anything changed, so onPostExecute can redraw.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio456012 activity;
		Playlist playlist;

		@Override
		protected void onPreExecute() {
			// The playlist is taken on the main thread, so the background loop never reads a list
			// that is replaced meanwhile. A playlist's tracks never change once it is built.
			playlist = activity.playlist;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object obj) {
			// The Boolean comes from doInBackground; a cancelled task or a missing list view skips
			// the redraw.
			Boolean changed = (Boolean)obj;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				// Force a redraw so the cache state for each visible item can be updated.
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected Object doInBackground(Object[] params) {
			boolean changed = false;
			if (playlist != null && activity.audioCacheService != null) {
				// Both settings are read once per pass.
				boolean cachingEnabled = CacheSettings.isCacheEnabled();
				boolean prefetchEnabled = CacheSettings.isAutoDownloadAllowed();

				// Synchronize the cache state with the player service.
				if (activity.audioService != null) {
					boolean isMatch = playlist.isSamePlaylist( activity.audioService.getPlaylist() );
					// Only a matching list has a current item; otherwise each row is compared with
					// AudioItem.empty().
					AudioItem currentItem = isMatch ?
							activity.audioService.getCurrentItem() :
							AudioItem.empty();

					int size = playlist.size();
					// The loop also stops early once the task is cancelled.
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = playlist.getItem( i );
						if (item != null) {
							String key = item.uri;
							boolean isCurrent = item.matches( currentItem );

							if (activity.audioCacheService.contains( key )) {
								CacheItem cacheItem = activity.audioCacheService.getItem( key );
								// A record flagged as cached loses the flag when caching is off or
								// its file is gone.
								if (cacheItem.cached) {
									if (!(cachingEnabled && activity.isCachedFileValid( cacheItem.fileName ))) {
										activity.audioCacheService.setCached( key, false );
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cachingEnabled && activity.isCachedFileValid( cacheItem.fileName )) {
										activity.audioCacheService.setCached( key, true );
									} else {
										activity.audioCacheService.setState( key, CacheItem.CacheState.NONE );
									}
									changed = true;
								}

								// newState is the state of the CacheItem fetched above. With
								// prefetch on, a queued, downloadable, non-live track is
								// downloaded now; a PLAYING or STREAMING record on a track that is
								// not the player's current one becomes STOPPED.
								CacheItem.CacheState newState = cacheItem.state;
								if (prefetchEnabled && newState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.download( item.uri );
									}
								} else if ((newState == CacheItem.CacheState.PLAYING || newState == CacheItem.CacheState.STREAMING)
										&& (!isMatch || !isCurrent)) {
									activity.audioCacheService.setState( key, CacheItem.CacheState.STOPPED );
									changed = true;
								}
							}

							// The actual player state has primacy over the cache state.
							if (isMatch && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setState( key, CacheItem.CacheState.STREAMING );
									} else {
										activity.audioCacheService.setState( key, CacheItem.CacheState.PLAYING );
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setState( key, CacheItem.CacheState.PAUSED );
									changed = true;
								}
							}
						}
					}
				} else {
					// Without the player, only the cached flag and DOWNLOADED records are
					// reconciled; records needing no change skip the changed flag through
					// continue.
					int size = playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = playlist.getItem( i );
						if (item != null) {
							String key = item.uri;
							if (activity.audioCacheService.contains( key )) {
								CacheItem cacheItem = activity.audioCacheService.getItem( key );
								if (cacheItem.cached) {
									if (cachingEnabled && activity.isCachedFileValid( cacheItem.fileName )) {
										continue;
									}
									activity.audioCacheService.setCached( key, false );
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cachingEnabled && activity.isCachedFileValid( cacheItem.fileName )) {
										activity.audioCacheService.setCached( key, true );
									} else {
										activity.audioCacheService.setState( key, CacheItem.CacheState.NONE );
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return Boolean.valueOf( changed );
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Updates the player bar from the service's broadcasts, and ignores all of them while the
	 * service holds another list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isCurrentPlaylistPlaying()) {
				// These broadcasts are about the playing playlist; ignore them while another one is shown.
				return;
			}

			if ("com.mivorio.dev710560.app882923.broadcast.STATE_CHANGED".equals( action )) {
				String playbackState = intent.getStringExtra( "com.mivorio.dev710560.app882923.extra.STATE" );
				intent.getIntExtra( "com.mivorio.dev710560.app882923.extra.PLAYER_TYPE", 0 );

				// The extra holds the state's enum name; valueOf throws for a missing or unknown
				// name.
				switch (AudioService.PlaybackState.valueOf( playbackState )) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle( audioService.getNowPlayingText() );
						}

						updatePlayPauseButtons( true );
						stopBlinking();

						if (seekBar != null) {
							seekBar.setProgress( 0 );
						}
						setCurrentTimeText( "0:00" );
						break;

					case Stopped:
						resetProgress();

						updatePlayPauseButtons( false );
						stopBlinking();

						// A stop clears a real title but leaves the no_track placeholder in place.
						if (statusText != null &&
								!statusText.equals( getString( R.string.no_track ) )) {
							setTrackTitle( "" );
						}
						break;

					case Playing:
						// updateControls reads duration, position and title again, and restarts
						// progressUpdater.
						updateControls();
						updatePlayPauseButtons( true );
						stopBlinking();
						break;

					case Paused:
						updatePlayPauseButtons( false );

						// Paused starts the time display blinking; the other handled states stop
						// it.
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;

					default:
						break;
				}

				// The rows redraw after every state broadcast, including unhandled states.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev710560.app882923.broadcast.POSITION_CHANGED".equals( action )) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra( "com.mivorio.dev710560.app882923.extra.SEEK_POSITION", 0 );
					seekBar.setProgress( seekPosition );
					setCurrentTimeText( TimeFormatter.format( seekPosition ) );
				}
			} else if ("com.mivorio.dev710560.app882923.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action )) {
				String replacementTitle = intent.getStringExtra( "com.mivorio.dev710560.app882923.extra.NOW_PLAYING_TEXT" );
				// An empty text shows the placeholder; a real text is replaced by an empty one
				// when the player is stopped and a title other than the placeholder is showing.
				if (replacementTitle == null || replacementTitle.length() == 0) {
					replacementTitle = getString( R.string.no_track );
				} else {
					// Clear the text if the player is stopped and a title is already shown.
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals( getString( R.string.no_track ) )) {
						replacementTitle = "";
					}
				}

				setTrackTitle( replacementTitle );
			} else if (!"com.mivorio.dev710560.app882923.broadcast.TRACK_CHANGED".equals( action )
					&& "com.mivorio.dev710560.app882923.broadcast.ERROR".equals( action )) {
				// The enclosing test passes only for ERROR, so TRACK_CHANGED and other actions do
				// nothing here. A null message leaves the title unchanged.
				String errorMessage = intent.getStringExtra( "com.mivorio.dev710560.app882923.extra.ERROR_MESSAGE" );
				if (errorMessage != null) {
					setTrackTitle( errorMessage );
				}
			}
		}
	}

	/**
	 * Takes the manager's results. A loaded or expanded list replaces the displayed one, takes the
	 * saved modes, inherits the service's current track and reaches the service when it held this
	 * playlist; a failed load starts an expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev710560.app882923.Audio456012.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action )) {
				// Update the player's playlist only if it is playing the same list.
				boolean matched =
						(audioService != null) &&
								(audioService.getPlaylist() == null ||
										audioService.getPlaylist().isSamePlaylist( playlist ));

				// The match above compares the service's list with the list shown until now,
				// before it is replaced; a service with no list counts as a match.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio456012_PlaylistManager.getSharedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylistSettings( playlist );

					refreshList();

					updateShuffleIcon( getShuffleMode() );
					updateRepeatIcon( getRepeatMode() );

					// A loaded list is saved back through the manager; the expanded branch below
					// does not save, because the expand request already asks the manager to save.
					savePlaylist();

					if (matched) {
						audioService.setPlaylist( playlist );
						audioService.retryCount = 0;
					}

					updateControls();

					// A paused player on the new list restarts the blinking time.
					if (audioService != null && isCurrentPlaylistPlaying()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}

			} else if ("com.mivorio.dev710560.app882923.Audio456012.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action )) {
				// With no saved file loaded, the list is built afresh from the resource arrays.
				expandPlaylist();

			} else if ("com.mivorio.dev710560.app882923.Audio456012.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action )) {
				// Update the player's playlist only if it is playing the same list.
				boolean matched =
						(audioService != null) &&
								(audioService.getPlaylist() == null ||
										audioService.getPlaylist().isSamePlaylist( playlist ));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist expandedPlaylist = Audio456012_PlaylistManager.getSharedPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylistSettings( playlist );

					refreshList();

					updateShuffleIcon( getShuffleMode() );
					updateRepeatIcon( getRepeatMode() );

					if (matched) {
						audioService.setPlaylist( playlist );
						audioService.retryCount = 0;
					}
				}

				// The animation stops after an expansion even when no list was shared.
				stopRefreshAnimation();

			} else if (!"com.mivorio.dev710560.app882923.Audio456012.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action )
					&& "com.mivorio.dev710560.app882923.Audio456012.PlaylistManager.broadcast.ERROR".equals( action )) {
				String extra = intent.getStringExtra( "com.mivorio.dev710560.app882923.PlaylistManager.extra.STATUS" );
				if (extra != null) {
					// valueOf throws for an unknown status name; only ERROR_EXPANDING has an
					// effect.
					PlaylistStatus status = PlaylistStatus.valueOf( extra );
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev710560.app882923.SetRingtoneService.RINGTONE_SET".equals( action )) {
				"com.mivorio.dev710560.app882923.SetRingtoneService.ERROR".equals( action );
			}
		}
	}
}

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * Acts as its own click listener and as the playlist adapter's item-click and context-menu
 * listener, so PlaylistAdapter is built with this activity passed in those roles in refreshList.
 */
public class Audio456018 extends MivorioActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

	/**
	 * One static checker is shared by every instance of this screen; isParentReachable asks it
	 * about this activity with the "material" key.
	 */
	static private MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();

	/**
	 * Builds the event name by lowercasing "Audio" and adding "_event", giving "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected boolean isParentReachable() {
		return themeHelper.isReachable(this, "material");
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio456018_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Builds the share text for one item. A non-empty title comes first, followed by whichever of
	 * album, artist and year are non-empty, in that order, inside parentheses and separated by
	 * commas. For example, title "Song", no album, artist "Band" and year "1999" give "Song (Band,
	 * 1999)". Remote items also get their uri appended. An item with no title falls back to its
	 * uri alone, and a null item, or one with neither title nor uri, yields "".
	 */
	private String describeTrack(AudioItem item) {
		String listeningTo = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				listeningTo = item.title;
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				// The parentheses are added only when at least one of the three parts is present,
				// so a bare title never ends with "()".
				if (hasAlbum || hasArtist || hasYear) {
					listeningTo += " (";
					if (hasAlbum) {
						listeningTo += album;
						if (hasArtist)
							listeningTo += ", " + artist;
						if (hasYear)
							listeningTo += ", " + year;
					}
					else if (hasArtist) {
						listeningTo += artist;
						if (hasYear)
							listeningTo += ", " + year;
					}
					else if (hasYear) {
						listeningTo += year;
					}
					listeningTo += ")";
				}
				// At this point listeningTo already holds the non-empty title, so the separating
				// space is always added before the uri.
				if (item.isRemote())
					listeningTo += (listeningTo.length() > 0 ? " " : "") + item.uri;
			}
			else if (item.uri != null && item.uri.length() > 0) {
				// Without a title, only the uri is shown, and it is not wrapped in parentheses.
				listeningTo = item.uri;
			}
		}
		// The listening_to format is applied only to non-empty text; callers test for "" and then
		// fall back to DefaultTitles.getTitle.
		return (listeningTo.length() > 0 ? getString(R.string.listening_to, listeningTo) : "");
	}

	/**
	 * Set by playerConnection when the player binds and cleared only in onDestroy, so it can still
	 * refer to the service between onStop and a later onStart.
	 */
	private AudioService audioService;
	/**
	 * serviceBound is true once playerConnection has connected, while serviceBinding marks a
	 * bindService call whose connection has not yet come in; onStart checks both so that it does
	 * not bind twice.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	private AudioCacheHolder playlistCache;
	/**
	 * Passed to DefaultTitles.getTitle when no track text can be built for sharing; it stays at -1
	 * everywhere in this class.
	 */
	int stationIndex = -1;

	/**
	 * These flags gate the set-as-sound and share entries of the item context menu, and they are
	 * checked again when an entry is chosen.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;

	/**
	 * Both colors are replaced by applyThemeColors from onCreate before the indicators use them.
	 */
	private int primaryColor = -536870913;
	private int accentColor = -536870913;
	private ImageButton playButton;
	private ImageButton pauseButton;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	/**
	 * Holds the last text passed to setTrackTitle, even when the title view is missing, so it can
	 * be saved in onSaveInstanceState and compared with the no_track string.
	 */
	private String statusText;

	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * At most one cache sync runs at a time: startCacheSync cancels the previous task, and onStop
	 * cancels and drops the current one.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Set only in onCreateOptionsMenu when a refresh is needed; showRefreshAction and
	 * hideRefreshAction expand or collapse its action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a request to show the refresh progress that arrived before the options menu existed;
	 * onCreateOptionsMenu calls showRefreshAction again when this is set.
	 */
	private boolean startProgressWhenReady;
	/**
	 * True when the options menu should keep the refresh item; it is also saved across recreation.
	 */
	private boolean refreshNeeded;
	/**
	 * Whether the playlist comes from the playlist manager (load, expand and save) rather than
	 * being built directly from resources; onStop saves the list only when this is true.
	 */
	private boolean playlistExpandable;
	private static boolean firstLaunch = true;

	/**
	 * These values are context-menu group ids, and the item id is the row position. Groups 1 to 3
	 * also serve as the permission request codes that onRequestPermissionsResult switches on.
	 */
	private final int AUDIO_CONTEXT_MENU_RINGTONE_GROUP = 1;
	private final int AUDIO_CONTEXT_MENU_NOTIFICATION_SOUND_GROUP = 2;
	private final int AUDIO_CONTEXT_MENU_ALARM_GROUP = 3;
	private final int AUDIO_CONTEXT_MENU_SHARE_GROUP = 4;
	private final int AUDIO_CONTEXT_MENU_INFO_GROUP = 6;
	private final int AUDIO_CONTEXT_MENU_PLAY_AFTER_DOWNLOAD_GROUP = 11;
	private final int AUDIO_CONTEXT_MENU_DOWNLOAD_GROUP = 12;
	private final int AUDIO_CONTEXT_MENU_PRECACHE_GROUP = 13;
	private final int AUDIO_CONTEXT_MENU_PLAY_GROUP = 14;
	private final int AUDIO_CONTEXT_MENU_QUEUE_GROUP = 15;
	private final int AUDIO_CONTEXT_MENU_PAUSE_GROUP = 16;
	private final int AUDIO_CONTEXT_MENU_STOP_GROUP = 17;
	private final int AUDIO_CONTEXT_MENU_RESET_GROUP = 18;
	private final int AUDIO_CONTEXT_MENU_DELETE_GROUP = 19;
	/**
	 * A value of -1 means no permission request is waiting; pendingPermissionType and
	 * pendingItemIndex are reset to it whenever a request chain ends or is turned down.
	 */
	private final int ID_LOOK_NOWHERE = -1;
	private int pendingPermissionType = ID_LOOK_NOWHERE;
	private int pendingItemIndex = ID_LOOK_NOWHERE;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Name of the preference file that holds PLAYLIST_MODE and REPEAT_MODE. It is separate from
	 * the activity-private preferences that saveListState writes.
	 */
	private static final String sAudioActivityPreferences = "com.mivorio.dev710560.app882923.AudioActivity";

	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to continue a
	 * set-as-sound request.
	 */
	private static final int SYSTEM_SETTINGS_CHANGE_REQUEST = 50;

	/**
	 * One Toast is reused, so that quick mode changes replace the shown text instead of queueing
	 * several toasts.
	 */
	private Toast toast = null;

	/**
	 * Created with the activity, so it posts to the main thread; the track-info steps use it to
	 * touch dialogs and views from the fetch callbacks.
	 */
	private final Handler handler = new Handler();

	/**
	 * Recorded from the default display in onCreate.
	 */
	private int displayRotation = -1;


	/**
	 * Binds both services and registers the three local receivers for this start/stop cycle;
	 * onStop undoes each step.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// serviceBinding is set before bindService so that a repeated onStart before the
		// connection arrives does not bind again; onStop unbinds in either state.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev710560.app882923.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev710560.app882923.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
		// cacheBound takes the result of bindService, so a failed bind leaves it false and the
		// next onStart tries again.
		if (!cacheBound)
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		// A receiver field is null only before the first registration or after onStop has
		// unregistered it, so each receiver is registered once per cycle.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app882923.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev710560.app882923.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev710560.app882923.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev710560.app882923.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev710560.app882923.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app882923.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev710560.app882923.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
		}
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app882923.Audio456018.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev710560.app882923.Audio456018.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev710560.app882923.Audio456018.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev710560.app882923.Audio456018.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev710560.app882923.Audio456018.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
		}
		// If audioService is still null this puts the controls in their idle state;
		// playerConnection calls updateSeekBar again once the service connects.
		updateSeekBar();
	}

	/**
	 * Tears down what onStart set up, after saving a manager-backed playlist unless the manager is
	 * already saving one.
	 */
	@Override
	public void onStop() {
		super.onStop();
		// Blinking is stopped first so the current-time view is left visible when the screen comes
		// back.
		stopBlinking();
		if (playlistExpandable && !Audio456018_PlaylistManager.isSaving(this))
			savePlaylist();
		// cancel(true) interrupts the sync task and means onPostExecute will not refresh the list.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding is also needed while a bind is still pending, because bindService has already
		// been called for playerConnection.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Clearing these forces fresh lookups later. Because progressUpdater re-posts itself only
		// while seekBar is non-null, clearing seekBar also ends its one-second refresh loop.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * Asks Audio456018_PlaylistManager to write the current playlist to Audio456018_playlist.json.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev710560.app882923.Audio456018.PlaylistManager.action.SAVE", null, this, Audio456018_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev710560.app882923.PlaylistManager.extra.FILENAME", "Audio456018_playlist.json");
		// The intent carries only the file name, so the playlist object is handed over through the
		// static setCurrentPlaylist before the service is started.
		Audio456018_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	protected void onUserLeaveHint() { }

	/**
	 * Builds the controls, restores saved UI state, and either starts a playlist load or expansion
	 * through the manager or builds the playlist directly.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// broadcastManager has to be set here, before onStart registers the receivers with it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio456018_activity_title);
		// The music controls come from a ViewStub that is inflated once; if inflation returns
		// nothing, the stub is hidden.
		ViewStub music_controls = (ViewStub) findViewById(R.id.music_controls);
		if (music_controls != null) {
			music_controls.setLayoutResource(R.layout.music_controls);
			music_controls.setInflatedId(View.NO_ID);
			View controls = music_controls.inflate();
			if (controls == null)
				music_controls.setVisibility(View.GONE);
		}
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);
		// The adapter is attached later by refreshList, once a playlist exists.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		boolean showingTrackInfo = false;
		boolean gettingTrackInfo = false;
		// Restores the track-info dialog state, the title text and the refresh flags written by
		// onSaveInstanceState; the keys must match the ones used there.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// autoPlayTrack defaults to -1, meaning no auto-play; a row index of 0 or more is played
		// by playerConnection or refreshList, whichever runs with both a playlist and a service.
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		this.autoPlayPending = false;
		// When the manager is not already loading, an expandable playlist is requested from the
		// saved file and a plain one is built at once.
		if (!Audio456018_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio456018_track_types, R.array.Audio456018_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// The file may be up to one day old, 24*60*60*1000 = 86,400,000 ms, but 0 is
				// passed when the activity is restored with track info shown or being fetched.
				long maxAgeMillisecs = (showingTrackInfo || gettingTrackInfo ? 0 : 24*60*60*1000);	// 1 day
				loadPlaylist(maxAgeMillisecs);
			}
			else {
				// The directly built playlist takes its name, modes and id from the same sources
				// that expandPlaylist uses, with the modes taken from getShuffleMode and
				// getRepeatMode.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.name = "Audio456018/playlist_12";
				Playlist.PlaylistExpander expander = builder.fromResources(this, R.array.Audio456018_track_files, R.array.Audio456018_track_titles, R.array.Audio456018_track_descriptions, R.array.Audio456018_track_types);
				expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.id = getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		}
		else {
			// A load is already running, and its PLAYLIST_LOADED broadcast will deliver the list.
			// On a fresh launch the flags are recomputed because no saved state supplies them.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio456018_track_types, R.array.Audio456018_track_files);
				refreshNeeded = playlistExpandable;
			}
			// If the manager is in the middle of an expansion, the refresh progress is shown; it
			// is deferred through startProgressWhenReady when the menu is not built yet.
			if (Audio456018_PlaylistManager.isExpanding(this))
				showRefreshAction();
		}
		// Makes the hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
		// Load ad
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// The display can be null, in which case displayRotation stays at -1.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();
		applyThemeColors(-1);
	}

	/**
	 * Writes the state that onCreate reads back under the same keys, including the track being
	 * fetched and the info dialog's scroll position.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is saved only while the info dialog is showing and its view exists;
		// otherwise the key is absent and onCreate reads the default 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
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
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * For a manager-backed playlist, reacts to what the manager last recorded: EXPANDED starts a
	 * new expansion, SAVED reloads the file with a one-day maximum age, and any other status does
	 * nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.onRestart();
			PlaylistStatus state = Audio456018_PlaylistManager.readStatus(this);
			if (state == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (state == PlaylistStatus.SAVED)
				loadPlaylist(24*60*60*1000);
		}
	}

	/**
	 * Asks the manager to load the saved file. PlaylistManagerReceiver handles the LOADED result,
	 * and a NOT_LOADED result falls back to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent intent = new Intent("com.mivorio.dev710560.app882923.Audio456018.PlaylistManager.action.LOAD", null, this, Audio456018_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev710560.app882923.PlaylistManager.extra.FILENAME", "Audio456018_playlist.json");
		intent.putExtra("com.mivorio.dev710560.app882923.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * Starts a background expansion of the playlist from the four resource arrays, with the result
	 * saved to the same JSON file afterwards.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev710560.app882923.Audio456018.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio456018_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio456018/playlist_12";
		expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();
		// A playlist with only its name, policy, modes and id set is passed through the static
		// setCurrentPlaylist, alongside the resource ids in the intent.
		Audio456018_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev710560.app882923.PlaylistManager.extra.FILES_RES_ID", R.array.Audio456018_track_files);
		intent.putExtra("com.mivorio.dev710560.app882923.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio456018_track_titles);
		intent.putExtra("com.mivorio.dev710560.app882923.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio456018_track_descriptions);
		intent.putExtra("com.mivorio.dev710560.app882923.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio456018_track_types);
		intent.putExtra("com.mivorio.dev710560.app882923.PlaylistManager.extra.FILENAME", "Audio456018_playlist.json");
		// SAVE_AFTER_EXPANDING is true, so a load after a later restart can use the file instead
		// of expanding again.
		intent.putExtra("com.mivorio.dev710560.app882923.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The progress stays visible until the PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING
		// status calls hideRefreshAction.
		showRefreshAction();
	}

	/**
	 * Takes in the playlists the manager produces. A loaded or expanded list replaces the local
	 * playlist, gets the saved modes and is synced to the player.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev710560.app882923.Audio456018.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// This is computed before playlist is replaced. It is true when the bound service
				// has no list or holds this same playlist, which decides whether the new list is
				// pushed to the service again.
				boolean isPlaying = (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				// The modes come from preferences first, so any modes stored in the loaded file
				// are overwritten by the user's current choice.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio456018_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					// The loaded list, with its modes now changed, is written back to the file.
					savePlaylist();
					// audioService is known to be non-null here, because isPlaying requires it.
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					updateSeekBar();
					// A paused player on this playlist makes the current time blink, just as the
					// Paused state broadcast does.
					if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			}
			else if ("com.mivorio.dev710560.app882923.Audio456018.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.mivorio.dev710560.app882923.Audio456018.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handover as for a loaded list, but the list is not saved here, since the
				// expansion was started with SAVE_AFTER_EXPANDING.
				boolean isPlaying = (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio456018_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				// The refresh progress is hidden even when the manager returned no playlist.
				hideRefreshAction();
			}
			else if ("com.mivorio.dev710560.app882923.Audio456018.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev710560.app882923.Audio456018.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status is sent as an enum constant name; PlaylistStatus.valueOf throws
				// IllegalArgumentException for any other string.
				String statusString = intent.getStringExtra("com.mivorio.dev710560.app882923.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// Only ERROR_EXPANDING has an effect (it stops the refresh progress); other
					// error statuses are ignored.
					PlaylistStatus state = PlaylistStatus.valueOf(statusString);
					switch (state) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	// Hands the new playlist to the background service while keeping the item it is currently playing
	private void syncServicePlaylist(Playlist newList) {
		if (audioService != null && newList != null) {
			Playlist currentList = audioService.getPlaylist();
			if (currentList != null) {
				// Playlist.prepareComparison is called before the equals check below.
				Playlist.prepareComparison();
				// When the service's list equals the local playlist, its current index is left as
				// it is, and only the player state and the handover below apply.
				if (!currentList.equals(playlist)) {
					// A service holding an unrelated playlist keeps it: the method returns without
					// handing newList over.
					if (!currentList.isSamePlaylist(newList))
						return;
					// The service's own index is kept when its item is the one the service is
					// playing. Otherwise the playing item is searched for in newList, first as an
					// item and then by uri. For example, if the service's index is -1 and the
					// playing item sits at row 6 of newList, trackIndex becomes 6.
					int trackIndex = currentList.getCurrentIndex();
					// areSame compares the item stored at the service's index with the item the
					// service reports as current.
					if (trackIndex == -1 || !AudioItem.areSame(currentList.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							trackIndex = newList.indexOf(audioItem);
							if (trackIndex == -1)
								trackIndex = newList.indexOfUri(audioItem.uri);
						}
						else trackIndex = -1;
					}
					// An index that newList rejects, such as -1 when the item is found neither
					// way, leaves newList's current index unchanged.
					if (newList.isValidIndex(trackIndex)) {
						newList.setCurrentIndex(trackIndex);
					}
				}
				// The player state is copied whenever the service already has a list, so the rows
				// can reflect playing or paused.
				newList.playerState = audioService.getState();
			}
			// The handover also happens when the service has no list at all, and retryCount is
			// reset each time.
			audioService.setPlaylist(newList);
			audioService.retryCount = 0;
		}
	}

	/**
	 * Updates the controls from player broadcasts, but only while the service is playing this
	 * screen's playlist; everything else is dropped by the first check.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// isPlaylistActive is false while the service is unbound, so broadcasts arriving
			// before the connection change nothing.
			if (!isPlaylistActive())
				return;
			if ("com.mivorio.dev710560.app882923.broadcast.STATE_CHANGED".equals(action)) {
				String extra = intent.getStringExtra("com.mivorio.dev710560.app882923.extra.STATE");
				intent.getIntExtra("com.mivorio.dev710560.app882923.extra.PLAYER_TYPE", 0);
				// The state is sent as the name of a PlaybackState constant, and each case sets
				// the buttons, the blinking and the seek bar to match it.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(extra);
				switch (state) {
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					// When the player stops, a real track title is blanked, while the no_track
					// text is left in place.
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
						// This compares with the no_track string so that the idle text set by
						// updateSeekBar is not wiped.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}
				// The rows are redrawn after every state change so that each row can show the new
				// playing or paused state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev710560.app882923.broadcast.POSITION_CHANGED".equals(action)) {
				// The position uses the same units as the seek bar's maximum, which updateSeekBar
				// sets from getDuration.
				if (seekBar != null) {
					int currentPosition = intent.getIntExtra("com.mivorio.dev710560.app882923.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currentPosition);
					setCurrentTimeText(TimeFormatter.format(currentPosition));
				}
			}
			else if ("com.mivorio.dev710560.app882923.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev710560.app882923.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. Text arriving for a stopped player is blanked
				// unless the title already shows no_track, which keeps the title consistent with
				// the Stopped case.
				if (text == null || text.length() == 0)
					text = getString(R.string.no_track);
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
					text = "";
				setTrackTitle(text);
			}
			else if ("com.mivorio.dev710560.app882923.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev710560.app882923.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev710560.app882923.extra.ERROR_MESSAGE");
				if (message != null)
					setTrackTitle(message);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev710560.app882923.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.mivorio.dev710560.app882923.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Reconciles the cache service's records for every playlist row with the files on disk and
	 * with what the player is doing, off the main thread. It returns a Boolean telling
	 * onPostExecute whether rows need redrawing.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set by startCacheSync before execute; the task reads the activity's playlist and
		 * services directly through this field.
		 */
		Audio456018 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			// Nothing is checked without both a playlist and a bound cache service, and the result
			// is then false.
			if (currentPlaylist != null && activity.cacheService != null) {
				// Both settings are read once per run, so a change made during the loop takes
				// effect on the next sync.
				boolean keepCachedFiles = CacheSettings.isCacheEnabled();
				boolean queueDownloads = CacheSettings.isAutoDownloadAllowed();
				if (activity.audioService != null) {
					// The track the service is playing may not belong to the current playlist.
					boolean isPlaying = currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
					// For another playlist, items are matched against AudioItem.empty().
					AudioItem currentItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = currentPlaylist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = currentPlaylist.getItem(i);
						if (item != null) {
							String itemUri = item.uri;
							boolean isCurrent = item.matches(currentItem);
							// Rows the cache service has no record for are skipped by the
							// reconciliation below, but can still get a state from the
							// current-track block.
							if (activity.cacheService.contains(itemUri)) {
								CacheItem ci = activity.cacheService.getItem(itemUri);
								// An entry flagged as cached loses that flag when caching is off
								// or its file is gone from the cache directory.
								if (ci.cached) {
									if (!(keepCachedFiles && activity.isCachedFilePresent(ci.fileName))) {
										activity.cacheService.setCached(itemUri, false);
										changed = true;
									}
								}
								else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
									// A finished download not yet flagged as cached becomes cached
									// if caching is on and the file exists; otherwise its state
									// drops back to NONE.
									if (keepCachedFiles && activity.isCachedFilePresent(ci.fileName))
										activity.cacheService.setCached(itemUri, true);
									else
										activity.cacheService.setState(itemUri, CacheItem.CacheState.NONE);
									changed = true;
								}
								// Queued entries are downloaded only when automatic downloads are
								// allowed, and live streams or non-downloadable items are left
								// queued.
								CacheItem.CacheState state = ci.state;
								if (queueDownloads && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.download(item.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlaying || !isCurrent)) {
									// Not really playing now, so mark it stopped
									activity.cacheService.setState(itemUri, CacheItem.CacheState.STOPPED);
									// Marks that an entry left as PLAYING or STREAMING by a player
									// that is not on this row has been set to STOPPED.
									changed = true;
								}
							}
							// The row the player is on takes its state from the service: STREAMING
							// or PLAYING while playing, PAUSED while paused. In any other player
							// state the row is left unchanged and not counted as a change.
							if (isPlaying && isCurrent) {
								if (activity.audioService.isPlaying())
									activity.cacheService.setState(itemUri, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
								else if (activity.audioService.isPaused())
									activity.cacheService.setState(itemUri, CacheItem.CacheState.PAUSED);
								else
									continue;
								changed = true;
							}
						}
					}
				} else {
					// Without a bound player only the cached flag and DOWNLOADED state are
					// reconciled; playback states are left as they are.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String itemUri = item.uri;
							if (activity.cacheService.contains(itemUri)) {
								CacheItem ci = activity.cacheService.getItem(itemUri);
								// Each continue below skips the change count for an entry that is
								// already consistent.
								if (ci.cached) {
									if (keepCachedFiles && activity.isCachedFilePresent(ci.fileName))
										continue;
									activity.cacheService.setCached(itemUri, false);
								}
								else {
									// An uncached entry in any state other than DOWNLOADED needs
									// no reconciliation here.
									if (ci.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									if (keepCachedFiles && activity.isCachedFilePresent(ci.fileName))
										activity.cacheService.setCached(itemUri, true);
									else
										activity.cacheService.setState(itemUri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			return changed;
		}

		/**
		 * Runs on the main thread, as AsyncTask posts onPostExecute there, and redraws the list
		 * only when the run was not cancelled and changed something.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			// doInBackground always returns a Boolean, so this cast does not fail.
			Boolean changed = (Boolean)result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * Fills audioService from the binder's serviceRef and reconciles the service's list with the
	 * local playlist, then performs any pending auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder returned by the service is a ServiceBinder whose serviceRef holds the
			// service; get() can return null, which the checks below allow for.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			// Update the play/pause buttons and the current track info
			updateSeekBar();
			// A player already paused on this playlist starts the blinking time display.
			if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			// Nothing is reconciled until a playlist exists; refreshList performs the auto-play
			// steps later in that case.
			if (playlist != null && audioService != null) {
				Playlist localList = audioService.getPlaylist();
				// A service that already holds this same playlist wins, and its list replaces the
				// local one so that the screen shows the service's index and state.
				if (localList != null && localList.size() != 0) {
					// A service holding a different non-empty playlist is left untouched.
					if (playlist.isSamePlaylist(localList)) {
						playlist = localList;
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(localList);
					}
				} else {
					// A service with no list, or an empty one, is given the local playlist, with
					// auto-resume off.
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
				}
				// An explicit auto-play row takes precedence over the pending flag, which plays
				// row 0. Both are cleared so that the auto-play happens only once.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
			updateModeIndicators();
		}

		// Only serviceBound is cleared; audioService keeps its reference until onDestroy.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Once the cache service connects, the shared audio_cache.dat is merged in, this screen's
	 * Audio456018_cache.dat is selected, and a sync is started, since the sync needs cacheService.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			cacheService.mergeCache("audio_cache.dat");
			cacheService.setCurrentCache("Audio456018_cache.dat");
			startCacheSync();
		}

		// cacheService itself is not cleared here.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			playlistCache = null;
		}
	};

	/**
	 * Moves the local playlist to the given row and, if the adapter has that row and a service is
	 * bound, starts it playing through the service.
	 */
	private void playTrackAt(int index) {
		// The local index is moved even when playback cannot start, so the list still shows the
		// chosen row.
		if (playlist != null)
			playlist.setCurrentIndex(index);
		// The row is looked up in the adapter; with no adapter, or no item at that index, only the
		// local index changes.
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(index) : null);
		// The local playlist is given to the service before the play action is sent, so
		// TRACK_INDEX refers to rows of this list.
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoResume(false);
			final Intent intent = new Intent(audioService.getPlayAction(), null, Audio456018.this, audioService.getClass());
			intent.putExtra("com.mivorio.dev710560.app882923.extra.TRACK_INDEX", index);
			startService(intent);
			trackTitleView = null;	// To ensure the current view is updated to associate it with the new service
			// After a disconnect the same play intent is used to bind again, and updateSeekBar
			// runs once playerConnection connects; otherwise it runs now.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Routes the control-bar buttons. Play, pause and stop go to the service; prev and next go to
	 * the service only while it plays this playlist; the shuffle and repeat indicators cycle the
	 * modes.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			final int id = v.getId();
			// Play does nothing until the service is bound; when it is bound, the local playlist
			// is handed over and its current row (or 0 without a playlist) is played.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					final Intent intent = new Intent(audioService.getPlayAction(), null, Audio456018.this, audioService.getClass());
					intent.putExtra("com.mivorio.dev710560.app882923.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
					intent.putExtra("com.mivorio.dev710560.app882923.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getPauseAction(), null, Audio456018.this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getStopAction(), null, Audio456018.this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev) {
				// isPlaylistActive also guarantees that audioService is non-null here.
				if (isPlaylistActive()) {
					final Intent intent = new Intent(audioService.getPrevAction(), null, Audio456018.this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					// Without an active player, prev and next only move the local cursor and
					// redraw the rows, without starting playback.
					playlist.previous();
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlaylistActive()) {
					final Intent intent = new Intent(audioService.getNextAction(), null, Audio456018.this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// Any mode other than SEQUENTIAL counts as on, so a tap turns it back to
				// SEQUENTIAL.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Each tap moves to the next repeat mode: OFF to ONE_TRACK, ONE_TRACK to
				// ALL_TRACKS, and ALL_TRACKS back to OFF.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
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

	/**
	 * Builds the long-press menu for one row. Every entry uses the row position as its item id,
	 * and its group id selects the action in onContextItemSelected.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Positions that the playlist rejects get no menu entries at all.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(AUDIO_CONTEXT_MENU_INFO_GROUP, position, 0, R.string.audio_context_menu_track_info);
				// Cache, cancel and delete are offered for the tracks they act on.
				if (item.isDownloadable()) {
					menu.add(AUDIO_CONTEXT_MENU_DOWNLOAD_GROUP, position, 0, R.string.audio_context_menu_cache);
					menu.add(AUDIO_CONTEXT_MENU_PRECACHE_GROUP, position, 0, R.string.audio_context_menu_cancel_caching);
					menu.add(AUDIO_CONTEXT_MENU_DELETE_GROUP, position, 0, R.string.audio_context_menu_delete_cached_file);
				}
				// Play, and download and play where Cache acts. Pause and stop act on the row the
				// player is on; reset position needs the player too.
				menu.add(AUDIO_CONTEXT_MENU_PLAY_GROUP, position, 0, R.string.audio_context_menu_play);
				if (item.isDownloadable() && !item.type.isLiveStream()) {
					menu.add(AUDIO_CONTEXT_MENU_PLAY_AFTER_DOWNLOAD_GROUP, position, 0, R.string.audio_context_menu_download_and_play);
				}
				if (audioService != null) {
					// Pause and stop appear only for the row the bound player is on in this same
					// playlist.
					boolean onPlayer = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					if (onPlayer) {
						menu.add(AUDIO_CONTEXT_MENU_PAUSE_GROUP, position, 0, R.string.audio_context_menu_pause);
						menu.add(AUDIO_CONTEXT_MENU_STOP_GROUP, position, 0, R.string.audio_context_menu_stop);
					}
					// Reset is offered on the player's row, or on any row while the cache service
					// is bound, because it can then clear the stored progress.
					if (onPlayer || cacheService != null) {
						menu.add(AUDIO_CONTEXT_MENU_RESET_GROUP, position, 0, R.string.audio_context_menu_reset_position);
					}
				}
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			// The sound and share entries are added even when the item lookup returned null; the
			// ringtone entry also needs a phone radio, as reported by hasTelephony.
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(AUDIO_CONTEXT_MENU_RINGTONE_GROUP, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(AUDIO_CONTEXT_MENU_NOTIFICATION_SOUND_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(AUDIO_CONTEXT_MENU_ALARM_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(AUDIO_CONTEXT_MENU_SHARE_GROUP, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Carries out the context-menu action chosen for a row, with the group id choosing the action
	 * and the item id giving the row; groups it does not know are passed on to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the row position set in onCreateItemContextMenu; an id of -1 skips
		// straight to super.
		int index = item.getItemId();
		if (index != -1) {
			boolean handled = true;
			switch (item.getGroupId()) {
				case AUDIO_CONTEXT_MENU_RINGTONE_GROUP:
					// Setting a sound needs two grants: write-settings first, through a system
					// screen whose result returns in onActivityResult, and then storage access,
					// through requestStoragePermission.
					if (ringtoneAllowed) {
						if (canWriteSettings())
							requestStoragePermission(AUDIO_CONTEXT_MENU_RINGTONE_GROUP, index);
						else
							requestWriteSettingsPermission(AUDIO_CONTEXT_MENU_RINGTONE_GROUP, index);
					}
					break;
				case AUDIO_CONTEXT_MENU_NOTIFICATION_SOUND_GROUP:
					if (notificationAllowed) {
						if (canWriteSettings())
							requestStoragePermission(AUDIO_CONTEXT_MENU_NOTIFICATION_SOUND_GROUP, index);
						else
							requestWriteSettingsPermission(AUDIO_CONTEXT_MENU_NOTIFICATION_SOUND_GROUP, index);
					}
					break;
				case AUDIO_CONTEXT_MENU_ALARM_GROUP:
					if (alarmAllowed) {
						if (canWriteSettings())
							requestStoragePermission(AUDIO_CONTEXT_MENU_ALARM_GROUP, index);
						else
							requestWriteSettingsPermission(AUDIO_CONTEXT_MENU_ALARM_GROUP, index);
					}
					break;
				case AUDIO_CONTEXT_MENU_SHARE_GROUP:
					if (!shareAllowed)
						break;
					// The share text comes from describeTrack, with the default title as the
					// fallback; when the row has no item, or there is no playlist, a toast is
					// shown instead.
					Intent intent = null;
					int errorId = 0;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String listeningTo = describeTrack(audioItem);
							if (listeningTo.length() == 0)
								listeningTo = getString(R.string.listening_to, DefaultTitles.getTitle(this, stationIndex));
							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
						}
						else
							errorId = R.string.error_could_not_get_selected_item;
					}
					else
						errorId = R.string.error_no_playlist;
					if (intent != null) {
						startActivity(intent);
					}
					else if (errorId != 0) {
						Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
					}
					break;
				case AUDIO_CONTEXT_MENU_INFO_GROUP:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							// The fetch is not started here: showDialog(3) leads to
							// onPrepareDialog, which reads pendingTrackItem and starts the right
							// task.
							pendingTrackItem = audioItem;
							showDialog(3);	// loading
						}
					}
					break;
				case AUDIO_CONTEXT_MENU_PLAY_AFTER_DOWNLOAD_GROUP:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							// Each PendingIntent gets a new request code from IdGenerator.next(),
							// so the play intent and the load intent are not matched with each
							// other or with earlier ones.
							int requestCode = IdGenerator.next();
							Playlist currentList = playlist;
							String title = audioItem.title;
							Intent playServiceIntent = new Intent("com.mivorio.dev710560.app882923.audio.action.PLAY", null, this, AudioService.class);
							playServiceIntent.putExtra("com.mivorio.dev710560.app882923.extra.TRACK_INDEX", index);
							playServiceIntent.putExtra("com.mivorio.dev710560.app882923.extra.PLAYER_TYPE", 0);
							// The play intent names the row, the playlist id, the manager's action
							// prefix and, if present, the title, together with a PendingIntent
							// that reloads the saved playlist file.
							if (currentList != null)
								playServiceIntent.putExtra("com.mivorio.dev710560.app882923.extra.PLAYLIST_ID", currentList.id);
							playServiceIntent.putExtra("com.mivorio.dev710560.app882923.extra.PLAYLIST_MANAGER_PREFIX", Audio456018_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty())
								playServiceIntent.putExtra("com.mivorio.dev710560.app882923.extra.TITLE", title);
							Intent loadIntent = Audio456018_PlaylistManager.createLoadIntent(this, "Audio456018_playlist.json");
							playServiceIntent.putExtra("com.mivorio.dev710560.app882923.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
							PendingIntent playIntent = PendingIntent.getService(this, requestCode, playServiceIntent, 0);
							if (playIntent != null) {
								// The bound cache service is called directly with the play intent;
								// without it, the same request goes out as an explicit DOWNLOAD
								// intent with AUTOPLAY set.
								if (cacheService != null) {
									cacheService.download(audioItem.uri, false, true, playIntent);
								}
								else {
									final Intent intent2 = new Intent("com.mivorio.dev710560.app882923.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent2.putExtra("com.mivorio.dev710560.app882923.extra.FROM_URI", audioItem.uri);
									intent2.putExtra("com.mivorio.dev710560.app882923.extra.AUTOPLAY", true);
									intent2.putExtra("com.mivorio.dev710560.app882923.extra.AUTOPLAY_INTENT", playIntent);
									startService(intent2);
								}
								getEventName();
								getActivityTitleForAnalytics();
							}
							else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case AUDIO_CONTEXT_MENU_DOWNLOAD_GROUP:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(audioItem.uri);
							}
							else {
								final Intent intent2 = new Intent("com.mivorio.dev710560.app882923.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
								intent2.putExtra("com.mivorio.dev710560.app882923.extra.FROM_URI", audioItem.uri);
								intent2.putExtra("com.mivorio.dev710560.app882923.extra.AUTOPLAY", false);
								startService(intent2);
							}
						}
					}
					break;
				case AUDIO_CONTEXT_MENU_PRECACHE_GROUP:
					// Cancelling a download needs the bound cache service; without it this choice
					// does nothing.
					if (playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				case AUDIO_CONTEXT_MENU_DELETE_GROUP:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.deleteCachedFile(audioItem.uri);
							}
							else {
								final Intent intent2 = new Intent("com.mivorio.dev710560.app882923.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent2.putExtra("com.mivorio.dev710560.app882923.extra.FROM_URI", audioItem.uri);
								startService(intent2);
							}
						}
					}
					break;
				// The play and queue groups both start the row at once through playTrackAt.
				case AUDIO_CONTEXT_MENU_PLAY_GROUP:
				case AUDIO_CONTEXT_MENU_QUEUE_GROUP:
					playTrackAt(index);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case AUDIO_CONTEXT_MENU_PAUSE_GROUP:
					// The condition from menu creation is checked again, since the player may have
					// moved on between opening the menu and choosing the entry.
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio456018.this, audioService.getClass());
						startService(pauseIntent);
					}
					break;
				case AUDIO_CONTEXT_MENU_STOP_GROUP:
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio456018.this, audioService.getClass());
						startService(stopIntent);
					}
					break;
				case AUDIO_CONTEXT_MENU_RESET_GROUP:
					// On the player's row, reset seeks the service to 0 and also clears the stored
					// cache progress; on any other row only the cache progress is cleared, which
					// needs the cache service.
					if (audioService != null && playlist != null) {
						boolean listChanged = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.retryCount = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(index), 0);
							}
							listChanged = true;
						}
						else if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(index), 0);
							listChanged = true;
						}
						if (listChanged) {
							final RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;
				// Unknown groups set handled to false so that super.onContextItemSelected receives
				// the item.
				default:
					handled = false;
					break;
			}
			if (handled) {
				return true;
			}
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Inflates the list options and drops the share and refresh items when their flags say so.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuVisible) {
			MenuItem shareMenu = menu.findItem(R.id.share);
			if (shareMenu != null) {
				shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenu != null) {
					shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenu.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		// refreshMenuItem is kept only when a refresh is needed; a refresh progress requested
		// earlier is shown now through startProgressWhenReady.
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Checks the submenu entries that match the current shuffle and repeat modes each time the
	 * menu opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null) {
			SubMenu subMenu = shuffleMenu.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (checkedItem != null)
					checkedItem.setChecked(true);
			}
		}
		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null) {
			SubMenu subMenu = repeatMenu.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
				int checkedId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null)
					checkedItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles the options menu; whenever result stays false, the item is also passed to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		final int id = item.getItemId();
		switch (id) {
			// The list scroll position and current track are saved before the expansion replaces
			// the playlist.
			case R.id.refresh: {
				saveListState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				result = true;
			}
			break;
			// Share prefers the service's now-playing text while the service is prepared, adding
			// the uri for remote items. Otherwise it describes the local current row, and when
			// both are empty it uses the default title.
			case R.id.share: {
				String listeningTo = "";
				if (audioService != null && audioService.isPrepared()) {
					String trackInfo = audioService.getNowPlayingText();
					if (trackInfo != null && trackInfo.length() > 0 &&
							!trackInfo.equals(getString(R.string.no_track))) {
						listeningTo = getString(R.string.listening_to, trackInfo);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						// A local file's uri is not added to the shared text.
						if (currentItem.isRemote()) {		// Skip local files
							listeningTo += (listeningTo.length() > 0 ? " " : "") +
								currentItem.uri;
						}
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// describeTrack returns "" for a null item, which leads to the default-title
					// fallback below.
					listeningTo = describeTrack(playlist.getCurrentItem());
				}
				if (listeningTo.length() == 0)
					listeningTo = getString(R.string.listening_to, DefaultTitles.getTitle(this,
						stationIndex));
				Intent share = new Intent(android.content.Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, listeningTo);
				startActivity(share);
				result = true;
			}
			break;
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			}
			break;
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			}
			break;
			// The repeat entries act only when a playlist exists, and are otherwise passed to
			// super.
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
			}
			break;
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
			}
			break;
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
			}
			break;
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
			}
			break;
			case R.id.stop: {
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				result = true;
			}
			break;
		}
		return (result || super.onOptionsItemSelected(item));
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any running track-info fetch and drops the pending item and the service reference
	 * before the superclass tears down.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Plays the tapped row; a negative position, such as RecyclerView.NO_POSITION (-1), is
	 * ignored.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0)
			return;
		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingConfig = false;

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	/**
	 * A background color of -1 leaves the control bar as it is; the primary color is passed on,
	 * and -1 there makes applyThemeColors resolve it from the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int primaryColor) {
		if (backgroundColor != -1) {
			toolbarSwatchColor = backgroundColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(toolbarSwatchColor);
		}
		applyThemeColors(primaryColor);
	}

	private int toolbarSwatchColor;

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Updates statusText first, so the text is saved even when no title view can be found; the
	 * view lookup is cached until onStop or playTrackAt clears it.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Stores the first fully visible row (or 0 when none is) in the activity-private preferences,
	 * together with the playlist's player state and current row; commit writes them synchronously.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION)
				index = 0;
			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Reads back only the saved first-visible row, defaulting to 0, and scrolls the list to it.
	 */
	private void restoreListScroll() {
		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
	}

	/**
	 * An AsyncTask can be executed only once, so each sync uses a new task, and any earlier one is
	 * cancelled first.
	 */
	private void startCacheSync() {
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	/**
	 * Attaches the playlist to the list, restores the scroll, starts a cache sync and performs any
	 * pending auto-play.
	 */
	private void refreshList() {
		if (recyclerView == null)
			return;
		// The adapter is created the first time; after that only its playlist is swapped.
		if (recyclerView.getAdapter() == null) {
			final PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio456018);
			recyclerView.setAdapter(adapter);
		}
		else {
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		// The saved scroll row is reapplied after every rebuild, including after a reload or
		// expansion.
		restoreListScroll();
		startCacheSync();
		if (playlist != null && audioService != null) {
			boolean started = false;
			// Auto-play starts when the player is stopped, or when it is paused on a different
			// playlist; a player paused on this playlist is not restarted. The request is cleared
			// whether or not playback started.
			if (autoPlayTrack >= 0) {
				started = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !started)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending) {
				started = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !started)) {
					playTrackAt(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Preferences come first. loadShuffleMode returns SEQUENTIAL when no mode is stored and null
	 * only when the preferences cannot be opened, which is the only case where the playlist, the
	 * service or SEQUENTIAL are consulted.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Applies the mode to the local list and to the service's list, updates the indicator, stores
	 * it and shows the optional toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		// The service's list can be a different object from the local playlist, so it gets the
		// mode as well.
		Playlist currentList = (audioService != null ? audioService.getPlaylist() : null);
		if (currentList != null) {
			currentList.shuffleMode = mode;
			// The service's list is reshuffled only when its order differs from the local
			// playlist, so a list that already has the local shuffled order keeps it.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !currentList.hasSameOrder(playlist)))
				currentList.shuffle();
		}
		updateShuffleIndicator(mode);
		// The mode is stored by enum name under PLAYLIST_MODE, which loadShuffleMode reads back.
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * Null or empty messages show nothing; otherwise the one shared Toast has its text replaced
	 * and is shown.
	 */
	private void showToast(String toastMessage) {
		if (toastMessage != null && toastMessage.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(toastMessage);
				toast.show();
			}
		}
	}

	/**
	 * The SEQUENTIAL case, and any other value, resets the shuffle icon and tints it with the
	 * accent color; SHUFFLE tints it with the primary color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (mode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable
							.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable
							.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Same lookup order as getShuffleMode, with OFF as the stored default under REPEAT_MODE.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadRepeatMode();
		if (repeatMode == null) {
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * The service is updated first, then the local list, the indicator and the stored preference.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		updateRepeatIndicator(mode);
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * ONE_TRACK uses the repeat-one icon; ONE_TRACK and ALL_TRACKS are tinted with the primary
	 * color, and OFF with the accent color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			switch (mode) {
				case OFF:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable
							.ic_repeat_black_24dp));
					repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable
							.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable
							.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable
							.ic_repeat_black_24dp));
					repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Redraws both indicators from the stored modes, for example after a new playlist arrives or
	 * the player connects.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Records the pending action, then either asks for storage access or, if it was already
	 * granted, sets the sound at once and clears the pending state.
	 */
	private void requestStoragePermission(int permissionType, int itemIndex) {
		pendingPermissionType = permissionType;
		pendingItemIndex = itemIndex;
		// The request code is the context-menu group id, which tells onRequestPermissionsResult
		// which sound type to set.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// We don't have permission, so we need to ask for it
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// pendingPermissionType still holds the permissionType
										// stored above when the user taps OK.
										ActivityCompat.requestPermissions(Audio456018.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingPermissionType = ID_LOOK_NOWHERE;
										pendingItemIndex = ID_LOOK_NOWHERE;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								pendingPermissionType = ID_LOOK_NOWHERE;
								pendingItemIndex = ID_LOOK_NOWHERE;
							}
						});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						permissionType);
			}
		} else {
			// Previously granted
			switch (permissionType) {
				// Types other than the three sound groups fall through; the pending state is
				// cleared either way.
				case AUDIO_CONTEXT_MENU_RINGTONE_GROUP:
					setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case AUDIO_CONTEXT_MENU_NOTIFICATION_SOUND_GROUP:
					setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case AUDIO_CONTEXT_MENU_ALARM_GROUP:
					setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingPermissionType = ID_LOOK_NOWHERE;
			pendingItemIndex = ID_LOOK_NOWHERE;
		}
	}

	/**
	 * The same click listener serves both buttons and tells them apart by the which value.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
									  DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Records the pending action and offers to open the system write-settings screen for this
	 * package; its result comes back through onActivityResult with SYSTEM_SETTINGS_CHANGE_REQUEST.
	 */
	private void requestWriteSettingsPermission(int permissionType, int itemIndex) {
		pendingPermissionType = permissionType;
		pendingItemIndex = itemIndex;
		showPermissionDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev710560.app882923"));
							startActivityForResult(intent, SYSTEM_SETTINGS_CHANGE_REQUEST);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionType = ID_LOOK_NOWHERE;
							pendingItemIndex = ID_LOOK_NOWHERE;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					pendingPermissionType = ID_LOOK_NOWHERE;
					pendingItemIndex = ID_LOOK_NOWHERE;
				}
			});
	}

	/**
	 * Starts SetRingtoneService for a row after checking for mounted external storage, a playlist
	 * and a valid row, with live streams refused and ringtones refused without a phone radio; each
	 * failure shows a toast instead.
	 */
	private void setAsSound(int index, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null)
			{
				AudioItem audioItem = (playlist.isValidIndex(index) ? playlist.getItem(index) : null);
				if (audioItem != null) {
					// Live streams cannot be used as any of the three sound types.
					if (audioItem.type.isLiveStream()) {
						String typeStr = getSoundTypeName(ringtoneType);
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeStr), Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev710560.app882923.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.mivorio.dev710560.app882923.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev710560.app882923.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
				else  {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			String typeStr = getSoundTypeName(ringtoneType);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeStr), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to their display strings; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int ringtoneType) {
		int typeId = 0;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				typeId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				typeId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + Integer.toString(ringtoneType));
		}
		String typeStr = getString(typeId);
		return typeStr;
	}

	/**
	 * Saves the scroll row and the current track each time the screen loses focus, and clears
	 * retainingConfig.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListState();
		retainingConfig = false;
	}

	/**
	 * Request codes 1 to 3 are the sound groups passed to requestPermissions. An empty
	 * grantResults array means the request was cancelled, and only a granted first result sets the
	 * sound.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
													String permissions[], int[] grantResults) {
		switch (requestCode) {
			case AUDIO_CONTEXT_MENU_RINGTONE_GROUP: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case AUDIO_CONTEXT_MENU_NOTIFICATION_SOUND_GROUP: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case AUDIO_CONTEXT_MENU_ALARM_GROUP: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// The pending state is cleared after every result, including codes handled by super.
		pendingPermissionType = ID_LOOK_NOWHERE;
		pendingItemIndex = ID_LOOK_NOWHERE;
	}

	/**
	 * On return from the write-settings screen the permission is checked again instead of reading
	 * resultCode; if it was granted, the chain continues with the storage request for the same
	 * row.
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		switch (requestCode) {
			case SYSTEM_SETTINGS_CHANGE_REQUEST :
				if (canWriteSettings()) {
					// Both pending values must still be set, since a dialog cancel or an earlier
					// result may already have cleared them.
					if (pendingPermissionType != ID_LOOK_NOWHERE
							&& pendingItemIndex != ID_LOOK_NOWHERE) {
						requestStoragePermission(pendingPermissionType, pendingItemIndex);
					}
				}
				else {
					pendingPermissionType = ID_LOOK_NOWHERE;
					pendingItemIndex = ID_LOOK_NOWHERE;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Handle screen rotate
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	private SharedPreferences getPrefs() {
		return getSharedPreferences(sAudioActivityPreferences, Context.MODE_PRIVATE);
	}

	/**
	 * The stored name is parsed with valueOf, so a name that is not a ShuffleMode constant throws
	 * IllegalArgumentException.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		SharedPreferences prefs = getPrefs();
		return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString
				("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences prefs = getPrefs();
		return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString
				("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
	}

	/**
	 * Before API 23 there is no runtime write-settings permission, so the result is true.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= 23) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE returns false.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context
				.TELEPHONY_SERVICE);
		return (telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return false;
	}

	/**
	 * False without a bound cache service or a file name; otherwise checks that the file exists in
	 * the cache directory.
	 */
	private boolean isCachedFilePresent(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getCacheDirectory(), fileName).exists();
	}

	/**
	 * Moves the seek bar and the time text to the player's position, then posts itself again after
	 * 1000 ms only while the service reports playing. A null seekBar, set by onStop, ends the
	 * loop.
	 */
	private final Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService != null && seekBar != null) {
				int currentPosition = audioService.getCurrentPosition();
				// A position of -1 means none is available, and the time text then shows 0:00.
				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					setCurrentTimeText(TimeFormatter.format(currentPosition));
				}
				else {
					seekBar.setProgress(currentPosition);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * Expands the refresh action view if the menu item exists; otherwise it records the request so
	 * that onCreateOptionsMenu can show it later.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
			startProgressWhenReady = true;
	}

	/**
	 * Collapses the refresh action view when the item exists, and clears any deferred request in
	 * every case.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Brings the controls in line with the service: active and prepared shows duration, position
	 * and title, while inactive resets everything to idle.
	 */
	private void updateSeekBar() {
		// The seek bar is looked up on every call because onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Controls are enabled only when the service is playing this playlist.
			if (audioService != null && isPlaylistActive()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The service's now-playing text replaces the title only when the view was not
					// looked up yet or the title is empty or no_track, so a message set by a
					// broadcast is not overwritten.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());
					int currentPosition = audioService.getCurrentPosition();
					String currentTime = (currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00");
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
					}
					else {
						seekBar.setProgress(0);
					}
					setCurrentTimeText(currentTime);
					int totalSecs = audioService.getDuration();
					String totalTime = (totalSecs != -1 ? TimeFormatter.format(totalSecs) : "0:00");
					setTotalTimeText(totalTime);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Only drags by the user seek the player, and only while this playlist is active;
				// progress changes made in code are ignored.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					public void onStopTrackingTouch(SeekBar seekBar) {

					}

					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlaylistActive()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// With no active player, the bar is disabled, the times read 0:00, the title shows
				// no_track and the rows are redrawn.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Moves the bar to 0 and shows 0:00, looking up the bar only when the field is null.
	 */
	private void resetSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	/**
	 * Each tick flips the current-time view between visible and invisible; blinkVisible starts
	 * false, so the first tick hides the view.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private boolean blinkVisible = false;

	// Blinks the current time while playback is paused
	private void startBlinking() {
		if (blinkTimer != null)
			blinkTimer.start();
	}

	/**
	 * Only stops the timer when the time view has been found, and then leaves that view visible.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only while playing and while the
	 * service is on this playlist, so a player busy with another list leaves play visible.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean playButtonVisible = !(playing && isPlaylistActive());
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setVisibility(playButtonVisible ? View.VISIBLE : View.GONE);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setVisibility(playButtonVisible ? View.GONE : View.VISIBLE);
	}

	/**
	 * True when a bound service holds a playlist that isSamePlaylist matches with the local one;
	 * most UI updates from the player depend on this.
	 */
	private boolean isPlaylistActive() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	private void setCurrentTimeText(String currentTime) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(currentTime);
	}

	private void setTotalTimeText(String totalTime) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(totalTime);
	}

	/**
	 * autoPlayTrack is a row to play once a service and playlist are both ready, or -1 for none;
	 * autoPlayPending asks for row 0 instead, and onCreate clears it.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayPending;

	/**
	 * Volatile, so a value written on another thread is seen here; it is saved in the instance
	 * state and compared with live-stream uris by isNewTrackHtml.
	 */
	volatile String lastBadHtml;
	/**
	 * The trackInfo fields are what onPrepareDialog(2) shows and what onSaveInstanceState keeps,
	 * so that the info dialog can be rebuilt after recreation.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	/**
	 * The running fetch, if any; it is cancelled by onDestroy or by cancelling the loading dialog.
	 */
	TrackInfoTask trackInfoTask;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	/**
	 * The row whose info is being fetched; non-null means a fetch is in progress, and it is saved
	 * so that onCreate can tell.
	 */
	AudioItem pendingTrackItem;

	/**
	 * Returns false for a null uri or one equal to lastBadHtml, and true otherwise.
	 */
	private boolean isNewTrackHtml(String html) {
		return (html != null && !html.equals(lastBadHtml));
	}

	/**
	 * Fills the trackInfo fields from the item and, for a non-empty DownloadResult, from the
	 * stream metadata; artist, album and year are always cleared.
	 */
	private void setTrackInfo(AudioItem item, DownloadResult result) {
		String shoutcastInfo;
		// The comparison is by reference with DownloadResult.empty().
		if (result != null && result != DownloadResult.empty()) {
			String newLine = System.getProperty("line.separator");
			// A non-empty song title is placed after a blank line below the item title, for
			// example "Station", a blank line, then "Song".
			trackInfoTitle = (result.getSongTitle().length() > 0 ? item.title + newLine + newLine + result.getSongTitle() : item.title);
			// The stream block has five lines: online or offline status, current and unique
			// listeners, peak listeners, maximum listeners and bitrate.
			shoutcastInfo = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
					getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newLine +
					getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine +
					getString(R.string.metadata_max_listeners, result.maxListeners) + newLine +
					getString(R.string.metadata_bitrate, result.bitrate);
		}
		else {
			trackInfoTitle = item.title;
			shoutcastInfo = "";
		}
		trackInfoShoutcast = shoutcastInfo;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Called when a fetch finishes. The task and pending item are cleared at once, and the dialog
	 * work is posted to the handler's thread.
	 */
	void showTrackInfo(final AudioItem item, final DownloadResult result) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(3);		// Remove "Getting track info" dialog
					setTrackInfo(item, result);
					// A new result always opens at the top, and showDialog(2) then runs
					// onPrepareDialog to fill in the views.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);		// TrackInfo
					isNewTrackHtml(item.uri);
				}
			});
		}
	}

	/**
	 * The track-info helpers' hooks. Reset: the fetch is over, so onSaveInstanceState no longer
	 * records one in progress.
	 */
	void resetTrackInfoViews() {
		trackInfoTask = null;
		pendingTrackItem = null;
	}

	/** The info dialog opens at its top, also when it is still built from an earlier track. */
	void populateTrackInfoViews() {
		trackInfoScrollY = 0;
		View scrollView = (trackInfoView != null ? trackInfoView.findViewById(R.id.scrollview) : null);
		if (scrollView != null)
			scrollView.scrollTo(0, 0);
	}

	/** What the screen does before it shows the info dialog: the loading dialog (3) goes. */
	void refreshTrackInfoViews() {
		removeDialog(3);		// Remove "Getting track info" dialog
	}

	/**
	 * Creates the managed dialogs: 2 is the info dialog and 3 the indeterminate loading dialog;
	 * other ids go to super.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;
		switch (id) {
			case 2: {
				// Generate custom dialog based on audio_track_info
				LayoutInflater factory = LayoutInflater.from(this);
				// The inflated view is kept in trackInfoView so that onPrepareDialog can fill it
				// and onSaveInstanceState can read its scroll offset.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				// OK and cancel both clear showingTrackInfo, so a later save no longer reopens the
				// dialog.
				result = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}
			case 3: {
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				// Cancelling the loading dialog cancels the running fetch and forgets the pending
				// item; with no task running, cancelling does nothing more here.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);		// Remove "Getting track info" dialog
						}
					}
				});
				result = dialog;
				break;
			}
			default:
				result = super.onCreateDialog(id);
				break;
		}
		return result;
	}

	/**
	 * Fills the info dialog each time it is shown, and for the loading dialog starts the fetch
	 * that matches the pending item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				// Nothing is filled unless showingTrackInfo is set and the view exists.
				if (showingTrackInfo && trackInfoView != null) {
					TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (title != null) {
						// An empty or missing title shows the track_has_no_title string.
						title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistUnderline = trackInfoView.findViewById(R.id.artist_line);
					TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
					// Each optional section (artist, album, year, stream info, description) shows
					// its heading, underline and text only when its field is non-empty, and is
					// hidden otherwise.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
						if (artistUnderline != null) artistUnderline.setVisibility(View.VISIBLE);
						if (artist != null) {
							artist.setText(trackInfoArtist);
							artist.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (artistHeading != null) artistHeading.setVisibility(View.GONE);
						if (artistUnderline != null) artistUnderline.setVisibility(View.GONE);
						if (artist != null) {
							artist.setVisibility(View.GONE);
						}
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumUnderline = trackInfoView.findViewById(R.id.album_line);
					TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
						if (albumUnderline != null) albumUnderline.setVisibility(View.VISIBLE);
						if (album != null) {
							album.setText(trackInfoAlbum);
							album.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (albumHeading != null) albumHeading.setVisibility(View.GONE);
						if (albumUnderline != null) albumUnderline.setVisibility(View.GONE);
						if (album != null) {
							album.setVisibility(View.GONE);
						}
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearUnderline = trackInfoView.findViewById(R.id.year_line);
					TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
						if (yearUnderline != null) yearUnderline.setVisibility(View.VISIBLE);
						if (year != null) {
							year.setText(trackInfoYear);
							year.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (yearHeading != null) yearHeading.setVisibility(View.GONE);
						if (yearUnderline != null) yearUnderline.setVisibility(View.GONE);
						if (year != null) {
							year.setVisibility(View.GONE);
						}
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastUnderline = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastUnderline != null) shoutcastUnderline.setVisibility(View.VISIBLE);
						if (shoutcast != null) {
							shoutcast.setText(trackInfoShoutcast);
							shoutcast.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastUnderline != null) shoutcastUnderline.setVisibility(View.GONE);
						if (shoutcast != null) {
							shoutcast.setVisibility(View.GONE);
						}
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionUnderline = trackInfoView.findViewById(R.id.description_line);
					TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionUnderline != null) descriptionUnderline.setVisibility(View.VISIBLE);
						if (description != null) {
							description.setText(trackInfoDescription);
							description.setVisibility(View.VISIBLE);
							// The saved scroll offset is restored in a posted runnable, so it
							// applies after layout, and only when a description is shown.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable()
								{
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
						if (descriptionUnderline != null) descriptionUnderline.setVisibility(View.GONE);
						if (description != null) {
							description.setVisibility(View.GONE);
						}
					}
				}
				break;
			case 3: {
				// Without a pending item no fetch is started and the failure helper is posted
				// instead.
				final AudioItem item = pendingTrackItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						// A live stream is fetched only when its uri differs from lastBadHtml;
						// otherwise the info is shown at once with an empty result.
						if (isNewTrackHtml(item.uri)) {
							pendingTrackItem = item;
							MetadataTask task = new MetadataTask(new Audio456018_StreamInfoCallback(this, item));
							trackInfoTask = task;
							task.execute(new String[]{item.uri});
						}
						else {
							showTrackInfo(item, DownloadResult.empty());
						}
					}
					else {
						pendingTrackItem = item;
						TrackInfoCallback callback = new Audio456018_TrackInfoCallback(this, item);
						// Asset items are read through a descriptor from the app's assets, with
						// any other item passed to ItemInfoTask by uri.
						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(callback);
							trackInfoTask = task;
							try {
								String assetPath = item.uri;
								String baseFolder = (playlist != null ? playlist.folder : null);
								// The asset path is the playlist folder plus "/" plus the uri, so
								// folder "audio" and uri "a.mp3" give "audio/a.mp3"; with no
								// folder or an empty one, the uri is used alone.
								String path = (baseFolder != null && !"".equals(baseFolder) ? baseFolder + "/" + assetPath : assetPath);
								task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							}
							catch(IOException e) {
								e.printStackTrace();
								// If the asset cannot be opened, the fetch state is cleared and
								// basic info for the item is posted instead.
								trackInfoTask = null;
								pendingTrackItem = null;
								if (handler != null) {
									handler.post(new Audio456018_ShowBasicTrackInfo(this, item));
								}
							}
						}
						else {
							ItemInfoTask task = new ItemInfoTask(callback);
							trackInfoTask = task;
							task.execute(new String[]{item.uri});
						}
					}
				}
				else {
					// With no pending item there is no track info to get: the loading dialog is closed
					// and the failure reported.
					if (handler != null) {
						handler.post(new Audio456018_TrackInfoFailed(this));
					}
				}
			}
			break;
		}
	}

	/**
	 * Resolves the primary and accent colors and tints the control bar with them; -1 means the
	 * primary color is resolved from the toolbar theme.
	 */
	private void applyThemeColors(int themeColor) {
		// When the toolbar theme does not resolve (id 0), the earlier primary color is kept.
		if (themeColor == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(Audio456018.this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(Audio456018.this, toolbarTheme));
			}
		}
		else
			primaryColor = themeColor;
		// The accent color starts as the primary color and becomes the theme's secondary text
		// color when the toolbar theme resolves.
		accentColor = primaryColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(Audio456018.this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(Audio456018.this, toolbarTheme), primaryColor);
		}
		// Play, pause, prev, next, the title and both time texts take the primary color, while the
		// shuffle and repeat indicators take the accent color until the update*Indicator methods
		// retint them.
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null)
			play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null)
			pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null)
			title.setTextColor(primaryColor);
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null)
			timeCurrent.setTextColor(primaryColor);
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null)
			prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null)
			next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
			shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null)
			repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null)
			timeTotal.setTextColor(primaryColor);
	}
}

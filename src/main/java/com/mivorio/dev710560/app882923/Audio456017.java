/*
 * Runs a playlist screen for audio tracks: it shows the tracks in a RecyclerView with play, pause,
 * previous, next, shuffle and repeat controls, drives playback through a bound AudioService and
 * caches files through a bound AudioCacheService. The playlist is either built at once from
 * resource arrays or loaded, expanded and saved by Audio456017_PlaylistManager, which passes lists
 * through its static current playlist and reports back by local broadcasts. onStart binds both
 * services and registers the receivers, and onStop saves the list, cancels the cache pass and
 * undoes both. The playlist, audioService and cacheService fields are the state every handler
 * reads. Context menu entries lead to track info dialogs, caching actions and a ringtone path that
 * first asks for the write settings and storage permissions.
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
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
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
 * Acts as its own click listener for the control buttons and as the adapter's row click and
 * context menu listener, so row positions arrive here as playlist indexes.
 */
public class Audio456017 extends MivorioActivity
    implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * Lowercased by getEventName into the event name: Audio becomes audio, giving audio_event.
     */
    private static final String EXPERIMENT_GROUP = "Audio";
    /**
     * Name of the saved playlist file sent with every load, save and expand request to the
     * playlist manager, so all three act on the same file.
     */
    private static final String PLAYLIST_FILENAME = "Audio456017_playlist.json";
    /**
     * One day in milliseconds: 1 × 24 × 60 × 60 × 1000 = 86,400,000. It is the maximum age of the
     * saved file for the normal load in onCreate and for the reload in onRestart.
     */
    private static final long MAX_PLAYLIST_AGE_MILLISECS = 1L * 24L * 60L * 60L * 1000L;

    private static boolean sFirstRun = true;
    /**
     * Light swatch color from onToolbarSwatchReady, painted as the background of the music
     * controls.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, recorded even when the title view is not found. It is
     * saved in the instance state and compared with the no_track string to decide whether the
     * service's title should replace the shown one.
     */
    private String statusText;

    /**
     * Appends _event to the lowercased group name.
     */
    private static String getEventName() {
        return EXPERIMENT_GROUP.toLowerCase() + "_event";
    }

    /**
     * A non-null receiver means it is registered with broadcastManager; onStart registers only
     * null ones and onStop unregisters and clears them, so each is registered at most once per
     * start.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * The running cache reconciliation pass, replaced by each startCacheSync and cancelled in
     * onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Content view of the track info dialog, inflated the first time dialog 2 is created;
     * onPrepareDialog fills it and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Texts shown in the track info dialog; a null or empty value hides that section, and all of
     * them survive recreation through the saved instance state.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist;
    String trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Scroll offset of the info dialog, saved while it shows and applied again after the
     * description text is set.
     */
    int trackInfoScrollY;
    /**
     * True from showTrackInfo until the dialog's OK button or cancel; saved so a recreated screen
     * still fills the dialog.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched and the task doing it. onPrepareDialog for dialog 3 sets
     * both; a non-null pendingItem is saved so a recreated screen fetches again. Cancelling the
     * progress dialog or onDestroy cancels the task.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * Uri for which live stream metadata is not fetched: isDifferentStatus compares an item's uri
     * with it, and an equal uri makes dialog 3 show basic info at once. It is volatile so a value
     * written on another thread is seen, and it is carried across recreation.
     */
    volatile String lastBadHtml;
    /**
     * True when the track arrays need expanding by the playlist manager; then the list is loaded,
     * expanded and saved through the manager instead of being built directly.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next service connection or playlist refresh plays track 0 once and clears it;
     * a pending autoPlayTrack takes precedence.
     */
    private boolean reloadOnResume;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /**
     * The list shown on screen. It may be replaced by the service's own instance when both
     * describe the same playlist, so index changes made on either side are seen by both.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheHolder cacheBinder;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Views looked up lazily by their setters; trackTitleView and progressBar are cleared in
     * onStop so the next use finds them again.
     */
    private TextView currentTimeView, totalTimeView, trackTitleView;
    private SeekBar progressBar;
    private ImageButton playButton, pauseButton;
    /**
     * The refresh action, kept only when needRefreshAction was set while the menu was built.
     */
    private MenuItem refreshMenuItem;
    /**
     * refreshAnimating records that the refresh animation should run while its menu item did not
     * exist yet, and is saved so a recreated screen starts it again. needRefreshAction decides
     * whether the refresh item stays in the menu.
     */
    private boolean refreshAnimating, needRefreshAction;
    /**
     * Index passed to DefaultTitles.getTitle when no share text could be built; starts at -1.
     */
    int lastTrackIndex = -1;
    /**
     * Pending ringtone request: pendingRequestCode holds the kind, 1 for ringtone, 2 for
     * notification sound, 3 for alarm, which doubles as the permission request code;
     * pendingRingtoneType holds the playlist index. Both go back to -1 once the request ends.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;

    /**
     * Replaced in onStart by the value read from PodcastPreferences.
     */
    private PlayerType playerType  = PlayerType.STREAM;

    /**
     * One checker shared by all instances; isParentReachable asks it about the material parent.
     */
    private static MivorioActivity.ParentChecker parentChecker =
            new MivorioActivity.ParentChecker();
    /**
     * A single toast reused by showToast, so a new message replaces the text of the toast already
     * showing instead of queueing another.
     */
    private Toast toast = null;
    /**
     * Control tints, replaced by applyThemeColors during onCreate and again when the toolbar
     * swatch arrives.
     */
    private int accentColor = -536870913;
    private int iconColor = -536870913;
    /**
     * serviceBound is set by the connection callback, bindRequested as soon as bindService is
     * called; together they keep onStart and playTrack from binding twice and tell onStop to
     * unbind.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Gate the ringtone, notification sound, alarm sound and share entries, both when the context
     * menu is built and when an entry is chosen.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When true the share item stays in the options menu as an always-shown action; otherwise it
     * is removed.
     */
    private boolean showShareAction = true;
    /**
     * Visibility the current time gets on the next blink tick.
     */
    private boolean blinkOn = false;
    /**
     * Created while the activity is constructed, so work posted to it runs on the main thread
     * after the current call returns.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read in onCreate; stays -1 when no display is returned.
     */
    private int rotation = -1;
    /**
     * Track to play once the service and playlist are ready, from the AutoPlayTrack intent extra;
     * reset to -1 after use so the request plays only once.
     */
    private int autoPlayTrack = -1;

    /**
     * Connects the screen to the playback service: on connect it takes the service object, shares
     * or adopts the playlist and starts any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name,
                                       IBinder service)
        {
            // The binder carries a reference to the service whose get may give null; the checks
            // below allow for that.
            audioService =
                    (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Runs before the playlist handling so the controls show the service's state right
            // away.
            updateControls();
            if (audioService != null) {
                // A paused track on this playlist is marked by the blinking current time.
                if (isPlayingCurrentPlaylist()) {
                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Paused) {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {

                Playlist svcPlaylist = audioService.getPlaylist();
                // A service holding no tracks is given this screen's list, with retries reset and
                // auto resume off.
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    // Configure the service.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }
                else {
                    // When the service already holds the same playlist, its instance replaces the
                    // local one and the adapter shows it, so the current index and player state
                    // come from the service.
                    if (playlist.isSamePlaylist(svcPlaylist)) {
                        playlist = svcPlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter =
                                (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                }
                // A requested autoplay track wins over reloadOnResume; both are cleared so the
                // play happens once per request.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    reloadOnResume = false;
                } else {
                    if (reloadOnResume) {
                        playTrack(0);
                        reloadOnResume = false;
                    }
                }
            }
            // Icons are set from the saved modes whether or not a playlist exists.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    private AudioService audioService;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * Reads the saved repeat mode, defaulting to OFF; null only when no preferences object is
     * returned. A stored name that is not a RepeatMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * Same as loadRepeatMode for the shuffle mode, stored under PLAYLIST_MODE and defaulting to
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * The saved preference wins; the playlist, then the service, then OFF are used only when
     * loadRepeatMode gives null.
     */
    private Playlist.RepeatMode getRepeatMode() {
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

    /**
     * The saved preference wins; the playlist, then the service, then SEQUENTIAL are used only
     * when loadShuffleMode gives null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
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

    /**
     * Connects to the cache service: on connect it merges and selects the cache files and starts
     * reconciling the playlist with the cache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name,
                                             IBinder service)
        {
            cacheService =
                    (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The general cache file is merged before this screen's file becomes current, and the
            // sync starts only after both steps, since it reads entries through the service.
            cacheService.mergeCache("audio_cache.dat");
            cacheService.setCurrentCache("Audio456017_cache.dat");
            // Started here because the pass does nothing while cacheService is null.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // cacheService keeps its last value; only the flag and cacheBinder are cleared.
            cacheBound = false;
            cacheBinder = null;
        }
    };

    /**
     * Background pass that brings each playlist row's cache entry in line with the files on disk
     * and with the player's state. It returns whether anything changed so onPostExecute can redraw
     * the list once. Its activity field must be set before execute, which startCacheSync does.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio456017 activity;

        /**
         * Nothing to undo on cancel; the loop checks isCancelled itself.
         */
        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            // The playlist reference is read once, so a list swapped in while the pass runs does
            // not change the list being walked.
            final Playlist playlist = activity.playlist;
            if (playlist != null && activity.cacheService != null) {
                // With cache checks off no file counts as present, so the checks below drop every
                // cached flag and reset every DOWNLOADED entry to NONE.
                boolean validateExistence = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadAllowed();
                // With a player bound the pass also updates playback states; the other branch only
                // checks files.
                if (activity.audioService != null) {
                    // audioItem is the service's current item only when the service plays this
                    // playlist; otherwise it is the empty placeholder, and playingCurrent being
                    // false keeps any row from being marked current.
                    boolean playingCurrent =
                        playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem audioItem = playingCurrent ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    // isCancelled is checked before each row, so cancel from startCacheSync or
                    // onStop ends the walk early.
                    for (int i = 0; i < size; i++) {
                        if (isCancelled())
                            break;
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.matches(audioItem);
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A cached entry stays cached only when checks are on and its file
                                // exists in the cache directory; otherwise it is marked uncached
                                // and the pass reports a change.
                                if (cacheItem.cached) {
                                    if (!(validateExistence &&
                                            activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    // An uncached entry in DOWNLOADED state is promoted to cached
                                    // when its file is found, or reset to NONE when it is not;
                                    // both count as a change.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (validateExistence &&
                                                activity.cacheFileExists(cacheItem.fileName)) {
                                            activity.cacheService.setCached(uri, true);
                                        } else {
                                            activity.cacheService.setState(uri,
                                                CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                // Taken from the entry fetched above. Queued entries are
                                // downloaded when auto download is allowed; any other entry only
                                // has a stale playing state cleared.
                                CacheItem.CacheState state = cacheItem.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    // Auto download jobs when they are queued.
                                    if ((item.isDownloadable() && !item.type.isLiveStream())) {
                                        // Only downloadable items that are not live streams are
                                        // fetched.
                                        activity.cacheService.download(item.uri);
                                    }
                                } else {
                                    // Move all items that are no longer playing to
                                    // the stopped state.
                                    if (state == CacheItem.CacheState.PLAYING ||
                                            state == CacheItem.CacheState.STREAMING) {
                                        // Example: a row left in STREAMING after the user switched
                                        // tracks is no longer the service's current item, so it
                                        // becomes STOPPED.
                                        if (!playingCurrent || !isCurrent) {
                                            activity.cacheService.setState(uri,
                                                CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                            // The current row follows the service: playing a stream gives
                            // STREAMING, playing a file PLAYING, paused PAUSED; any other state
                            // moves on to the next row without a change.
                            if (playingCurrent && isCurrent) {
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                } else continue;
                                activity.cacheService.setState(uri, state);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the file checks run; playback states are left as they
                    // are.
                    int size = playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled())
                            break;
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (!(validateExistence &&
                                            activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (validateExistence &&
                                                activity.cacheFileExists(cacheItem.fileName)) {
                                            activity.cacheService.setCached(uri, true);
                                        } else {
                                            activity.cacheService.setState(uri,
                                                CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Autoboxed to Boolean for onPostExecute.
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // A single notifyDataSetChanged redraws every row after the whole pass, and only when
            // something changed.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter =
                        activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The path is relative to the cache service's directory; false when the service is missing or
     * the path is null or empty.
     */
    private boolean cacheFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0 &&
                new File(cacheService.getCacheDirectory(), path).exists();
    }

    /**
     * Each tick shows the current time if blinkOn is set and hides it otherwise, then flips the
     * flag, so the time flashes while a track is paused.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Exactly one of play and pause is visible: pause only when playing is true and the service
     * plays this playlist. The buttons are looked up on first use.
     */
    private void updatePlayPauseVisibility(boolean playing) {
        playing = (playing && isPlayingCurrentPlaylist());
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Sets both mode icons from the saved modes, or their fallbacks.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Puts the seek bar and the current time back at the start, as when playback stops.
     */
    private void resetProgress() {
        if (progressBar == null)
            progressBar = (SeekBar)findViewById(R.id.seekbar);
        if (progressBar != null)
            progressBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * SEQUENTIAL shows the shuffle icon in iconColor; SHUFFLE keeps the current drawable tinted
     * with accentColor; any other mode is drawn like SEQUENTIAL and returns early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            final Resources res = getResources();
            int color = 0;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(
                            res.getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    button.setImageDrawable(
                            res.getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconColor,
                            PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color,
                    PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the repeat icon in iconColor, ONE_TRACK the repeat-one icon and ALL_TRACKS the
     * repeat icon, both in accentColor; the SRC_IN tint at the end applies the chosen color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            final Resources res = getResources();
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(
                            res.getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconColor;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(
                            res.getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(
                            res.getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(
                            ThemeUtils.resolveColor(this, R.attr.colorPrimary)
                    );
                    color = accentColor;
                    break;
                default:
                    repeatButton.setImageDrawable(
                            res.getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(iconColor,
                            PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatButton.setColorFilter(color,
                    PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the local playlist and on the service's playlist, shuffles both when
     * shuffle is turned on, updates the icon and saves the choice.
     */
    private void applyShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioPlaylist = (audioService != null) ?
                audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is shuffled only when hasSameOrder reports it differs from the
                // local list; with no local list it is always shuffled.
                if (playlist == null || !audioPlaylist.hasSameOrder(playlist))
                    audioPlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes the value before returning; loadShuffleMode reads it back on later
                // calls.
                editor.commit();
            }
        }
        // Menu callers pass null and stay silent; the shuffle button passes a message.
        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    /**
     * Same pattern for repeat: service, local playlist, icon, saved preference, then an optional
     * toast.
     */
    private void applyRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    /**
     * Derives the two control colors and paints every control. A toolbarColor of -1 means no
     * swatch: the accent then comes from the toolbar theme's text color, if that theme resolves.
     * iconColor starts as the accent and becomes the theme's secondary text color derived from it.
     * Play, pause, previous, next, title and both times use the accent; shuffle and repeat use
     * iconColor.
     */
    private void applyThemeColors(int toolbarColor) {
        if (toolbarColor == -1) {
            int theme = ThemeUtils.resolveResourceId(this,
                    R.attr.toolbar_theme);
            if (theme != 0) {
                this.accentColor = ThemeUtils.getTextColor(
                        ThemeUtils.createThemedContext(this, theme));
            }
        } else {
            this.accentColor = toolbarColor;
        }
        this.iconColor = this.accentColor;
        int theme = ThemeUtils.resolveResourceId(this,
                R.attr.toolbar_theme);
        if (theme != 0) {
            this.iconColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.createThemedContext(this, theme), this.accentColor);
        }

        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null)
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView)findViewById(R.id.pause);
        if (view != null)
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView tview = (TextView)findViewById(R.id.track_title);
        if (tview != null)
            tview.setTextColor(accentColor);
        tview = (TextView)findViewById(R.id.time_current);
        if (tview != null)
            tview.setTextColor(accentColor);

        view = (ImageView)findViewById(R.id.prev);
        if (view != null)
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView)findViewById(R.id.next);
        if (view != null)
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView)findViewById(R.id.indicator_shuffle);
        if (view != null)
            view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null)
            view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        tview = (TextView)findViewById(R.id.time_total);
        if (tview != null)
            tview.setTextColor(accentColor);
    }

    /**
     * Sets a ringtone, notification or alarm sound from the row at index once storage permission
     * is held. type is 1, 2 or 3 and is stored with the index so the permission result can finish
     * the request. Without permission it asks, after an explanation dialog when the system says
     * one is due, and returns; onRequestPermissionsResult then continues under the same code.
     */
    private void checkAndSetRingtone(int type, int index) {
        this.pendingRequestCode = type;
        this.pendingRingtoneType = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // OK requests the permission with the stored code; cancel, back or any other
                // button drops the pending request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio456017.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
            return;
        }
        // With permission, 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM;
        // other values do nothing.
        switch (type) {
            case 1:
                setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
        }
        // Cleared after the direct path, so a later permission result finds nothing pending.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * One listener serves both buttons and switches on which; the cancel listener handles back and
     * outside touches.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount does not.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(state));
    }

    /**
     * Checks, in order, that storage is mounted, a playlist exists, the index is valid, the item
     * is not a live stream and, for a ringtone, that the device has telephony; each failure shows
     * its own long toast. On success SetRingtoneService receives the item, the playlist folder and
     * the type, and replies by broadcast to SetRingtoneReceiver.
     */
    private void setRingtone(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ?
                        playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent svcIntent = new Intent(this, SetRingtoneService.class);
                    svcIntent.putExtra("com.mivorio.dev710560.app882923.SetRingtoneService.AUDIO_ITEM", item);
                    svcIntent.putExtra("com.mivorio.dev710560.app882923.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    svcIntent.putExtra("com.mivorio.dev710560.app882923.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(svcIntent);
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Name used in the error toasts; any type other than the three RingtoneManager ones throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
     * absent.
     */
    private boolean hasTelephony() {
        TelephonyManager teleMngr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return (teleMngr == null || teleMngr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Request codes 1 to 3 are the ones checkAndSetRingtone uses. A grant finishes the request
     * with the stored index; a denial, or an empty result array when the request was interrupted,
     * does nothing. The pending values are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Below API 23 writing system settings needs no runtime grant, so the answer there is true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true;
    }

    /**
     * Stores the request, then asks whether to open the system screen that grants write settings
     * for this package; the answer comes back to onActivityResult under request code 50.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingRequestCode = type;
        pendingRingtoneType = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                final String WRITE_SETTINGS =
                                        "android.settings.action.MANAGE_WRITE_SETTINGS";
                                Intent intent = new Intent(WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev710560.app882923"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                }
        );
    }

    /**
     * After the settings screen, a granted permission resumes the stored request through
     * checkAndSetRingtone, which may still ask for storage permission; otherwise the request is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingRingtoneType != -1)
                        checkAndSetRingtone(pendingRequestCode, pendingRingtoneType);
                } else {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
                break;
        }
        // Every result, code 50 included, is also passed to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Null or empty text shows nothing; the toast is created on first use and reused afterwards.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Fills the track info fields from an item and an optional stream result and opens dialog 2.
     * Pending state is cleared at once; the rest is posted, so it runs on the main thread after
     * the caller returns.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String descr = "";
                    // With a result the title becomes the item title, two line separators and the
                    // song title when there is one, and the stream text lists status, current and
                    // unique listeners, peak, maximum and bitrate, one per line. Example: title
                    // Radio and song Hit give Radio, an empty line, Hit. Status 0 reads as
                    // offline, any other value as online.
                    if (result != null && result != DownloadResult.empty()) {
                        final String sep = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title +
                                sep + sep + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        StringBuilder builder = new StringBuilder();
                        builder.append(getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        builder.append(sep);
                        builder.append(getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners));
                        builder.append(sep);
                        builder.append(getString(R.string.metadata_peak_listeners, result.peakListeners));
                        builder.append(sep);
                        builder.append(getString(R.string.metadata_max_listeners, result.maxListeners));
                        builder.append(sep);
                        builder.append(getString(R.string.metadata_bitrate, result.bitrate));
                        descr = builder.toString();
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = descr;
                    // Artist, album and year are cleared so sections of an earlier track do not
                    // show; the dialog opens scrolled to the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // onCreateDialog builds dialog 2 once; onPrepareDialog fills it from these
                    // fields on every show.
                    showDialog(2);
                    isDifferentStatus(item.uri);
                }
            });
        }

    }

    /**
     * True for a non-null uri that differs from lastBadHtml; null gives false.
     */
    private boolean isDifferentStatus(String status) {
        return (status != null && !status.equals(lastBadHtml));
    }

    /**
     * The track-info helpers' hooks. Clear: the fetch is over, so onSaveInstanceState no longer
     * records one in progress.
     */
    static void clearTrackInfoState(Audio456017 activity) {
        activity.pendingTask = null;
        activity.pendingItem = null;
    }

    /** The info dialog opens at its top, also when it is still built from an earlier track. */
    static void updateTrackInfoViews(Audio456017 activity) {
        activity.trackInfoScrollY = 0;
        View scrollView = activity.trackInfoView != null ?
                activity.trackInfoView.findViewById(R.id.scrollview) : null;
        if (scrollView != null) {
            scrollView.scrollTo(0, 0);
        }
    }

    /** What the screen does before it shows the info dialog: the progress dialog (3) goes. */
    static void refreshTrackInfo(Audio456017 activity) {
        activity.removeDialog(3);
    }

    /**
     * Asks the playlist manager service to load the saved file if it is not older than
     * maxAgeInMillis. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * and the latter leads to expandPlaylist.
     */
    private void startPlaylistLoad(long maxAgeInMillis) {
        Intent intent = new Intent("com.mivorio.dev710560.app882923.Audio456017.PlaylistManager.action.LOAD",
                null, this, Audio456017_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app882923.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev710560.app882923.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeInMillis);
        startService(intent);
    }

    /**
     * If the refresh item exists it is expanded now and nothing stays pending; otherwise
     * refreshAnimating is set so onCreateOptionsMenu starts the animation once the item is built.
     */
    private void startRefreshAnimation() {
        boolean done = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            done = false;
        }
        refreshAnimating = done;
    }

    /**
     * Collapses the refresh item if present and clears the pending flag.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * The list travels through the manager's static current playlist, which must be set before the
     * service starts so the save sees it.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app882923.Audio456017.PlaylistManager.action.SAVE",
                null, this, Audio456017_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app882923.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        Audio456017_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * True only when both the service and a playlist exist and isSamePlaylist matches the
     * service's list.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean rc = false;
        if (audioService != null) {
            if (playlist != null) {
                Playlist servicePlaylist =
                        audioService.getPlaylist();
                rc = playlist.isSamePlaylist(servicePlaylist);
            }
        }
        return rc;
    }

    // Brings the service playlist in line with a newly loaded one, keeping the current track.
    private void syncServicePlaylist(Playlist loaded) {
        if (audioService != null && loaded != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.prepareComparison();
                if (!svcPlaylist.equals((Object) playlist)) {
                    if (!svcPlaylist.isSamePlaylist(loaded)) {
                        return;
                    }
                    // The service's index is kept while it still points at the item being played;
                    // otherwise the current item is looked up in the loaded list, first as an
                    // item, then by uri. Example: index 4 now holds another track and the playing
                    // one sits at 2 in the loaded list, so the index becomes 2.
                    int index = svcPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(svcPlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = loaded.indexOf(current);
                            if (index == -1) {
                                index = loaded.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // -1 or an index outside the loaded list leaves its current index unchanged.
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                loaded.playerState = audioService.getState();
            }
            // The loaded list is handed over even when the service had none.
            audioService.setPlaylist(loaded);
            audioService.retryCount = 0;
        }
    }

    /**
     * Refreshes seek bar, times, title and the play or pause button from the service. When no
     * service plays this playlist the bar is disabled and everything reset to 0:00 and no_track.
     * Otherwise, once the track is prepared, the bar's maximum is the duration and its progress
     * the position, a position or duration of -1 shows as 0:00, and polling starts while it plays.
     * The seek listener is set again on every call.
     */
    private void updateControls() {
        // Looked up on each call, since onStop clears it.
        progressBar = (SeekBar)findViewById(R.id.seekbar);
        if (progressBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                progressBar.setEnabled(false);
                progressBar.setProgress(0);
                updatePlayPauseVisibility(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            progressBar.setEnabled(true);
            if (audioService.isPrepared()) {
                progressBar.setMax(audioService.getDuration());
                // The service's title replaces the shown one only when no title view is cached,
                // nothing was recorded, or the record is no_track, so a text set by the broadcasts
                // stays.
                if (this.trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                final int position = audioService.getCurrentPosition();
                String currentTime = "0:00";
                if (position != -1) {
                    progressBar.setProgress(position);
                    currentTime = TimeFormatter.format(position);
                } else {
                    progressBar.setProgress(0);
                }
                setCurrentTimeText(currentTime);
                int duration = audioService.getDuration();
                String totalTime = "0:00";
                if (duration != -1) {
                    totalTime = TimeFormatter.format(duration);
                }
                setTotalTimeText(totalTime);
                // progressRunnable then repeats each second for as long as the service reports
                // playing.
                if (audioService.isPlaying()) {
                    // Check this periodically...
                    progressBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                progressBar.setProgress(0);
            }
            progressBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener()
                    {
                        @Override
                        public final void onProgressChanged(SeekBar seekBar,
                                      int progress, boolean fromUser) {
                            // Only user drags seek, and only on this playlist; the time label
                            // follows the drag whenever a service exists.
                            if (fromUser) {
                                if (audioService != null) {
                                    if (isPlayingCurrentPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTimeText(
                                        TimeFormatter.format(progress));
                                }
                            }
                        }

                        @Override
                        public final void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public final void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    });
            updatePlayPauseVisibility(audioService.isPlaying());
        }
    }

    /**
     * Polls the position each second: updates the bar and the label, and posts itself again only
     * while playing, so it stops on pause or stop and once onStop clears progressBar.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        progressBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        progressBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * The view is looked up once and cached; a missing view turns the call into a no-op.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * statusText is recorded even when the view is missing; playTrack and onStop clear
     * trackTitleView so it is found again.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Nothing happens until the time view is known. Forcing it visible keeps it from staying
     * hidden when the blink stops on a hidden tick.
     */
    private void stopBlinking() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0)
            return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Holds the shuffle and repeat modes, apart from the activity's own getPreferences file that
     * holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev710560.app882923.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row, 0 when none is fully visible, plus the playlist's player
     * state and current index. Runs on pause and before each refresh.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstCompletelyVisibleItemPosition =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
                    if (firstCompletelyVisibleItemPosition == RecyclerView.NO_POSITION)
                        firstCompletelyVisibleItemPosition = 0;
                SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
                if (prefs != null) {
                    SharedPreferences.Editor editor = prefs.edit();
                    if (editor != null) {
                        editor.putInt("listIndex",
                                firstCompletelyVisibleItemPosition);
                        if (playlist != null) {
                            editor.putString("playerState",
                                    playlist.playerState.name());
                            editor.putInt("currentTrack",
                                    playlist.getCurrentIndex());
                        }
                        editor.commit();
                    }
                }
        }
    }

    /**
     * Scrolls back to the stored row, or row 0 when none is stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Marks the index as current, takes its item from the adapter and, if a service exists, hands
     * it the playlist and starts the play action with the index. Without a service or an item only
     * the index changes. A bind is made when none exists; otherwise the controls are refreshed
     * right away.
     */
    private void playTrack(int playlistIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(playlistIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ?
                (AudioItem)adapter.getItem(playlistIndex) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev710560.app882923.extra.TRACK_INDEX", playlistIndex);
                startService(intent);
                // Makes the next title update look the view up again.
                trackTitleView = null;
                if (!serviceBound) {
                    bindRequested = true;
                    // The bind uses the play intent; the connection callback then refreshes the
                    // controls.
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }

    /**
     * Example: title "Song", artist "A", year "1999" gives "Song (A, 1999)". With only an album it
     * gives "Song (Alb)". Without a title the uri is used. Text that is not empty is wrapped in the
     * listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(title);
                    sb.append(" (");
                    if (hasArtist) {
                        sb.append(artist);
                        if (hasAlbum) {
                            sb.append(", ");
                            sb.append(album);
                        }
                        if (hasYear) {
                            sb.append(", ");
                            sb.append(year);
                        }
                    } else if (hasAlbum) {
                        sb.append(album);
                        if (hasYear) {
                            sb.append(", ");
                            sb.append(year);
                        }
                    } else if (hasYear) {
                        sb.append(year);
                    }
                    sb.append(")");
                    title = sb.toString();
                }
                // Remote items append their uri after a space, so Song (A, 1999) becomes that
                // text, a space and the uri.
                if (audioItem.isRemote()) {
                    if (title.length() > 0)
                        title += " ";
                    title += audioItem.uri;
                }
                text = title;
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0)
                    text = audioItem.uri;
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";

    }

    /**
     * Asks the manager to rebuild the playlist from the track resource arrays and save it
     * afterwards. An empty shell carrying name, expand policy, saved modes and id goes through the
     * static current playlist, while the arrays travel as resource ids. The PLAYLIST_EXPANDED
     * broadcast or an expanding error stops the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app882923.Audio456017.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio456017_PlaylistManager.class);
        Playlist.PlaylistExpander expander =
            new Playlist.PlaylistExpander(this);
        expander.name = "Audio456017" + "/" + "playlist_11";
        expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Playlist playlist = expander.build();
        Audio456017_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.mivorio.dev710560.app882923.PlaylistManager.extra.FILES_RES_ID", R.array.Audio456017_track_files);
        intent.putExtra("com.mivorio.dev710560.app882923.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio456017_track_titles);
        intent.putExtra("com.mivorio.dev710560.app882923.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio456017_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app882923.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio456017_track_types);
        intent.putExtra("com.mivorio.dev710560.app882923.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev710560.app882923.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Cancels any running pass first so only one reconciles the cache at a time, then starts a new
     * one tied to this activity.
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
     * Shows the current playlist: the adapter is created once, with this activity as click and
     * context menu listener, and reused afterwards. The scroll position is then restored and the
     * cache reconciled.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist,
                    R.layout.audio_list_row_audio456017
                    ));
        } else {
            PlaylistAdapter adapter =
                    (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();
        startCacheSync();

        // A pending autoplay, or else reloadOnResume, plays only when the service is preparing or
        // is paused on another playlist; either way the request is consumed. Example:
        // autoPlayTrack 3 while the service is paused on a different list plays track 3; while the
        // service is playing, the request is dropped.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist =
                        audioService.getPlaylist();
                boolean isSameList =
                        playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isPreparing() ||
                        (audioService.isPaused() && !isSameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                reloadOnResume = false;
            } else if (reloadOnResume) {
                Playlist servicePlaylist =
                        audioService.getPlaylist();
                boolean isSameList =
                        playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isPreparing() ||
                        (audioService.isPaused() && !isSameList)) {
                    playTrack(0);
                }
                reloadOnResume = false;
            }
        }
    }


    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio456017_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker whether the material parent can be reached.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A light swatch of -1 means none and leaves the controls' background alone; the dark swatch
     * goes to applyThemeColors, where -1 falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int hslLightLum, int hslDarkLum) {
        if (hslLightLum != -1) {
            toolbarColor = hslLightLum;
            LinearLayout toolbarLayout = (LinearLayout)
                    findViewById(R.id.music_controls);
            if (toolbarLayout != null) {
                toolbarLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(hslDarkLum);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Builds a row's menu: each entry's group chooses the action and its item id carries the row
     * position, which onContextItemSelected uses as the playlist index. An invalid position or a
     * missing playlist leaves the menu empty.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                    // Cache, cancel and delete (groups 12, 13, 19) are offered for the tracks they
                    // act on.
                    if (audioItem.isDownloadable()) {
                        menu.add(12, position, 0, R.string.audio_context_menu_cache);
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_caching);
                        menu.add(19, position, 0, R.string.audio_context_menu_delete_cached_file);
                    }
                    // Play (group 14, which 15 shares), and download and play (11) where Cache acts.
                    // Pause and stop (16, 17) act on the row the player is on; reset position (18)
                    // needs the player too.
                    menu.add(14, position, 0, R.string.audio_context_menu_play);
                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    }
                    if (audioService != null) {
                        boolean onPlayer = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position);
                        if (onPlayer) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        // Reset is also offered on any row while the cache service is bound, since
                        // it can then clear stored progress without the player.
                        if (onPlayer || cacheService != null) {
                            menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
                        }
                    }
                } else {
                    // A null item still gets the permission-gated entries below, under a generic
                    // header.
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneAllowed && hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationAllowed) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Dispatches a context entry by group with the item id as the playlist index. An id of -1 and
     * unknown groups go to the superclass; handled groups return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemIndex = item.getItemId();
        if (itemIndex != -1) {
            int group = item.getGroupId();
            switch (group) {
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            // pendingItem must be set before showDialog, because preparing dialog
                            // 3 reads it to start the fetch.
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 1:
                    if (ringtoneAllowed) {
                        // Write settings is checked first and storage permission next inside
                        // checkAndSetRingtone; each missing permission holds the request until its
                        // result returns.
                        if (canWriteSettings()) {
                            checkAndSetRingtone(1, itemIndex);
                        } else {
                            requestWriteSettingsPermission(1, itemIndex);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            checkAndSetRingtone(2, itemIndex);
                        } else {
                            requestWriteSettingsPermission(2, itemIndex);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            checkAndSetRingtone(3, itemIndex);
                        } else {
                            requestWriteSettingsPermission(3, itemIndex);
                        }
                    }
                    break;
                case 4:
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemIndex);
                            if (audioItem != null) {
                                // Empty share text falls back to listening_to with a default
                                // title.
                                String nowPlaying = buildNowPlayingText(audioItem);
                                if (nowPlaying.length() == 0)
                                    nowPlaying = getString(R.string.listening_to,
                                            DefaultTitles.getTitle(this, lastTrackIndex));
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }
                    break;
                case 14:
                case 15:
                    playTrack(itemIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Download then play: the PendingIntent that starts the play action
                            // goes to the cache service along with the download. uniqueId and the
                            // second IdGenerator value give the two PendingIntents distinct
                            // request codes, so the system does not match them to earlier ones
                            // with equal intents.
                            int uniqueId = IdGenerator.next();
                            Playlist audioPlaylist = playlist;
                            String itemTitle = audioItem.title;
                            Intent startIntent = new Intent(
                                    "com.mivorio.dev710560.app882923.audio.action.PLAY", null,
                                    this, AudioService.class);
                            startIntent.putExtra(
                                    "com.mivorio.dev710560.app882923.extra.TRACK_INDEX", itemIndex);
                            startIntent.putExtra("com.mivorio.dev710560.app882923.extra.PLAYER_TYPE",
                                    0);
                            if (audioPlaylist != null)
                                startIntent.putExtra("com.mivorio.dev710560.app882923.extra.PLAYLIST_ID", audioPlaylist.id);
                            startIntent.putExtra("com.mivorio.dev710560.app882923.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio456017_PlaylistManager.getActionPrefix());
                            if (itemTitle != null && !itemTitle.isEmpty())
                                startIntent.putExtra("com.mivorio.dev710560.app882923.extra.TITLE", itemTitle);
                            // The playlist manager's load intent for the saved file travels inside
                            // the play intent as a PendingIntent.
                            Intent loadIntent = Audio456017_PlaylistManager.createLoadIntent(this,
                                    PLAYLIST_FILENAME);
                            startIntent.putExtra("com.mivorio.dev710560.app882923.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this,
                                            IdGenerator.next(), loadIntent, 0));
                            final PendingIntent pendingIntent =
                                    PendingIntent.getService(this, uniqueId, startIntent, 0);
                            // With the cache service bound the download is requested directly;
                            // otherwise the service is started with a DOWNLOAD intent carrying the
                            // same autoplay PendingIntent.
                            if (pendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false,
                                            true, pendingIntent);
                                } else {
                                    Intent downloadIntent =
                                            new Intent("com.mivorio.dev710560.app882923.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev710560.app882923.extra.FROM_URI",
                                            audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev710560.app882923.extra.AUTOPLAY",
                                            true);
                                    downloadIntent.putExtra("com.mivorio.dev710560.app882923.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Cache only: a bound service downloads directly; otherwise a DOWNLOAD intent with
                // autoplay off starts the service.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            Intent intent = null;
                            if (cacheService == null) {
                                intent = new Intent("com.mivorio.dev710560.app882923.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev710560.app882923.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.mivorio.dev710560.app882923.extra.AUTOPLAY",
                                        false);
                            } else {
                                cacheService.download(audioItem.uri);
                            }
                            if (intent != null)
                                startService(intent);
                        }
                    }
                    break;
                // Reset position: the row the player is on seeks to 0 and also clears stored
                // progress; any other row only clears stored progress, which needs the cache
                // service. The list redraws when either happened.
                case 18:
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean inst = playlist.isSamePlaylist(servicePlaylist) &&
                                playlist.isCurrentIndex(itemIndex);
                        boolean changed = false;
                        if (inst) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(itemIndex), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemIndex), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter =
                                    recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                // Deletes the row's cached file, directly or through a DELETE intent when the
                // cache service is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            Intent intent = null;
                            if (cacheService == null) {
                                intent = new Intent(
                                        "com.mivorio.dev710560.app882923.AudioCache.action.DELETE", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.mivorio.dev710560.app882923.extra.FROM_URI",
                                        audioItem.uri);
                            } else {
                                cacheService.deleteCachedFile(audioItem.uri);
                            }
                            if (intent != null)
                                startService(intent);
                        }
                    }
                    break;
                // Cancelling needs a bound cache service; without one nothing happens.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null)
                            cacheService.cancelDownload(audioItem.uri);
                    }
                    break;
                // Stop and pause act only when the row is the player's current track on this
                // playlist; retries and auto resume are reset first.
                case 17:
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean inst = playlist.isSamePlaylist(servicePlaylist) &&
                                playlist.isCurrentIndex(itemIndex);
                        if (inst) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            Intent svcIntent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(svcIntent);
                        }
                    }
                    break;
                case 16:
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean inst = playlist.isSamePlaylist(servicePlaylist) &&
                                playlist.isCurrentIndex(itemIndex);
                        if (inst) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            Intent svcIntent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(svcIntent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);

            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the controls and the list, restores saved state, reads the autoplay request, then
     * obtains a playlist: built at once from the resource arrays when they need no expanding,
     * otherwise requested from the playlist manager, whose broadcast reaches the receiver onStart
     * registers. Theme colors are applied last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        boolean inst;
        setToolbarTitle(R.string.Audio456017_activity_title);

        // The music controls come from a stub; with NO_ID the inflated view keeps the id from its
        // own layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton =
            (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton =
            (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the list that adapter changes do not change its own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (savedInstanceState != null) {
            // inst becomes true when the info dialog was showing or a fetch was in progress; it
            // selects a maximum age of 0 for the playlist load below.
            inst = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = inst;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                inst = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown again before any playlist arrives.
            if (statusText != null)
                setTrackTitle(statusText);
            refreshAnimating =
                savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            inst = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the starting intent asks for no autoplay.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        reloadOnResume = false;
        // While the manager is already loading or expanding no new request is sent; its result
        // reaches the receiver registered in onStart.
        if (!Audio456017_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio456017_track_types,
                    R.array.Audio456017_track_files);
            // Arrays that need no expanding become the playlist right away, carrying the saved
            // modes.
            if (!playlistExpandable) {
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                expander.name = "Audio456017" + "/" + "playlist_11";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Audio456017_track_files,
                        R.array.Audio456017_track_titles,
                        R.array.Audio456017_track_descriptions,
                        R.array.Audio456017_track_types);
                resourceExpander.expandPolicy =
                        Playlist.ExpandPolicy.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            } else {
                needRefreshAction = true;
                // Example: a fresh start loads a saved file up to one day old; with the info
                // dialog showing or being fetched, the maximum age is 0.
                final long maxAge = (inst || showingTrackInfo) ?
                        0L : MAX_PLAYLIST_AGE_MILLISECS;
                startPlaylistLoad(maxAge);
            }
        } else {
            // Only a fresh start decides whether the refresh item is needed; after recreation the
            // saved flags stand.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio456017_track_types,
                        R.array.Audio456017_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A running expansion gets the refresh animation, held pending until the menu exists.
            if (Audio456017_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Theme defaults until onToolbarSwatchReady supplies swatch colors.
        applyThemeColors(-1);

    }

    /**
     * Dialog 3 is the indeterminate progress shown while track info is fetched; cancelling it
     * cancels the task and drops the pending item. Dialog 2 is the info dialog, inflated once into
     * trackInfoView; OK and cancel both clear showingTrackInfo. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 3:
                ProgressDialog p = new ProgressDialog(this);
                dialog = p;
                p.setMessage(getString(R.string.getting_track_info));
                p.setIndeterminate(true);
                p.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only a running fetch is cancelled here; the dialog is then removed so
                        // the next show builds it afresh.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            case 2:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView =
                        inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int whichButton)
                                    {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs before each show. For dialog 2 it fills title, artist, album, year, stream text and
     * description, hiding each section's heading, rule and text when its value is null or empty; a
     * missing title shows track_has_no_title. For dialog 3 it starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog d) {
        super.onPrepareDialog(id, d);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    String title = getString(R.string.track_has_no_title);
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        title = trackInfoTitle;
                    tv.setText(title);
                }
                View v = trackInfoView.
                        findViewById(R.id.artist_heading);
                View v2 = trackInfoView.
                        findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (v != null) v.setVisibility(View.VISIBLE);
                    if (v2 != null) v2.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) v.setVisibility(View.GONE);
                    if (v2 != null) v2.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
                v = trackInfoView.findViewById(R.id.album_heading);
                v2 = trackInfoView.
                        findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (v != null) v.setVisibility(View.VISIBLE);
                    if (v2 != null) v2.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) v.setVisibility(View.GONE);
                    if (v2 != null) v2.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
                v = trackInfoView.findViewById(R.id.year_heading);
                v2 = trackInfoView.
                        findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (v != null) v.setVisibility(View.VISIBLE);
                    if (v2 != null) v2.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) v.setVisibility(View.GONE);
                    if (v2 != null) v2.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
                v = trackInfoView.
                        findViewById(R.id.shoutcast_heading);
                v2 = trackInfoView.
                        findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null &&
                        trackInfoShoutcast.length() > 0) {
                    if (v != null) v.setVisibility(View.VISIBLE);
                    if (v2 != null) v2.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) v.setVisibility(View.GONE);
                    if (v2 != null) v2.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
                v = trackInfoView.
                        findViewById(R.id.description_heading);
                v2 = trackInfoView.
                        findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.
                        findViewById(R.id.description_text);
                if (trackInfoDescription != null &&
                        trackInfoDescription.length() > 0) {
                    if (v != null) v.setVisibility(View.VISIBLE);
                    if (v2 != null) v2.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // Posted so the saved offset is applied after layout, when the new text's
                        // height is known.
                        final ScrollView sv = (ScrollView) trackInfoView.
                                findViewById(R.id.scrollview);
                        if (sv != null) {
                            sv.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            sv.scrollTo(0, trackInfoScrollY);
                                        }
                                    }
                            );
                        }
                    }
                } else {
                    if (v != null) v.setVisibility(View.GONE);
                    if (v2 != null) v2.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams use MetadataTask unless their uri equals lastBadHtml, in which case
                // basic info from an empty result is shown at once.
                if (item.type.isLiveStream()) {
                    if (isDifferentStatus(item.uri)) {
                        pendingItem = item;
                        MetadataTask task = new MetadataTask(new Audio456017_StreamInfoCallback(this, item));
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, DownloadResult.empty());
                    return;
                }
                pendingItem = item;
                // Assets are read through a file descriptor, any other item by uri with
                // ItemInfoTask. pendingTask is set before execute so cancelling the progress
                // dialog can stop it.
                TrackInfoCallback callback = new Audio456017_TrackInfoCallback(this, item);
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    pendingTask = task;
                    try {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder music and uri a.mp3 give music/a.mp3; a null or empty
                        // folder uses a.mp3 alone.
                        String path = (folder != null && !"".equals(folder)) ?
                                folder + "/" + fileName : fileName;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // An asset that cannot be opened drops the fetch and posts the basic info
                        // instead.
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Audio456017_ShowBasicTrackInfo(this, item));
                        }
                        return;
                    }
                }
                ItemInfoTask task = new ItemInfoTask(callback);
                pendingTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // Without an item there is no track info to get: the progress dialog is removed and the
            // failure reported. Removal is posted so it runs after this preparation finishes.
            if (handler != null) {
                handler.post(new Audio456017_TrackInfoFailed(this));
            }
        }
    }

    /**
     * Loads the ad into the same layout as onCreate when a delayed load is requested.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the track info fields, the pending fetch, the menu flags and the title under the keys
     * onCreate reads back; the key names must match on both sides.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live only while the dialog shows; otherwise the key is left
        // out and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Builds the options menu: the share item stays as an always-shown action with its icon unless
     * showShareAction is off, and the refresh item is kept only when needRefreshAction is set,
     * starting an animation requested before the item existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Handed on to the base activity's three-argument variant.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries matching the current modes: SEQUENTIAL checks off and any other
     * shuffle mode checks on; ONE_TRACK and ALL_TRACKS map to single and all, anything else to
     * off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.ShuffleMode shuffleMode;

        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                shuffleMode = getShuffleMode();
                int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = submenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu. Refresh saves the list position before expanding again;
     * goto_current_track only shows no_current_track; the repeat entries act only when a playlist
     * exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean consumed = false;

        switch (item.getItemId())
        {
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent svcIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(svcIntent);
                }
                consumed = true;
                break;
            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            case R.id.share:
                // Share text prefers the prepared service's title, skipped when it is the no_track
                // string, plus the uri of a remote item; otherwise it is built from the playlist's
                // current item; empty text falls back to a default title.
                String nowPlaying = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    boolean hasTitle = (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track)));
                    if (hasTitle) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlaying.length() > 0)
                            nowPlaying += " ";
                        nowPlaying += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.listening_to,
                            DefaultTitles.getTitle(this, lastTrackIndex));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                consumed = true;
                break;
            default:
                break;
        }
        return consumed || super.onOptionsItemSelected(item);
    }

    /**
     * For expandable lists the manager's last status decides what happens on return: EXPANDED
     * expands again, SAVED reloads the saved file with the one-day limit, any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.onRestart();
            PlaylistStatus status = Audio456017_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(MAX_PLAYLIST_AGE_MILLISECS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the list position each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Marks that an instance is being retained across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds the player with a START intent unless already bound or requested, binds the cache
     * service if not bound, registers the three local receivers and refreshes the controls. Each
     * step has its undo in onStop.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent(
                    "com.mivorio.dev710560.app882923.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev710560.app882923.extra.PLAYER_TYPE",
                    0);
            bindService(intent, playerConnection,
                    Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes bindService's result, so a failed bind is tried again on the next
            // start.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // LocalBroadcastManager delivers only broadcasts sent inside this process.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev710560.app882923.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev710560.app882923.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev710560.app882923.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev710560.app882923.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev710560.app882923.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev710560.app882923.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev710560.app882923.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev710560.app882923.Audio456017.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev710560.app882923.Audio456017.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev710560.app882923.Audio456017.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev710560.app882923.Audio456017.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev710560.app882923.Audio456017.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Shows the state at once; with the service not yet connected the controls stay reset
        // until its callback runs.
        updateControls();

    }

    /**
     * Undoes onStart: stops the blink, saves an expandable list unless the manager is already
     * saving or expanding, cancels the cache pass, unbinds both services, unregisters the
     * receivers and drops cached views, which also ends the progress polling.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        stopBlinking();

        if (playlistExpandable && !Audio456017_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // bindRequested covers a bind whose connection has not arrived yet, so that binding is
        // undone too.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        progressBar = null;
        stopRefreshAnimation();

    }

    /**
     * Cancels any track info fetch and drops the service reference before the superclass tears
     * down.
     */
    @Override
    public void onDestroy()
    {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Play hands the service this playlist and starts at its current index, or 0 without a
     * playlist. Previous and next go to the service when it plays this playlist; otherwise they
     * move the local selection and redraw. Shuffle toggles; repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v == null)
            return;
        switch (v.getId())
        {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent svcIntent = new Intent(
                            audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    final int index = (playlist != null) ?
                            playlist.getCurrentIndex() : 0;
                    svcIntent.putExtra("com.mivorio.dev710560.app882923.extra.TRACK_INDEX",
                            index);
                    svcIntent.putExtra("com.mivorio.dev710560.app882923.extra.PLAYER_TYPE",
                            0);
                    startService(svcIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent svcIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(svcIntent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent svcIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(svcIntent);
                }
                break;
            case R.id.prev:
                if (isPlayingCurrentPlaylist()) {
                    Intent svcIntent = new Intent(audioService.getPrevAction(),
                            null, this, audioService.getClass());
                    startService(svcIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    Intent svcIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(svcIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        applyRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
                break;
        }
    }

    /**
     * Reacts to player broadcasts only while the service plays this screen's playlist; all others
     * are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist())
                return;
            if ("com.mivorio.dev710560.app882923.broadcast.STATE_CHANGED".equals(action)) {
                String stateString =
                        intent.getStringExtra("com.mivorio.dev710560.app882923.extra.STATE");
                intent.getIntExtra("com.mivorio.dev710560.app882923.extra.PLAYER_TYPE", 0);
                // A missing or unknown state string makes valueOf throw.
                AudioService.PlaybackState playbackState =
                        AudioService.PlaybackState.valueOf(stateString);
                // Preparing shows the new title and the pause button with the bar at 0; Playing
                // refreshes all controls, which restarts polling; Paused starts the blink; Stopped
                // resets progress and blanks the title unless it is no_track. The list redraws for
                // every state.
                switch (playbackState) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseVisibility(true);
                        stopBlinking();
                        if (progressBar != null)
                            progressBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updateControls();
                        updatePlayPauseVisibility(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseVisibility(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseVisibility(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                }
                RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev710560.app882923.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    // A missing position extra counts as 0.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev710560.app882923.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev710560.app882923.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev710560.app882923.extra.NOW_PLAYING_TEXT");
                 // Empty text shows no_track. Example: with the service stopped and a real title
                 // on screen, incoming text blanks the title instead of showing a track that is no
                 // longer playing.
                 if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                     title = "";
                 }
                setTrackTitle(title);
            } else if (!"com.mivorio.dev710560.app882923.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev710560.app882923.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches this branch; its message, when present, takes the title's
                // place.
                String errorMessage =
                        intent.getStringExtra("com.mivorio.dev710560.app882923.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app882923.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev710560.app882923.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Takes playlists from the manager. A loaded or expanded list gets the saved modes, is synced
     * into the service and shown; a failed load starts an expansion; an expansion error stops the
     * refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev710560.app882923.Audio456017.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the list shown before the swap: false without a service or when
                // the service holds another playlist, true when the service has none.
                boolean isSameList = true;
                if (audioService == null ||
                        (audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    isSameList = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio456017_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    // The loaded list is saved back at once through the static handoff.
                    savePlaylist();
                    if (isSameList) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updateControls();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            AudioService.PlaybackState state = audioService.getState();
                            if (state == AudioService.PlaybackState.Paused) {
                                if (blinker != null)
                                    blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev710560.app882923.Audio456017.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev710560.app882923.Audio456017.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handoff as a load but without saving, since the expand request asked the
                // manager to save after expanding.
                boolean isSameList = true;
                if (audioService == null ||
                        (audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    isSameList = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio456017_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    if (isSameList) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // Stopped whether or not a list arrived.
                stopRefreshAnimation();
            } else if (!"com.mivorio.dev710560.app882923.Audio456017.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev710560.app882923.Audio456017.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches here; its status extra names a PlaylistStatus, and only
                // ERROR_EXPANDING changes anything.
                String statusString = intent.getStringExtra(
                        "com.mivorio.dev710560.app882923.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status =
                            PlaylistStatus.valueOf(statusString);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}

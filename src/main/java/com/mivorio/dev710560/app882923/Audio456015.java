/*
 * Shows a list of audio tracks above a player control bar, and drives playback through a bound
 * AudioService while a bound AudioCacheService keeps download records. onStart binds both services
 * and registers local receivers for player events, ringtone results and playlist-manager results.
 * onStop unbinds and unregisters them again and may save the playlist first, so the service and
 * receiver fields are usable only between the two calls. The playlist is either built straight
 * from resource arrays in onCreate or, when those arrays make it expandable, loaded or expanded by
 * Audio456015_PlaylistManager, whose broadcasts swap the result in and hand it to the service.
 * Prev, next and seeking reach the service only while it plays this screen's playlist
 * (isPlayingCurrent), shuffle and repeat modes are kept in shared preferences, and row context
 * menus start track-info lookups, cache actions and set-as-ringtone flows that chain permission
 * requests.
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
 * The activity is its own click listener for the control bar and its own item and context-menu
 * listener for PlaylistAdapter. Rows therefore report only their position, and this class looks
 * the track up in playlist by that index.
 */
public class Audio456015 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Dialog ids for the managed showDialog / onCreateDialog / onPrepareDialog mechanism.
     * DIALOG_GETTING_TRACK_INFO is the indeterminate progress dialog shown while a lookup runs,
     * and its onPrepareDialog branch is what actually starts the lookup. DIALOG_TRACK_INFO then
     * shows the fields gathered in the trackInfo* members.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean enabledByDefault = true;

    /**
     * Set up in onCreate. The layout manager is also what saveListState and restoreListIndex use
     * to remember and restore the first fully visible row.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Obtained in onCreate, which runs before onStart registers the receivers with it.
     * Registration therefore depends on that lifecycle order.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * This screen's own playlist. isSamePlaylist against the service's playlist decides whether
     * the player controls reflect this screen. onServiceConnected may replace it with the
     * service's instance so that both refer to one object.
     */
    private Playlist playlist;
    /**
     * The track whose info is being fetched and the task doing it. Both are cleared together when
     * a lookup ends, fails or is cancelled. A non-null item is saved in onSaveInstanceState, and
     * on recreation it makes onCreate load the playlist with a zero max age.
     */
    AudioItem gettingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    private PlayerType playerType = PlayerType.STREAM;
    private String statusText;
    /**
     * Compared with a live stream's uri in isNewHtml to decide whether stream metadata must be
     * fetched again. It is volatile, so a write made on another thread is seen by reads on the UI
     * thread. Saved and restored under the "LastBad7Html" key.
     */
    volatile String lastHtml;
    /**
     * Views are cached lazily by the setters that use them. seekBar is reassigned on every
     * updatePlayerUi call, and both seekBar and titleView are set to null in onStop so that they
     * are looked up again after a restart.
     */
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private View trackInfoView;
    /**
     * Set by showRefreshAction when a refresh is requested before the options menu exists.
     * onCreateOptionsMenu then expands the refresh item once it is created. Survives recreation
     * through the saved state.
     */
    private boolean progressWhenReady;

    /**
     * Contents of the track-info dialog, written by showTrackInfo or the lookup callbacks. They
     * are saved in onSaveInstanceState so a recreated activity can show the same dialog again.
     * showingTrackInfo is cleared by the dialog's OK and cancel handlers.
     */
    String trackInfoTitle;
    int trackInfoScrollY;
    boolean showingTrackInfo;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoAlbum;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Whether the options menu keeps its refresh item. It is set when the playlist is expandable
     * and restored from saved state.
     */
    private boolean needRefreshAction;
    private boolean retainingConfig;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Which permission flow is under way and which row it is for. They are kept across the confirm
     * dialog, the system write-settings screen and the permission result. Every exit path resets
     * them to PERMISSION_REQUEST_NONE and NO_PENDING_TRACK.
     */
    private int pendingRequestCode = PERMISSION_REQUEST_NONE;
    private int pendingRingtoneType = NO_PENDING_TRACK;
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private MenuItem refreshMenuItem;

    /**
     * Passed to DefaultTitles.getTitle to build fallback share text when no item text can be
     * built. Starts at -1.
     */
    int currentIndex = -1;

    /**
     * A single Toast is reused, so repeated shuffle or repeat toggles replace the text on screen
     * instead of queuing one toast per tap.
     */
    private Toast toast = null;
    /**
     * Tint colours for the control bar. applyToolbarColors recomputes both from onCreate and
     * onToolbarSwatchReady. applyShuffleIcon and applyRepeatIcon use foregroundColor for an active
     * mode and accentColor for an inactive one.
     */
    private int foregroundColor = -536870913;
    private int accentColor = -536870913;
    private int swatchColor;


    /**
     * Binds the audio service once. bindRequested is set before the call, so a bind still waiting
     * for onServiceConnected is not repeated. Also binds the cache service and registers each
     * receiver only while its field is null; onStop unregisters each receiver and sets its field
     * back to null, which keeps the two methods paired. updatePlayerUi runs at the end and shows
     * the idle state if the service has not connected yet.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev710560.app882923.audio.action.START", null, this,
                    AudioService.class);
            // The audio service is started with this action through BIND_AUTO_CREATE, so binding
            // also creates the service if it is not running.
            intent.putExtra("com.mivorio.dev710560.app882923.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound holds bindService's result, so onStop unbinds only when the bind was
            // accepted.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Covers the five broadcasts that AudioServiceReceiver distinguishes by action string:
        // state change, now-playing text, position, track change and error.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev710560.app882923.broadcast.STATE_CHANGED");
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

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev710560.app882923.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev710560.app882923.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev710560.app882923.Audio456015.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev710560.app882923.Audio456015.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev710560.app882923.Audio456015.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev710560.app882923.Audio456015.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev710560.app882923.Audio456015.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // When this runs before the service connects, the bar shows the "no track" state.
        // onServiceConnected calls updatePlayerUi again once audioService is set.
        updatePlayerUi();
    }

    private boolean serviceBound = false;
    private boolean bindRequested = false;

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private AudioCacheHolder cacheHolder;

    // Interface to connect to the music service
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        // Called when a connection to the service has been established, with
        // the IBinder of the communication channel to the service.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder hands back the service through a reference that can yield null, so every
            // later use below checks audioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlayerUi();
            // The service is paused on this playlist, so the blinking started by updatePlayerUi is
            // stopped and the time view keeps whichever visibility it has.
            if (audioService != null && isPlayingCurrent() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.stop();
                }
            }
            // Reconciles the two playlists. An empty or missing service playlist is replaced by
            // this screen's playlist. If the service already holds the same playlist, this screen
            // adopts the service's instance and gives it to the adapter, so the current index and
            // player state are shared. A different playlist in the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();
                if (playlist == null || playlist.size() == 0) {
                    audioService.setPlaylist(Audio456015.this.playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                } else if (Audio456015.this.playlist.isSamePlaylist(playlist)) {
                    Audio456015.this.playlist = playlist;
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }

                }

                // pendingAutoPlayTrack comes from the launching intent's "AutoPlayTrack" extra.
                // The track is started only when the service is stopped, or paused on another
                // playlist, so a track already running here is not restarted. The request is
                // consumed in both cases.
                if (pendingAutoPlayTrack >= 0) {
                    if (audioService.isStopped()
                            || audioService.isPaused() && !Audio456015.this.playlist.isSamePlaylist(audioService.getPlaylist())) {
                        playTrack(pendingAutoPlayTrack);
                    }
                    pendingAutoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The indicators are redrawn once the service is known, because getShuffleMode and
            // getRepeatMode can fall back to the service's modes.
            applyShuffleIcon(getShuffleMode());
            applyRepeatIcon(getRepeatMode());
        }

        // Called when a connection to the service has been lost.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // mergeCache and setCurrentCache run before startCacheSync. CacheSyncTask does nothing
            // while audioCacheService is null, so this is where a sync first has real data to
            // check.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.mergeCache("audio_cache.dat");
            audioCacheService.setCurrentCache("Audio456015_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheHolder = null;
        }
    };

    /**
     * Each tick flips the elapsed-time view between visible and invisible, so the time blinks. The
     * view stays put when it has not been looked up yet. startTitleBlink starts the blinking, and
     * a pause or onStop stops it.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    private boolean titleVisible;

    /**
     * Created on the UI thread with the activity, so runnables posted from lookup callbacks run on
     * the main thread where dialogs and toasts can be touched.
     */
    private final Handler handler = new Handler();

    /**
     * Polls the service's position once a second. The runnable reposts itself only while the
     * service reports isPlaying, so polling ends by itself on pause or stop without being removed.
     * A position of -1 is shown as 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int position = audioService.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                String time = TimeFormatter.format(position);
                setCurrentTime(time);
            } else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };

    /**
     * SEQUENTIAL draws the shuffle icon in accentColor (inactive) and SHUFFLE tints it with
     * foregroundColor (active). SHUFFLE keeps whatever drawable the view already has. The default
     * branch behaves like SEQUENTIAL and returns early.
     */
    private void applyShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator == null) {
            return;
        }

        int color;

        switch (mode) {
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = accentColor;
                break;

            case SHUFFLE:
                color = foregroundColor;
                break;

            default:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                return;
        }

        shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, reshuffling the local
     * one when turning shuffle on. The service's playlist is reshuffled only when hasSameOrder
     * reports false against the local one, or when there is no local playlist. The name is stored
     * as PLAYLIST_MODE, which loadShufflePref parses back with valueOf.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        Playlist localPlaylist = playlist;
        if (localPlaylist != null) {
            localPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                localPlaylist.shuffle();
            }
        }
        Playlist audioServicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // When the service holds the same object as the local playlist, it was just
                // shuffled above. The hasSameOrder check is what skips a second shuffle in that
                // case.
                boolean shuffle = (localPlaylist != null) ? !audioServicePlaylist.hasSameOrder(localPlaylist) : true;
                if (shuffle) {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        applyShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // The menu paths pass null here, so only taps on the shuffle indicator show a toast.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Final tints: OFF shows the repeat icon in accentColor, ONE_TRACK shows the repeat-one icon
     * in foregroundColor, and ALL_TRACKS shows the repeat icon in foregroundColor. The colour
     * filter set on the shared path after the switch is the one that remains.
     */
    private void applyRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator == null) {
            return;
        }

        int drawableResourceId;
        int colorFilter;

        switch (mode) {
            case OFF:
                drawableResourceId = R.drawable.ic_repeat_black_24dp;
                colorFilter = accentColor;
                break;
            case ONE_TRACK:
                drawableResourceId = R.drawable.ic_repeat_one_black_24dp;
                colorFilter = foregroundColor;
                break;
            case ALL_TRACKS:
                drawableResourceId = R.drawable.ic_repeat_black_24dp;
                repeatIndicator.setImageDrawable(getResources().getDrawable(drawableResourceId));
                repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                colorFilter = foregroundColor;
                break;
            default:
                drawableResourceId = R.drawable.ic_repeat_black_24dp;
                repeatIndicator.setImageDrawable(getResources().getDrawable(drawableResourceId));
                repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                return;
        }

        repeatIndicator.setImageDrawable(getResources().getDrawable(drawableResourceId));
        repeatIndicator.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Pushes the mode to the service and to the local playlist, redraws the indicator, and stores
     * the mode's name as REPEAT_MODE for loadRepeatPref. Toasts only for a non-empty message, so
     * the options-menu calls that pass null stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        applyRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Both buttons share clickListener, which tells them apart by the which argument.
     * cancelListener covers back or an outside touch, so every caller resets its pending state on
     * either path.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Refreshes the control bar from the service. Without a service, or while the service plays
     * another playlist, the seek bar is disabled and zeroed, the title reads "no track", the time
     * blinks and the list is redrawn. Otherwise a prepared player sets the seek bar's maximum to
     * the duration and the times to position and duration, and a playing one starts
     * progressRunnable. The seek listener is installed again on each call, and the play/pause
     * buttons finish the update.
     */
    private void updatePlayerUi() {
        SeekBar seekControl = (SeekBar) findViewById(R.id.seekbar);
        seekBar = seekControl;
        if (seekControl == null) {
            return;
        }
        if (audioService == null || !isPlayingCurrent()) {
            seekControl.setEnabled(false);
            seekControl.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            startTitleBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        seekControl.setEnabled(true);

        if (audioService.isPrepared()) {
            seekControl.setMax(audioService.getDuration());
            // The title is replaced with the service's now-playing text only when nothing has been
            // shown yet or the "no track" placeholder is showing. A status or error text set by a
            // broadcast therefore stays.
            if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                final String title = audioService.getNowPlayingText();
                setTrackTitle(title);
            }
            int position = audioService.getCurrentPosition();
            if (position != -1) {
                seekControl.setProgress(position);
                String time = TimeFormatter.format(position);
                setCurrentTime(time);
            } else {
                seekControl.setProgress(0);
                setCurrentTime("0:00");
            }
            final int duration = audioService.getDuration();
            // A duration of -1 is shown as 0:00, just like a position of -1.
            String time = (duration != -1) ? TimeFormatter.format(duration) : "0:00";
            setTotalTime(time);

            if (audioService.isPlaying()) {
                seekControl.postDelayed(progressRunnable, 1000);
            }
        } else {
            // Not prepared yet: the bar is enabled but sits at zero, with its maximum unchanged
            // until the service is prepared.
            seekControl.setProgress(0);
        }

        // Programmatic setProgress calls from progressRunnable or the receiver arrive with
        // fromUser false and are ignored, so they never cause a seek back into the service. A drag
        // seeks only while this playlist is the one playing, but the time label follows the thumb
        // either way.
        seekControl.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser) {
                    return;
                }
                if (audioService == null) {
                    return;
                }
                if (isPlayingCurrent()) {
                    audioService.seekTo(progress);
                }
                String time = TimeFormatter.format(progress);
                setCurrentTime(time);
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Null or empty messages are ignored. The Toast is created once with empty text, and then only
     * its text is changed before each show.
     */
    private void showToast(String message) {
        if (message == null || message.length() <= 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * The shuffle and repeat preferences live in this named file. The list-scroll state goes to
     * the activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "com.mivorio.dev710560.app882923.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored repeat mode. The playlist, service and OFF fallbacks apply only when
     * getPrefs yields null. Because the stored default is OFF, a fresh install reads OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatPref();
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
     * Same order as getRepeatMode: the stored shuffle mode first, falling back to the playlist's,
     * then the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShufflePref();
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
     * Parses the stored name with valueOf, using OFF's name as the default. A stored string that
     * names no RepeatMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatPref() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ?
                Playlist.RepeatMode.valueOf(
                        prefs.getString("REPEAT_MODE",
                                Playlist.RepeatMode.OFF.name())) :
                null;
    }

    /**
     * Parses PLAYLIST_MODE with valueOf, defaulting to SEQUENTIAL. As with the repeat mode, an
     * unknown stored name throws IllegalArgumentException.
     */
    private Playlist.ShuffleMode loadShufflePref() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ?
                Playlist.ShuffleMode.valueOf(
                        prefs.getString("PLAYLIST_MODE",
                                Playlist.ShuffleMode.SEQUENTIAL.name())) :
                null;
    }

    /**
     * Looks the view up on first use and silently does nothing when the layout has no total-time
     * view.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView == null) {
            return;
        }
        totalTimeView.setText(time);
    }

    /**
     * Chooses the control colours and tints the bar. A primaryColor of -1 means "none given": the
     * text colour of the toolbar theme is used instead, and foregroundColor keeps its previous
     * value if that theme attribute is absent. accentColor starts equal to foregroundColor and is
     * replaced by the theme's secondary text colour when the theme resolves. Buttons, title and
     * times take foregroundColor, while the shuffle and repeat indicators take accentColor.
     */
    private void applyToolbarColors(int primaryColor) {
        if (primaryColor == -1) {
            int themeResourceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResourceId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeResourceId));
                foregroundColor = primaryColor;
            }
        } else {
            foregroundColor = primaryColor;
        }

        accentColor = foregroundColor;
        int themeResourceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResourceId != 0) {
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeResourceId), foregroundColor);
        }
        ImageView imageView;

        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(foregroundColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(foregroundColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(foregroundColor);
        }
    }

    /**
     * The requested state is ANDed with isPlayingCurrent, so while the service plays another
     * playlist this screen still shows Play. Exactly one of the two buttons is visible whenever
     * both views exist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingCurrent();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches taps on the control bar by view id. Play, pause and stop turn into service
     * intents. Prev and next go to the service only while it plays this playlist, and shuffle and
     * repeat cycle their modes.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int viewId = view.getId();
        // Play first hands this screen's playlist to the service, so the button always plays this
        // list from its current index (0 without a playlist). It resets the service's retry count
        // before starting it with the play action.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev710560.app882923.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev710560.app882923.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
                return;
            }
            return;
        }

        if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
            return;
        }

        if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            return;
        }

        // While the service plays this playlist, the service moves to the previous track.
        // Otherwise only the local playlist's current index moves back and the list redraws to
        // show the new selection, with nothing played.
        if (viewId == R.id.prev) {
            if (isPlayingCurrent()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }

        // Mirrors prev: the service advances when it plays this playlist, otherwise the local
        // playlist advances with reason MANUAL and the list redraws.
        if (viewId == R.id.next) {
            if (isPlayingCurrent()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }

        // Toggles between the two modes. Any mode other than SEQUENTIAL switches back to
        // SEQUENTIAL.
        if (viewId == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                String toastMessage = getString(R.string.audio_shuffle_is_on);
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, toastMessage);
            } else {
                String toastMessage = getString(R.string.audio_shuffle_is_off);
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, toastMessage);
            }
            return;
        }

        // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast naming the new mode.
        if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
            return;
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so updatePlayerUi and
     * onSaveInstanceState still see the latest text.
     */
    private void setTrackTitle(String status) {
        statusText = status;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView == null) {
            return;
        }
        titleView.setText(status);
    }

    /**
     * True only when bound and the service's playlist is the same playlist as this screen's. Most
     * control actions and every AudioServiceReceiver broadcast are gated on it.
     */
    private boolean isPlayingCurrent() {
        return (audioService != null) &&
                (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView == null) {
            return;
        }
        currentTimeView.setText(time);
    }

    /**
     * Selects the index locally, then looks the item up through the adapter and returns when it is
     * missing. It then hands the playlist to the service, clears the retry and auto-resume state,
     * and starts playback of that index. Without a service only the local index changes. titleView
     * is cleared so the next title update looks the view up again.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(index);
        }
        if (audioItem == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev710560.app882923.extra.TRACK_INDEX", index);

            startService(intent);

            titleView = null;

            // If the connection is gone, the same play intent is used to bind again so
            // onServiceConnected refreshes the bar. Otherwise the bar is refreshed right away.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored. Any other position
     * plays that row.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Every entry's item id is the row position, so onContextItemSelected reads the row from
     * getItemId and the action from the group id. An invalid position adds nothing at all. A row
     * whose item is null gets only the generic header plus the ringtone, sound and share entries
     * that are enabled.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(CMENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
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
                // The row counts as on the player when the service holds this playlist and this
                // row is its current index.
                boolean onPlayer = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                if (onPlayer) {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                }
                // Reset position is offered when the row is on the player, or when a bound cache
                // service can clear its stored progress.
                if (onPlayer || audioCacheService != null) {
                    menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
                }
            }
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Each of these entries depends on a flag: ringtone, notification and alarm start false,
        // and share starts true. The ringtone entry also needs a device with telephony.
        if (ringtoneAllowed && hasTelephony()) {
            menu.add(CMENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(CMENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(CMENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(CMENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio456015_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * The ringtone, notification and alarm request codes double as their context-menu group ids
     * below, so one number identifies the choice through the menu, the permission request and
     * onRequestPermissionsResult.
     */
    private final static int PERMISSION_REQUEST_NONE = -1;
    private final static int PERMISSION_REQUEST_RINGTONE = 1;
    private final static int PERMISSION_REQUEST_NOTIFICATION = 2;
    private final static int PERMISSION_REQUEST_ALARM = 3;

    /**
     * Row indices are never negative, so -1 marks "no row waiting for a permission".
     */
    private final static int NO_PENDING_TRACK = -1;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private final static int PERMISSION_CHANGE_WRITE_SETTINGS = 50;

    private static final int CMENU_GROUP_RINGTONE = PERMISSION_REQUEST_RINGTONE;
    private static final int CMENU_GROUP_NOTIFICATION = PERMISSION_REQUEST_NOTIFICATION;
    private static final int CMENU_GROUP_ALARM = PERMISSION_REQUEST_ALARM;
    /**
     * Share and track info use groups 4 and 6. The cache and player actions use 11 to 19, so none
     * of them collide with the permission-backed groups 1 to 3.
     */
    private static final int CMENU_GROUP_SHARE = 4;
    private static final int CMENU_GROUP_TRACK_INFO = 6;

    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

    private boolean shareAllowed = true;
    private boolean shareInMenu = true;

    /**
     * Dispatches on the group id, and the item id carries the row position; an id of -1 goes to
     * the base class. Handled groups return true even when the action was skipped, for example for
     * lack of a playlist, so the menu event is still consumed.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem audioItem = null;
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Remembers the item and shows the progress dialog. onPrepareDialog then picks the
            // lookup task that fits the item.
            case CMENU_GROUP_TRACK_INFO:
                if (playlist == null) {
                    break;
                }
                audioItem = playlist.getItem(itemId);
                if (audioItem == null) {
                    break;
                }
                gettingTrackInfoItem = audioItem;
                showDialog(DIALOG_GETTING_TRACK_INFO);
                break;

            // With write-settings access (always granted before Android M), the flow goes on to
            // the storage permission. Otherwise the user is first asked to grant it, and
            // onActivityResult resumes from the stored pending values. The row position travels in
            // the second argument.
            case CMENU_GROUP_RINGTONE:
                if (!ringtoneAllowed) {
                    break;
                }
                if (canWriteSettings()) {
                    requestStoragePermission(PERMISSION_REQUEST_RINGTONE, itemId);
                } else {
                    requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, itemId);
                }
                break;

            case CMENU_GROUP_NOTIFICATION:
                if (!notificationAllowed) {
                    break;
                }
                if (canWriteSettings()) {
                    requestStoragePermission(PERMISSION_REQUEST_NOTIFICATION, itemId);
                } else {
                    requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, itemId);
                }
                break;

            case CMENU_GROUP_ALARM:
                if (!alarmAllowed) {
                    break;
                }
                if (canWriteSettings()) {
                    requestStoragePermission(PERMISSION_REQUEST_ALARM, itemId);
                } else {
                    requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, itemId);
                }
                break;

            case CMENU_GROUP_SHARE: {
                if (!shareAllowed) {
                    break;
                }
                Intent intent = null;
                audioItem = null;

                if (playlist != null) {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // An empty built text falls back to "listening to" plus a default title,
                        // so the share sheet always gets non-empty text.
                        String text = buildNowPlayingText(audioItem);
                        if (text.length() == 0) {
                            String title = DefaultTitles.getTitle(this, currentIndex);
                            text = getString(R.string.listening_to, title);
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (intent != null) {
                    startActivity(intent);
                }
                break;
            }

            // download the track and play it once downloaded
            case 11: {
                // Live streams and non-downloadable items are skipped, matching the conditions
                // under which the menu entry is added.
                if (playlist == null) {
                    break;
                }
                audioItem = playlist.getItem(itemId);
                if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
                    break;
                }
                // Separate request codes from IdGenerator keep this PendingIntent and the loader's
                // apart from earlier ones. PendingIntents that match on request code and intent
                // would otherwise be reused with their old extras when flags are 0.
                int requestCode = IdGenerator.next();
                Playlist currentPlaylist = playlist;
                String title = audioItem.title;
                // The play intent carries everything given to the service to find the track: row
                // index, player type, playlist id, playlist-manager key prefix, optional title,
                // and a PendingIntent that loads the playlist file.
                Intent playIntent = new Intent("com.mivorio.dev710560.app882923.audio.action.PLAY",
                        null, this, AudioService.class);
                playIntent.putExtra("com.mivorio.dev710560.app882923.extra.TRACK_INDEX", itemId);
                playIntent.putExtra("com.mivorio.dev710560.app882923.extra.PLAYER_TYPE", 0);
                if (currentPlaylist != null) {
                    playIntent.putExtra("com.mivorio.dev710560.app882923.extra.PLAYLIST_ID", currentPlaylist.id);
                }
                playIntent.putExtra("com.mivorio.dev710560.app882923.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio456015_PlaylistManager.getKeyPrefix());
                if (title != null && !title.isEmpty()) {
                    playIntent.putExtra("com.mivorio.dev710560.app882923.extra.TITLE", title);
                }
                Intent loadIntent = Audio456015_PlaylistManager.createLoadIntent(this, "Audio456015_playlist.json");
                playIntent.putExtra("com.mivorio.dev710560.app882923.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                if (playPendingIntent == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    break;
                }
                // A bound cache service is called directly. Otherwise a DOWNLOAD intent with
                // AUTOPLAY set and the same PendingIntent starts the cache service.
                if (audioCacheService != null) {
                    audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                } else {
                    Intent downloadIntent = new Intent("com.mivorio.dev710560.app882923.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev710560.app882923.extra.FROM_URI", audioItem.uri);
                    downloadIntent.putExtra("com.mivorio.dev710560.app882923.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.mivorio.dev710560.app882923.extra.AUTOPLAY_INTENT", playPendingIntent);
                    startService(downloadIntent);
                }
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // download the track
            case 12: {
                // Plain download: the same item checks as case 11, then either a direct call or a
                // DOWNLOAD intent with AUTOPLAY false.
                if (playlist == null) {
                    break;
                }
                audioItem = playlist.getItem(itemId);
                if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
                    break;
                }
                if (audioCacheService == null) {
                    Intent downloadIntent = new Intent("com.mivorio.dev710560.app882923.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev710560.app882923.extra.FROM_URI", audioItem.uri);
                    downloadIntent.putExtra("com.mivorio.dev710560.app882923.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                } else {
                    audioCacheService.download(audioItem.uri);
                }
                break;
            }

            // Cancelling needs a bound cache service. Unlike download and delete, there is no
            // intent fallback.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Both groups play the row through playTrack.
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pauses only if the service is still on this playlist and row when the item is
            // chosen. The service may have moved on since the menu was built, in which case
            // nothing is sent.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // For the row on the player, seeks the service to 0 and clears the cache's stored
            // progress. For any other row, only the stored progress is cleared, and only with a
            // bound cache service. The list is redrawn only when one of these happened.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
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

            // delete the downloaded file
            case 19: {
                // Deletes the cached file through the bound service, or through a DELETE intent to
                // the cache service when not bound.
                if (playlist == null) {
                    break;
                }
                audioItem = playlist.getItem(itemId);
                if (audioItem == null) {
                    break;
                }
                if (audioCacheService == null) {
                    Intent deleteIntent = new Intent("com.mivorio.dev710560.app882923.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev710560.app882923.extra.FROM_URI", audioItem.uri);
                    startService(deleteIntent);
                } else {
                    audioCacheService.deleteCachedFile(audioItem.uri);
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Records the pending choice, then asks for confirmation. OK opens the system write-settings
     * screen for this package with request code 50, and onActivityResult picks up from there.
     * Cancel and negative both clear the pending state, so a later result does nothing.
     */
    private void requestWriteSettingsPermission(final int requestType, final int ringtoneType) {
        pendingRequestCode = requestType;
        pendingRingtoneType = ringtoneType;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev710560.app882923"));
                                startActivityForResult(intent, PERMISSION_CHANGE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = PERMISSION_REQUEST_NONE;
                                pendingRingtoneType = NO_PENDING_TRACK;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        pendingRequestCode = PERMISSION_REQUEST_NONE;
                        pendingRingtoneType = NO_PENDING_TRACK;
                    }
                });
    }

    /**
     * Records the pending choice. Without the storage permission, it shows a rationale dialog or
     * requests the permission directly, using requestType as the request code so
     * onRequestPermissionsResult can switch on the same constant. With the permission already
     * granted, it acts at once and clears the pending state. Example: ringtone for row 3 with the
     * permission held calls setAsRingtone(3, TYPE_RINGTONE).
     */
    private void requestStoragePermission(final int requestType, final int ringtoneType) {
        pendingRequestCode = requestType;
        pendingRingtoneType = ringtoneType;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldShowRationale) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored pendingRequestCode, which equals
                                        // requestType, because the dialog's listener runs later.
                                        ActivityCompat.requestPermissions(Audio456015.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = PERMISSION_REQUEST_NONE;
                                        pendingRingtoneType = NO_PENDING_TRACK;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface arg0) {
                                pendingRequestCode = PERMISSION_REQUEST_NONE;
                                pendingRingtoneType = NO_PENDING_TRACK;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            switch (requestType) {
                case PERMISSION_REQUEST_RINGTONE:
                    setAsRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSION_REQUEST_NOTIFICATION:
                    setAsRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_REQUEST_ALARM:
                    setAsRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingRequestCode = PERMISSION_REQUEST_NONE;
            pendingRingtoneType = NO_PENDING_TRACK;
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream, and a ringtone is only set on a device with telephony. Each
     * failure shows a toast and returns. Otherwise SetRingtoneService receives the item, the
     * playlist folder and the type, and reports back through the broadcasts SetRingtoneReceiver is
     * registered for.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            String typeName = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = null;
        if (playlist.isValidIndex(trackIndex)) {
            audioItem = playlist.getItem(trackIndex);
        }
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev710560.app882923.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.mivorio.dev710560.app882923.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev710560.app882923.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Maps the RingtoneManager type to its display label. For example TYPE_ALARM gives the
     * alarm_sound string. Any other value throws IllegalArgumentException, so callers pass only
     * the three types used in this class.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resourceId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(resourceId);
    }

    /**
     * Before Android M the write-settings permission is granted at install, so the check always
     * passes there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) :
                true;
    }

    /**
     * Reports false only when a TelephonyManager exists and says PHONE_TYPE_NONE. A missing
     * manager counts as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null) ||
                (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        boolean mounted = Environment.MEDIA_MOUNTED.equals(state);
        return mounted;
    }

    /**
     * The info dialog's view is inflated once into trackInfoView, which onPrepareDialog fills and
     * onSaveInstanceState reads its scroll from. OK and cancel clear showingTrackInfo, so a
     * dismissed dialog is not filled again later. Cancelling the progress dialog cancels the
     * running task, clears the lookup state and removes the dialog, so the next request builds a
     * fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs on every showDialog call. For the info dialog it fills each section from the trackInfo*
     * fields. For the progress dialog it starts the lookup that fits the item, so showing that
     * dialog is what starts a fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        final AudioItem item;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Nothing is filled unless a result is meant to be showing and the view has been
                // inflated.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                        textView.setText(getString(R.string.track_has_no_title));
                    } else {
                        textView.setText(trackInfoTitle);
                    }
                }

                View field;
                TextView valueView;

                // Each optional section has a heading, a divider line and a text view. All three
                // are shown with the text when the value is non-empty, and hidden (GONE) together
                // otherwise, so empty fields leave no gap.
                field = trackInfoView.findViewById(R.id.artist_heading);
                View valueView2 = trackInfoView.findViewById(R.id.artist_line);
                valueView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (field != null) {
                        field.setVisibility(View.VISIBLE);
                    }
                    if (valueView2 != null) {
                        valueView2.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null) {
                        valueView.setText(trackInfoArtist);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (field != null) {
                        field.setVisibility(View.GONE);
                    }
                    if (valueView2 != null) {
                        valueView2.setVisibility(View.GONE);
                    }
                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                }

                field = trackInfoView.findViewById(R.id.album_heading);
                View valueView3 = trackInfoView.findViewById(R.id.album_line);
                valueView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (field != null) {
                        field.setVisibility(View.VISIBLE);
                    }
                    if (valueView3 != null) {
                        valueView3.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null) {
                        valueView.setText(trackInfoAlbum);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (field != null) {
                        field.setVisibility(View.GONE);
                    }
                    if (valueView3 != null) {
                        valueView3.setVisibility(View.GONE);
                    }
                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                }

                field = trackInfoView.findViewById(R.id.year_heading);
                View valueView4 = trackInfoView.findViewById(R.id.year_line);
                valueView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (field != null) {
                        field.setVisibility(View.VISIBLE);
                    }
                    if (valueView4 != null) {
                        valueView4.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null) {
                        valueView.setText(trackInfoYear);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (field != null) {
                        field.setVisibility(View.GONE);
                    }
                    if (valueView4 != null) {
                        valueView4.setVisibility(View.GONE);
                    }
                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                }

                field = trackInfoView.findViewById(R.id.shoutcast_heading);
                View valueView5 = trackInfoView.findViewById(R.id.shoutcast_line);
                valueView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (field != null) {
                        field.setVisibility(View.VISIBLE);
                    }
                    if (valueView5 != null) {
                        valueView5.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null) {
                        valueView.setText(trackInfoShoutcast);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (field != null) {
                        field.setVisibility(View.GONE);
                    }
                    if (valueView5 != null) {
                        valueView5.setVisibility(View.GONE);
                    }
                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                }

                field = trackInfoView.findViewById(R.id.description_heading);
                View valueView6 = trackInfoView.findViewById(R.id.description_line);
                valueView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (field != null) {
                        field.setVisibility(View.VISIBLE);
                    }
                    if (valueView6 != null) {
                        valueView6.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null) {
                        valueView.setText(trackInfoDescription);
                        valueView.setVisibility(View.VISIBLE);

                        // restore the scroll position of the description
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // Posting defers scrollTo until the view has been laid out with the new
                        // description, so the saved offset can be reached instead of being clamped
                        // to an empty view.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (field != null) {
                        field.setVisibility(View.GONE);
                    }
                    if (valueView6 != null) {
                        valueView6.setVisibility(View.GONE);
                    }
                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                item = gettingTrackInfoItem;
                // With no item to look up, the dialog is removed and the failure reported. The
                // removal is posted so it runs after showDialog has finished preparing.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Audio456015_TrackInfoFailed(this));
                    }
                    break;
                }
                // Live streams fetch metadata only when the url differs from lastHtml. Otherwise
                // only the title and description are shown.
                if (item.type.isLiveStream()) {
                    // The stream's uri is the MetadataTask argument. Its callback is built from
                    // this activity and the item.
                    if (isNewHtml(item.uri)) {
                        gettingTrackInfoItem = item;
                        MetadataTask metadataTask = new MetadataTask(new Audio456015_StreamInfoCallback(this, item));
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    } else if (handler != null) {
                        handler.post(new Audio456015_ShowBasicTrackInfo(this, item));
                    }
                } else {
                    // Files and assets use TrackInfoCallback with either an asset or a uri based
                    // task. trackInfoTask keeps the task so cancel and onDestroy can stop it.
                    gettingTrackInfoItem = item;
                    TrackInfoCallback callback = new Audio456015_TrackInfoCallback(this, item);

                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        trackInfoTask = assetInfoTask;
                        try {
                            // Asset paths are prefixed with the playlist folder when it is
                            // non-empty. For example folder "music" and uri "a.mp3" open
                            // "music/a.mp3".
                            String fileName = item.uri;
                            String audioFolder = (playlist != null) ? playlist.folder : null;
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                fileName = audioFolder + "/" + fileName;
                            }
                            // openFd throws IOException when the asset cannot be opened. The
                            // handler clears the lookup state, posts a toast naming the track when
                            // it has a title, and removes the progress dialog.
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                        } catch (IOException ioxe) {
                            ioxe.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        String title = item.title;
                                        String message;
                                        if (title == null || title.length() <= 0) {
                                            message = getString(R.string.download_track_info_error);
                                        } else {
                                            message = getString(
                                                    R.string.download_track_info_error_specific,
                                                    title);
                                        }
                                        Toast.makeText(Audio456015.this, message, Toast.LENGTH_LONG).show();
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                });
                            }
                            return;
                        }
                    } else {
                        // Non-asset items are looked up by uri in a background ItemInfoTask, which
                        // reports through the same callback.
                        ItemInfoTask itemInfoTask = new ItemInfoTask(callback);
                        trackInfoTask = itemInfoTask;
                        itemInfoTask.execute(new String[]{item.uri});
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * A null url counts as not new, so such a stream goes to the basic-info path. The same url as
     * lastHtml is also not new.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastHtml);
    }

    /**
     * Clears the lookup state at once, then posts the dialog work to the UI thread. With a result
     * other than null or the DownloadResult.empty() instance, the song title is added after a
     * blank line and the stream block is built. Without one, only the item title shows and the
     * stream section is hidden. Artist, album and year are emptied so those sections hide, and the
     * scroll is reset before showDialog triggers onPrepareDialog.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcastInfo;
                    // Compares with DownloadResult.empty() by identity.
                    if (result != null && result != DownloadResult.empty()) {
                        String eol = System.getProperty("line.separator");
                        String description = result.getSongTitle();
                        // An empty song title leaves just the item title, so no blank lines are
                        // added.
                        if (description.length() > 0) {
                            trackInfoTitle = item.title + eol + eol + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines joined by the platform line separator: online or offline
                        // (status other than 0 means online), current and unique listeners, peak
                        // listeners, maximum listeners and bitrate.
                        shoutcastInfo = getString(
                                (result.status != 0) ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) + eol +
                                getString(
                                        R.string.metadata_current_listeners,
                                        result.currentListeners,
                                        result.uniqueListeners) + eol +
                                getString(
                                        R.string.metadata_peak_listeners,
                                        result.peakListeners) + eol +
                                getString(
                                        R.string.metadata_max_listeners,
                                        result.maxListeners) + eol +
                                getString(
                                        R.string.metadata_bitrate,
                                        result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastInfo = "";

                    }
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * The track-info helpers' hooks. Clear: the lookup is over, so onSaveInstanceState no longer
     * records one in progress.
     */
    void clearPlayInfo() {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
    }

    /** The info dialog opens at its top, also when it is still built from an earlier track. */
    void populateTrackInfo() {
        trackInfoScrollY = 0;
        View scrollView = trackInfoView != null ? trackInfoView.findViewById(R.id.scrollview) : null;
        if (scrollView != null) {
            scrollView.scrollTo(0, 0);
        }
    }

    /** What the screen does before it shows the info dialog: the progress dialog goes. */
    void updateInfoUi() {
        removeDialog(DIALOG_GETTING_TRACK_INFO);
    }

    /**
     * Pins the share item to the action bar when shareInMenu is set, and removes it otherwise. The
     * refresh item stays only when needRefreshAction is set. A refresh requested before the menu
     * existed (progressWhenReady) is shown as soon as the item is created. Finishes through the
     * base class's inflater-taking overload.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareInMenu) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Loads the ad into the content layout after the base class's delayed-load handling.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running lookup and drops the service reference before the base teardown. Callbacks
     * that arrive later then find no task and no service.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * The shuffle entries return false after acting, so the base handler also runs for them. The
     * repeat entries change the mode only with a playlist and otherwise fall through to the base
     * handler. Any id not listed here is left to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            // Prefers the service's text when it is prepared: "listening to" plus the now-playing
            // text unless that is the "no track" placeholder, then the uri of a remote item after
            // a space. Without a prepared service, the local current item is described. Empty text
            // falls back to a default title.
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem tmpItem = audioService.getCurrentItem();
                    if (tmpItem != null && tmpItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += tmpItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    String title = DefaultTitles.getTitle(this, currentIndex);
                    text = getString(R.string.listening_to, title);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // Saves the scroll position before the playlist is rebuilt, so restoreListIndex can
            // return to it when the expanded list arrives.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Marks the submenu entries that match the current modes. Any repeat mode other than ONE_TRACK
     * or ALL_TRACKS checks the "off" entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int itemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                MenuItem subItem = subMenu.findItem(itemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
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
                MenuItem subItem = subMenu.findItem(itemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Stores the list scroll and the player state each time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListState();

        retainingConfig = false;
    }

    /**
     * The request code is the constant that requestStoragePermission passed in. Only the first
     * result is checked, since one permission was requested. The pending state is cleared in every
     * case, including a denial or an empty results array.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSION_REQUEST_NOTIFICATION:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSION_REQUEST_ALARM:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, results);
                break;
        }
        pendingRequestCode = PERMISSION_REQUEST_NONE;
        pendingRingtoneType = NO_PENDING_TRACK;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the lookup and dialog state that onCreate reads back. The dialog's scroll offset is
     * read from the live view only while the info dialog is showing; otherwise the field's last
     * value is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (gettingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View infoView = trackInfoView.findViewById(R.id.scrollview);
            if (infoView != null) {
                trackInfoScrollY = infoView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * For an expandable playlist, re-reads the playlist manager's status on return. EXPANDED
     * expands again, and SAVED loads the file with a maximum age of 86,400,000 ms (one day).
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.onRestart();
            final PlaylistStatus status = Audio456015_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that a configuration change is retaining state. onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Undoes onStart. It stops the blinking and leaves the time visible, may save the playlist,
     * cancels the cache sync, unbinds, and unregisters the receivers. The save happens before
     * unbinding and is skipped while the manager is already saving or expanding.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }

        if (playlistExpandable && Audio456015_PlaylistManager.isSavingOrExpanding(this) == false) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds also when a bind is requested but not yet connected, which drops the pending
        // connection; both flags are reset so onStart binds afresh.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so they are looked up again on the next start.
        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * Reacts to the playlist manager. LOADED adopts the manager's playlist and saves it again.
     * NOT_LOADED falls back to expanding from resources. EXPANDED adopts the result without saving
     * here, since expandPlaylist already asked the manager to save after expanding, and hides the
     * refresh progress. ERROR hides the progress only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev710560.app882923.Audio456015.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed from the old playlist before it is replaced. A service with no
                // playlist, or one playing the previous version of this list, is then given the
                // new one.
                final boolean samePlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes are read before the swap, so the new playlist takes the modes
                // currently in effect rather than whatever it was built with.
                final Playlist.RepeatMode mode = getRepeatMode();
                final Playlist.ShuffleMode shuffle = getShuffleMode();
                final Playlist newPlaylist = Audio456015_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshList();
                    applyShuffleIcon(getShuffleMode());
                    applyRepeatIcon(getRepeatMode());
                    savePlaylist();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updatePlayerUi();
                    if (audioService != null && isPlayingCurrent() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.stop();
                        }
                    }
                }
            } else if ("com.mivorio.dev710560.app882923.Audio456015.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev710560.app882923.Audio456015.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean samePlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode mode = getRepeatMode();
                final Playlist.ShuffleMode shuffle = getShuffleMode();
                final Playlist newPlaylist = Audio456015_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshList();
                    applyShuffleIcon(getShuffleMode());
                    applyRepeatIcon(getRepeatMode());

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev710560.app882923.Audio456015.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.mivorio.dev710560.app882923.PlaylistManager.extra.STATUS");
                if (status == null) {
                    return;
                }
                // valueOf throws for a status name that is not a PlaylistStatus constant.
                PlaylistStatus value = PlaylistStatus.valueOf(status);
                switch (value) {
                    case ERROR_EXPANDING:
                        hideRefreshAction();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    // Hands the given playlist to the audio service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a playlist.
        if (audioService == null || newPlaylist == null) {
            return;
        }
        final Playlist audioServicePlaylist = audioService.getPlaylist();
        if (audioServicePlaylist != null) {
            Playlist.prepareComparison();
            // Callers assign the new playlist to the field before calling, so this compares the
            // service's playlist with the new one. A service playing a different playlist keeps
            // it, and the method returns without handing anything over.
            if (!audioServicePlaylist.equals(playlist)) {
                if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
                    return;
                }
                // The service's stored index is trusted only if it still points at the item the
                // service is playing. Otherwise that item is found in the new list, first by
                // equality and then by uri. Example: the service plays what is row 4 in its old
                // copy, and the new list has it at row 2, so the new list's index becomes 2.
                int currentIndex = audioServicePlaylist.getCurrentIndex();
                if (currentIndex == -1 ||
                        !AudioItem.areSame(audioServicePlaylist.getItem(currentIndex),
                                audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        currentIndex = newPlaylist.indexOf(currentItem);
                        if (currentIndex == -1) {
                            currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                        }
                    } else {
                        currentIndex = -1;
                    }
                }
                if (newPlaylist.isValidIndex(currentIndex)) {
                    newPlaylist.setCurrentIndex(currentIndex);
                }
            }
            // The player state is copied so the new playlist's rows show the service's current
            // state.
            newPlaylist.playerState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.retryCount = 0;
    }

    private boolean playlistExpandable;

    /**
     * Asks the playlist manager to load the saved playlist file, passing a maximum age in
     * milliseconds. onCreate passes one day normally and 0 when a dialog was showing or a lookup
     * was in progress. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        final Intent intent = new Intent(
                "com.mivorio.dev710560.app882923.Audio456015.PlaylistManager.action.LOAD",
                null,
                this,
                Audio456015_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app882923.PlaylistManager.extra.FILENAME", "Audio456015_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app882923.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The write-settings screen's result code is not used; canWriteSettings is checked again
        // instead. If access was granted and a choice is pending, the flow continues to the
        // storage permission. Otherwise the pending state is cleared.
        if (requestCode == PERMISSION_CHANGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != PERMISSION_REQUEST_NONE &&
                        pendingRingtoneType != NO_PENDING_TRACK) {
                    requestStoragePermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = PERMISSION_REQUEST_NONE;
                pendingRingtoneType = NO_PENDING_TRACK;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Set when track 0 should start once both the playlist and the service are ready. onCreate
     * clears it.
     */
    private boolean autoPlayPending;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Wires the screen in order: the broadcast manager, the toolbar title, the inflated control
     * bar and its click listeners, and the list. It then restores saved dialog and refresh state,
     * reads the auto-play request, and chooses the playlist source, before setting volume keys,
     * the ad and the colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio456015_activity_title);

        // With NO_ID the inflated layout keeps the root id given in its own layout, which
        // onToolbarSwatchReady looks up to colour the bar.
        ViewStub pcStub = (ViewStub) findViewById(R.id.music_controls);
        if (pcStub != null) {
            pcStub.setLayoutResource(R.layout.music_controls);
            pcStub.setInflatedId(View.NO_ID);
            View stubView = pcStub.inflate();
            if (stubView == null) {
                pcStub.setVisibility(View.GONE);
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
        ImageButton playerControl = (ImageButton) findViewById(R.id.prev);
        if (playerControl != null) {
            playerControl.setOnClickListener(this);
        }
        playerControl = (ImageButton) findViewById(R.id.next);
        if (playerControl != null) {
            playerControl.setOnClickListener(this);
        }
        playerControl = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (playerControl != null) {
            playerControl.setOnClickListener(this);
        }
        playerControl = (ImageButton) findViewById(R.id.indicator_repeat);
        if (playerControl != null) {
            playerControl.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);


        // delayLoad is set when the info dialog was showing or a lookup was in progress. It makes
        // loadPlaylist use a maximum age of 0 instead of one day.
        boolean delayLoad;
        if (savedInstanceState != null) {
            delayLoad = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = delayLoad;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                delayLoad = true;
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
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            delayLoad = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The auto-play request is read only on a fresh start, so recreating the activity does
            // not start the track again.
            pendingAutoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // While the manager is idle, an expandable playlist is loaded through it and the refresh
        // item is enabled. Otherwise the playlist is built here from the four resource arrays.
        // While the manager is busy, expandability is recomputed only on a fresh start (restored
        // state covers the rest), and refresh progress shows while it expands.
        if (!Audio456015_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio456015_track_types,
                    R.array.Audio456015_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist((!showingTrackInfo && !delayLoad) ?
                        86400000L :
                        0L);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.name = "Audio456015/playlist_9";
                Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(this,
                        R.array.Audio456015_track_files,
                        R.array.Audio456015_track_titles,
                        R.array.Audio456015_track_descriptions,
                        R.array.Audio456015_track_types);
                // Built directly with the stored modes and this class's name as id, then given to
                // the adapter through refreshList.
                resourceExpander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();

                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio456015_track_types,
                        R.array.Audio456015_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio456015_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null) {
            displayRotation = d.getRotation();
        }

        // -1 asks applyToolbarColors to take its colours from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * A title colour of -1 means none was supplied, and the control bar keeps its background. The
     * toolbar colour is then passed on for the control tints, where -1 again means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int titleTextColor, int toolbarColor) {
        if (titleTextColor != -1) {
            swatchColor = titleTextColor;
            LinearLayout controlBar = (LinearLayout) findViewById(R.id.music_controls);
            if (controlBar != null) {
                controlBar.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarColors(toolbarColor);
    }

    private int displayRotation = -1;

    private int pendingAutoPlayTrack = -1;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist. It then restores
     * the scroll position and starts a cache sync. Once playlist and service both exist, it
     * handles a pending auto-play: the track plays when the service is preparing, or paused on
     * another playlist. The auto-play request is consumed either way.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter.ContextMenuListener listener = this;
            recyclerView.setAdapter(new PlaylistAdapter(this, this, listener, playlist,
                    R.layout.audio_list_row_audio456015));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListIndex();
        startCacheSync();
        final boolean isPlaying;

        if (playlist == null || audioService == null) {
            return;
        }
        if (pendingAutoPlayTrack >= 0) {
            final boolean isPlayingEntry = playlist.isSamePlaylist(audioService.getPlaylist());
            isPlaying = audioService.isPreparing() || (audioService.isPaused() && !isPlayingEntry);
            if (isPlaying) {
                playTrack(pendingAutoPlayTrack);
            }
            pendingAutoPlayTrack = -1;
        } else {
            if (!autoPlayPending) {
                return;
            }
            final boolean isPlayingEntry = playlist.isSamePlaylist(audioService.getPlaylist());
            isPlaying = audioService.isPreparing() || (audioService.isPaused() && !isPlayingEntry);
            if (isPlaying) {
                playTrack(0);
            }
        }
        autoPlayPending = false;
    }

    /**
     * Asks the playlist manager to expand from the resource arrays and to save the result to the
     * playlist file. Before that it gives the manager a freshly built playlist with this class's
     * name as id and the current modes. The result returns as PLAYLIST_EXPANDED or ERROR, and the
     * refresh progress is shown until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev710560.app882923.Audio456015.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio456015_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.name = "Audio456015/playlist_9";
        playlistExpander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.id = getClass().getName();
        Audio456015_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        intent.putExtra("com.mivorio.dev710560.app882923.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio456015_track_files);
        intent.putExtra("com.mivorio.dev710560.app882923.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio456015_track_titles);
        intent.putExtra("com.mivorio.dev710560.app882923.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio456015_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app882923.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio456015_track_types);
        intent.putExtra("com.mivorio.dev710560.app882923.PlaylistManager.extra.FILENAME", "Audio456015_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app882923.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    private CacheSyncTask cacheSyncTask;

    /**
     * Any earlier sync is cancelled, and a new task is created each time because an AsyncTask
     * executes only once. activity is set before execute because onPreExecute reads the playlist
     * through it.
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
     * Shows the refresh action view when the menu item exists. Otherwise it records the request so
     * onCreateOptionsMenu can show it later.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh view if present and drops any deferred request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * The playlist is handed to the manager through its static current-playlist slot before the
     * SAVE intent, which names only the file.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev710560.app882923.Audio456015.PlaylistManager.action.SAVE",
                null,
                this,
                Audio456015_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app882923.PlaylistManager.extra.FILENAME", "Audio456015_playlist.json");
        Audio456015_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Reads the row saved by saveListState from the activity's own preferences, defaulting to the
     * top (0).
     */
    private void restoreListIndex() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        int listIndex = prefs.getInt("listIndex", 0);
        if (layoutManager != null) {
            layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible (-1). It also records the
     * playlist's player state and current index whenever a playlist exists.
     */
    private void saveListState() {
        if (layoutManager == null) {
            return;
        }
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1) {
            listIndex = 0;
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putInt("listIndex", listIndex);
        if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.commit();
    }

    /**
     * Needs both the blinker and the time view. The view is made visible as blinking starts, so
     * the blink begins from a shown state.
     */
    private void startTitleBlink() {
        if (titleBlinker == null) {
            return;
        }
        if (currentTimeView == null) {
            return;
        }
        titleBlinker.start();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast while the service plays another playlist, so this screen's bar
     * reflects only its own list. State changes update buttons, title, time and blinking, then
     * redraw the list. Position and now-playing broadcasts update their views, and error
     * broadcasts replace the title with the message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingCurrent()) {
                return;
            }

            if ("com.mivorio.dev710560.app882923.broadcast.STATE_CHANGED".equals(action)) {
                String eventName = intent.getStringExtra("com.mivorio.dev710560.app882923.extra.STATE");
                intent.getIntExtra("com.mivorio.dev710560.app882923.extra.PLAYER_TYPE", 0);
                // valueOf throws when the state extra is missing or names no PlaybackState.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(eventName);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Preparing already shows the pause button and resets the time to 0:00
                        // while the track loads.
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        // On stop, a real title is blanked but the "no track" placeholder is left
                        // in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // Playing goes through updatePlayerUi so the seek bar gets the new
                        // duration and the progress polling starts.
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.stop();
                        }
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev710560.app882923.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0.
                    int position = intent.getIntExtra("com.mivorio.dev710560.app882923.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String time = TimeFormatter.format(position);
                    setCurrentTime(time);
                }
            } else if ("com.mivorio.dev710560.app882923.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev710560.app882923.extra.NOW_PLAYING_TEXT");
                // An empty text shows the "no track" placeholder. While the service is stopped and
                // the title has already left the placeholder, the title stays blank instead of
                // showing the new text.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev710560.app882923.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.mivorio.dev710560.app882923.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev710560.app882923.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev710560.app882923.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Builds the "listening to" text. Title "Intro", album "Live", artist "Band" and no year give
     * "Intro (Live, Band)". A remote item then gets a space and its url appended. Without a title
     * the url alone is used, and with neither the text is empty.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String title = "";
        if (audioItem != null) {
            String itemTitle = audioItem.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Details in the parentheses are ordered album, artist, year, separated by a comma
                // and a space. For example artist "Band" and year "1999" with no album give "Intro
                // (Band, 1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    String details = itemTitle + " (";
                    if (hasAlbum) {
                        details += album;
                        if (hasArtist) {
                            details += ", " + artist;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasArtist) {
                        details += artist;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }
                    itemTitle = details + ")";
                }
                if (audioItem.isRemote()) {
                    title = (itemTitle.length() > 0 ? itemTitle + " " : itemTitle) + audioItem.uri;
                } else {
                    title = itemTitle;
                }
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    title = audioItem.uri;
                }
            }
        }
        // Non-empty text is wrapped in the "listening to" string. Callers treat the empty string
        // as "nothing to describe".
        return title.length() > 0 ? getString(R.string.listening_to, title) : "";
    }

    /**
     * Reconciles the cache's records for each track with the files on disk, off the UI thread. A
     * cached flag is cleared when caching is disabled or the file is missing, and a DOWNLOADED
     * entry becomes cached or resets to NONE. With the audio service bound it also queues
     * prefetches, stops stale playing states and marks the current track. doInBackground returns
     * whether anything changed, and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio456015 activity;
        Playlist playlist;

        @Override
        protected final void onPreExecute() {
            // The playlist is captured on the UI thread, so the loop works on one fixed list even
            // if the activity swaps its playlist meanwhile.
            playlist = activity.playlist;
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean cacheAllowed = CacheSettings.isCacheEnabled();
                boolean prefetchAllowed = CacheSettings.isAutoDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isPlayingCurrent = playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // While another playlist plays, the current item is AudioItem.empty(), so
                    // matches is checked against that placeholder instead of a real track.
                    AudioItem currentItem = isPlayingCurrent ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String url = audioItem.uri;
                        boolean isCurrentTrack = audioItem.matches(currentItem);
                        if (activity.audioCacheService.contains(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            if (cacheItem.cached) {
                                // A cached entry stays cached only if caching is enabled and its
                                // non-empty file name exists in the cache directory.
                                boolean fileIsCached = cacheAllowed &&
                                        activity.audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getCacheDirectory(), cacheItem.fileName).exists();
                                if (!fileIsCached) {
                                    activity.audioCacheService.setCached(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileIsCached = cacheAllowed &&
                                        activity.audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getCacheDirectory(), cacheItem.fileName).exists();
                                if (fileIsCached) {
                                    activity.audioCacheService.setCached(url, true);
                                } else {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued tracks are downloaded only when auto-download is allowed, and
                            // never for live streams or items that are not downloadable.
                            if (prefetchAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    activity.audioCacheService.download(audioItem.uri);
                                }
                            } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) {
                                // A playing or streaming state left on any track other than the
                                // one actually playing is reset to STOPPED.
                                if (!isPlayingCurrent || !isCurrentTrack) {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The current track's state is written on every pass while playing or
                        // paused and counts as a change. The list is therefore redrawn after each
                        // sync during playback.
                        if (isPlayingCurrent && isCurrentTrack) {
                            if (activity.audioService.isPlaying()) {
                                activity.audioCacheService.setState(url,
                                        activity.audioService.isStreaming() ?
                                                CacheItem.CacheState.STREAMING :
                                                CacheItem.CacheState.PLAYING);
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String url = audioItem.uri;
                        if (activity.audioCacheService.contains(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            if (cacheItem.cached) {
                                boolean fileIsCached = cacheAllowed &&
                                        activity.audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getCacheDirectory(), cacheItem.fileName).exists();
                                if (!fileIsCached) {
                                    activity.audioCacheService.setCached(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileIsCached = cacheAllowed &&
                                        activity.audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getCacheDirectory(), cacheItem.fileName).exists();
                                if (fileIsCached) {
                                    activity.audioCacheService.setCached(url, true);
                                } else {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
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
        protected final void onPostExecute(Object result) {
            // A cancelled sync never redraws. Otherwise the list is redrawn only when a record
            // changed.
            if (!isCancelled() && ((Boolean) result) && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}

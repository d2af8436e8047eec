/*
 * Runs a playlist screen for audio tracks. It shows the tracks in a RecyclerView with play, pause,
 * previous, next, shuffle, repeat and seek controls, and drives playback by sending intents to a
 * bound AudioService. The playlist is either built straight from resource arrays or loaded and
 * expanded by Audio456020_PlaylistManager, whose results come back as local broadcasts. Those
 * results replace the playlist field and are synced into the service. Playback changes return as
 * AudioService broadcasts that update the controls only while the service holds this screen's
 * playlist. onStart binds and registers receivers; onStop saves, unbinds and unregisters, so the
 * two must stay paired.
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

public class Audio456020 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * One helper shared by every instance; in the shown code only isParentReachable uses it.
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();
    /**
     * Swatch colour from onToolbarSwatchReady; it becomes the background of the music_controls
     * layout.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
     * the instance state and compared with the no_track string to decide whether a newer title may
     * overwrite it.
     */
    private String statusText;
    /**
     * Service instance taken from the binder in onServiceConnected and set to null in onDestroy.
     * Almost every caller checks it for null, because it is missing until the first connection.
     */
    private AudioService audioService;
    /**
     * Non-null exactly while registered with broadcastManager; onStart registers it once and
     * onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * When this is null, cache actions fall back to startService intents aimed at
     * AudioCacheService instead of direct calls.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background cache reconciliation; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;
    /**
     * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog. It is reset to 0 for each new fetch, saved across
     * recreation, and reapplied in onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo* strings hold the dialog 2 content. They are filled either by the tag listener
     * or by setTrackInfoFromMetadata, and an empty or null value hides the matching section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up. It is saved as a parcelable,
     * and a restored non-null value counts as showing info in onCreate.
     */
    AudioItem gettingTrackInfo;
    /**
     * Running fetch task for dialog 3. It is cancelled when the progress dialog is cancelled or
     * the activity is destroyed, and cleared when results arrive.
     */
    TrackInfoTask metadataTask;
    /**
     * Compared by hasNewBadHtml: a live stream whose uri equals this value skips the stream fetch
     * and shows empty stream info. It is saved under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe an expandable playlist. Such a playlist goes through
     * the manager service: it is saved on stop, reloaded or re-expanded on restart, and given a
     * refresh menu item.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next refreshPlaylistView or service connection starts track 0, then clears the
     * flag. refreshPlaylistView starts it only if the service is stopped, or paused on another
     * playlist.
     */
    private boolean pendingRefresh;
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh item of the options menu. It is null before the menu exists and when
     * needRefreshAction is false, which is why showRefreshAction may have to defer.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh-progress request made before the options menu existed. onCreateOptionsMenu
     * replays it, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 should be visible. Its button and cancel listener clear it, and
     * onSaveInstanceState reads the dialog scroll only when it is true.
     */
    boolean showingTrackInfo;
    /**
     * The screen's own playlist. onServiceConnected may replace it with the service's instance
     * when isSameAs holds, and the manager receiver may replace it with a freshly loaded one.
     */
    private Playlist playlist;
    private AudioCacheHolder cacheHandle;
    /**
     * These views are looked up lazily on first use. onStop sets seekBar and trackTitleView back
     * to null so they are found again in the current layout.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Passed to DefaultTitles.getTitle to build fallback share text when no track text is
     * available.
     */
    int defaultTrackId = -1;
    /**
     * Together with pendingTrackIndex, remembers which sound action (request code 1, 2 or 3) and
     * which track wait for a permission. -1 means nothing is pending, and both are reset after
     * every outcome.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created once with empty text and then reused, so each showToast call updates the same Toast
     * with setText rather than building a new one.
     */
    private Toast toast = null;
    /**
     * Both colours are overwritten by applyThemeColors. primaryColor tints the transport buttons,
     * time texts and active mode icons; accentColor tints inactive shuffle and repeat icons.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceBindPending stops onStart and playTrack from binding a second time before the first
     * bind is torn down; onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;
    /**
     * These flags gate which entries onCreateItemContextMenu adds and which groups
     * onContextItemSelected acts on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Visibility the current-time text takes on the next blinker tick; each tick flips it.
     */
    private boolean blinkOn = false;
    /**
     * Built with no looper argument on the thread that constructs the activity. Callbacks from the
     * tag tasks post their dialog changes through it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra. It is played once both the playlist and the
     * service are ready, then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection for AudioService. On connect it reconciles the screen's playlist with the
     * service's, then replays any pending autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder binder) {
            // The binder is cast to ServiceBinder and the service instance is read from its
            // serviceRef.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // The UI is refreshed first, so the seek bar and buttons reflect the service even when
            // no playlist is loaded yet.
            refreshPlaybackUi();
            // Paused playback of this playlist is shown by blinking the current time.
            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Nothing is reconciled until both sides exist; with no playlist yet, the manager
            // receiver syncs later.
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already holds an equivalent list, its instance is adopted
                    // so the screen and the service share one current index and state. A service
                    // holding a different non-empty playlist is left untouched.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // A service with no playlist or an empty one simply receives this screen's
                    // list.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }
                // The autoplay index wins over pendingRefresh, and both are cleared, so at most
                // one track start happens per connection.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingRefresh = false;
                }
                else if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }
            // The indicators are redrawn after connecting because the effective modes can fall
            // back to the service's values.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference and
            // serviceBindPending stays set until onStop.
            serviceBound = false;
        }
    };
    /**
     * Connection for AudioCacheService. It names the shared cache file and this screen's own cache
     * file as soon as the service arrives.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.mergeCache("audio_cache.dat");
            audioCacheService.setCurrentCache("Audio456020_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            cacheServiceBound = false;
            // The handle tied to the connection is dropped along with the bound flag.
            cacheHandle = null;
        }
    };
    /**
     * Each tick flips the current-time text between visible and invisible; stopBlinking stops the
     * ticks and forces it visible again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Polls the playback position once a second while the service reports playing. It reschedules
     * itself through seekBar.postDelayed and stops when playing ends or the service or seek bar is
     * gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means none is available, so the time text shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // The next poll is scheduled only while playing; paused or stopped ends the
                    // loop until refreshPlaybackUi posts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text of the form title (album, artist, year) followed by the uri for web
     * tracks, wrapped in the listening_to string. Example: title Song, no album, artist Band, year
     * 1999, not a URL gives Song (Band, 1999).
     */
    private String describeTrack(AudioItem item) {
        String result = "";
        if (item != null) {
            String text = item.title;
            if (text != null && text.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean albumOk = (album != null && album.length() > 0);
                boolean artistOk = (artist != null && artist.length() > 0);
                boolean yearOk = (year != null && year.length() > 0);
                // Parentheses are added only when at least one of album, artist or year is
                // non-empty, and the present parts are joined with a comma and a space.
                if (albumOk || artistOk || yearOk) {
                    text += " (";
                    if (albumOk) {
                        text += album;
                        if (artistOk) {
                            text += ", " + artist;
                        }
                        if (yearOk) {
                            text += ", " + year;
                        }
                    }
                    else {
                        if (artistOk) {
                            text += artist;
                            if (yearOk) {
                                text += ", " + year;
                            }
                        }
                        else if (yearOk) {
                            text += year;
                        }
                    }
                    text += ")";
                }
                // For a web track the uri follows after one space, e.g. Song (Band) http-address;
                // other tracks keep the text alone.
                result = item.isRemote() ? (text.length() > 0 ? (text + " ") : text) + item.uri : text;
            }
            else {
                // Without a title the uri alone is used; without either, the text is empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    result = item.uri;
                }
            }
        }
        return result.length() > 0 ? getString(R.string.listening_to, result) : "";
    }

    /**
     * Second stage of setting a sound, after the write-settings check. It records the pending
     * request, then either asks for WRITE_EXTERNAL_STORAGE or, when that is already granted,
     * applies the sound at once. A runtime request returns to onRequestPermissionsResult under the
     * same request code.
     */
    private void setSoundWithPermission(final int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        // A value other than 0 (PERMISSION_GRANTED) means storage permission is still missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // -1 is the positive button and leads to the system request; the negative
                        // button, or any other, drops the pending request.
                        switch (which) {
                            case -1: {
                                // The stored pendingRequestCode is used here; it equals the
                                // requestCode saved a few lines above.
                                ActivityCompat.requestPermissions(Audio456020.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio456020.this.pendingRequestCode);
                                break;
                            }
                            case -2:
                            default: {
                                Audio456020.this.pendingRequestCode = -1;
                                Audio456020.this.pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio456020.this.pendingRequestCode = -1;
                        Audio456020.this.pendingTrackIndex = -1;
                    }
                });
                // The dialog's callbacks take over from here, so nothing else may run now.
                return;
            }
            // With no rationale needed, the system prompt is shown directly.
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
        }
        else {
            // Request codes 1, 2, 3 map to ringtone, notification and alarm sound types
            switch (requestCode) {
                case 1: {
                    this.setAsSound(trackIndex, 1);
                    break;
                }
                case 2: {
                    this.setAsSound(trackIndex, 2);
                    break;
                }
                case 3: {
                    this.setAsSound(trackIndex, 4);
                    break;
                }
                default:
                    break;
            }
            // The action finished synchronously, so nothing is left pending.
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the manager service to load the saved playlist JSON, limited by maxAge in milliseconds.
     * The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver
     * expand the playlist instead.
     */
    private void loadPlaylist(final long maxAge) {
        final Intent intent = new Intent("com.mivorio.dev710560.app882923.Audio456020.PlaylistManager.action.LOAD", null, this, Audio456020_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app882923.PlaylistManager.extra.FILENAME", "Audio456020_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app882923.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the track info fields for a live stream. A null result, or one equal by reference to
     * LoadResult.empty(), leaves only the item's title and description.
     */
    private void setTrackInfoFromMetadata(final AudioItem item, final DownloadResult result) {
        String shoutcastText;
        if (result != null && result != DownloadResult.empty()) {
            final String separator = System.getProperty("line.separator");
            // A non-empty current song follows the title after a blank line, for example Station,
            // an empty line, then Artist - Song.
            this.trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + separator + separator + result.getSongTitle() : item.title;
            // The stats block lists the on/off status (online when status is non-zero), current
            // and unique listeners, peak, maximum and bitrate, each on its own line.
            shoutcastText = new StringBuilder()
                    .append(getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate))).toString();
        }
        else {
            this.trackInfoTitle = item.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        // Streams carry no tags, so artist, album and year are blank and dialog 2 hides those
        // sections.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Ends a stream-info fetch. It clears the task and item at once, then closes progress dialog 3
     * and opens dialog 2 from the handler, so the dialog work runs on the handler's thread
     * whatever thread the callback used.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        metadataTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio456020.this.removeDialog(3);
                    Audio456020.this.setTrackInfoFromMetadata(item, result);
                    Audio456020.this.trackInfoScrollY = 0;
                    Audio456020.this.showingTrackInfo = true;
                    Audio456020.this.showDialog(2);
                    Audio456020.this.hasNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * The track-info helpers' hooks. This one ends the fetch: onSaveInstanceState no longer
     * records one in progress.
     */
    void cancelTrackInfoTimeout() {
        metadataTask = null;
        gettingTrackInfo = null;
    }

    /**
     * The info dialog opens at its top, also when it is still built from an earlier track.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
        final View scrollView = trackInfoView != null ? trackInfoView.findViewById(R.id.scrollview) : null;
        if (scrollView != null) {
            scrollView.scrollTo(0, 0);
        }
    }

    /**
     * What the screen does before it shows the info dialog: the progress dialog (3) goes.
     */
    void stopTrackInfoRetreival() {
        removeDialog(3);
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the accent colour and SHUFFLE tints the current icon
     * with the primary colour; any other value falls back to the accent look.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
        final ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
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

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, redraws the
     * indicator and stores the mode name under PLAYLIST_MODE. The toast appears only for a
     * non-empty message, and the options menu passes null.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        // The service list is reshuffled only when isIdentical reports it differs from the local
        // one, or when there is no local playlist.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        // commit writes synchronously, so getSavedShuffleMode sees the new value at once.
        final SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in the accent colour, ONE_TRACK the repeat-one icon in the
     * primary colour, and ALL_TRACKS the plain icon in the primary colour, because the final
     * SRC_IN filter sets the tint.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
        final ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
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

    /**
     * Sends the repeat mode to the service through setRepeatMode, sets it on the local playlist,
     * redraws the indicator and stores the mode name under REPEAT_MODE.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        final SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The same click listener fills both button slots, so callers switch on the which argument;
     * the cancel listener covers dismissal without a button.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener buttonListener, final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the caller says playing and
     * the service holds this screen's playlist.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showPause = playing && isCurrentPlaylistPlaying();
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

    /**
     * False when the cache service is unbound or the name is null or empty; otherwise it checks
     * that the file at the service's cached path exists.
     */
    private boolean isFileCached(final String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getCacheDirectory(), fileName).exists();
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; a null uri gives false.
     */
    private boolean hasNewBadHtml(final String s) {
        return s != null && !s.equals(lastBadHtml);
    }

    /**
     * First stage of setting a sound on API 23 and later. It opens the system write-settings
     * screen for this package with request code 50, and onActivityResult then resumes through
     * setSoundWithPermission with the saved pending values.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case -1: {
                        // Write-settings access is granted on a system screen rather than by a
                        // runtime prompt, hence startActivityForResult.
                        final Intent toWriteSettingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        toWriteSettingsIntent.setData(Uri.parse("package:com.mivorio.dev710560.app882923"));
                        Audio456020.this.startActivityForResult(toWriteSettingsIntent, 50);
                        break;
                    }
                    case -2:
                    default: {
                        Audio456020.this.pendingRequestCode = -1;
                        Audio456020.this.pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio456020.this.pendingRequestCode = -1;
                Audio456020.this.pendingTrackIndex = -1;
            }
        });
    }

    // Hands the newly loaded playlist to the service, keeping the track that is currently playing
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Called from the manager receiver after the playlist field has already been set to
        // newPlaylist, so the matches test below compares the service's list with the new one.
        if (audioService != null && newPlaylist != null) {
            final Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepareComparison();
                // The index search runs only when the service's list does not match the new one.
                // If the service list is not even isSameAs the new list, the method returns and
                // the service keeps its own playlist.
                if (!current.equals(playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // The service list's index is kept when its item isSame as the service's
                    // current item. Otherwise the current item is looked up in the new list by
                    // item, then by uri, and -1 means not found.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An invalid index, such as -1, leaves newPlaylist's own current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's state is copied so list rows show the real playback status.
                newPlaylist.playerState = audioService.getState();
            }
            // A service with no playlist also lands here and receives the new list directly.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Skips null or empty messages and reuses one Toast for the rest.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A colour of -1 means taking the primary text colour of the toolbar theme; when the theme
     * attribute is missing, primaryColor keeps its previous value. accentColor is the theme's
     * secondary text colour derived from primary, or primary itself without a theme.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            final int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeRes));
                primaryColor = color;
            }
        }
        else {
            primaryColor = color;
        }
        // The accent starts equal to the primary colour so it stays defined when no toolbar theme
        // resolves.
        accentColor = primaryColor;
        final int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeRes), primaryColor);
        }
        // Tints every control that exists in the layout; missing views are skipped.
        final ImageView view = (ImageView) this.findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView view2 = (ImageView) this.findViewById(R.id.pause);
        if (view2 != null) {
            view2.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView view3 = (TextView) this.findViewById(R.id.track_title);
        if (view3 != null) {
            view3.setTextColor(primaryColor);
        }
        final TextView view4 = (TextView) this.findViewById(R.id.time_current);
        if (view4 != null) {
            view4.setTextColor(primaryColor);
        }
        final ImageView view5 = (ImageView) this.findViewById(R.id.prev);
        if (view5 != null) {
            view5.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView view6 = (ImageView) this.findViewById(R.id.next);
        if (view6 != null) {
            view6.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView view7 = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (view7 != null) {
            view7.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView view8 = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (view8 != null) {
            view8.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView view9 = (TextView) this.findViewById(R.id.time_total);
        if (view9 != null) {
            view9.setTextColor(primaryColor);
        }
    }

    /**
     * Hands one track to SetRingtoneService as ringtone (1), notification (2) or alarm (4). It
     * first requires mounted external storage, a playlist, a valid index and a track that is not a
     * live stream, and shows a toast on each failure.
     */
    private void setAsSound(final int trackIndex, final int soundType) {
        if (isStorageMounted()) {
            if (this.playlist != null) {
                AudioItem track;
                if (this.playlist.isValidIndex(trackIndex)) {
                    track = this.playlist.getItem(trackIndex);
                }
                else {
                    track = null;
                }
                if (track != null) {
                    // A live stream cannot become a sound, so the toast names the requested sound
                    // type instead.
                    if (track.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }
                    else if (this.hasTelephony() || soundType != 1) {
                        // The service receives the item, its playlist folder and the type, and its
                        // result comes back as the RINGTONE_SET or ERROR broadcast.
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev710560.app882923.SetRingtoneService.AUDIO_ITEM", track);
                        intent.putExtra("com.mivorio.dev710560.app882923.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev710560.app882923.SetRingtoneService.RINGTONE_TYPE", soundType);
                        this.startService(intent);
                    }
                    else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(final String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Selects a track and asks the service to play it. The local index is set first; playback
     * starts only if the adapter has an item at that index and a service reference exists.
     */
    private void playTrack(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            // The playlist is handed over before the play intent, so TRACK_INDEX refers to this
            // list.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
            final Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.mivorio.dev710560.app882923.extra.TRACK_INDEX", index);
            startService(startIntent);

            // Dropping the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            // When no connection is bound yet, the same intent binds the service and
            // onServiceConnected refreshes the UI, so the refresh here is skipped.
            if (!serviceBound) {
                serviceBindPending = true;
                bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private void setCurrentTimeText(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Returns the fixed string audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps sound types 1, 2 and 4 to their labels and throws IllegalArgumentException for anything
     * else, so request code 3 must be turned into type 4 first.
     */
    private String getSoundTypeName(final int soundType) {
        int resId = 0;
        switch (soundType) {
            case 1: {
                resId = R.string.ringtone;
                break;
            }
            case 2: {
                resId = R.string.notification_sound;
                break;
            }
            case 4: {
                resId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }
        return this.getString(resId);
    }

    /**
     * statusText is recorded even when the view is absent, so the text survives until a view
     * appears or the activity is recreated.
     */
    private void setTrackTitle(final String s) {
        this.statusText = s;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(s);
        }
    }

    /**
     * Publishes a descriptor carrying the current modes and owner class as the manager's current
     * playlist, then asks the manager to expand the resource arrays and save the JSON afterwards.
     * Refresh progress shows until PLAYLIST_EXPANDED or an ERROR broadcast hides it.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev710560.app882923.Audio456020.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio456020_PlaylistManager.class);
        // Uses the same name as the resource-built playlist in onCreate.
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio456020/playlist_13";
        expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        expander.shuffleMode = getEffectiveShuffleMode();
        expander.repeatMode = getEffectiveRepeatMode();
        expander.id = getClass().getName();
        // The descriptor must be in place before startService, because the manager's EXPAND
        // request follows it.
        Audio456020_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev710560.app882923.PlaylistManager.extra.FILES_RES_ID", R.array.Audio456020_track_files);
        intent.putExtra("com.mivorio.dev710560.app882923.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio456020_track_titles);
        intent.putExtra("com.mivorio.dev710560.app882923.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio456020_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app882923.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio456020_track_types);
        intent.putExtra("com.mivorio.dev710560.app882923.PlaylistManager.extra.FILENAME", "Audio456020_playlist.json");
        // SAVE_AFTER_EXPANDING makes the expanded result land in the same JSON that loadPlaylist
        // reads.
        intent.putExtra("com.mivorio.dev710560.app882923.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    private void startCacheSync() {
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Puts the playlist into the RecyclerView, restores the saved scroll and then replays any
     * autoplay or pending refresh. With no service yet, autoPlayTrack stays set for
     * onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio456020));
        }
        else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        startCacheSync();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // The track starts only if the service is stopped, or paused on another playlist,
                // so playback already running on this list is not restarted. autoPlayTrack is
                // cleared either way.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // With no autoplay and no pending refresh there is nothing to replay.
                if (!pendingRefresh) {
                    return;
                }
                final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            pendingRefresh = false;
        }
    }

    /**
     * Modes live in a file with a fixed name, unlike the list position, which uses getPreferences
     * for this activity.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.mivorio.dev710560.app882923.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved preference wins. Because getSavedRepeatMode defaults to OFF for a missing key, the
     * playlist and service fallbacks run only when the preferences object is null.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode effectiveRepeatMode = getSavedRepeatMode();
        // Example: no stored key gives OFF from the preference, so a playlist whose repeatMode is
        // ALL_TRACKS is still shown as OFF.
        if (effectiveRepeatMode == null) {
            if (playlist != null) {
                effectiveRepeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                effectiveRepeatMode = audioService.getRepeatMode();
            }
            else {
                effectiveRepeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return effectiveRepeatMode;
    }

    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode effectiveShuffleMode = getSavedShuffleMode();
        if (effectiveShuffleMode == null) {
            if (playlist != null) {
                effectiveShuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                effectiveShuffleMode = audioService.getShuffleMode();
            }
            else {
                effectiveShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return effectiveShuffleMode;
    }

    /**
     * Enum.valueOf throws IllegalArgumentException if the stored string is not a constant name;
     * the only writer stores mode.name().
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        final SharedPreferences prefs = getAudioPrefs();
        return (prefs != null) ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        final SharedPreferences prefs = getAudioPrefs();
        return (prefs != null) ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls to the index stored by saveListPosition, or to 0 when nothing was stored.
     */
    private void restoreListPosition() {
        final SharedPreferences mySharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
        if (mySharedPreferences != null) {
            final int listIndex = mySharedPreferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row plus the playlist's player state and current index in
     * this activity's preferences.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example an empty list, so 0 is stored instead.
            if (listIndex == -1) {
                listIndex = 0;
            }
            final SharedPreferences mySharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
            if (mySharedPreferences != null) {
                final SharedPreferences.Editor myEditor = mySharedPreferences.edit();
                if (myEditor != null) {
                    myEditor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        myEditor.putString("playerState", this.playlist.playerState.name());
                        myEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    myEditor.commit();
                }
            }
        }
    }

    /**
     * Puts the seek bar at 0 and the time text at 0:00, looking up the bar first if needed.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * True whenever the service's playlist isSameAs this one, in any state including paused or
     * stopped; it is the gate for most UI updates.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below API 23 no write-settings grant is needed, so the check passes.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    /**
     * A null TelephonyManager counts as telephony present; otherwise PHONE_TYPE_NONE (0) means no
     * phone.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Compares the external storage state with MEDIA_MOUNTED.
     */
    private static boolean isStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * With the menu item present the progress action applies now; otherwise the request is
     * remembered for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        }
        else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Clears any deferred request too, so a later menu creation does not show progress.
     */
    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Redraws all playback controls from the service state. When the service does not hold this
     * playlist, the controls reset to a disabled no-track state; otherwise the seek bar is enabled
     * and, once prepared, shows duration, position and title.
     */
    private void refreshPlaybackUi() {
        // The seek bar is looked up again on each call because onStop drops the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Not our playlist: every control is reset and the list is redrawn so no row looks
            // active.
            if (audioService == null || !isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when none is shown or it reads no_track, which
                    // keeps error and status text visible.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String timeText;
                    // -1 means no position is available, so the bar sits at 0 and the time reads
                    // 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);
                    // The same variable is reused for the duration, and -1 again shows 0:00.
                    position = audioService.getDuration();
                    setTotalTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                    // The one-second progress polling starts only while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // The listener is set on each call; it seeks only for user moves while the service
                // holds this playlist, but it updates the time text for any user drag.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (Audio456020.this.isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * The playlist is published to the manager before SAVE starts, so the service writes this
     * instance.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev710560.app882923.Audio456020.PlaylistManager.action.SAVE", null, this, Audio456020_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app882923.PlaylistManager.extra.FILENAME", "Audio456020_playlist.json");
        Audio456020_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Redraws both indicators from the effective modes (saved, playlist, service, then default).
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getEffectiveShuffleMode());
        updateRepeatIndicator(getEffectiveRepeatMode());
    }

    /**
     * Also restores visibility, because the blinker may have stopped on an invisible tick.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. The group id selects the action and the item id
     * carries the row position, which onContextItemSelected decodes.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Group 6 leads to the track info flow.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                // Cache, cancel and delete (groups 12, 13, 19) are offered for the tracks they act on.
                if (audioItem.isDownloadable()) {
                    menu.add(12, position, 0, R.string.audio_context_menu_cache);
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_caching);
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_cached_file);
                }
                // Play (group 14, which 15 shares), and download and play (11) where Cache acts. Pause and
                // stop (16, 17) act on the row the player is on; reset position (18) needs the player too.
                menu.add(14, position, 0, R.string.audio_context_menu_play);
                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                }
                if (audioService != null) {
                    final boolean onPlayer = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (onPlayer) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    }
                    if (onPlayer || audioCacheService != null) {
                        menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
                    }
                }
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in setAsSound.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio456020_activity_title);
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
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 returns from the write-settings screen. A granted permission resumes the
     * storage step only if a request is still pending; a refusal drops it.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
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

    /**
     * Handles the transport and mode buttons. Play hands the playlist to the service and starts
     * the current index; prev and next move the service when it holds this playlist, otherwise
     * they only move the local selection.
     */
    @Override
    public void onClick(final View v) {
        if (v != null) {
            final int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    final Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist, index 0 is sent.
                    startIntent.putExtra("com.mivorio.dev710560.app882923.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.mivorio.dev710560.app882923.extra.PLAYER_TYPE", 0);
                    startService(startIntent);
                    getEventName();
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
                // Not the service's playlist: the local index moves and the list redraws without
                // starting playback.
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the effective mode, then shows a
                // matching toast.
                final Playlist.ShuffleMode mode = getEffectiveShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for each
                // step.
                final Playlist.RepeatMode mode2 = getEffectiveRepeatMode();
                switch (mode2) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {}
                }
            }
        }
    }

    /**
     * Dispatches a context menu choice: the item id is the row position and the group id is the
     * action. Handled groups return true, and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int id = item.getItemId();
        // An item id of -1 is passed to the superclass unhandled.
        if (id != -1) {
            final int groupId = item.getGroupId();
            // Group 6 is the track info entry of the context menu
            if (groupId == 6) {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        gettingTrackInfo = audioItem;
                        this.showDialog(3);
                    }
                }
                return true;
            }
            switch (groupId) {
                // Groups 1 to 3 chain the permissions: write settings first, then storage in
                // setSoundWithPermission, then setAsSound. The request code carries the sound kind
                // through each callback.
                case 1: {
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, id);
                        }
                        else {
                            requestWriteSettingsPermission(1, id);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, id);
                        }
                        else {
                            requestWriteSettingsPermission(2, id);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, id);
                        }
                        else {
                            requestWriteSettingsPermission(3, id);
                        }
                    }
                    break;
                }
                // Shares describeTrack's text as plain text through ACTION_SEND, or shows a toast
                // when the playlist or item is missing.
                case 4: {
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            final AudioItem audioItem2 = playlist.getItem(id);
                            if (audioItem2 != null) {
                                String text = describeTrack(audioItem2);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, DefaultTitles.getTitle(this, defaultTrackId));
                                }
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", text);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                case 11: {
                    // Download the track into the cache and start playback when it is done
                    if (playlist != null) {
                        final AudioItem audioItem2 = playlist.getItem(id);
                        if (audioItem2 != null && audioItem2.isDownloadable() && !audioItem2.type.isLiveStream()) {
                            // A fresh request code per download keeps PendingIntents apart. With
                            // flag 0 a matching intent would return an existing PendingIntent with
                            // its old extras.
                            final int myRequestCode = IdGenerator.next();
                            final Playlist mgrPlaylist = playlist;
                            final String title = audioItem2.title;
                            final Intent startIntent2 = new Intent("com.mivorio.dev710560.app882923.audio.action.PLAY", null, this, AudioService.class);
                            startIntent2.putExtra("com.mivorio.dev710560.app882923.extra.TRACK_INDEX", id);
                            startIntent2.putExtra("com.mivorio.dev710560.app882923.extra.PLAYER_TYPE", 0);
                            if (mgrPlaylist != null) {
                                startIntent2.putExtra("com.mivorio.dev710560.app882923.extra.PLAYLIST_ID", mgrPlaylist.id);
                            }
                            startIntent2.putExtra("com.mivorio.dev710560.app882923.extra.PLAYLIST_MANAGER_PREFIX", Audio456020_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                startIntent2.putExtra("com.mivorio.dev710560.app882923.extra.TITLE", title);
                            }
                            final Intent loadIntent = Audio456020_PlaylistManager.createLoadIntent(this, "Audio456020_playlist.json");
                            // The reload intent gets its own request code so it does not collide
                            // with the play intent.
                            startIntent2.putExtra("com.mivorio.dev710560.app882923.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            final PendingIntent pendingIntent = PendingIntent.getService(this, myRequestCode, startIntent2, 0);
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem2.uri, false, true, pendingIntent);
                                }
                                else {
                                    // Without a bound cache service, the same request travels as a
                                    // DOWNLOAD intent carrying the autoplay PendingIntent.
                                    final Intent downloadStartIntent = new Intent("com.mivorio.dev710560.app882923.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadStartIntent.putExtra("com.mivorio.dev710560.app882923.extra.FROM_URI", audioItem2.uri);
                                    downloadStartIntent.putExtra("com.mivorio.dev710560.app882923.extra.AUTOPLAY", true);
                                    downloadStartIntent.putExtra("com.mivorio.dev710560.app882923.extra.AUTOPLAY_INTENT", pendingIntent);
                                    this.startService(downloadStartIntent);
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
                }
                // Downloads into the cache without autoplay, either directly or through a DOWNLOAD
                // intent with AUTOPLAY false.
                case 12: {
                    if (playlist != null) {
                        final AudioItem audioItem2 = playlist.getItem(id);
                        if (audioItem2 != null && audioItem2.isDownloadable() && !audioItem2.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                final Intent downloadStartIntent = new Intent("com.mivorio.dev710560.app882923.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadStartIntent.putExtra("com.mivorio.dev710560.app882923.extra.FROM_URI", audioItem2.uri);
                                downloadStartIntent.putExtra("com.mivorio.dev710560.app882923.extra.AUTOPLAY", false);
                                this.startService(downloadStartIntent);
                            }
                            else {
                                audioCacheService.download(audioItem2.uri);
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs the bound cache service; without one the choice is dropped but
                // still reported as handled.
                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        final AudioItem audioItem2 = playlist.getItem(id);
                        if (audioItem2 != null) {
                            audioCacheService.cancelDownload(audioItem2.uri);
                        }
                    }
                    break;
                }
                // Both groups simply play the chosen row.
                case 14:
                case 15: {
                    playTrack(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Pauses only when the chosen row is the current track of the service's playlist,
                // and clears the retry count and auto-resume first.
                case 16: {
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                }
                case 17: {
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                }
                // Restarts from 0: a row that is now playing is sought to 0, and the cache's
                // stored position is reset. For any other row only the stored position is reset,
                // which needs the cache service.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean refreshList = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(id), 0);
                            }
                            refreshList = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(id), 0);
                            refreshList = true;
                        }
                        if (refreshList) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes the cached file, through the bound service or through a DELETE intent.
                case 19: {
                    if (playlist != null) {
                        final AudioItem cacheItem = playlist.getItem(id);
                        if (cacheItem != null) {
                            if (audioCacheService == null) {
                                final Intent removeCacheItemIntent = new Intent("com.mivorio.dev710560.app882923.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                removeCacheItemIntent.putExtra("com.mivorio.dev710560.app882923.extra.FROM_URI", cacheItem.uri);
                                this.startService(removeCacheItemIntent);
                            }
                            else {
                                audioCacheService.deleteCachedFile(cacheItem.uri);
                            }
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
            // Every handled group, even one that did nothing, consumes the event.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the screen: inflates the music controls, wires the buttons, sets up the RecyclerView
     * and restores saved state. It then either starts a manager load, builds the playlist from
     * resources, or waits for a load already running.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Receivers registered on this manager get only in-process broadcasts.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio456020_activity_title);
        final ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            // If the stub yields no view, the controls area is hidden.
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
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
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler view is required; the lines after this dereference it without a null check.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        boolean showingInfo;
        if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending info fetch counts as showing info, which makes the load below use a max
            // age of 0.
            if (this.gettingTrackInfo != null) {
                showingInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            showingInfo = false;
        }

        // The AutoPlayTrack extra defaults to -1, meaning no autoplay.
        final Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.pendingRefresh = false;
        // When the manager is already loading or expanding, for example after recreation, no
        // second request is started; the result arrives by broadcast once onStart registers the
        // receiver.
        if (!Audio456020_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio456020_track_types, R.array.Audio456020_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The max age is 86400000 ms (24 hours) normally, and 0 when track info was
                // showing or being fetched.
                loadPlaylist(!this.showingTrackInfo && !showingInfo ? 86400000L : 0L);
            }
            else {
                // A non-expandable playlist is built synchronously from the resource arrays and
                // shown at once.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio456020/playlist_13";
                final Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio456020_track_files, R.array.Audio456020_track_titles, R.array.Audio456020_track_descriptions, R.array.Audio456020_track_types);
                resourceExpander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                resourceExpander.shuffleMode = this.getEffectiveShuffleMode();
                resourceExpander.repeatMode = this.getEffectiveRepeatMode();
                resourceExpander.id = this.getClass().getName();
                this.playlist = resourceExpander.build();
                this.refreshPlaylistView();
            }
        }
        else {
            // With a saved state the flags were restored above; without one they are computed from
            // the resources.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio456020_track_types, R.array.Audio456020_track_files);
            }
            if (Audio456020_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Volume keys on this screen change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Theme-derived colours are used until onToolbarSwatchReady supplies a swatch.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows the track info view, filled in onPrepareDialog, and clears showingTrackInfo
     * when closed. Dialog 3 is an indeterminate progress dialog whose cancel stops the fetch.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio456020.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio456020.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the task and removes the dialog so the next showDialog(3)
                // builds a new one; this happens only while a task is set.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Audio456020.this.metadataTask != null) {
                            Audio456020.this.metadataTask.cancel(true);
                            Audio456020.this.metadataTask = null;
                            Audio456020.this.gettingTrackInfo = null;
                            Audio456020.this.removeDialog(3);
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

    /**
     * The share item is always shown as an action with its icon (2 is SHOW_AS_ACTION_ALWAYS). The
     * refresh item exists only when needRefreshAction is set, and a deferred progress request is
     * replayed now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            final MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(2);
                if (menuItem != null) {
                    menuItem.setShowAsAction(2);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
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
     * Loads the banner again once the delayed ad load fires.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops any info fetch and drops the service reference before the superclass tears down.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu; each handled branch sets handled so the superclass sees only the
     * rest. The shuffle items leave handled false, so the superclass also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // The list position is saved before expanding, so refreshPlaylistView can restore it
            // when the expanded list arrives.
            case R.id.refresh: {
                this.saveListPosition();
                this.expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            // Text comes from the service's now-playing text plus the track URL when prepared,
            // otherwise from describeTrack of the local current item, and finally from the default
            // title.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.isPrepared()) {
                    final String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += track.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // An index of -1 means no current track, so this branch is skipped.
                    text = describeTrack(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, DefaultTitles.getTitle(this, defaultTrackId));
                }
                final Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", text);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The list position is saved on every pause so the next refreshPlaylistView can restore it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        configChanging = false;
    }

    /**
     * For dialog 2 it fills each section and shows heading, line and text only when the value is
     * non-empty. For dialog 3 it starts the fetch that matches the item's kind.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the track_has_no_title string.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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
                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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
                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
                        // The scroll is posted so it runs after layout; it is restored only when
                        // the description section is shown.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio456020.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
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
                return;
            }
        }
        else if (id == 3) {
            // A null item means nothing to fetch: the progress dialog is removed and the failure
            // reported.
            final AudioItem item = this.gettingTrackInfo;
            if (item != null) {
                // Live streams are queried for stream status unless their uri equals lastBadHtml;
                // in that case the dialog shows with empty stream info.
                if (item.type.isLiveStream()) {
                    if (hasNewBadHtml(item.uri)) {
                        this.gettingTrackInfo = item;
                        final MetadataTask streamTask = new MetadataTask(new TrackDescriptionCallback(this, item));
                        metadataTask = streamTask;
                        streamTask.execute(new String[] { item.uri });
                        return;
                    }
                    showTrackInfo(item, DownloadResult.empty());
                    return;
                }
                this.gettingTrackInfo = item;
                // Tag results from the asset or URL task are copied into the fields, then dialog 3
                // is swapped for dialog 2.
                final TrackInfoCallback tagListener = new TrackInfoLoadListener(this, item);
                // Asset tracks are read from the app's assets through a file descriptor; every
                // other track goes to ItemInfoTask with its uri.
                if (item.isAsset()) {
                    final AssetInfoTask assetTask = new AssetInfoTask(tagListener);
                    metadataTask = assetTask;
                    try {
                        final String fileName = item.uri;
                        final String folder = playlist != null ? playlist.folder : null;
                        // The folder is prefixed when set, e.g. folder sounds and uri a.mp3 give
                        // sounds/a.mp3; a null or empty folder leaves the bare name.
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        metadataTask = null;
                        this.gettingTrackInfo = null;
                        if (handler != null) {
                            handler.post(new TrackInfoFallbackTask(this, item));
                        }
                        return;
                    }
                }
                final ItemInfoTask urlTask = new ItemInfoTask(tagListener);
                metadataTask = urlTask;
                urlTask.execute(new String[] { item.uri });
                return;
            }
            if (handler != null) {
                handler.post(new TrackInfoErrorTask(this));
            }
        }
    }

    /**
     * Checks the submenu entries that match the effective shuffle and repeat modes; OFF is the
     * default repeat entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                menuItem = subMenu.findItem((this.getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            final SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int id = R.id.repeat_mode_off;
                switch (this.getEffectiveRepeatMode()) {
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                        break;
                }
                menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 match the ones setSoundWithPermission requested. A grant applies the sound with
     * type 1, 2 or 4, and an empty result array counts as a refusal.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending values are cleared after every result, including codes the superclass handled.
        pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * On restart an expandable playlist is refreshed: an EXPANDED status triggers another
     * expansion and a SAVED one a load with a 24-hour max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.onRestart();
            final PlaylistStatus plStatus = Audio456020_PlaylistManager.getStatus(this);
            if (plStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (plStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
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

    /**
     * Keys here must match the ones onCreate reads, including the spelling LastBad7Html.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read live from the dialog only while it is shown; otherwise the
        // last stored value is saved.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scroller = this.trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                this.trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the audio service once, registers the three broadcast receivers once each, then
     * redraws the controls; onStop undoes each step.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // serviceBindPending stays true until onStop, so repeated onStart calls do not bind twice.
        if (!this.serviceBound && !this.serviceBindPending) {
            this.serviceBindPending = true;
            final Intent startIntent = new Intent("com.mivorio.dev710560.app882923.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev710560.app882923.extra.PLAYER_TYPE", 0);
            this.bindService(startIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheServiceBound) {
            this.cacheServiceBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app882923.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev710560.app882923.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev710560.app882923.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev710560.app882923.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev710560.app882923.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app882923.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev710560.app882923.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app882923.Audio456020.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev710560.app882923.Audio456020.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev710560.app882923.Audio456020.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev710560.app882923.Audio456020.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev710560.app882923.Audio456020.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        // The controls are redrawn even before the service connects, which leaves them in the
        // disabled state.
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, unbinds, unregisters the receivers and drops views that are looked up lazily.
     */
    @Override
    public void onStop() {
        super.onStop();
        stopBlinking();
        if (playlistExpandable && !Audio456020_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Both bind flags are cleared so the next onStart binds again.
        if (serviceBound || serviceBindPending) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindPending = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * A swatch of -1 leaves the controls background alone; the colour is still passed on, and -1
     * there means the theme colours.
     */
    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int color) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            final LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(color);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev710560.app882923.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev710560.app882923.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the manager's results. LOADED and EXPANDED replace the playlist and resync the
     * service, NOT_LOADED falls back to expanding, and ERROR hides refresh progress when the
     * status is ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev710560.app882923.Audio456020.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateService = true;
                // Decided before the playlist field changes: the service is updated if it has no
                // playlist or its playlist isSameAs the old local one.
                if (Audio456020.this.audioService == null
                        || Audio456020.this.audioService.getPlaylist() != null && !Audio456020.this.audioService.getPlaylist().isSamePlaylist(Audio456020.this.playlist)) {
                    updateService = false;
                }
                // The modes are read before the swap, so saved preferences override whatever modes
                // the loaded file carried.
                final Playlist.RepeatMode startRepeatMode = Audio456020.this.getEffectiveRepeatMode();
                final Playlist.ShuffleMode startShuffleMode = Audio456020.this.getEffectiveShuffleMode();
                final Playlist managerPlaylist = Audio456020_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    Audio456020.this.playlist = managerPlaylist;
                    Audio456020.this.playlist.repeatMode = startRepeatMode;
                    Audio456020.this.playlist.shuffleMode = startShuffleMode;
                    // The field now refers to the loaded list, so syncServicePlaylist compares the
                    // service with it.
                    Audio456020.this.syncServicePlaylist(Audio456020.this.playlist);
                    Audio456020.this.refreshPlaylistView();
                    Audio456020.this.updateModeIndicators();
                    // The freshly loaded list is saved back through the manager.
                    Audio456020.this.savePlaylist();
                    if (updateService) {
                        Audio456020.this.audioService.setPlaylist(Audio456020.this.playlist);
                        Audio456020.this.audioService.retryCount = 0;
                    }
                    Audio456020.this.refreshPlaybackUi();
                    // Paused playback of this list resumes blinking after the reload.
                    if (Audio456020.this.audioService != null && Audio456020.this.isCurrentPlaylistPlaying()
                            && Audio456020.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio456020.this.startBlinking();
                    }
                }
            }
            else if ("com.mivorio.dev710560.app882923.Audio456020.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so the resource arrays are expanded instead.
                Audio456020.this.expandPlaylist();
            }
            else if ("com.mivorio.dev710560.app882923.Audio456020.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                if (Audio456020.this.audioService == null
                        || Audio456020.this.audioService.getPlaylist() != null && !Audio456020.this.audioService.getPlaylist().isSamePlaylist(Audio456020.this.playlist)) {
                    updateService = false;
                }
                final Playlist.RepeatMode startRepeatMode = Audio456020.this.getEffectiveRepeatMode();
                final Playlist.ShuffleMode startShuffleMode = Audio456020.this.getEffectiveShuffleMode();
                final Playlist managerPlaylist = Audio456020_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    Audio456020.this.playlist = managerPlaylist;
                    Audio456020.this.playlist.repeatMode = startRepeatMode;
                    Audio456020.this.playlist.shuffleMode = startShuffleMode;
                    Audio456020.this.syncServicePlaylist(Audio456020.this.playlist);
                    Audio456020.this.refreshPlaylistView();
                    Audio456020.this.updateModeIndicators();
                    if (updateService) {
                        Audio456020.this.audioService.setPlaylist(Audio456020.this.playlist);
                        Audio456020.this.audioService.retryCount = 0;
                    }
                }
                // Progress is hidden even when the manager had no playlist to hand over.
                Audio456020.this.hideRefreshAction();
            }
            else if ("com.mivorio.dev710560.app882923.Audio456020.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {}
            else if ("com.mivorio.dev710560.app882923.Audio456020.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Enum.valueOf throws IllegalArgumentException for a status name that is not a
                // PlaylistStatus constant.
                final String statusName = intent.getStringExtra("com.mivorio.dev710560.app882923.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            Audio456020.this.hideRefreshAction();
                            break;
                        }
                        default: {}
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Applies AudioService broadcasts to the controls. All of them are ignored while the service
     * holds another playlist, so playback of a different list leaves this screen untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio456020.this.isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev710560.app882923.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.mivorio.dev710560.app882923.extra.STATE");
                intent.getIntExtra("com.mivorio.dev710560.app882923.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState name; a missing or unknown name makes
                // valueOf throw.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the new title and the pause button and resets the time to
                    // 0:00.
                    case Preparing: {
                        if (Audio456020.this.audioService != null) {
                            Audio456020.this.setTrackTitle(Audio456020.this.audioService.getNowPlayingText());
                        }
                        Audio456020.this.updatePlayPauseButtons(true);
                        Audio456020.this.stopBlinking();
                        if (Audio456020.this.seekBar != null) {
                            Audio456020.this.seekBar.setProgress(0);
                        }
                        Audio456020.this.setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        Audio456020.this.resetSeekBar();
                        Audio456020.this.updatePlayPauseButtons(false);
                        Audio456020.this.stopBlinking();
                        // On stop the title is cleared unless it already reads no_track.
                        if (Audio456020.this.statusText != null && !Audio456020.this.statusText.equals(Audio456020.this.getString(R.string.no_track))) {
                            Audio456020.this.setTrackTitle("");
                        }
                        break;
                    }
                    // Playing does a full redraw, which also restarts the one-second polling.
                    case Playing: {
                        Audio456020.this.refreshPlaybackUi();
                        Audio456020.this.updatePlayPauseButtons(true);
                        Audio456020.this.stopBlinking();
                        break;
                    }
                    // Paused shows the play button and blinks the current time.
                    case Paused: {
                        Audio456020.this.updatePlayPauseButtons(false);
                        Audio456020.this.startBlinking();
                        break;
                    }
                    default:
                        break;
                }
                // Rows are redrawn after every state change so the list shows the new state.
                final RecyclerView.Adapter adapter = Audio456020.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev710560.app882923.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing SEEK_POSITION extra moves the bar to 0.
                if (Audio456020.this.seekBar != null) {
                    final int seekPosition = intent.getIntExtra("com.mivorio.dev710560.app882923.extra.SEEK_POSITION", 0);
                    Audio456020.this.seekBar.setProgress(seekPosition);
                    Audio456020.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev710560.app882923.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows no_track. When the service is stopped and a real title is
                // showing, the title is cleared instead.
                String text = intent.getStringExtra("com.mivorio.dev710560.app882923.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = Audio456020.this.getString(R.string.no_track);
                }
                else if (Audio456020.this.audioService != null && Audio456020.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio456020.this.statusText != null && !Audio456020.this.statusText.equals(Audio456020.this.getString(R.string.no_track))) {
                    text = "";
                }
                Audio456020.this.setTrackTitle(text);
            }
            else if ("com.mivorio.dev710560.app882923.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev710560.app882923.broadcast.ERROR".equals(action)) {
                // Error messages replace the title text; a null message changes nothing.
                final String errorMessage = intent.getStringExtra("com.mivorio.dev710560.app882923.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio456020.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist's tracks in line with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity the task reads; doInBackground dereferences it, so it must be set before
         * execute.
         */
        Audio456020 activity;
        private Playlist playlist;
        private AudioService playerService;
        private boolean playingThisList;
        private AudioItem playingItem;

        /**
         * Takes the playlist, the service and the current item on the UI thread, so the background
         * work does not read fields that the screen changes. A playlist's tracks never change once
         * it is built.
         */
        @Override
        protected final void onPreExecute() {
            playlist = activity.playlist;
            playerService = activity.audioService;
            if (playlist != null) {
                playingThisList = playerService != null && playlist.isSamePlaylist(playerService.getPlaylist());
                playingItem = playingThisList ? playerService.getCurrentItem() : AudioItem.empty();
            }
        }

        /**
         * Walks every track with a cache entry, checks the cached flags against files on disk and
         * moves stale PLAYING or STREAMING rows to STOPPED. It marks the service's current track
         * as STREAMING, PLAYING or PAUSED, and cancellation is checked on each iteration.
         */
        @Override
        protected final Object doInBackground(final Object[] params) {
            final Playlist currentPlaylist = playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                final boolean storageAvailable = CacheSettings.isCacheEnabled();
                final boolean autoDownloadAllowed = CacheSettings.isAutoDownloadAllowed();
                if (playerService != null) {
                    // The comparison was made on the UI thread when the task started.
                    final boolean samePlaylist = playingThisList;
                    // With another playlist playing, the empty item stands in for the current item
                    // and samePlaylist keeps every row from counting as current.
                    final AudioItem currentItem = playingItem;
                    final int count = currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem track = currentPlaylist.getItem(i);
                        if (track != null) {
                            final String uri = track.uri;
                            final boolean isCurrent = track.matches(currentItem);
                            if (activity.audioCacheService.contains(uri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A flagged file is unflagged when storage is unavailable or the
                                // file is gone.
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && activity.isFileCached(cacheItem.fileName))) {
                                        activity.audioCacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A finished download is flagged cached only if its file
                                    // exists; otherwise its state falls back to NONE.
                                    if (storageAvailable && activity.isFileCached(cacheItem.fileName)) {
                                        activity.audioCacheService.setCached(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only when automatic download is
                                // allowed, and never for live streams or items that cannot be
                                // cached.
                                if (autoDownloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.download(track.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    // Rows still marked PLAYING or STREAMING that are not the
                                    // current track are set to STOPPED.
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row takes its state from the service, and a service
                            // neither playing nor paused leaves it unchanged.
                            if (samePlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (playerService.isPlaying()) {
                                    if (playerService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!playerService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a bound audio service only the file-versus-flag checks run.
                    final int count = currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem track = currentPlaylist.getItem(i);
                        if (track != null) {
                            final String uri = track.uri;
                            if (activity.audioCacheService.contains(uri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.isFileCached(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setCached(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isFileCached(cacheItem.fileName)) {
                                        activity.audioCacheService.setCached(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                final AudioCacheService service = activity.audioCacheService;
            }
            // The flag is boxed into a Boolean for onPostExecute.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when something changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}

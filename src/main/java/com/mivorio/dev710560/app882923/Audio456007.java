/*
 * Shows an audio playlist screen, a RecyclerView of tracks plus a control bar, while playback runs
 * in a bound AudioService and downloaded copies are handled by a bound AudioCacheService. onStart
 * binds both services and registers three local broadcast receivers, and onStop undoes it all, so
 * the service connections exist only between those calls once they report in. The playlist comes
 * from resource arrays or through load, expand and save requests to Audio456007_PlaylistManager,
 * whose result broadcasts replace the shared playlist field and may hand it to the player. Shuffle
 * and repeat modes live in shared preferences, and track-info state survives recreation in the
 * saved bundle.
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

public class Audio456007
  extends MivorioActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  private static boolean sDefaultEnabled = true;
  /**
   * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
   */
  private static MivorioActivity.ParentChecker parentNavigation = new MivorioActivity.ParentChecker();
  /**
   * Last background colour from onToolbarSwatchReady, applied to the control bar; a value of -1 is
   * ignored there and leaves it unchanged.
   */
  private int controlsBackgroundColor;
  /**
   * Text last put in the track title view, kept so it can be re-applied after recreation (saved as
   * StatusText) and compared with the no_track string to tell whether a real title is showing.
   */
  private String statusText;
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * True from a successful bindService in onStart until onStop unbinds; the connection also sets
   * it when the service arrives and clears it on disconnect.
   */
  private boolean cacheServiceBound;
  /**
   * Bound cache service, or null before the connection arrives; several cache actions fall back to
   * starting the service with an intent while it is null.
   */
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * The running reconciliation task; startCacheUpdate cancels the previous one before starting
   * another, and onStop cancels it.
   */
  private CacheUpdateTask cacheUpdateTask;
  /**
   * Content view of the info dialog (id 2), inflated in onCreateDialog and kept so
   * onPrepareDialog, onSaveInstanceState and populateTrackInfoViews can reach its rows and scroll
   * view.
   */
  private View trackInfoView;
  /**
   * Vertical scroll of the info dialog, read from the live view in onSaveInstanceState and
   * re-applied by a posted scrollTo in onPrepareDialog; reset to 0 for a newly fetched track.
   */
  int trackInfoScrollY;
  /**
   * Texts for the info dialog, filled by setTrackInfo, saved and restored through the bundle, and
   * turned into visible or hidden sections by onPrepareDialog.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched; non-null while a fetch runs and saved as GettingTrackInfo,
   * so onCreate treats the fetch as still pending after recreation.
   */
  AudioItem trackInfoItem;
  /**
   * Running info fetch, kept so cancelling the progress dialog or destroying the activity can
   * cancel it.
   */
  TrackInfoTask trackInfoTask;
  /**
   * URL compared with a live-stream item's URI before a metadata fetch; when they are equal,
   * onPrepareDialog skips the fetch and shows the info without stream data. Being volatile, reads
   * see the latest write from any thread.
   */
  volatile String lastBadHtml;
  /**
   * Result of Playlist.isExpandable for the track arrays; it chooses between manager loading and
   * building the playlist in place, and enables the save in onStop and the re-sync in onRestart.
   */
  private boolean playlistIsExpandable;
  /**
   * Request to start track 0 once both playlist and player are present; cleared once handled, and
   * not used while autoPlayTrack is set.
   */
  private boolean autoPlayFirstTrack;
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  /**
   * Set when the refresh spinner was requested before the options menu existed;
   * onCreateOptionsMenu then starts it. Saved in the bundle.
   */
  private boolean startProgressWhenActionReady;
  /**
   * Whether the options menu keeps its refresh item; set true for expandable playlists.
   */
  private boolean needRefreshAction;
  /**
   * True while the info dialog (id 2) should be visible; saved in the bundle and cleared by the
   * dialog's OK and cancel handlers.
   */
  boolean showingTrackInfo;
  /**
   * Replaced by the player's own instance when it already holds the same playlist
   * (onServiceConnected), or by the list the manager delivers; null until one of the load paths
   * finishes.
   */
  private Playlist playlist;
  private AudioCacheHolder cacheObserver;
  /**
   * Control-bar views looked up lazily and cached; onStop and playTrack null some of them so the
   * next use looks them up again.
   */
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  int titleIndex = -1;
  /**
   * The sound request waiting for a permission answer and its track index, as request type 1, 2 or
   * 3 (ringtone, notification, alarm); -1 means none is pending. Both are cleared together when
   * the request ends.
   */
  private int pendingRequestType = -1;
  private int pendingTrackIndex = -1;
  private PlayerType playbackMode = PlayerType.STREAM;
  private Toast toast = null;
  /**
   * Tint for the main controls and a dimmer tint for off-state indicators; applyControlColors
   * replaces both from the toolbar theme or swatch.
   */
  private int controlColor = -536870913;
  private int indicatorColor = -536870913;
  /**
   * audioServiceBound is set by the connection, audioServiceBinding from bindService until onStop;
   * onStart binds only when both are false, and onStop unbinds when either is set.
   */
  private boolean audioServiceBound = false;
  private boolean audioServiceBinding = false;
  /**
   * Switches for the context-menu sound and share entries; onContextItemSelected checks them again
   * before acting.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationSoundEnabled = false;
  private boolean alarmSoundEnabled = false;
  private boolean shareTrackEnabled = true;
  private boolean shareEnabled = true;
  /**
   * Visibility phase of the blinking time label, flipped on each blink tick.
   */
  private boolean blinkVisible = false;
  /**
   * Created while the activity is constructed, so runnables posted to it run on the main thread's
   * looper after the current call returns; used to defer dialog changes.
   */
  private final Handler handler = new Handler();
  private int displayRotation = -1;
  /**
   * Track index from the launching intent's AutoPlayTrack extra, -1 for none; read only on a fresh
   * start and reset after its one use, whether or not it played.
   */
  private int autoPlayTrack = -1;

  /**
   * Reconciles the screen with the player when the binding arrives: adopts or supplies a playlist,
   * then carries out a pending auto-play request.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The binder carries a reference to the service; the result may still be null, which the
      // later checks guard against.
      Audio456007.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      Audio456007.this.audioServiceBound = true;
      // Controls are refreshed before the playlist reconciliation below, so they show whatever the
      // service already plays.
      Audio456007.this.updateControls();
      // Paused on this playlist: the time label starts blinking now instead of waiting for the
      // next state broadcast.
      if (Audio456007.this.audioService != null && Audio456007.this.isCurrentPlaylist()
          && Audio456007.this.audioService.getState() == AudioService.PlaybackState.Paused) {
        Audio456007.this.startBlinking();
      }
      if (Audio456007.this.playlist != null && Audio456007.this.audioService != null) {
        Playlist servicePlaylist = Audio456007.this.audioService.getPlaylist();
        // A non-empty player playlist that isSamePlaylist with ours is adopted as the same object,
        // so index and order changes made by the player show in the rows; a different one is left
        // alone and the player keeps playing it. An empty or missing one is replaced by ours.
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          if (Audio456007.this.playlist.isSamePlaylist(servicePlaylist)) {
            Audio456007.this.playlist = servicePlaylist;
            Audio456007.this.audioService.retryCount = 0;
            Audio456007.this.audioService.setAutoResume(false);
            PlaylistAdapter adapter = (PlaylistAdapter) Audio456007.this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          Audio456007.this.audioService.setPlaylist(Audio456007.this.playlist);
          Audio456007.this.audioService.retryCount = 0;
          Audio456007.this.audioService.setAutoResume(false);
        }
        if (Audio456007.this.autoPlayTrack >= 0) {
          // By operator precedence this reads stopped OR (paused AND a different playlist): a
          // player paused on this same list is not restarted. Example: player paused on list B,
          // screen shows list A, autoPlayTrack 2, so track 2 of A starts.
          if (Audio456007.this.audioService.isStopped() || Audio456007.this.audioService.isPaused()
              && !Audio456007.this.playlist.isSamePlaylist(Audio456007.this.audioService.getPlaylist())) {
            Audio456007.this.playTrack(Audio456007.this.autoPlayTrack);
          }
          // Cleared whether or not playback started, so a rebind does not replay the request;
          // autoPlayFirstTrack is dropped too because the explicit track takes precedence.
          Audio456007.this.autoPlayTrack = -1;
          Audio456007.this.autoPlayFirstTrack = false;
        } else if (Audio456007.this.autoPlayFirstTrack) {
          Audio456007.this.playTrack(0);
          Audio456007.this.autoPlayFirstTrack = false;
        }
      }
      // Indicators are refreshed now that the player can supply fallback modes to getShuffleMode
      // and getRepeatMode.
      Audio456007.this.updateModeIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      Audio456007.this.audioServiceBound = false;
    }
  };

  private ServiceConnection cacheServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // Merges audio_cache.dat, then makes Audio456007_cache.dat current, before startCacheUpdate
      // reconciles the rows with the service.
      Audio456007.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      Audio456007.this.cacheServiceBound = true;
      Audio456007.this.audioCacheService.mergeCache("audio_cache.dat");
      Audio456007.this.audioCacheService.setCurrentCache("Audio456007_cache.dat");
      Audio456007.this.startCacheUpdate();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      Audio456007.this.cacheServiceBound = false;
      Audio456007.this.cacheObserver = null;
    }
  };

  // Blinks the current time while playback is paused
  private BlinkTimer blinker = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      // Flips the time label between VISIBLE (0) and INVISIBLE (4); INVISIBLE keeps its space, so
      // the bar does not shift. With the label not yet looked up, the tick does nothing.
      if (Audio456007.this.currentTimeView != null) {
        TextView view;
        int visibility;
        if (Audio456007.this.blinkVisible) {
          view = Audio456007.this.currentTimeView;
          visibility = 0;
        } else {
          view = Audio456007.this.currentTimeView;
          visibility = 4;
        }
        view.setVisibility(visibility);
        Audio456007.this.blinkVisible = !Audio456007.this.blinkVisible;
      }
    }
  });

  /**
   * Polls the player once a second while it plays: the runnable reposts itself only while
   * isPlaying is true, so pausing or stopping ends the loop until updateControls posts it again.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if (Audio456007.this.audioService != null) {
        if (Audio456007.this.seekBar != null) {
          int position = Audio456007.this.audioService.getCurrentPosition();
          // -1 means the player has no position; the label then shows 0:00.
          if (position != -1) {
            Audio456007.this.seekBar.setProgress(position);
            Audio456007.this.setCurrentTime(TimeFormatter.format(position));
          } else {
            Audio456007.this.seekBar.setProgress(position);
            Audio456007.this.setCurrentTime("0:00");
          }
          if (Audio456007.this.audioService.isPlaying()) {
            Audio456007.this.seekBar.postDelayed(Audio456007.this.progressUpdater, 1000L);
          }
        }
      }
    }
  };

  /**
   * Builds "T (A, B, Y)" from title T, artist A, album B and year Y, leaving out missing parts:
   * with only a year it gives "T (Y)". A shareable item adds a space and its URI. Without a title
   * only the URI is used, and a null item, or one with neither title nor URI, yields empty text.
   * Other text is wrapped in the listening_to string.
   */
  private String buildShareText(AudioItem item)
  {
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
            String withArtist = details + artist;
            // Example: artist A, album B, year 2001 give "T (A, B, 2001)"; artist A alone gives "T
            // (A)".
            details = hasAlbum ? withArtist + ", " + album : withArtist;
            if (hasYear) {
              details = details + ", " + year;
            }
          } else if (!hasAlbum) {
            if (hasYear) {
              details = details + year;
            }
          } else {
            // Album without artist: "T (B)", or "T (B, 2001)" with a year.
            details = details + album;
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          title = details + ")";
        }
        // A remote item gets a space and its URI after the text, such as "T (A) " followed by the
        // URI; a local item shares the text alone.
        text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
      } else {
        String uri = item.uri;
        if (uri != null && uri.length() > 0) {
          text = item.uri;
        }
      }
    }
    // Empty text is returned unwrapped so callers can test length() == 0 and substitute a default
    // title.
    return text.length() > 0 ? getString(R.string.listening_to, text) : "";
  }

  /**
   * Storage-permission step for setting a ringtone, notification or alarm sound. The request is
   * stored first so later callbacks can finish it; without permission it either explains the need
   * in a dialog or asks the system directly, with the request type as request code, and
   * onRequestPermissionsResult completes it. With permission it calls setSound at once and clears
   * the pending request.
   */
  private void requestPermissionAndSetSound(int requestType, int trackIndex)
  {
    this.pendingRequestType = requestType;
    this.pendingTrackIndex = trackIndex;
    // 0 is PackageManager.PERMISSION_GRANTED, so this branch runs while writing to storage is not
    // yet allowed.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
      // The system asks for an explanation first; the permission request is then made only from
      // the dialog's OK button.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        showPermissionDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener()
            {
              @Override
              public final void onClick(DialogInterface dialog, int which)
              {
                // -1 is the positive (OK) button and -2 the negative one, since both buttons share
                // this listener; any other value also clears the pending request.
                switch (which) {
                  case -2:
                    Audio456007.this.pendingRequestType = -1;
                    Audio456007.this.pendingTrackIndex = -1;
                    return;
                  case -1:
                    ActivityCompat.requestPermissions(Audio456007.this,
                        new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
                        Audio456007.this.pendingRequestType);
                    return;
                  default:
                    Audio456007.this.pendingRequestType = -1;
                    Audio456007.this.pendingTrackIndex = -1;
                    return;
                }
              }
            }, new DialogInterface.OnCancelListener()
            {
              @Override
              public final void onCancel(DialogInterface dialog)
              {
                Audio456007.this.pendingRequestType = -1;
                Audio456007.this.pendingTrackIndex = -1;
              }
            });
        return;
      }
      // Asked directly; returning here leaves the pending fields set for
      // onRequestPermissionsResult.
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestType);
      return;
    }
    // Maps request type to sound type: 1 stays 1 (ringtone), 2 stays 2 (notification), 3 becomes 4
    // (alarm), matching getSoundTypeName, which would throw for 3.
    int type;
    switch (requestType) {
      case 1:
        setSound(trackIndex, 1);
        break;
      case 2:
        type = 2;
        setSound(trackIndex, type);
        break;
      case 3:
        type = 4;
        setSound(trackIndex, type);
        break;
      default:
        break;
    }
    this.pendingRequestType = -1;
    this.pendingTrackIndex = -1;
  }

  /**
   * Asks the playlist manager service to load the saved Audio456007_playlist.json, passing maxAge
   * as its maximum age in milliseconds (86400000 is one day). The answer arrives as a
   * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, and the latter
   * starts a fresh expansion.
   */
  private void loadPlaylist(long maxAge)
  {
    Intent intent = new Intent("com.mivorio.dev710560.app882923.Audio456007.PlaylistManager.action.LOAD", null,
        this, Audio456007_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev710560.app882923.PlaylistManager.extra.FILENAME", "Audio456007_playlist.json");
    intent.putExtra("com.mivorio.dev710560.app882923.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  /**
   * Turns an item and optional stream metadata into the info dialog's text fields.
   */
  private void setTrackInfo(AudioItem item, DownloadResult metadata)
  {
    String shoutcastText;
    // Metadata counts only when it is non-null and not the DownloadResult.empty() value, which is
    // compared by reference.
    if (metadata != null && metadata != DownloadResult.empty()) {
      String lineSeparator = System.getProperty("line.separator");
      // With a current song the title is the item title, a blank line, then the song, for example
      // "Station", an empty line and "Artist - Song"; without one it is the item title alone.
      this.trackInfoTitle = metadata.getSongTitle().length() > 0
          ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
      // Stream block, one entry per line: online or offline by status != 0, current and unique
      // listeners, peak, maximum, then bitrate.
      shoutcastText = new StringBuilder()
          .append(getString(metadata.status != 0 ? R.string.metadata_status_online
              : R.string.metadata_status_offline)).append(lineSeparator)
          .append(getString(R.string.metadata_current_listeners,
              Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
          .append(getString(R.string.metadata_peak_listeners,
              Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
          .append(getString(R.string.metadata_max_listeners,
              Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
          .append(getString(R.string.metadata_bitrate,
              Integer.valueOf(metadata.bitrate))).toString();
    } else {
      this.trackInfoTitle = item.title;
      shoutcastText = "";
    }
    this.trackInfoShoutcast = shoutcastText;
    // Artist, album and year are blanked here, so onPrepareDialog hides those sections.
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    this.trackInfoDescription = item.description;
  }

  /**
   * Clears the running-fetch state at once, then posts the dialog swap to the handler so it runs
   * on the main thread after the current call: progress dialog 3 is removed, the fields are
   * filled, the scroll is reset and info dialog 2 is shown.
   */
  void showTrackInfo(final AudioItem item, final DownloadResult metadata)
  {
    this.trackInfoTask = null;
    this.trackInfoItem = null;
    if (this.handler != null) {
      this.handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          Audio456007.this.removeDialog(3);
          Audio456007.this.setTrackInfo(item, metadata);
          Audio456007.this.trackInfoScrollY = 0;
          Audio456007.this.showingTrackInfo = true;
          Audio456007.this.showDialog(2);
          Audio456007.this.isNotLastBadUrl(item.uri);
        }
      });
    }
  }

  /**
   * The track-info helpers' hooks. Reset: the fetch is over, so onSaveInstanceState no longer
   * records one in progress.
   */
  void resetTrackInfoViews()
  {
    this.trackInfoTask = null;
    this.trackInfoItem = null;
  }

  /** The info dialog opens at its top, also when it is still built from an earlier track. */
  void populateTrackInfoViews()
  {
    this.trackInfoScrollY = 0;
    View scrollView = this.trackInfoView != null ? this.trackInfoView.findViewById(R.id.scrollview) : null;
    if (scrollView != null) {
      scrollView.scrollTo(0, 0);
    }
  }

  /** What the screen does before it shows the info dialog: the progress dialog (3) goes. */
  void refreshTrackInfoViews()
  {
    removeDialog(3);
  }

  /**
   * Shuffle on keeps the current icon tinted with the control colour; sequential and any other
   * mode reset the icon and use the dimmer indicator colour.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode)
  {
    ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null) {
      int color;
      switch (mode) {
        case SEQUENTIAL:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = this.indicatorColor;
          break;
        case SHUFFLE:
          color = this.controlColor;
          break;
        default:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies a shuffle mode to the screen's playlist and to the player's, refreshes the button,
   * persists the mode under PLAYLIST_MODE and toasts the message if one is given; the menu callers
   * pass null.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message)
  {
    if (this.playlist != null) {
      this.playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        this.playlist.shuffle();
      }
    }
    Playlist servicePlaylist;
    if (this.audioService != null) {
      servicePlaylist = this.audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
      // The player's list is reshuffled only when its order differs from ours; when
      // onServiceConnected made them the same object, the shuffle above has already changed it,
      // and shuffling again would reorder it a second time.
      if (mode == Playlist.ShuffleMode.SHUFFLE
          && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIndicator(mode);
    SharedPreferences preferences = getModePreferences();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        // commit writes to disk before returning.
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * OFF shows the plain repeat icon in the dim colour; ONE_TRACK switches to the repeat-one icon
   * and ALL_TRACKS to the plain one, both finally tinted with the control colour.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode)
  {
    ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
    if (view != null) {
      int color;
      switch (mode) {
        case OFF:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = this.indicatorColor;
          break;
        case ONE_TRACK:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = this.controlColor;
          break;
        case ALL_TRACKS:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          color = this.controlColor;
          break;
        default:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Sets the mode on the player, then on the screen's playlist, refreshes the indicator, persists
   * it as REPEAT_MODE and toasts a non-empty message. Unlike shuffle, the player gets the mode
   * through its own setter rather than on its playlist.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message)
  {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(mode);
    }
    if (this.playlist != null) {
      this.playlist.repeatMode = mode;
    }
    updateRepeatIndicator(mode);
    SharedPreferences preferences = getModePreferences();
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

  /**
   * One listener serves both buttons and tells them apart by its which argument; dismissing by
   * back or an outside touch goes to the cancel listener instead.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
      DialogInterface.OnCancelListener cancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Pause is shown only when the player is playing this screen's playlist; otherwise play is
   * shown, even while another list plays. The buttons are looked up on first use and cached.
   */
  private void updatePlayPauseButtons(boolean playing)
  {
    boolean showPause = playing && isCurrentPlaylist();
    if (this.playButton == null) {
      this.playButton = (ImageButton) findViewById(R.id.play);
    }
    if (this.playButton != null) {
      if (showPause) {
        this.playButton.setVisibility(View.GONE);
      } else {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }
    if (this.pauseButton == null) {
      this.pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (this.pauseButton != null) {
      if (showPause) {
        this.pauseButton.setVisibility(View.VISIBLE);
        return;
      }
      this.pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * True only with a bound cache service and a non-empty name whose file exists in the service's
   * cache directory; called from the background cache task as well as the main thread.
   */
  private boolean isCachedFileAvailable(String fileName)
  {
    return this.audioCacheService != null && fileName != null && fileName.length() > 0
        && new File(this.audioCacheService.getCacheDirectory(), fileName).exists();
  }

  /**
   * False for a null URL or one equal to lastBadHtml; while lastBadHtml is null, a non-null URL
   * passes.
   */
  private boolean isNotLastBadUrl(String url)
  {
    return url != null && !url.equals(this.lastBadHtml);
  }

  /**
   * Settings-write step for setting sounds. It stores the request, explains it, and on OK opens
   * the system write-settings screen for this package with request code 50; onActivityResult
   * continues with the storage-permission step if access was granted. Cancel or dismissal drops
   * the pending request.
   */
  private void requestWriteSettings(int requestType, int trackIndex)
  {
    this.pendingRequestType = requestType;
    this.pendingTrackIndex = trackIndex;
    showPermissionDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            switch (which) {
              case -2:
                Audio456007.this.pendingRequestType = -1;
                Audio456007.this.pendingTrackIndex = -1;
                return;
              case -1:
                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                intent.setData(Uri.parse("package:com.mivorio.dev710560.app882923"));
                Audio456007.this.startActivityForResult(intent, 50);
                return;
              default:
                Audio456007.this.pendingRequestType = -1;
                Audio456007.this.pendingTrackIndex = -1;
                return;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            Audio456007.this.pendingRequestType = -1;
            Audio456007.this.pendingTrackIndex = -1;
          }
        });
  }

  // Keeps the playing position when the service already plays an equivalent playlist
  private void mergeLoadedPlaylist(Playlist loaded)
  {
    if (this.audioService != null && loaded != null) {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepareComparison();
        // Callers have already put the loaded list in the playlist field, so this compares the
        // player's list with the loaded one; when they are equal, the index step is skipped.
        if (!servicePlaylist.equals(this.playlist)) {
          // The player holds a different playlist: nothing is merged and the loaded list is not
          // handed over, so that playback continues.
          if (!servicePlaylist.isSamePlaylist(loaded)) {
            return;
          }
          // Finds the playing track in the loaded list: the player's own index is kept while it
          // still points at the playing item, otherwise the loaded list is searched by item, then
          // by URI, giving -1 when nothing plays. Example: player index 3 no longer holds the
          // playing track, which is found at 4 in the loaded list, so 4 becomes its current index.
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
            AudioItem currentItem = this.audioService.getCurrentItem();
            if (currentItem != null) {
              index = loaded.indexOf(currentItem);
              if (index == -1) {
                index = loaded.indexOfUri(currentItem.uri);
              }
            } else {
              index = -1;
            }
          }
          // An index of -1 or out of range leaves the loaded list's current index as it was.
          if (loaded.isValidIndex(index)) {
            loaded.setCurrentIndex(index);
          }
        }
        // The loaded list takes over the player's playback state.
        loaded.playerState = this.audioService.getState();
      }
      // Reached also when the player has no playlist yet; retryCount is reset along with the new
      // list.
      this.audioService.setPlaylist(loaded);
      this.audioService.retryCount = 0;
    }
  }

  /**
   * Reuses one Toast, so a new message replaces the visible one instead of queuing behind it;
   * empty messages are ignored.
   */
  private void showToast(String message)
  {
    if (message != null && message.length() > 0) {
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (this.toast != null) {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }

  /**
   * Sets controlColor and the dimmer indicatorColor, then tints the control-bar views. -1 means
   * take the toolbar theme's text colour; if the theme attribute resolves to 0, controlColor keeps
   * its previous value. indicatorColor is the theme's secondary text colour, falling back to
   * controlColor without a theme, and the shuffle and repeat indicators start with it.
   */
  private void applyControlColors(int color)
  {
    if (color == -1) {
      int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (themeId != 0) {
        color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeId));
        this.controlColor = color;
      }
    } else {
      this.controlColor = color;
    }
    this.indicatorColor = this.controlColor;
    int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (themeId != 0) {
      this.indicatorColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeId), this.controlColor);
    }
    ImageView play = (ImageView) findViewById(R.id.play);
    if (play != null) {
      play.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pause = (ImageView) findViewById(R.id.pause);
    if (pause != null) {
      pause.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitle = (TextView) findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(this.controlColor);
    }
    TextView timeCurrent = (TextView) findViewById(R.id.time_current);
    if (timeCurrent != null) {
      timeCurrent.setTextColor(this.controlColor);
    }
    ImageView prev = (ImageView) findViewById(R.id.prev);
    if (prev != null) {
      prev.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView next = (ImageView) findViewById(R.id.next);
    if (next != null) {
      next.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
      shuffle.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeat != null) {
      repeat.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
    }
    TextView timeTotal = (TextView) findViewById(R.id.time_total);
    if (timeTotal != null) {
      timeTotal.setTextColor(this.controlColor);
    }
  }

  /**
   * Final step of setting a sound. It checks, in order, mounted external storage, a playlist, a
   * valid index, that the item is not a live stream and, for ringtones, a phone radio, toasting
   * the first failure. Otherwise it passes item, folder and type to SetRingtoneService, whose
   * outcome arrives as a RINGTONE_SET or ERROR local broadcast.
   */
  private void setSound(int trackIndex, int type)
  {
    if (isExternalStorageMounted()) {
      if (this.playlist != null) {
        AudioItem item;
        if (this.playlist.isValidIndex(trackIndex)) {
          item = this.playlist.getItem(trackIndex);
        } else {
          item = null;
        }
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
          }
          if (!hasTelephony() && type == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.mivorio.dev710560.app882923.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.mivorio.dev710560.app882923.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
          intent.putExtra("com.mivorio.dev710560.app882923.SetRingtoneService.RINGTONE_TYPE", type);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
  }

  private void setTotalTime(String text)
  {
    if (this.totalTimeView == null) {
      this.totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (this.totalTimeView != null) {
      this.totalTimeView.setText(text);
    }
  }

  /**
   * Makes index current on the screen's playlist, then, if the adapter has an item there and the
   * player is bound, hands the whole playlist to the player and sends its play action with
   * TRACK_INDEX. The index is set on the playlist even when the play step is skipped.
   */
  private void playTrack(int index)
  {
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
    if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && this.audioService != null) {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.retryCount = 0;
      this.audioService.setAutoResume(false);
      Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      intent.putExtra("com.mivorio.dev710560.app882923.extra.TRACK_INDEX", index);
      startService(intent);
      this.trackTitleView = null;
      // With no binding yet, bind using the play intent. onServiceConnected then updates the
      // controls.
      if (!this.audioServiceBound) {
        this.audioServiceBinding = true;
        bindService(intent, this.audioServiceConnection, BIND_AUTO_CREATE);
        return;
      }
      updateControls();
    }
  }

  private void setCurrentTime(String text)
  {
    if (this.currentTimeView == null) {
      this.currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (this.currentTimeView != null) {
      this.currentTimeView.setText(text);
    }
  }

  /**
   * Returns "audio_event".
   */
  private static String getAnalyticsEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Maps sound type 1, 2 or 4 to its display name; any other value, including an unmapped request
   * type 3, throws IllegalArgumentException.
   */
  private String getSoundTypeName(int type)
  {
    int resId;
    if (type != 4) {
      switch (type) {
        case 1:
          resId = R.string.ringtone;
          break;
        case 2:
          resId = R.string.notification_sound;
          break;
        default:
          throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
      }
    } else {
      resId = R.string.alarm_sound;
    }
    return getString(resId);
  }

  /**
   * Stores the text as well as showing it, so it can be compared with no_track and saved in
   * onSaveInstanceState even when the title view is missing.
   */
  private void setStatusText(String text)
  {
    this.statusText = text;
    if (this.trackTitleView == null) {
      this.trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (this.trackTitleView != null) {
      this.trackTitleView.setText(text);
    }
  }

  /**
   * Asks the playlist manager to rebuild the playlist from the resource arrays. A template
   * playlist with name, automatic expand policy, current modes and the class name as id is first
   * stored as the manager's current playlist; the array ids and SAVE_AFTER_EXPANDING follow in the
   * intent. The refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev710560.app882923.Audio456007.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audio456007_PlaylistManager.class);
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.name = "Audio456007/playlist_2";
    builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.id = getClass().getName();
    Audio456007_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.mivorio.dev710560.app882923.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio456007_track_files);
    intent.putExtra("com.mivorio.dev710560.app882923.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio456007_track_titles);
    intent.putExtra("com.mivorio.dev710560.app882923.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio456007_track_descriptions);
    intent.putExtra("com.mivorio.dev710560.app882923.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio456007_track_types);
    intent.putExtra("com.mivorio.dev710560.app882923.PlaylistManager.extra.FILENAME", "Audio456007_playlist.json");
    intent.putExtra("com.mivorio.dev710560.app882923.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshProgress();
  }

  /**
   * Starts a new reconciliation task after cancelling the previous one; cancel(true) may interrupt
   * its thread, and its loop also stops at the next isCancelled check between items.
   */
  private void startCacheUpdate()
  {
    if (this.cacheUpdateTask != null) {
      this.cacheUpdateTask.cancel(true);
    }
    this.cacheUpdateTask = new CacheUpdateTask();
    this.cacheUpdateTask.activity = this;
    this.cacheUpdateTask.execute();
  }

  /**
   * Shows the current playlist: creates the adapter on first use and swaps the list into it
   * afterwards, restores the saved scroll position and starts a cache reconciliation. With both
   * playlist and player present it then uses up a pending auto-play request under the same
   * stopped-or-paused-elsewhere rule as onServiceConnected; without a bound player the request
   * waits for that callback.
   */
  private void updatePlaylistView()
  {
    if (this.recyclerView == null) {
      return;
    }
    if (this.recyclerView.getAdapter() == null) {
      this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist,
          R.layout.audio_list_row_audio456007));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(this.playlist);
      }
    }
    restoreListPosition();
    startCacheUpdate();
    if (this.playlist != null && this.audioService != null) {
      if (this.autoPlayTrack >= 0) {
        boolean isSame = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        if (this.audioService.isStopped() || this.audioService.isPaused() && !isSame) {
          playTrack(this.autoPlayTrack);
        }
        this.autoPlayTrack = -1;
      } else {
        if (!this.autoPlayFirstTrack) {
          // No request pending: return without touching autoPlayFirstTrack.
          return;
        }
        boolean isSame = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        if (this.audioService.isStopped() || this.audioService.isPaused() && !isSame) {
          playTrack(0);
        }
      }
      this.autoPlayFirstTrack = false;
    }
  }

  private SharedPreferences getModePreferences()
  {
    // A named file rather than getPreferences, so the modes do not depend on this activity class.
    return getSharedPreferences("com.mivorio.dev710560.app882923.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * The stored mode comes first; loadRepeatMode defaults to OFF when nothing is stored, so the
   * playlist and player fallbacks are reached only when no preferences object is returned.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode mode = loadRepeatMode();
    if (mode == null) {
      if (this.playlist != null) {
        mode = this.playlist.repeatMode;
      } else if (this.audioService != null) {
        mode = this.audioService.getRepeatMode();
      } else {
        mode = Playlist.RepeatMode.OFF;
      }
    }
    return mode;
  }

  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode mode = loadShuffleMode();
    if (mode == null) {
      if (this.playlist != null) {
        mode = this.playlist.shuffleMode;
      } else if (this.audioService != null) {
        mode = this.audioService.getShuffleMode();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  private Playlist.RepeatMode loadRepeatMode()
  {
    SharedPreferences preferences = getModePreferences();
    // valueOf throws IllegalArgumentException if the stored string is not one of the enum's names.
    return preferences != null
        ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
  }

  private Playlist.ShuffleMode loadShuffleMode()
  {
    SharedPreferences preferences = getModePreferences();
    return preferences != null
        ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
        : null;
  }

  /**
   * Scrolls to the row saved by saveListPosition in this activity's own preferences, or to row 0
   * when none is saved.
   */
  private void restoreListPosition()
  {
    SharedPreferences preferences = getPreferences(0);
    if (preferences != null) {
      int position = preferences.getInt("listIndex", 0);
      if (this.layoutManager != null) {
        this.layoutManager.scrollToPosition(position);
      }
    }
  }

  /**
   * Saves the first fully visible row, 0 when none is fully visible and the layout manager returns
   * -1; with a playlist it also saves the player state name and current index.
   */
  private void saveListPosition()
  {
    if (this.layoutManager != null) {
      int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == -1) {
        position = 0;
      }
      SharedPreferences preferences = getPreferences(0);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", position);
          if (this.playlist != null) {
            editor.putString("playerState", this.playlist.playerState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  private void resetProgress()
  {
    if (this.seekBar == null) {
      this.seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (this.seekBar != null) {
      this.seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  /**
   * True when the player is bound and holds a playlist that isSamePlaylist with ours; controls and
   * broadcasts test this before acting on the player.
   */
  private boolean isCurrentPlaylist()
  {
    return this.audioService != null && this.playlist != null
        && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
  }

  private boolean canWriteSettings()
  {
    // Below API 23 writing system settings needs no runtime grant, so it counts as allowed.
    return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
  }

  private boolean hasTelephony()
  {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
    // 0 is TelephonyManager.PHONE_TYPE_NONE, a device without a phone radio; a missing manager is
    // treated as having telephony.
    return telephonyManager == null || telephonyManager.getPhoneType() != 0;
  }

  private void startBlinking()
  {
    if (this.blinker != null) {
      this.blinker.start();
    }
  }

  private static boolean isExternalStorageMounted()
  {
    return "mounted".equals(Environment.getExternalStorageState());
  }

  /**
   * Expands the refresh item's action view as the busy indicator. Before the options menu exists
   * the item is null, so the request is recorded in startProgressWhenActionReady and
   * onCreateOptionsMenu replays it.
   */
  private void startRefreshProgress()
  {
    boolean pending;
    if (this.refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
      pending = false;
    } else {
      pending = true;
    }
    this.startProgressWhenActionReady = pending;
  }

  private void stopRefreshProgress()
  {
    if (this.refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
    }
    this.startProgressWhenActionReady = false;
  }

  /**
   * Rebuilds the control bar from the player. When it plays our playlist the seek bar is enabled,
   * and when prepared it gets duration, position and times and the once-a-second updater starts
   * while playing. Otherwise the bar is disabled, times reset to 0:00, the title shows no_track
   * and the rows redraw.
   */
  private void updateControls()
  {
    // Looked up again on each call, since onStop nulls it.
    this.seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (this.seekBar != null) {
      if (this.audioService != null && isCurrentPlaylist()) {
        this.seekBar.setEnabled(true);
        if (this.audioService.isPrepared()) {
          this.seekBar.setMax(this.audioService.getDuration());
          // The title is replaced only when the title view has not been looked up yet, no text is
          // stored, or the no_track placeholder shows.
          if (this.trackTitleView == null || this.statusText == null
              || this.statusText.equals(getString(R.string.no_track))) {
            setStatusText(this.audioService.getNowPlayingText());
          }
          int position = this.audioService.getCurrentPosition();
          String positionText;
          if (position != -1) {
            this.seekBar.setProgress(position);
            positionText = TimeFormatter.format(position);
          } else {
            this.seekBar.setProgress(0);
            positionText = "0:00";
          }
          setCurrentTime(positionText);
          int duration = this.audioService.getDuration();
          setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
          if (this.audioService.isPlaying()) {
            this.seekBar.postDelayed(this.progressUpdater, 1000L);
          }
        } else {
          this.seekBar.setProgress(0);
        }
        // A user drag seeks the player only while it plays our list; the time label follows the
        // thumb in both cases.
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
          {
            if (fromUser && Audio456007.this.audioService != null) {
              if (Audio456007.this.isCurrentPlaylist()) {
                Audio456007.this.audioService.seekTo(progress);
              }
              Audio456007.this.setCurrentTime(TimeFormatter.format(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar bar) {}

          @Override
          public final void onStopTrackingTouch(SeekBar bar) {}
        });
        updatePlayPauseButtons(this.audioService.isPlaying());
        return;
      }
      this.seekBar.setEnabled(false);
      this.seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTime("0:00");
      setTotalTime("0:00");
      setStatusText(getString(R.string.no_track));
      stopBlinking();
      RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * Passes the current playlist to the manager through its static current-playlist slot, set
   * before startService, then asks it to write Audio456007_playlist.json.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev710560.app882923.Audio456007.PlaylistManager.action.SAVE", null,
        this, Audio456007_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev710560.app882923.PlaylistManager.extra.FILENAME", "Audio456007_playlist.json");
    Audio456007_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(intent);
  }

  private void updateModeIndicators()
  {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  private void stopBlinking()
  {
    if (this.blinker != null && this.currentTimeView != null) {
      this.blinker.stop();
      // Blinking may stop while the view is hidden, so it is made visible again.
      this.currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * A row tap plays that row; negative positions, such as RecyclerView's -1 for no position, are
   * ignored.
   */
  @Override
  public final void onItemClick(int position)
  {
    if (position < 0) {
      return;
    }
    playTrack(position);
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Builds the row's long-press menu: each entry's item id is the row position and its group id
   * names the action, which onContextItemSelected reads back. An index with no item gets only the
   * generic title plus the sound and share entries.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position)
  {
    if (this.playlist != null && this.playlist.isValidIndex(position)) {
      AudioItem item = this.playlist.getItem(position);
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
        if (this.audioService != null) {
          boolean onPlayer = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
          if (onPlayer) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
          }
          if (onPlayer || this.audioCacheService != null) {
            menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
          }
        }
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // Ringtone needs a phone radio as well as the switch; setSound checks this again.
      if (this.ringtoneEnabled && hasTelephony()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (this.notificationSoundEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (this.alarmSoundEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (this.shareTrackEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio456007_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isParentReachable()
  {
    return parentNavigation.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  /**
   * Request 50 returns from the write-settings screen. With access now granted and a request still
   * pending, the storage-permission step continues it; without access the pending request is
   * dropped. The result code is not consulted, because canWriteSettings asks the system directly.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (this.pendingRequestType != -1 && this.pendingTrackIndex != -1) {
          requestPermissionAndSetSound(this.pendingRequestType, this.pendingTrackIndex);
        }
      } else {
        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  public void onClick(View view)
  {
    if (view == null) {
      return;
    }
    int id = view.getId();
    if (id == R.id.play) {
      if (this.audioService != null) {
        // Play hands our playlist to the player before starting it at our current index, 0 without
        // a playlist, so pressing play also switches the player to this screen's list.
        this.audioService.setPlaylist(this.playlist);
        this.audioService.retryCount = 0;
        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        intent.putExtra("com.mivorio.dev710560.app882923.extra.TRACK_INDEX",
            this.playlist != null ? this.playlist.getCurrentIndex() : 0);
        intent.putExtra("com.mivorio.dev710560.app882923.extra.PLAYER_TYPE", 0);
        startService(intent);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
      }
    } else if (id == R.id.pause) {
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
      }
    } else if (id == R.id.stop) {
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
    } else if (id == R.id.prev) {
      // Prev and next step the player when it plays our list; otherwise only our playlist's
      // current index moves and the rows redraw, with no playback.
      if (isCurrentPlaylist()) {
        startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
        return;
      }
      if (this.playlist != null) {
        this.playlist.previous();
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    } else if (id == R.id.next) {
      if (isCurrentPlaylist()) {
        startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
        return;
      }
      if (this.playlist != null) {
        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    } else if (id == R.id.indicator_shuffle) {
      // Toggles between sequential and shuffle, with a toast naming the new state.
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        return;
      }
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    } else if (id == R.id.indicator_repeat) {
      // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting the new mode.
      Playlist.RepeatMode mode = getRepeatMode();
      switch (mode) {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          return;
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
        default:
          break;
      }
    }
  }

  /**
   * Runs the context-menu action named by the group id on the row given by the item id.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int itemId = item.getItemId();
    // -1 is not a row position from onCreateItemContextMenu, so such items go to the superclass.
    if (itemId == -1) {
      return super.onContextItemSelected(item);
    }
    int groupId = item.getGroupId();
    // Track info: stores the item and shows progress dialog 3, whose onPrepareDialog starts the
    // fetch for trackInfoItem.
    if (groupId == 6) {
      if (this.playlist != null) {
        AudioItem selected = this.playlist.getItem(itemId);
        if (selected != null) {
          this.trackInfoItem = selected;
          showDialog(3);
        }
      }
      return true;
    }
    switch (groupId) {
      // Sound entries pass two gates: system write-settings access through requestWriteSettings
      // and request 50, then storage permission through requestPermissionAndSetSound.
      case 1:
        if (this.ringtoneEnabled) {
          if (canWriteSettings()) {
            requestPermissionAndSetSound(1, itemId);
            break;
          }
          requestWriteSettings(1, itemId);
        }
        break;
      case 2:
        if (this.notificationSoundEnabled) {
          if (canWriteSettings()) {
            requestPermissionAndSetSound(2, itemId);
            break;
          }
          requestWriteSettings(2, itemId);
        }
        break;
      case 3:
        if (this.alarmSoundEnabled) {
          if (canWriteSettings()) {
            requestPermissionAndSetSound(3, itemId);
            break;
          }
          requestWriteSettings(3, itemId);
        }
        break;
      case 4:
        if (this.shareTrackEnabled) {
          Intent intent = null;
          if (this.playlist != null) {
            AudioItem selected = this.playlist.getItem(itemId);
            if (selected != null) {
              String text = buildShareText(selected);
              // Empty share text, from an item with neither title nor URI, falls back to the
              // default title in the listening_to string.
              String shareText = text.length() == 0
                  ? getString(R.string.listening_to, DefaultTitles.getTitle(this, this.titleIndex)) : text;
              intent = new Intent("android.intent.action.SEND");
              intent.setType("text/plain");
              intent.putExtra("android.intent.extra.TEXT", shareText);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (intent != null) {
            startActivity(intent);
          }
        }
        break;
      case 11:
        // Downloads the track and starts playing it once cached
        if (this.playlist != null) {
          AudioItem selected = this.playlist.getItem(itemId);
          if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
            // Fresh request codes keep each PendingIntent separate: PendingIntent matching ignores
            // extras, so reusing a code with flags 0 would return an earlier intent still holding
            // its old track index.
            int requestCode = IdGenerator.next();
            Playlist currentPlaylist = this.playlist;
            String title = selected.title;
            // The play intent becomes the cache service's auto-play intent and carries the track
            // index, playlist id, manager prefix, title and a PendingIntent for loading the saved
            // playlist.
            Intent playIntent = new Intent("com.mivorio.dev710560.app882923.audio.action.PLAY", null, this,
                AudioService.class);
            playIntent.putExtra("com.mivorio.dev710560.app882923.extra.TRACK_INDEX", itemId);
            playIntent.putExtra("com.mivorio.dev710560.app882923.extra.PLAYER_TYPE", 0);
            if (currentPlaylist != null) {
              playIntent.putExtra("com.mivorio.dev710560.app882923.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            playIntent.putExtra("com.mivorio.dev710560.app882923.extra.PLAYLIST_MANAGER_PREFIX",
                Audio456007_PlaylistManager.getPrefix());
            if (title != null && !title.isEmpty()) {
              playIntent.putExtra("com.mivorio.dev710560.app882923.extra.TITLE", title);
            }
            Intent loadIntent = Audio456007_PlaylistManager.createLoadIntent(this, "Audio456007_playlist.json");
            playIntent.putExtra("com.mivorio.dev710560.app882923.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (playPendingIntent != null) {
              // A bound cache service is called directly; otherwise the service is started with an
              // equivalent DOWNLOAD intent.
              if (this.audioCacheService != null) {
                this.audioCacheService.download(selected.uri, false, true, playPendingIntent);
              } else {
                Intent downloadIntent = new Intent("com.mivorio.dev710560.app882923.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.mivorio.dev710560.app882923.extra.FROM_URI", selected.uri);
                downloadIntent.putExtra("com.mivorio.dev710560.app882923.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.mivorio.dev710560.app882923.extra.AUTOPLAY_INTENT", playPendingIntent);
                startService(downloadIntent);
              }
              getAnalyticsEventName();
              getActivityTitleForAnalytics();
              break;
            }
            // No PendingIntent could be made, so nothing is downloaded.
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          }
        }
        break;
      case 12:
        if (this.playlist != null) {
          AudioItem selected = this.playlist.getItem(itemId);
          if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
            // Cache only: the same two routes as above, without auto-play.
            if (this.audioCacheService == null) {
              Intent downloadIntent = new Intent("com.mivorio.dev710560.app882923.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.mivorio.dev710560.app882923.extra.FROM_URI", selected.uri);
              downloadIntent.putExtra("com.mivorio.dev710560.app882923.extra.AUTOPLAY", false);
              startService(downloadIntent);
              break;
            }
            this.audioCacheService.download(selected.uri);
          }
        }
        break;
      case 13:
        // Cancelling needs the bound service; there is no intent fallback.
        if (this.playlist != null && this.audioCacheService != null) {
          AudioItem selected = this.playlist.getItem(itemId);
          if (selected != null) {
            this.audioCacheService.cancelDownload(selected.uri);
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
        if (this.audioService != null && this.playlist != null
            && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
          this.audioService.retryCount = 0;
          this.audioService.setAutoResume(false);
          startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
        }
        break;
      case 17:
        if (this.audioService != null && this.playlist != null
            && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
          this.audioService.retryCount = 0;
          this.audioService.setAutoResume(false);
          startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
        break;
      case 18:
        // Reset position: on the playing row the player seeks to 0 and the saved progress is
        // cleared; on other rows only the saved progress is cleared, which needs the cache
        // service. The rows redraw only if something changed.
        if (this.audioService != null && this.playlist != null) {
          boolean changed = false;
          if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
            this.audioService.retryCount = 0;
            this.audioService.setAutoResume(false);
            this.audioService.seekTo(0);
            if (this.audioCacheService != null) {
              this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
            }
            changed = true;
          } else if (this.audioCacheService != null) {
            this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
            changed = true;
          }
          if (changed) {
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      case 19:
        if (this.playlist != null) {
          AudioItem selected = this.playlist.getItem(itemId);
          if (selected != null) {
            if (this.audioCacheService == null) {
              Intent deleteIntent = new Intent("com.mivorio.dev710560.app882923.AudioCache.action.DELETE", null,
                  getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra("com.mivorio.dev710560.app882923.extra.FROM_URI", selected.uri);
              startService(deleteIntent);
              break;
            }
            this.audioCacheService.deleteCachedFile(selected.uri);
          }
        }
        break;
      default:
        return super.onContextItemSelected(item);
    }
    return true;
  }

  /**
   * Builds the screen: inflates and wires the control bar, sets up the list, restores saved state,
   * then obtains the playlist by one of three routes before the bar is coloured. The services are
   * bound later, in onStart.
   */
  @Override
  public void onCreate(Bundle bundle)
  {
    super.onCreate(bundle);
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio456007_activity_title);
    // Inflates the control bar into its stub; setInflatedId(-1) is View.NO_ID, so the inflated
    // view keeps the id from its layout.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(-1);
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }
    if (this.playButton == null) {
      this.playButton = (ImageButton) findViewById(R.id.play);
    }
    if (this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }
    if (this.pauseButton == null) {
      this.pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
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
    // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size, so it
    // skips relayout of itself for them.
    this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    boolean trackInfoPending;
    // Restores what onSaveInstanceState wrote; trackInfoPending becomes true when the info dialog
    // was showing or a fetch was under way.
    if (bundle != null) {
      trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = trackInfoPending;
      this.lastBadHtml = bundle.getString("LastBad7Html");
      this.trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
      if (this.trackInfoItem != null) {
        trackInfoPending = true;
      }
      this.trackInfoTitle = bundle.getString("TrackInfoTitle");
      this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
      this.trackInfoArtist = bundle.getString("TrackInfoArtist");
      this.trackInfoYear = bundle.getString("TrackInfoYear");
      this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
      this.trackInfoDescription = bundle.getString("TrackInfoDescription");
      this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
      this.statusText = bundle.getString("StatusText");
      if (this.statusText != null) {
        setStatusText(this.statusText);
      }
      this.startProgressWhenActionReady = bundle.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
      this.playlistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
    } else {
      trackInfoPending = false;
    }
    Intent intent = getIntent();
    if (intent != null) {
      // Auto-play comes from the intent only on a fresh start, so recreation does not restart a
      // track.
      this.autoPlayTrack = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
      intent.getBooleanExtra("fromNotification", false);
    }
    this.autoPlayFirstTrack = false;
    // While the manager is already loading or expanding, no new request is made;
    // PlaylistManagerReceiver handles its result.
    if (!Audio456007_PlaylistManager.isLoadingOrExpanding(this)) {
      this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio456007_track_types,
          R.array.Audio456007_track_files);
      if (this.playlistIsExpandable) {
        this.needRefreshAction = true;
        // maxAge is one day in milliseconds, or 0 while an info dialog is being restored.
        loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
      } else {
        // A playlist that needs no expansion is built here from the resource arrays with the
        // stored modes and shown at once, without a manager round trip.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audio456007/playlist_2";
        Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio456007_track_files,
            R.array.Audio456007_track_titles,
            R.array.Audio456007_track_descriptions,
            R.array.Audio456007_track_types);
        resourceBuilder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        resourceBuilder.shuffleMode = getShuffleMode();
        resourceBuilder.repeatMode = getRepeatMode();
        resourceBuilder.id = getClass().getName();
        this.playlist = resourceBuilder.build();
        updatePlaylistView();
      }
    } else {
      // On a fresh start the flags are computed here; after recreation they came from the bundle.
      if (bundle == null) {
        this.needRefreshAction = this.playlistIsExpandable = Playlist.isExpandable(this,
            R.array.Audio456007_track_types, R.array.Audio456007_track_files);
      }
      // An expansion in progress shows the refresh spinner, deferred until the menu exists.
      if (Audio456007_PlaylistManager.isExpanding(this)) {
        startRefreshProgress();
      }
    }
    // The volume keys change media volume on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
    if (display != null) {
      this.displayRotation = display.getRotation();
    }
    // Theme colours first; onToolbarSwatchReady may replace them later.
    applyControlColors(-1);
  }

  /**
   * Creates the info dialog (2) and the progress dialog (3); the activity keeps a created dialog
   * and calls onPrepareDialog before each showing, which is where both get their content.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    switch (id) {
      case 2:
        // Inflated with no parent and kept in trackInfoView for onPrepareDialog.
        this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
              @Override
              public final void onClick(DialogInterface di, int which)
              {
                Audio456007.this.showingTrackInfo = false;
              }
            }).setOnCancelListener(new DialogInterface.OnCancelListener()
            {
              @Override
              public final void onCancel(DialogInterface di)
              {
                Audio456007.this.showingTrackInfo = false;
              }
            }).create();
        break;
      case 3:
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling the progress dialog stops the fetch, clears its state and removes the dialog,
        // so the next request creates a new one.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface di)
          {
            if (Audio456007.this.trackInfoTask != null) {
              Audio456007.this.trackInfoTask.cancel(true);
              Audio456007.this.trackInfoTask = null;
              Audio456007.this.trackInfoItem = null;
              Audio456007.this.removeDialog(3);
            }
          }
        });
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    if (this.shareEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS.
        shareItem.setShowAsAction(2);
        if (shareItem != null) {
          shareItem.setShowAsAction(2);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    // The refresh item is kept only when needRefreshAction is set; the stored reference lets
    // startRefreshProgress expand it, and a spinner requested earlier starts now.
    if (this.needRefreshAction) {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.startProgressWhenActionReady) {
        startRefreshProgress();
      }
    } else {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Cancels a running info fetch and drops the player reference before the activity goes.
   */
  @Override
  public void onDestroy()
  {
    if (this.trackInfoTask != null) {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }
    this.trackInfoItem = null;
    this.audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    Playlist.ShuffleMode shuffleMode;
    Playlist.RepeatMode repeatMode;
    boolean handled;
    switch (item.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.refresh:
        // Saves the scroll position before re-expanding, so the rebuilt list reopens at the same
        // row.
        saveListPosition();
        expandPlaylist();
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      case R.id.repeat_mode_all:
        if (this.playlist != null) {
          repeatMode = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(repeatMode, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.repeat_mode_off:
        if (this.playlist != null) {
          repeatMode = Playlist.RepeatMode.OFF;
          setRepeatMode(repeatMode, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.repeat_mode_single:
        if (this.playlist != null) {
          repeatMode = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(repeatMode, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.share:
        // Share text comes from the player's now-playing text when it is prepared, with a remote
        // item's URI appended; otherwise from the playlist's current item through buildShareText;
        // if both give nothing, from the default title.
        String text = "";
        if (this.audioService != null && this.audioService.isPrepared()) {
          String nowPlaying = this.audioService.getNowPlayingText();
          if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
            text = getString(R.string.listening_to, nowPlaying);
          }
          AudioItem currentItem = this.audioService.getCurrentItem();
          if (currentItem != null && currentItem.isRemote()) {
            if (text.length() > 0) {
              text = text + " ";
            }
            text = text + currentItem.uri;
          }
        } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
          text = buildShareText(this.playlist.getCurrentItem());
        }
        String shareText = text.length() == 0
            ? getString(R.string.listening_to, DefaultTitles.getTitle(this, this.titleIndex)) : text;
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.TEXT", shareText);
        startActivity(intent);
        handled = true;
        break;
      case R.id.shuffle_mode_off:
        // Shuffle items report unhandled, so the superclass also receives them after the mode is
        // set.
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        setShuffleMode(shuffleMode, null);
        handled = false;
        break;
      case R.id.shuffle_mode_on:
        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        setShuffleMode(shuffleMode, null);
        handled = false;
        break;
      case R.id.stop:
        if (this.audioService != null) {
          startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
        handled = true;
        break;
      default:
        handled = false;
        break;
    }
    return handled || super.onOptionsItemSelected(item);
  }

  /**
   * Saves the list position on every pause, so restoreListPosition finds it on the next showing.
   */
  @Override
  public void onPause()
  {
    super.onPause();
    saveListPosition();
    this.retainingInstance = false;
  }

  /**
   * Fills dialogs just before they show. For the info dialog (2) a section appears only when its
   * text is non-empty and is hidden with its heading and rule otherwise; for the progress dialog
   * (3) it starts the fetch that suits the item.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == 2) {
      if (this.showingTrackInfo && this.trackInfoView != null) {
        TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
              : getString(R.string.track_has_no_title));
        }
        View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
        if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null) {
            artistText.setText(this.trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        } else {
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
        View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
        View albumLine = this.trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
        if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null) {
            albumText.setText(this.trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        } else {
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
        View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
        View yearLine = this.trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
        if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null) {
            yearText.setText(this.trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        } else {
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
        View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
        if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null) {
            shoutcastText.setText(this.trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        } else {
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
        View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
        if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null) {
            descriptionText.setText(this.trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            // The saved scroll is applied in a posted runnable, after the new description has been
            // laid out; scrolling at once would be limited by the old content height.
            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, Audio456007.this.trackInfoScrollY);
                }
              });
            }
            return;
          }
        } else {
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
    } else if (id == 3) {
      final AudioItem item = this.trackInfoItem;
      if (item != null) {
        // Live streams: metadata is read from the stream unless its URI equals lastBadHtml, in
        // which case the dialog shows without stream data.
        if (item.type.isLiveStream()) {
          if (isNotLastBadUrl(item.uri)) {
            this.trackInfoItem = item;
            MetadataTask streamTask = new MetadataTask(new Audio456007_StreamInfoCallback(this, item));
            this.trackInfoTask = streamTask;
            streamTask.execute(new String[] { item.uri });
            return;
          }
          showTrackInfo(item, DownloadResult.empty());
          return;
        }
        this.trackInfoItem = item;
        TrackInfoCallback trackListener = new Audio456007_TrackInfoCallback(this, item);
        // Assets are opened through AssetManager.openFd, with the playlist folder prefixed when
        // one is set: folder "tracks" and URI "a.mp3" give "tracks/a.mp3".
        if (item.isAsset()) {
          AssetInfoTask assetTask = new AssetInfoTask(trackListener);
          this.trackInfoTask = assetTask;
          try {
            String uri = item.uri;
            String folder = this.playlist != null ? this.playlist.folder : null;
            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            return;
          } catch (IOException e) {
            e.printStackTrace();
            this.trackInfoTask = null;
            this.trackInfoItem = null;
            if (this.handler != null) {
              this.handler.post(new Audio456007_ShowBasicTrackInfo(this, item));
            }
            return;
          }
        }
        // Any other item is read by its URI.
        ItemInfoTask itemTask = new ItemInfoTask(trackListener);
        this.trackInfoTask = itemTask;
        itemTask.execute(new String[] { item.uri });
        return;
      }
      // With no item there is no track info to get: the progress dialog is removed and the
      // failure reported. The removal is posted so it runs after the current show finishes.
      if (this.handler != null) {
        this.handler.post(new Audio456007_TrackInfoFailed(this));
      }
    }
  }

  /**
   * Checks the submenu entries matching the stored shuffle and repeat modes each time the menu is
   * shown.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null) {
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
        Playlist.RepeatMode mode = getRepeatMode();
        int checkedId = R.id.repeat_mode_off;
        switch (mode) {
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
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Request codes 1, 2 and 3 are the request types from requestPermissionAndSetSound; a grant (0
   * is PERMISSION_GRANTED) sets sound type 1, 2 or 4 for the pending track. The pending request is
   * cleared afterwards in every case, granted or not, including codes passed to the superclass.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    int trackIndex;
    int type;
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == 0) {
          trackIndex = this.pendingTrackIndex;
          type = 1;
          setSound(trackIndex, type);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == 0) {
          trackIndex = this.pendingTrackIndex;
          type = 2;
          setSound(trackIndex, type);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == 0) {
          trackIndex = this.pendingTrackIndex;
          type = 4;
          setSound(trackIndex, type);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    this.pendingRequestType = -1;
    this.pendingTrackIndex = -1;
  }

  /**
   * For expandable playlists, re-syncs with the status the manager recorded: EXPANDED triggers a
   * new expansion, SAVED a reload with a one-day maximum age, and other statuses do nothing.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (this.playlistIsExpandable) {
      AdHelper.onRestart();
      PlaylistStatus status = Audio456007_PlaylistManager.readStatus(this);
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
  protected void onRestoreInstanceState(Bundle bundle)
  {
    super.onRestoreInstanceState(bundle);
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Writes the keys onCreate reads back. The scroll offset is taken from the live dialog only
   * while it is showing; otherwise no offset is saved and onCreate restores 0.
   */
  @Override
  public void onSaveInstanceState(Bundle bundle)
  {
    super.onSaveInstanceState(bundle);
    if (this.trackInfoItem != null) {
      bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
    }
    bundle.putString("LastBad7Html", this.lastBadHtml);
    bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if (this.showingTrackInfo && this.trackInfoView != null) {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        this.trackInfoScrollY = scrollView.getScrollY();
        bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    bundle.putString("TrackInfoTitle", this.trackInfoTitle);
    bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
    bundle.putString("TrackInfoArtist", this.trackInfoArtist);
    bundle.putString("TrackInfoYear", this.trackInfoYear);
    bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    bundle.putString("TrackInfoDescription", this.trackInfoDescription);
    bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenActionReady);
    bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
    bundle.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
    bundle.putString("StatusText", this.statusText);
  }

  @Override
  public void onStart()
  {
    super.onStart();
    this.playbackMode = PodcastPreferences.getPlayerType(this);
    // Binds the player with its START action; BIND_AUTO_CREATE creates the service if needed, and
    // the binding flag blocks a second bind before the connection arrives.
    if (!this.audioServiceBound && !this.audioServiceBinding) {
      this.audioServiceBinding = true;
      Intent intent = new Intent("com.mivorio.dev710560.app882923.audio.action.START", null, this,
          AudioService.class);
      intent.putExtra("com.mivorio.dev710560.app882923.extra.PLAYER_TYPE", 0);
      bindService(intent, this.audioServiceConnection, BIND_AUTO_CREATE);
    }
    if (!this.cacheServiceBound) {
      // The bind result itself becomes the bound flag, so onStop unbinds only after a successful
      // bindService.
      this.cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, BIND_AUTO_CREATE);
    }
    // Receivers go through LocalBroadcastManager, so they get only broadcasts sent within this
    // app; each is created once per start and removed in onStop.
    if (this.audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app882923.broadcast.STATE_CHANGED");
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
    if (this.setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app882923.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev710560.app882923.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.setRingtoneReceiver = new SetRingtoneReceiver();
      if (this.setRingtoneReceiver != null) {
        this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
      }
    }
    if (this.playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app882923.Audio456007.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev710560.app882923.Audio456007.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev710560.app882923.Audio456007.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev710560.app882923.Audio456007.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev710560.app882923.Audio456007.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.playlistManagerReceiver = new PlaylistManagerReceiver();
      if (this.playlistManagerReceiver != null) {
        this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
      }
    }
    // Shows the player's current state at once instead of waiting for a broadcast.
    updateControls();
  }

  /**
   * Stops blinking, saves an expandable playlist unless the manager is busy saving or expanding,
   * cancels the cache task, unbinds both services, unregisters the receivers, drops cached views
   * and stops the spinner.
   */
  @Override
  public void onStop()
  {
    super.onStop();
    stopBlinking();
    if (this.playlistIsExpandable && !Audio456007_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if (this.cacheUpdateTask != null) {
      this.cacheUpdateTask.cancel(true);
      this.cacheUpdateTask = null;
    }
    if (this.audioServiceBound || this.audioServiceBinding) {
      unbindService(this.audioServiceConnection);
      this.audioServiceBound = false;
      this.audioServiceBinding = false;
    }
    if (this.cacheServiceBound) {
      unbindService(this.cacheServiceConnection);
      this.cacheServiceBound = false;
    }
    if (this.audioServiceReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.setRingtoneReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
      this.setRingtoneReceiver = null;
    }
    if (this.playlistManagerReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
      this.playlistManagerReceiver = null;
    }
    this.trackTitleView = null;
    this.seekBar = null;
    stopRefreshProgress();
  }

  /**
   * A background of -1 is ignored; the foreground is passed on, where -1 again means the theme
   * colour.
   */
  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
  {
    if (backgroundColor != -1) {
      this.controlsBackgroundColor = backgroundColor;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(this.controlsBackgroundColor);
      }
    }
    applyControlColors(foregroundColor);
  }

  @Override
  protected void onUserLeaveHint() {}

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.mivorio.dev710560.app882923.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.dev710560.app882923.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Handles results of the playlist manager's load, expand and save requests.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      boolean loaded = "com.mivorio.dev710560.app882923.Audio456007.PlaylistManager.broadcast.PLAYLIST_LOADED"
          .equals(action);
      boolean updateService = true;
      // Decided before the playlist field is replaced: the player gets the new list only if it is
      // bound and holds no playlist or one that isSamePlaylist with the old list.
      if (loaded) {
        if (Audio456007.this.audioService == null
            || Audio456007.this.audioService.getPlaylist() != null
            && !Audio456007.this.audioService.getPlaylist().isSamePlaylist(Audio456007.this.playlist)) {
          updateService = false;
        }
        // The stored modes override those saved with the loaded list.
        Playlist.RepeatMode repeatMode = Audio456007.this.getRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio456007.this.getShuffleMode();
        Playlist loadedPlaylist = Audio456007_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          Audio456007.this.playlist = loadedPlaylist;
          Audio456007.this.playlist.repeatMode = repeatMode;
          Audio456007.this.playlist.shuffleMode = shuffleMode;
          Audio456007.this.mergeLoadedPlaylist(Audio456007.this.playlist);
          Audio456007.this.updatePlaylistView();
          Audio456007.this.updateModeIndicators();
          Audio456007.this.savePlaylist();
          if (updateService) {
            Audio456007.this.audioService.setPlaylist(Audio456007.this.playlist);
            Audio456007.this.audioService.retryCount = 0;
          }
          Audio456007.this.updateControls();
          if (Audio456007.this.audioService != null && Audio456007.this.isCurrentPlaylist()
              && Audio456007.this.audioService.getState() == AudioService.PlaybackState.Paused) {
            Audio456007.this.startBlinking();
          }
        }
        return;
      }
      if ("com.mivorio.dev710560.app882923.Audio456007.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {
        // No usable saved playlist: rebuild it from resources.
        Audio456007.this.expandPlaylist();
        return;
      }
      // Expansion result: the same steps as loading but without a save, since expandPlaylist asked
      // the manager to save after expanding; the spinner stops even when no playlist arrived.
      if ("com.mivorio.dev710560.app882923.Audio456007.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        if (Audio456007.this.audioService == null
            || Audio456007.this.audioService.getPlaylist() != null
            && !Audio456007.this.audioService.getPlaylist().isSamePlaylist(Audio456007.this.playlist)) {
          updateService = false;
        }
        Playlist.RepeatMode repeatMode = Audio456007.this.getRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio456007.this.getShuffleMode();
        Playlist expandedPlaylist = Audio456007_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null) {
          Audio456007.this.playlist = expandedPlaylist;
          Audio456007.this.playlist.repeatMode = repeatMode;
          Audio456007.this.playlist.shuffleMode = shuffleMode;
          Audio456007.this.mergeLoadedPlaylist(Audio456007.this.playlist);
          Audio456007.this.updatePlaylistView();
          Audio456007.this.updateModeIndicators();
          if (updateService) {
            Audio456007.this.audioService.setPlaylist(Audio456007.this.playlist);
            Audio456007.this.audioService.retryCount = 0;
          }
        }
        Audio456007.this.stopRefreshProgress();
        return;
      }
      // PLAYLIST_SAVED needs no action; an ERROR carries a PlaylistStatus name, and only
      // ERROR_EXPANDING stops the spinner. valueOf throws on a name that is not a PlaylistStatus
      // constant.
      if (!"com.mivorio.dev710560.app882923.Audio456007.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.mivorio.dev710560.app882923.Audio456007.PlaylistManager.broadcast.ERROR".equals(action)) {
        String status = intent.getStringExtra("com.mivorio.dev710560.app882923.PlaylistManager.extra.STATUS");
        if (status != null) {
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus) {
            case ERROR_EXPANDING:
              Audio456007.this.stopRefreshProgress();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent) {}
  }

  /**
   * Updates the control bar from the player's broadcasts, which are all ignored while the player
   * holds another playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!Audio456007.this.isCurrentPlaylist()) {
        return;
      }
      if ("com.mivorio.dev710560.app882923.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.mivorio.dev710560.app882923.extra.STATE");
        intent.getIntExtra("com.mivorio.dev710560.app882923.extra.PLAYER_TYPE", 0);
        switch (AudioService.PlaybackState.valueOf(state)) {
          // Preparing: title from the player, pause button, bar and time back to zero, no
          // blinking.
          case Preparing:
            if (Audio456007.this.audioService != null) {
              Audio456007.this.setStatusText(Audio456007.this.audioService.getNowPlayingText());
            }
            Audio456007.this.updatePlayPauseButtons(true);
            Audio456007.this.stopBlinking();
            if (Audio456007.this.seekBar != null) {
              Audio456007.this.seekBar.setProgress(0);
            }
            Audio456007.this.setCurrentTime("0:00");
            break;
          case Stopped:
            Audio456007.this.resetProgress();
            Audio456007.this.updatePlayPauseButtons(false);
            Audio456007.this.stopBlinking();
            // Stopped clears a real title to empty but keeps the no_track placeholder.
            if (Audio456007.this.statusText != null
                && !Audio456007.this.statusText.equals(Audio456007.this.getString(R.string.no_track))) {
              Audio456007.this.setStatusText("");
            }
            break;
          case Playing:
            // Playing rebuilds the whole bar, which also restarts the once-a-second updater.
            Audio456007.this.updateControls();
            Audio456007.this.updatePlayPauseButtons(true);
            Audio456007.this.stopBlinking();
            break;
          case Paused:
            Audio456007.this.updatePlayPauseButtons(false);
            Audio456007.this.startBlinking();
            break;
          default:
            break;
        }
        // The rows redraw after any state change so they reflect the new state.
        RecyclerView.Adapter adapter = Audio456007.this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      // Seek broadcasts move the bar and label to the reported position, 0 when the extra is
      // missing.
      if ("com.mivorio.dev710560.app882923.broadcast.POSITION_CHANGED".equals(action)) {
        if (Audio456007.this.seekBar != null) {
          int position = intent.getIntExtra("com.mivorio.dev710560.app882923.extra.SEEK_POSITION", 0);
          Audio456007.this.seekBar.setProgress(position);
          Audio456007.this.setCurrentTime(TimeFormatter.format(position));
        }
        return;
      }
      if ("com.mivorio.dev710560.app882923.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.mivorio.dev710560.app882923.extra.NOW_PLAYING_TEXT");
        // Empty text shows no_track; non-empty text is blanked while the player is stopped and the
        // title is not no_track, matching the Stopped case above.
        if (text != null && text.length() != 0) {
          if (Audio456007.this.audioService != null
              && Audio456007.this.audioService.getState() == AudioService.PlaybackState.Stopped
              && Audio456007.this.statusText != null
              && !Audio456007.this.statusText.equals(Audio456007.this.getString(R.string.no_track))) {
            text = "";
          }
        } else {
          text = Audio456007.this.getString(R.string.no_track);
        }
        Audio456007.this.setStatusText(text);
        return;
      }
      // TRACK_CHANGED needs no action; an ERROR's message replaces the title.
      if (!"com.mivorio.dev710560.app882923.broadcast.TRACK_CHANGED".equals(action)
          && "com.mivorio.dev710560.app882923.broadcast.ERROR".equals(action)) {
        String message = intent.getStringExtra("com.mivorio.dev710560.app882923.extra.ERROR_MESSAGE");
        if (message != null) {
          Audio456007.this.setStatusText(message);
        }
      }
    }
  }

  // Brings the cache state of each playlist item in line with the files on disk and the player
  final class CacheUpdateTask extends AsyncTask<Void, Void, Boolean>
  {
    /**
     * Set before execute; doInBackground reads the activity's fields from the worker thread.
     */
    Audio456007 activity;

    @Override
    protected final Boolean doInBackground(Void... params)
    {
      Playlist currentPlaylist = activity.playlist;
      boolean changed = false;
      if (currentPlaylist != null && activity.audioCacheService != null) {
        boolean cachingEnabled = CacheSettings.isCacheEnabled();
        boolean downloadAllowed = CacheSettings.isAutoDownloadAllowed();
        // With a bound player the pass also starts queued downloads and marks the playing item.
        if (activity.audioService != null) {
          boolean isCurrent = currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
          // With another list playing, a placeholder item stands in; its match result does not
          // matter, because isCurrentItem is used below only together with isCurrent.
          AudioItem currentItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int size = currentPlaylist.size();
          changed = false;
          for (int index = 0; index < size && !isCancelled(); index++) {
            AudioItem item = currentPlaylist.getItem(index);
            if (item != null) {
              String uri = item.uri;
              boolean isCurrentItem = item.matches(currentItem);
              if (activity.audioCacheService.contains(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                // A cached entry loses its cached flag when caching is off or its file is gone.
                // Example: a file deleted from the cache directory sets cached to false and makes
                // onPostExecute redraw the rows.
                if (cacheItem.cached) {
                  if (!(cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                    activity.audioCacheService.setCached(uri, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  // A finished download not yet marked is confirmed as cached if its file exists,
                  // or reset to NONE.
                  if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                    activity.audioCacheService.setCached(uri, true);
                  } else {
                    activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // Queued items start downloading when auto-download is allowed; a PLAYING or
                // STREAMING mark left on an item the player is not on becomes STOPPED.
                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    activity.audioCacheService.download(item.uri);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                    && (!isCurrent || !isCurrentItem)) {
                  activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The player's own item gets STREAMING, PLAYING or PAUSED; when it is neither
              // playing nor paused, its state is left unchanged.
              if (isCurrent && isCurrentItem) {
                AudioCacheService service;
                CacheItem.CacheState newState;
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    service = activity.audioCacheService;
                    newState = CacheItem.CacheState.STREAMING;
                  } else {
                    service = activity.audioCacheService;
                    newState = CacheItem.CacheState.PLAYING;
                  }
                } else {
                  if (!activity.audioService.isPaused()) {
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
        } else {
          // Without a player, only the cached flags are reconciled.
          int size = currentPlaylist.size();
          changed = false;
          for (int index = 0; index < size && !isCancelled(); index++) {
            AudioItem item = currentPlaylist.getItem(index);
            if (item != null) {
              String uri = item.uri;
              if (activity.audioCacheService.contains(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                if (cacheItem.cached) {
                  if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                    continue;
                  }
                  activity.audioCacheService.setCached(uri, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                    activity.audioCacheService.setCached(uri, true);
                  } else {
                    activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService service = activity.audioCacheService;
      }
      return changed;
    }

    @Override
    protected final void onCancelled() {}

    /**
     * Rows redraw only for a finished, uncancelled pass that changed something.
     */
    @Override
    protected final void onPostExecute(Boolean changed)
    {
      if (!isCancelled() && changed && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}

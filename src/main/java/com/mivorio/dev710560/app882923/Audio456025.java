/*
 * Shows one audio playlist as a list screen with a player bar, driving playback through a bound
 * AudioService and downloads through a bound AudioCacheService. The playlist is either built
 * straight from resource arrays or, when it is expandable, loaded, expanded and saved by the
 * Audio456025_PlaylistManager service, whose answers arrive as local broadcasts and are handed on
 * to the player service. onStart binds both services and registers three local receivers, and
 * onStop saves the playlist and undoes those steps. Row clicks and a per-row context menu play,
 * cache, share or set sounds for a track, and a track-info flow fetches details in background
 * tasks behind a progress dialog. Dialog, scroll and refresh state goes into the instance bundle
 * and preferences, so a recreated screen can pick up where it left off.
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
 * Acts as the click listener for the player-bar buttons and as both the item-click and the
 * context-menu listener of the PlaylistAdapter rows, which is why refreshPlaylistView passes this
 * activity to the adapter three times.
 */
public class Audio456025 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    static {
        initialized = true;
    }

    /**
     * The track list. Its adapter is created lazily in refreshPlaylistView, and many handlers call
     * notifyDataSetChanged on it so that rows redraw their play and cache state.
     */
    protected RecyclerView recyclerView;

    /**
     * Used by saveListScroll and restoreListScroll to record and restore the first fully visible
     * row.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * One toast reused by showToast, so quick repeated shuffle or repeat toggles replace the text
     * of a single toast instead of queuing a new toast for each tap.
     */
    private Toast toast = null;

    private static boolean initialized;

    /**
     * Foreground tint for the play, pause, previous and next icons and the time and title texts.
     * applyToolbarColors replaces it from the toolbar theme or from the swatch colour.
     */
    private int primaryColor = -536870913;

    /**
     * Dimmer tint used for the shuffle and repeat indicators when they are off. applyToolbarColors
     * derives it from primaryColor.
     */
    private int secondaryColor = -536870913;

    /**
     * Background colour received in onToolbarSwatchReady and applied to the music controls bar.
     */
    private int swatchColor;

    /**
     * Passed to DefaultTitles.getTitle as the fallback title index when no share text can be built
     * from the service or from the playlist.
     */
    int currentIndex = -1;

    /**
     * True from the player connection's onServiceConnected until onStop or a disconnect.
     * playTrackAt binds again only while it is false.
     */
    private boolean serviceBound = false;

    /**
     * Set when bindService has been called but the connection has not arrived yet. It lets onStop
     * release a bind that is still pending.
     */
    private boolean bindRequested = false;

    /**
     * The content view inflated for the DIALOG_TRACK_INFO dialog. onPrepareDialog fills its
     * fields, and onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;

    /**
     * Scroll offset of the info dialog. It is saved across recreation, reapplied after the
     * description text is set, and reset to 0 whenever a new track's info is shown.
     */
    int trackInfoScrollY;

    /**
     * The texts shown in the info dialog. onPrepareDialog hides the heading, divider line and text
     * of any field that is null or empty, and all of these fields are saved to and restored from
     * the instance bundle.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    /**
     * For live streams this holds the status, listener and bitrate summary built by showTrackInfo.
     * It is empty when no stream result was available.
     */
    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * URI of the last stream whose metadata result came back with status 0. isNewHtml skips
     * fetching that URI again, and onSaveInstanceState persists it under LastBad7Html. The field
     * is volatile, so a write made on one thread is visible to reads on another.
     */
    volatile String lastBadHtml;

    /**
     * True while the info dialog is meant to be open. Its OK and cancel handlers clear it, it is
     * saved across recreation, and when a recreated screen restores it as true, onCreate reloads
     * the playlist with a max age of 0.
     */
    boolean showingTrackInfo;

    /**
     * The item whose info is being fetched. It is set before showDialog(DIALOG_GET_TRACK_INFO) so
     * that onPrepareDialog knows what to fetch, and it is saved as GettingTrackInfo so that a
     * recreated screen can start the fetch again.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * The running fetch. It is kept so that cancelling the progress dialog, or onDestroy, can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * These three flags gate the ringtone, notification and alarm entries in the row context menu
     * and in onContextItemSelected. With the values set here, none of those entries is offered.
     */
    private boolean ringtoneEnabled = false;

    private boolean notificationEnabled = false;

    private boolean alarmEnabled = false;

    /**
     * shareEnabled gates the Share entry of the row context menu. shareMenuEnabled keeps the Share
     * action in the toolbar menu.
     */
    private boolean shareEnabled = true;

    private boolean shareMenuEnabled = true;

    /**
     * The playlist shown in the list. It is replaced by the playlist the manager broadcasts, or by
     * the service's own instance when both are the same playlist; in that case shuffle, repeat and
     * index changes made here act directly on the player's copy.
     */
    private Playlist playlist;

    /**
     * Static and shared by all instances of this screen. It answers isParentReachable.
     */
    private static ParentChecker navigationHelper = new ParentChecker();

    /**
     * Each receiver is created and registered with broadcastManager in onStart, then unregistered
     * and nulled in onStop. The null checks in onStart therefore prevent a receiver from being
     * registered twice.
     */
    private AudioServiceReceiver audioReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager broadcastManager;

    /**
     * True when the resource track list needs expanding through the playlist manager. In that case
     * the list arrives asynchronously, is saved on stop, and the refresh action stays in the
     * toolbar.
     */
    private boolean playlistExpandable;

    /**
     * When true, the next refreshPlaylistView or service connection starts track 0 if the player
     * is idle. onCreate resets it to false.
     */
    private boolean pendingRefresh;

    /**
     * Set when the framework requests a non-configuration instance, and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * The refresh menu item. It is null before the menu is created or when refreshNeeded is false,
     * and the spinner is shown by expanding its action view.
     */
    private MenuItem refreshItem;

    /**
     * Records that the spinner was requested before refreshItem existed, so that
     * onCreateOptionsMenu can start it once the item is found. It is saved as
     * StartProgressWhenActionReady.
     */
    private boolean progressRunning;

    /**
     * Whether the toolbar keeps the refresh action. It follows playlistExpandable when set in
     * onCreate and is saved as NeedRefreshAction.
     */
    private boolean refreshNeeded;

    /**
     * The cache sync currently running. startCacheSync cancels the previous one before starting
     * another, and onStop cancels it.
     */
    private PlaylistCacheTask cacheSyncTask;

    /**
     * Set from the bindService result in onStart and cleared on disconnect or in onStop, so the
     * next onStart binds again.
     */
    private boolean cacheServiceBound;

    /**
     * Set in cacheConnection when the service connects. Context-menu cache actions use it when
     * present, and otherwise fall back to startService intents.
     */
    private AudioCacheService audioCacheService;

    private AudioCacheHolder pendingCache;

    /**
     * Binds the player and cache services, registers the three local receivers, and then redraws
     * the player bar. onStop reverses each of these steps.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Read again on every start, so a changed preference takes effect on the next start.
        playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested stops a second bindService while the first bind is still connecting. Both
        // flags are reset in onStop.
        if (!serviceBound && !bindRequested) {
            // The flag is set before bindService is called, so that a second onStart arriving
            // before the connection does not bind twice.
            bindRequested = true;
            // The START action together with BIND_AUTO_CREATE creates the service if it is not
            // running yet. The binder arrives in playerConnection.onServiceConnected.
            Intent intent = new Intent("com.mivorio.dev710560.app882923.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev710560.app882923.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // bindService returns false when the service cannot be bound. The flag then stays
            // false, and the next onStart tries again.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            // Player broadcasts: state changes, now-playing text, position, track changes and
            // errors. AudioServiceReceiver handles each of these actions.
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev710560.app882923.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app882923.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app882923.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app882923.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app882923.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            // Results from SetRingtoneService: the sound was set, or setting it failed.
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev710560.app882923.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev710560.app882923.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            // Answers from the playlist manager: loaded, not loaded, saved, expanded, or an error.
            // PlaylistManagerReceiver acts on all of them except saved.
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev710560.app882923.Audio456025.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev710560.app882923.Audio456025.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev710560.app882923.Audio456025.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev710560.app882923.Audio456025.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev710560.app882923.Audio456025.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Draws the bar from the service reference currently held. If there is none yet, the bar
        // shows the idle no_track state until onServiceConnected redraws it.
        updatePlayerUi();
    }

    /**
     * Tears down what onStart set up, after first stopping the pause blink and saving the
     * playlist.
     */
    @Override
    public void onStop() {
        super.onStop();
        stopTitleBlink();

        // An expandable playlist is saved on every stop unless the manager reports itself busy.
        if (playlistExpandable) {
            if (!Audio456025_PlaylistManager.isBusy(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind that is still pending is released as well. bindRequested is cleared so the next
        // onStart binds again.
        if (serviceBound || bindRequested) {
            // Unbinding also releases a bind that is still pending. Without it, a connection that
            // arrived later would keep the service bound after the screen has stopped.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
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

        // With seekBar null, progressUpdater stops rescheduling itself. Nulling the title view
        // makes the next setTrackTitle look it up again.
        trackTitleView = null;
        seekBar = null;

        // Besides collapsing the spinner, this also clears progressRunning, so a restarted menu
        // does not reopen a spinner left over from before the stop.
        stopRefreshSpinner();
    }

    /**
     * Saves the list position and the player state every time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListScroll();

        retainingInstance = false;
    }

    /**
     * Only the MEDIA_MOUNTED state counts. Read-only media and removed or unmounted storage all
     * return false.
     */
    private static boolean hasExternalStorage() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Returns true when the device has a phone radio, and also when no TelephonyManager is
     * returned at all. It returns false only when a manager exists and reports PHONE_TYPE_NONE.
     */
    private boolean hasTelephonyService() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Remembers the sound request and the row, then asks the user to open the system
     * write-settings screen. OK opens it for WRITE_SETTINGS_REQUEST_CODE, and onActivityResult
     * continues from there; cancel or back clears both pending values back to -1.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingRingtoneIndex = trackIndex;

        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open directly on this app's
                        // own entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev710560.app882923"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Audio456025.this.pendingRequestCode = -1;
                        Audio456025.this.pendingRingtoneIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialogInterface) {
                Audio456025.this.pendingRequestCode = -1;
                Audio456025.this.pendingRingtoneIndex = -1;
            }
        };

        showPermissionDialog(
                getString(R.string.write_settings_permission_request), dialogListener, cancelListener);
    }

    /**
     * Second step of setting a sound, which needs WRITE_EXTERNAL_STORAGE. If the permission is
     * held, the sound is set at once; otherwise the user gets a rationale dialog or the system
     * prompt, and onRequestPermissionsResult finishes using the saved pending values. Request
     * codes 1, 2 and 3 stand for ringtone, notification and alarm.
     */
    private void setSoundWithPermission(final int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingRingtoneIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // shouldShowRequestPermissionRationale returns true after the user has refused before,
            // so the reason is shown first and the system prompt only follows after OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending request code also serves as the permission request
                                // code, so the answer arrives in the matching case of
                                // onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(
                                        Audio456025.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Audio456025.this.pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio456025.this.pendingRequestCode = -1;
                                Audio456025.this.pendingRingtoneIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialogInterface) {
                                Audio456025.this.pendingRequestCode = -1;
                                Audio456025.this.pendingRingtoneIndex = -1;
                            }
                        };

                showPermissionDialog(getString(R.string.file_save_permission_request), dialogListener,
                        cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Example: request 2 for row 4 calls setAsRingtone(4, TYPE_NOTIFICATION). Any code
            // other than 1 to 3 does nothing.
            switch (requestCode) {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            // The request is finished, so both pending values go back to -1, which means no
            // request is waiting.
            pendingRequestCode = -1;
            pendingRingtoneIndex = -1;
        }
    }

    /**
     * Both buttons share a single click listener, which tells them apart by its which argument.
     * Back or a touch outside the dialog goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * An empty grantResults array, which the platform delivers when a request is interrupted, is
     * treated like a refusal. Codes other than 1 to 3 go to the superclass. pendingRingtoneIndex
     * is read before both pending values are reset at the end, whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneIndex = -1;
    }

    /**
     * Settings.System.canWrite exists from API 23 on. On older releases this check returns true
     * and the flow goes straight to the storage-permission step.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Holds 1, 2 or 3 while a sound request waits for a permission answer, and -1 otherwise. It is
     * set before any dialog or prompt opens, so the asynchronous answers know which sound was
     * asked for.
     */
    private int pendingRequestCode = -1;

    /**
     * The playlist row the waiting sound request applies to, or -1 when no request is waiting.
     */
    private int pendingRingtoneIndex = -1;

    /**
     * Checks external storage, the playlist, the index and the kind of item, in that order, and
     * reports the first failure as a long toast. Only a valid item that is not a live stream
     * reaches SetRingtoneService, which answers with the RINGTONE_SET or ERROR broadcast.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if (hasExternalStorage()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    // Live streams are refused with a message that names the sound type. The
                    // ringtone type is also refused on devices without a phone radio, while
                    // notification and alarm sounds still go ahead there.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephonyService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The service receives the item, the playlist folder and the
                        // RingtoneManager type as extras.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev710560.app882923.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev710560.app882923.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev710560.app882923.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Turns the three RingtoneManager types into labels for messages. Any other type throws
     * IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getRingtoneTypeName(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * Builds the two managed dialogs when first needed. The framework then reuses each dialog and
     * calls onPrepareDialog before every show, until removeDialog discards it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView so that onPrepareDialog and
                // onSaveInstanceState can reach its fields and its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Clearing the flag means a recreated screen will not reopen the
                                // dialog after the user has closed it.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            // An indeterminate progress dialog shown while track info is being fetched. Showing it
            // is what starts the fetch, in onPrepareDialog.
            case DIALOG_GET_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the fetch and drops the item, so onSaveInstanceState no
                        // longer records a fetch in progress. removeDialog makes the next request
                        // build a fresh progress dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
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
     * For the info dialog, copies the trackInfo fields into the view. For the progress dialog,
     * starts a background fetch for pendingTrackInfoItem, so each show of that dialog begins a new
     * fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // The view is only filled while the dialog is meant to be open.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String title;
                        // A null or empty title falls back to the track_has_no_title text.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title = trackInfoTitle;
                        } else {
                            title = getString(R.string.track_has_no_title);
                        }
                        textView.setText(title);
                    }

                    // Each optional field has a heading, a divider line and a text, and all three
                    // are shown or hidden together. For example, an item with artist "X" and no
                    // album shows the artist block and hides the album block.
                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Same rule for the album block.
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Same rule for the year block.
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Same rule for the stream summary built by showTrackInfo.
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Same rule for the description, which also restores the saved scroll offset.
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted so that it runs after layout has measured the
                            // new text. ScrollView clamps scrollTo to the content height, so
                            // scrolling at once could stop short of the saved offset.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_GET_TRACK_INFO: {
                // The local copy keeps the item available inside the callbacks and the catch
                // block, even after the field has been cleared.
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    // A live stream fetches its metadata from item.uri, unless that URI is the one
                    // that last came back with status 0. In that case the dialog opens at once
                    // with DownloadResult.empty() and shows no metadata.
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingTrackInfoItem = item;
                            final String htmlUrl = item.uri;
                            MetadataTask task = new MetadataTask(new Audio456025_StreamInfoCallback(this, item));
                            trackInfoTask = task;
                            task.execute(new String[]{htmlUrl});
                        } else {
                            showTrackInfo(item, DownloadResult.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        TrackInfoCallback callback = new Audio456025_TrackInfoCallback(this, item);
                        // Asset items are opened from the app package. The path gets the playlist
                        // folder as a prefix when there is one, so folder "music" and uri "a.mp3"
                        // give "music/a.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                String filePath = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    filePath = folder + "/" + filePath;
                                }
                                // openFd throws IOException when the asset is missing or stored
                                // compressed, which leads to the catch block below.
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                            } catch (IOException e) {
                                // When opening fails, the fetch is abandoned and the basic info is
                                // shown through a posted runnable, which runs after
                                // onPrepareDialog has returned.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio456025_ShowBasicTrackInfo(this, item));
                                }
                            }
                        } else {
                            // All other items are fetched from their URI by ItemInfoTask, which
                            // reports through the same callback as the asset path.
                            ItemInfoTask task = new ItemInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no item to fetch, the empty progress dialog is removed on the next
                    // loop and the failure reported. This happens when nothing was saved under
                    // "GettingTrackInfo".
                    if (handler != null) {
                        handler.post(new Audio456025_TrackInfoFailed(this));
                    }
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * True for a non-null URL that differs from lastBadHtml. A null URL counts as not new, so a
     * live item without a URI opens the dialog with no metadata.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Receives a fetch result, or DownloadResult.empty() when there is none. The dialog work is
     * posted to handler, where the progress dialog is removed, the info fields are filled and the
     * info dialog is shown.
     */
    void showTrackInfo(final AudioItem item, DownloadResult downloadResult) {
        // A real result with status 0 marks the stream's metadata as unusable. The URL is stored
        // so that isNewHtml skips it next time, and the result is dropped so the dialog shows only
        // the title and description.
        if (downloadResult != null && downloadResult != DownloadResult.empty() && downloadResult.status == 0) {
            lastBadHtml = item.uri;
            downloadResult = null;
        }
        final DownloadResult result = downloadResult;
        // These are cleared before the post, so a state save that happens before the runnable runs
        // records no fetch in progress.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);

                    String metadata;
                    if (result != null && result != DownloadResult.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        // The stream's song title goes two line separators below the item title.
                        // For example, "Radio" and "Song" become "Radio", a blank line, then
                        // "Song".
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSep + lineSep + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines joined by the platform line separator: online state, current
                        // and unique listeners, peak listeners, maximum listeners and bitrate.
                        metadata =
                                getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                        + lineSep
                                        + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                                        + lineSep
                                        + getString(R.string.metadata_peak_listeners, result.peakListeners)
                                        + lineSep
                                        + getString(R.string.metadata_max_listeners, result.maxListeners)
                                        + lineSep
                                        + getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        metadata = "";
                    }
                    trackInfoShoutcast = metadata;
                    // Stream results carry no artist, album or year, so those blocks are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new track's info always opens scrolled to the top.
                    trackInfoScrollY = 0;
                    Audio456025.this.showingTrackInfo = true;
                    // showDialog calls onPrepareDialog, which fills the view only when
                    // showingTrackInfo is already true, so the flag must be set first.
                    Audio456025.this.showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * The track-info helpers' hooks. Reset: the fetch is over, so onSaveInstanceState no longer
     * records one in progress.
     */
    void resetTrackInfoDialog() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * The info dialog opens at its top, also when it is still built from an earlier track.
     */
    void refreshTrackInfoFields() {
        trackInfoScrollY = 0;
        // The view exists only after the info dialog has been built once. Before that, only the
        // stored offset is reset.
        View scrollView = trackInfoView != null ? trackInfoView.findViewById(R.id.scrollview) : null;
        if (scrollView != null) {
            scrollView.scrollTo(0, 0);
        }
    }

    /**
     * What the screen does before it shows the info dialog: the progress dialog goes.
     */
    void prepareTrackInfoDialog() {
        removeDialog(DIALOG_GET_TRACK_INFO);
    }

    /**
     * Read again from preferences in every onStart. It is STREAM until then.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Shows the spinner by expanding the refresh action view. Before onCreateOptionsMenu has found
     * refreshItem, it only sets progressRunning, and the menu starts the spinner when it is
     * created.
     */
    private void startRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressRunning = false;
        } else {
            progressRunning = true;
        }
    }

    /**
     * Collapses the spinner if the item exists, and clears the deferred request in either case.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressRunning = false;
    }

    /**
     * Asks the playlist manager service to load Audio456025_playlist.json, passing maxAge in
     * milliseconds. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
     * leads to expandPlaylist.
     */
    private void loadPlaylistWithMaxAge(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev710560.app882923.Audio456025.PlaylistManager.action.LOAD", null,
                this, Audio456025_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app882923.PlaylistManager.extra.FILENAME", "Audio456025_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app882923.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Display rotation read in onCreate.
     */
    private int displayRotation = -1;

    /**
     * The track to start, taken from the launching intent's AutoPlayTrack extra, or -1 for none.
     * The first refreshPlaylistView or service connection able to act on it uses it and resets it
     * to -1.
     */
    private int autoPlayIndex = -1;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class sets up the layout and toolbar here. The views looked up below depend on
        // that layout.
        super.onCreate(savedInstanceState);

        // broadcastManager must exist before onStart registers the receivers, and onCreate always
        // runs before onStart.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio456025_activity_title);

        Intent intent;
        // The player controls are inflated into the stub. setInflatedId(View.NO_ID) keeps the id
        // declared in the inflated layout instead of replacing it with the stub's own id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control is looked up once and wired to onClick. Every lookup is null-checked, so a
        // control missing from the layout is simply skipped.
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
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // This tells RecyclerView that the list's own size does not depend on adapter changes, so
        // redrawing the rows does not trigger a relayout of the list itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean gettingTrackInfo = false;

        // Restores what onSaveInstanceState wrote. A saved GettingTrackInfo item means a fetch was
        // under way, so that onPrepareDialog can start it again when the progress dialog is shown
        // once more.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = pendingTrackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // setTrackTitle shows the restored status and also stores it back into statusText.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        intent = getIntent();
        if (intent != null) {
            // -1 means the launching intent asked for no track to start.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingRefresh = false;

        // While the manager is still loading, this screen starts no second load and waits for the
        // running one to broadcast its result. Only a fresh screen recomputes whether the list is
        // expandable; a recreated one keeps the flags it saved.
        if (Audio456025_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio456025_track_types,
                        R.array.Audio456025_track_files);
                refreshNeeded = playlistExpandable;
            }

            // If the manager is expanding the list, the spinner is shown. It is deferred through
            // progressRunning until the menu exists.
            if (Audio456025_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        } else {
            // With the manager idle, an expandable list is loaded from its saved file, and a
            // non-expandable one is built right here.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio456025_track_types,
                    R.array.Audio456025_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one day.
                long maxAge = 24 * 60 * 60 * 1000;
                // A recreated screen that was showing or fetching track info asks with a max age
                // of 0 instead of one day.
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAge = 0;
                }
                loadPlaylistWithMaxAge(maxAge);
            } else {
                // A non-expandable list is built synchronously from the four resource arrays,
                // using the stored shuffle and repeat modes, and is shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio456025/playlist_16";
                Playlist.PlaylistExpander loaded = expander.fromResources(this,
                        R.array.Audio456025_track_files,
                        R.array.Audio456025_track_titles,
                        R.array.Audio456025_track_descriptions,
                        R.array.Audio456025_track_types);
                loaded.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                // The class name serves as the playlist id. The same id is sent as PLAYLIST_ID in
                // download-and-play.
                loaded.id = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistView();
            }
        }

        // While this screen is in front, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // An ad is loaded into the content layout. onDelayedAdLoad repeats this step later.
        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no swatch colour yet, so the colours come from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * -1 for either colour means that colour is not available. A background colour tints the
     * controls bar; the foreground colour goes to applyToolbarColors, which falls back to the
     * theme when it is -1.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            swatchColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarColors(foregroundColor);
    }

    /**
     * Resolves primaryColor from the given colour, or from the toolbar theme's text colour when -1
     * is passed, derives secondaryColor from it, and tints every player control. With -1 and no
     * toolbar theme attribute, primaryColor keeps its previous value and secondaryColor becomes
     * equal to it.
     */
    private void applyToolbarColors(int toolbarForegroundColor) {
        if (toolbarForegroundColor == -1) {
            int toolbarManager = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (toolbarManager != 0) {
                toolbarForegroundColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarManager));
                primaryColor = toolbarForegroundColor;
            }
        } else {
            primaryColor = toolbarForegroundColor;
        }
        secondaryColor = primaryColor;
        int toolbarManager = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (toolbarManager != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarManager), primaryColor);
        }

        ImageView iconButton;
        iconButton = (ImageView) findViewById(R.id.play);
        if (iconButton != null) {
            iconButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iconButton = (ImageView) findViewById(R.id.pause);
        if (iconButton != null) {
            iconButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        iconButton = (ImageView) findViewById(R.id.prev);
        if (iconButton != null) {
            iconButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iconButton = (ImageView) findViewById(R.id.next);
        if (iconButton != null) {
            iconButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start in the secondary tint. updateShuffleIndicator and
        // updateRepeatIndicator switch them to primaryColor when they are on.
        iconButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iconButton != null) {
            iconButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        iconButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (iconButton != null) {
            iconButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * SHUFFLE keeps the current icon and tints it with primaryColor. SEQUENTIAL and any other mode
     * reset the shuffle icon and tint it with secondaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the shown list and to the service's list, shuffling when shuffle is
     * turned on, then updates the indicator, stores PLAYLIST_MODE and shows the message if one is
     * given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // When the screen has adopted the service's instance, both references point to one list,
        // and hasSameOrder stops it from being shuffled a second time.
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // Shuffle the service's copy too unless it is the list just shuffled above.
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a getShuffleMode call right afterwards reads the
                // new value.
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the repeat icon in secondaryColor. ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the repeat icon, both in primaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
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
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Unlike shuffle, repeat reaches the service through its setRepeatMode method, not through its
     * playlist. The mode is then stored as REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Null or empty messages are ignored. Otherwise the shared toast is created once and its text
     * replaced on each later call.
     */
    private void showToast(String message) {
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

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Inflates the options menu, keeps or removes the Share and Refresh actions, and starts a
     * spinner that was requested before refreshItem existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        int policy = MenuItem.SHOW_AS_ACTION_ALWAYS;
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(policy);
                if (item != null) {
                    item.setShowAsAction(policy);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Only an expandable list keeps the refresh action. The item is remembered so that the
        // spinner can be shown on it.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Delegates to the shared ParentChecker with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    /**
     * Handles the toolbar actions, returning true for those it handles and deferring everything
     * else to the superclass. The shuffle choices leave handled false, so the superclass also
     * receives them, and repeat choices do the same when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // This action only reports that there is no current track.
            case R.id.goto_current_track:
                handled = true;
                if (handled) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;

            case R.id.refresh: {
                // The scroll position is saved first, because the expanded list arrives through
                // refreshPlaylistView, which restores that position.
                saveListScroll();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.shuffle_mode_on:
            case R.id.shuffle_mode_off: {
                // "On" maps to SHUFFLE and "off" to SEQUENTIAL. No toast is shown, because the
                // checked submenu entry already reflects the mode.
                Playlist.ShuffleMode mode =
                        item.getItemId() == R.id.shuffle_mode_on ? Playlist.ShuffleMode.SHUFFLE :
                                Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                break;
            }

            case R.id.repeat_mode_off:
            case R.id.repeat_mode_single:
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode;
                    switch (item.getItemId()) {
                        // default shares the OFF case, so an unknown id sets repeat off.
                        default:
                        case R.id.repeat_mode_off:
                            repeatMode = Playlist.RepeatMode.OFF;
                            break;

                        case R.id.repeat_mode_single:
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            break;

                        case R.id.repeat_mode_all:
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            break;
                    }
                    setRepeatMode(repeatMode, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.share: {
                // The share text comes from the service's now-playing text plus the URI of a
                // remote item when a track is prepared, otherwise from the shown list's current
                // item, otherwise from a default title. For example, "Song" playing from a remote
                // item gives listening_to("Song"), a space and the URL.
                String msg = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is never used as share text.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (msg.length() > 0) {
                            msg = msg + " ";
                        }
                        msg = msg + item1.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item1 = playlist.getCurrentItem();
                    msg = describeItem(item1);
                }
                // When nothing could be described, the default title for currentIndex is shared
                // instead.
                if (msg.length() == 0) {
                    String defaultTitle = DefaultTitles.getTitle(this, currentIndex);
                    msg = getString(R.string.listening_to, defaultTitle);
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(sendIntent);
                handled = true;
                break;
            }

            // The stop is sent as an intent to the running service, not as a direct call on the
            // bound object.
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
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
     * Hands the manager a playlist built from an expander that carries this screen's name, id and
     * stored modes, then starts the EXPAND action with the four resource arrays. The manager saves
     * after expanding and answers with PLAYLIST_EXPANDED or ERROR, and the receiver stops the
     * spinner on either.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app882923.Audio456025.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio456025_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio456025/playlist_16";
        expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        // The manager reads this static slot when it handles the intent, so the slot is filled
        // before startService is called.
        Audio456025_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev710560.app882923.PlaylistManager.extra.FILES_RES_ID", R.array.Audio456025_track_files);
        intent.putExtra("com.mivorio.dev710560.app882923.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio456025_track_titles);
        intent.putExtra("com.mivorio.dev710560.app882923.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio456025_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app882923.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio456025_track_types);
        intent.putExtra("com.mivorio.dev710560.app882923.PlaylistManager.extra.FILENAME", "Audio456025_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app882923.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Writes the keys that onCreate reads back. When the info dialog is not showing, no scroll
     * offset is written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // Only a fetch in progress is saved. When the key is missing, onCreate and onPrepareDialog
        // know there is nothing to restart.
        if (pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressRunning);
        bundle.putBoolean("NeedRefreshAction", refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * On returning to a stopped screen with an expandable list, the manager's last status picks
     * the next step: EXPANDED expands again, SAVED reloads with a one-day max age, and any other
     * status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.onRestart();
            PlaylistStatus status = Audio456025_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 24 * 60 * 60 * 1000;
                loadPlaylistWithMaxAge(maxAge);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Cancels a running info fetch and drops the service reference. The service was already
     * unbound in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Marks that the framework is keeping a non-configuration instance. onPause clears the flag
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * True only when a service is known, a list is shown, and the service holds the same playlist.
     * The player bar and the player receiver use it to ignore playback that belongs to other
     * screens.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Returning from the write-settings screen. If the permission is now granted and a sound
     * request is waiting, the flow continues with the storage-permission step; otherwise the
     * request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case WRITE_SETTINGS_REQUEST_CODE:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingRingtoneIndex != -1) {
                        setSoundWithPermission(pendingRequestCode, pendingRingtoneIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRingtoneIndex = -1;
                }
                break;

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds "title (description, artist, album)" from whichever parts are non-empty, followed by
     * the URL for web items. For example, title "Intro", description "Live" and album "Demo" give
     * "Intro (Live, Demo)". An untitled item uses its URI. Text that is not empty is wrapped in
     * listening_to.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String itemDescription = item.description;
                String itemArtist = item.artist;
                String itemAlbum = item.album;
                boolean hasDescription = itemDescription != null && itemDescription.length() > 0;
                boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
                boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
                if (hasDescription || hasArtist || hasAlbum) {
                    text = itemTitle + " (";
                    if (hasDescription) {
                        text += itemDescription;
                        if (hasArtist) {
                            text += ", " + itemArtist;
                        }
                        if (hasAlbum) {
                            text += ", " + itemAlbum;
                        }
                    } else if (hasArtist) {
                        text += itemArtist;
                        if (hasAlbum) {
                            text += ", " + itemAlbum;
                        }
                    } else if (hasAlbum) {
                        text += itemAlbum;
                    }
                    text += ")";
                } else {
                    text = itemTitle;
                }
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                itemTitle = item.uri;
                if (itemTitle != null && itemTitle.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio456025_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Lowercases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getAnalyticsEventName() {
        String eventName = "Audio";
        return eventName.toLowerCase() + "_event";
    }

    /**
     * Builds the long-press menu for one row. Each entry uses the row position as its item id and
     * a MENU_GROUP constant as its group id, which is how onContextItemSelected recovers both
     * values.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO_ID, position, Menu.NONE, R.string.audio_context_menu_track_info);
                // Cache, cancel and delete (groups 12, 13, 19) are offered for the tracks they act on.
                if (item.isDownloadable()) {
                    menu.add(MENU_GROUP_CACHE_AUDIO_ID, position, Menu.NONE, R.string.audio_context_menu_cache);
                    menu.add(MENU_GROUP_DO_NOT_CACHE_AUDIO_ID, position, Menu.NONE, R.string.audio_context_menu_cancel_caching);
                    menu.add(MENU_GROUP_DELETE_CACHED_AUDIO_ID, position, Menu.NONE, R.string.audio_context_menu_delete_cached_file);
                }
                // Play (group 14, which 15 shares), and download and play (11) where Cache acts. Pause and
                // stop (16, 17) act on the row the player is on; reset position (18) needs the player too.
                menu.add(MENU_GROUP_PLAY_ID, position, Menu.NONE, R.string.audio_context_menu_play);
                if (item.isDownloadable() && !item.type.isLiveStream()) {
                    menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY_ID, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                }
                if (audioService != null) {
                    // True when the service is on this playlist and this row is its current index.
                    boolean onPlayer = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (onPlayer) {
                        menu.add(MENU_GROUP_PAUSE_ID, position, Menu.NONE, R.string.audio_context_menu_pause);
                        menu.add(MENU_GROUP_STOP_ID, position, Menu.NONE, R.string.audio_context_menu_stop);
                    }
                    // The cache service alone can also clear a stored position, so either
                    // condition is enough to offer reset.
                    if (onPlayer || audioCacheService != null) {
                        menu.add(MENU_GROUP_RESET_POSITION_ID, position, Menu.NONE, R.string.audio_context_menu_reset_position);
                    }
                }
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio. Notification and alarm need only their
            // own flags.
            if (ringtoneEnabled && hasTelephonyService()) {
                menu.add(MENU_GROUP_RINGTONE_ID, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION_ID, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_GROUP_ALARM_ID, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE_ID, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reads the row from the item id and the action from the group id. Recognised groups return
     * true; any other group, or an item id of -1, goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            int group = item.getGroupId();
            Intent intent = null;
            AudioItem audioItem;
            switch (group) {
                case MENU_GROUP_RINGTONE_ID:
                    // With write-settings already granted, the flow goes straight to the storage
                    // step; otherwise the settings screen comes first. The numbers 1, 2 and 3
                    // select ringtone, notification and alarm.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;

                case MENU_GROUP_NOTIFICATION_ID:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;

                case MENU_GROUP_ALARM_ID:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;

                case MENU_GROUP_SHARE_ID:
                    if (shareEnabled) {
                        int errorMessage = 0;
                        String shareMsg;
                        if (playlist != null) {
                            audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                shareMsg = describeItem(audioItem);
                                // describeItem returns an empty string for an item with neither
                                // title nor URI, and then the default title is shared.
                                if (shareMsg.length() == 0) {
                                    String defaultTitle = DefaultTitles.getTitle(this, currentIndex);
                                    shareMsg = getString(R.string.listening_to, defaultTitle);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareMsg);
                            } else {
                                errorMessage = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            errorMessage = R.string.error_no_playlist;
                        }
                        if (errorMessage != 0) {
                            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case MENU_GROUP_DOWNLOAD_AND_PLAY_ID:
                    // Builds a PLAY intent for this row, wrapped in a PendingIntent together with
                    // a PendingIntent that reloads the saved playlist, and hands it to the cache
                    // service so that playback starts once the download has finished.
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code from IdGenerator, so a
                            // later download-and-play does not replace the PendingIntent of an
                            // earlier one.
                            int requestCode = IdGenerator.next();
                            Playlist pl = playlist;
                            String itemTitle = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev710560.app882923.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev710560.app882923.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev710560.app882923.extra.PLAYER_TYPE", 0);
                            if (pl != null) {
                                playIntent.putExtra("com.mivorio.dev710560.app882923.extra.PLAYLIST_ID", pl.id);
                            }
                            playIntent.putExtra("com.mivorio.dev710560.app882923.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio456025_PlaylistManager.getActionPrefix());
                            if (itemTitle != null && !itemTitle.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev710560.app882923.extra.TITLE", itemTitle);
                            }
                            Intent loadIntent = Audio456025_PlaylistManager.createLoadIntent(this, "Audio456025_playlist.json");
                            int loadRequestCode = IdGenerator.next();
                            playIntent.putExtra("com.mivorio.dev710560.app882923.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this,
                                    loadRequestCode, loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingIntent != null) {
                                // The bound service is called directly when available. Otherwise a
                                // DOWNLOAD start intent carries the same URI and autoplay
                                // PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent serviceIntent = new Intent("com.mivorio.dev710560.app882923.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.mivorio.dev710560.app882923.extra.FROM_URI", audioItem.uri);
                                    serviceIntent.putExtra("com.mivorio.dev710560.app882923.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.mivorio.dev710560.app882923.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(serviceIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Caching without playback, under the same conditions as download-and-play.
                case MENU_GROUP_CACHE_AUDIO_ID:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                            } else {
                                intent = new Intent("com.mivorio.dev710560.app882923.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev710560.app882923.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev710560.app882923.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case MENU_GROUP_DO_NOT_CACHE_AUDIO_ID:
                    // Cancelling a download needs the bound service. There is no start-intent
                    // fallback for it.
                    if (playlist != null && audioCacheService != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Play and play-pause both start the row through playTrackAt.
                case MENU_GROUP_PLAY_ID:
                case MENU_GROUP_PLAY_PAUSE_ID:
                    playTrackAt(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause, stop and reset act only when this row is the player's current track. The
                // retry count and auto-resume are cleared first.
                case MENU_GROUP_PAUSE_ID:
                    if (audioService != null && playlist != null) {
                        boolean playingTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (playingTrack && playlist.isCurrentIndex(position)) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case MENU_GROUP_STOP_ID:
                    if (audioService != null && playlist != null) {
                        boolean playingTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (playingTrack && playlist.isCurrentIndex(position)) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // Seeks the player to 0 when this row is the one playing, and in both cases stores
                // progress 0 in the cache, so the rows redraw without a saved position.
                case MENU_GROUP_RESET_POSITION_ID: {
                    boolean updatePlaylist = false;
                    if (audioService != null && playlist != null) {
                        boolean playingTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (playingTrack && playlist.isCurrentIndex(position)) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            updatePlaylist = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            updatePlaylist = true;
                        }
                        if (updatePlaylist) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // pendingTrackInfoItem must be set first, because onPrepareDialog reads it to
                // start the fetch.
                case MENU_GROUP_TRACK_INFO_ID:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;

                // Deletes the cached file through the bound service, or through a DELETE start
                // intent when the service is not bound.
                case MENU_GROUP_DELETE_CACHED_AUDIO_ID:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                intent = new Intent("com.mivorio.dev710560.app882923.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev710560.app882923.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentLayout);
    }

    /**
     * A row click plays that row.
     */
    @Override
    public void onItemClick(int index) {
        // Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (index < 0) return;
        playTrackAt(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Selects the row in the shown list. If the adapter has an item there and a service is known,
     * the whole list is handed to the service and a PLAY intent is sent for the index.
     */
    private void playTrackAt(int index) {

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The item is checked through the adapter, so an index outside the shown rows plays
        // nothing.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev710560.app882923.extra.TRACK_INDEX", index);
                startService(intent);
                // Dropping the cached title view makes updatePlayerUi take the service's
                // now-playing text for the new track.
                trackTitleView = null;
                // If the binding has dropped, it is made again with the same intent and the bar
                // redraws on connection. Otherwise the bar is redrawn at once.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayerUi();
                }
            }
        }
    }

    /**
     * The view is looked up once and cached. A missing view means the text is dropped.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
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

    /**
     * statusText is updated even when the view is missing, so the text still reaches the saved
     * state.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * The visibility the next blink tick applies. It flips on every tick.
     */
    private boolean blinkVisible = false;

    /**
     * While playback is paused, each tick toggles the elapsed-time text between visible and
     * invisible. stopTitleBlink stops the ticks and leaves the text visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted
     * from showTrackInfo and onPrepareDialog run there.
     */
    private final Handler handler = new Handler();

    /**
     * Polls the service position once a second while playback runs, rescheduling itself on the
     * seek bar. It stops when playback stops or when onStop nulls seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means unknown, and the elapsed time then shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        int delay = 1000;
                        seekBar.postDelayed(this, delay);
                    }
                }
            }
        }
    };

    /**
     * The blink is stopped only when the time view has been found. Otherwise neither the timer nor
     * the visibility is touched.
     */
    private void stopTitleBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Publishes the current list through the manager's static slot and asks it to write
     * Audio456025_playlist.json. The PLAYLIST_SAVED answer is ignored by the receiver.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app882923.Audio456025.PlaylistManager.action.SAVE", null,
                this, Audio456025_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app882923.PlaylistManager.extra.FILENAME", "Audio456025_playlist.json");
        Audio456025_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Replaces any running sync with a new PlaylistCacheTask. It is called after each list refresh
     * and when the cache service connects.
     */
    private void startCacheSync() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new PlaylistCacheTask();
        cacheSyncTask.owner = this;
        cacheSyncTask.execute();
    }

    /**
     * Installs the list into the adapter, restores the scroll, starts a cache sync, and then
     * handles pending playback: an AutoPlayTrack index plays and is cleared, and failing that
     * pendingRefresh plays track 0.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created on the first call and reused afterwards, which keeps the
        // RecyclerView's existing rows and scroll state.
        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio456025);
            recyclerView.setAdapter(adapter);
        } else {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                ((PlaylistAdapter) adapter).setPlaylist(playlist);
            }
        }
        restoreListScroll();
        startCacheSync();

        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean playingTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so the condition means the player is stopped, or is
                // paused while on a different playlist. A player busy with this list is not
                // interrupted.
                if (audioService.isStopped() || audioService.isPaused() && !playingTrack) {
                    playTrackAt(autoPlayIndex);
                }
                // The index is cleared even when the player was busy, so it is never applied
                // later.
                autoPlayIndex = -1;
            } else if (!pendingRefresh) {
                return;
            } else {
                boolean playingTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playingTrack) {
                    playTrackAt(0);
                }
            }
            pendingRefresh = false;
        }
    }

    /**
     * Hands a newly loaded playlist to the service, keeping the service's current track selected.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepareComparison();
                // When the service already holds a list equal to the shown one, no index mapping
                // is needed.
                if (!oldPlaylist.equals(playlist)) {
                    // A service that is on some other playlist is left untouched.
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The old index is trusted only if it still points at the item the service is
                    // playing. Otherwise the service's item is looked up in the new list, first as
                    // an item and then by URI, for example after an expansion has shifted the
                    // rows.
                    int index = oldPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(oldPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            index = newPlaylist.indexOf(serviceItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state before the service receives
                // it.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Stores the first fully visible row, or 0 when there is none such as with an empty list,
     * together with the shown list's player state and current track, in this activity's private
     * preferences.
     */
    private void saveListScroll() {
        if (layoutManager == null) {
            return;
        }
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == RecyclerView.NO_POSITION) {
            index = 0;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putInt("listIndex", index);
                if (playlist != null) {
                    edit.putString("playerState", playlist.playerState.name());
                    edit.putInt("currentTrack", playlist.getCurrentIndex());
                }
                edit.commit();
            }
        }
    }

    /**
     * Scrolls to the stored row, or to row 0 when nothing has been stored yet.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * A shared preferences file holding the shuffle and repeat modes. It is separate from the
     * per-activity preferences used for the list scroll.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs =
                getSharedPreferences("com.mivorio.dev710560.app882923.AudioActivity",
                        Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * The stored preference comes first. The list, then the service, then OFF are used only when
     * no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatModePref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode loadRepeatModePref() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException for text that is not a RepeatMode name.
            // setRepeatMode writes the key using mode.name().
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode: stored preference, then list, then service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleModePref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL when the key is absent. valueOf throws for
     * text that is not a ShuffleMode name.
     */
    private Playlist.ShuffleMode loadShuffleModePref() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the current shuffle and
     * repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                final Playlist.RepeatMode mode = getRepeatMode();
                int id;
                switch (mode) {
                    // default shares the OFF case, so any other mode checks "repeat off".
                    default:
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Dispatches the player-bar buttons by view id. Play, pause and stop are sent to the running
     * service as intents.
     */
    @Override
    public void onClick(View view) {
        int id;
        if (view != null) {
            id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    // Play resumes from the shown list's current index, or from 0 when there is no
                    // list.
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev710560.app882923.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev710560.app882923.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // When the service is on this list, previous and next go to the service. Otherwise
                // only the shown list's selection moves and the rows redraw, without starting
                // playback.
                if (isPlayingPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(),
                            null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, with a toast
                // naming the new state.
                Playlist.ShuffleMode mode = getShuffleMode();
                String msg;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    msg = getString(R.string.audio_shuffle_is_on);
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    msg = getString(R.string.audio_shuffle_is_off);
                }
                setShuffleMode(mode, msg);
            } else if (id == R.id.indicator_repeat) {
                // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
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
     * When both buttons exist, exactly one is visible: pause only while the service is playing
     * this screen's list, play otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean mediaIsPlaying = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (mediaIsPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (mediaIsPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looked up again in every updatePlayerUi call and nulled in onStop. A null value stops
     * progressUpdater.
     */
    private SeekBar seekBar;

    private TextView currentTimeView;

    private TextView totalTimeView;

    /**
     * Cached by setTrackTitle. A null value makes updatePlayerUi refresh the title from the
     * service.
     */
    private TextView trackTitleView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * Redraws the player bar from the service. When the service plays this list and is prepared,
     * the seek bar spans the duration, the position and times are shown, and active playback
     * starts the once-a-second progressUpdater. Otherwise the bar resets to 0:00 and no_track, and
     * the rows redraw.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when no view is cached or no real status is
                    // shown, so a title or error already shown survives a redraw.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    String posText = "0:00";
                    if (position != -1) {
                        seekBar.setProgress(position);
                        posText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(posText);

                    int duration = audioService.getDuration();
                    String durText = "0:00";
                    if (duration != -1) {
                        durText = TimeFormatter.format(duration);
                    }
                    setTotalTimeText(durText);

                    // Each redraw while playing posts another progressUpdater run.
                    if (audioService.isPlaying()) {
                        int delay = 1000;
                        seekBar.postDelayed(progressUpdater, delay);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is set again on every redraw. A user drag seeks only while this
                // list is playing, but the time label follows the thumb in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The last text given to setTrackTitle. It is saved as StatusText and compared with no_track
     * to tell a real title from the placeholder.
     */
    private String statusText;

    /**
     * When connected, takes the service from the binder's reference, redraws the bar, and
     * reconciles the playlists. Any pending autoplay or refresh play then runs, and the indicators
     * are redrawn.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service is reached through a reference held by the binder. The reference can be
            // empty, which the null check below covers.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlayerUi();
            if (audioService != null) {
                // A player that is paused on this list starts the time blink right away.
                if (isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no list, or an empty one, receives this screen's list.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // For the same playlist, the screen adopts the service's instance, so the
                    // shown rows and the player share one list object.
                    playlist = servicePlaylist;
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // The autoplay index wins over pendingRefresh. Both are cleared after playing.
                if (autoPlayIndex >= 0) {
                    playTrackAt(autoPlayIndex);
                    autoPlayIndex = -1;
                    pendingRefresh = false;
                } else if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the bound flag is cleared. audioService keeps the old reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Set when the player service connects and nulled in onDestroy. Most player actions check it
     * for null before use.
     */
    private AudioService audioService;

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
     * Applies player broadcasts to the bar, but only while the service plays this screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev710560.app882923.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev710560.app882923.extra.STATE");
                intent.getIntExtra("com.mivorio.dev710560.app882923.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    // A stopped player resets the seek bar and time, and blanks a real title while
                    // leaving the no_track placeholder in place.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();

                        if (!(statusText == null || statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;

                    // While preparing, the pause button is already shown, along with the new title
                    // and a time of 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    default:
                        break;
                }
                // Every state change redraws the rows, so row play markers follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev710560.app882923.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position extra defaults to 0 when missing.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev710560.app882923.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String posText = TimeFormatter.format(position);
                    setCurrentTimeText(posText);
                }

            } else if ("com.mivorio.dev710560.app882923.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev710560.app882923.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While the player is stopped, a real title is
                // blanked instead, matching the Stopped case.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (!(statusText == null || statusText.equals(getString(R.string.no_track)))) {
                        text = "";
                    }
                }
                setTrackTitle(text);

            } else if ("com.mivorio.dev710560.app882923.broadcast.TRACK_CHANGED".equals(action)) {
                // Track changes need no action here. The bar follows through the STATE_CHANGED and
                // NOW_PLAYING_TEXT_CHANGED broadcasts.
                return;
            } else if ("com.mivorio.dev710560.app882923.broadcast.ERROR".equals(action)) {
                // An error message replaces the title in the bar.
                String errorMsg = intent.getStringExtra("com.mivorio.dev710560.app882923.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    /**
     * Ids for showDialog and the managed-dialog callbacks.
     */
    private static final int DIALOG_TRACK_INFO = 2;

    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Context-menu group ids. onCreateItemContextMenu adds entries under them, and
     * onContextItemSelected switches on them to pick the action.
     */
    private static final int MENU_GROUP_RINGTONE_ID = 1;

    private static final int MENU_GROUP_NOTIFICATION_ID = 2;

    private static final int MENU_GROUP_ALARM_ID = 3;

    private static final int MENU_GROUP_SHARE_ID = 4;

    private static final int MENU_GROUP_TRACK_INFO_ID = 6;

    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY_ID = 11;

    private static final int MENU_GROUP_CACHE_AUDIO_ID = 12;

    private static final int MENU_GROUP_DO_NOT_CACHE_AUDIO_ID = 13;

    private static final int MENU_GROUP_PLAY_ID = 14;

    private static final int MENU_GROUP_PLAY_PAUSE_ID = 15;

    private static final int MENU_GROUP_PAUSE_ID = 16;

    private static final int MENU_GROUP_STOP_ID = 17;

    private static final int MENU_GROUP_RESET_POSITION_ID = 18;

    private static final int MENU_GROUP_DELETE_CACHED_AUDIO_ID = 19;

    /**
     * Request code for the write-settings screen, answered in onActivityResult.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * When connected, merges the shared audio_cache.dat into the service, then selects this
     * screen's own cache file, and only after that starts a sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.mergeCache("audio_cache.dat");
            audioCacheService.setCurrentCache("Audio456025_cache.dat");
            startCacheSync();
        }

        // Clears the bound flag and the pending cache holder. audioCacheService keeps its
        // reference.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            pendingCache = null;
        }
    };

    /**
     * Handles the manager's answers. LOADED and EXPANDED both adopt the manager's current playlist
     * with the stored modes, sync it to the service and redraw; LOADED also saves it back and
     * redraws the bar, while EXPANDED stops the spinner. NOT_LOADED falls back to expanding.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app882923.Audio456025.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the field is replaced. The service is switched to the new list
                // afterwards only if it had no list or held the old shown one.
                boolean needsSync = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager leaves its result in a static slot. A null slot leaves the screen
                // unchanged.
                Playlist pl = Audio456025_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded list is written back at once through the manager.
                    savePlaylist();
                    if (needsSync) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updatePlayerUi();
                    if (audioService != null) {
                        if (isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev710560.app882923.Audio456025.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list was found, so the list is built again by expanding the
                // resources.
                expandPlaylist();
            } else if ("com.mivorio.dev710560.app882923.Audio456025.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean needsSync = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Audio456025_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (needsSync) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The spinner stops whether or not the manager had a list to hand over.
                stopRefreshSpinner();
            } else if ("com.mivorio.dev710560.app882923.Audio456025.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            } else if ("com.mivorio.dev710560.app882923.Audio456025.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev710560.app882923.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        // Only a failed expansion needs handling here, by stopping the spinner.
                        // Other error statuses are ignored.
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * A background pass that reconciles cache records with the files on disk and with the player.
     * It returns true when any row's state changed, so that onPostExecute redraws the list.
     */
    final class PlaylistCacheTask extends AsyncTask {
        /**
         * The screen whose playlist and services are read. startCacheSync sets it before execute.
         */
        Audio456025 owner;

        @Override
        protected void onCancelled() {
        }

        /**
         * With a known player service, cached flags are checked against files, queued items are
         * downloaded when auto-download is allowed, stale PLAYING or STREAMING marks become
         * STOPPED, and the playing row is marked PLAYING, STREAMING or PAUSED. Without the
         * service, only the file checks run. The loops stop early once the task is cancelled.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            boolean playlistChanged = false;
            int count;
            String uri;
            CacheItem.CacheState state;
            boolean enabled;
            boolean autoDownload;
            CacheItem item;
            Playlist pl = owner.playlist;
            // Nothing is synced until both the list and the cache service are available. The task
            // then returns false.
            if (pl != null && owner.audioCacheService != null) {
                enabled = CacheSettings.isCacheEnabled();
                autoDownload = CacheSettings.isAutoDownloadAllowed();
                if (owner.audioService != null) {
                    boolean playingPlaylist = pl.isSamePlaylist(owner.audioService.getPlaylist());
                    // When another list is playing, rows are compared against AudioItem.empty()
                    // instead of the service's item.
                    AudioItem serviceItem = playingPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    count = pl.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem playlistItem = pl.getItem(i);
                        if (playlistItem != null) {
                            uri = playlistItem.uri;
                            boolean isProgressItem = playlistItem.matches(serviceItem);
                            if (owner.audioCacheService.contains(uri)) {
                                item = owner.audioCacheService.getItem(uri);
                                // A cached entry whose file is gone, or any cached entry while
                                // caching is disabled, is marked as not cached.
                                if (item.cached) {
                                    boolean fileExists = enabled && owner.audioCacheService != null &&
                                            item.fileName != null && item.fileName.length() > 0 &&
                                            (new File(owner.audioCacheService.getCacheDirectory(), item.fileName)).exists();
                                    if (!fileExists) {
                                        owner.audioCacheService.setCached(uri, false);
                                        playlistChanged = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A finished download becomes cached if its file exists;
                                    // otherwise its state goes back to NONE. Either way the row
                                    // has changed.
                                    boolean fileExists = enabled && owner.audioCacheService != null &&
                                            item.fileName != null && item.fileName.length() > 0 &&
                                            (new File(owner.audioCacheService.getCacheDirectory(), item.fileName)).exists();
                                    if (fileExists) {
                                        owner.audioCacheService.setCached(uri, true);
                                    } else {
                                        owner.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    playlistChanged = true;
                                }

                                state = item.state;
                                // Queued items are downloaded here only when auto-download is
                                // allowed and the item is a downloadable track, not a live stream.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                        owner.audioCacheService.download(playlistItem.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A row marked as playing or streaming that is not the
                                    // player's current item on this list is reset to STOPPED.
                                    if (!playingPlaylist || !isProgressItem) {
                                        owner.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        playlistChanged = true;
                                    }
                                }
                            }

                            // The row the player is on gets STREAMING or PLAYING while sound
                            // plays, or PAUSED when paused. A stopped player leaves its mark
                            // unchanged.
                            if (playingPlaylist && isProgressItem) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    playlistChanged = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    playlistChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service, only the file checks run.
                    count = pl.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem playlistItem = pl.getItem(i);
                        if (playlistItem != null) {
                            uri = playlistItem.uri;
                            if (owner.audioCacheService.contains(uri)) {
                                item = owner.audioCacheService.getItem(uri);
                                if (item.cached) {
                                    boolean fileExists = enabled && owner.audioCacheService != null &&
                                            item.fileName != null && item.fileName.length() > 0 &&
                                            (new File(owner.audioCacheService.getCacheDirectory(), item.fileName)).exists();
                                    if (fileExists) {
                                        // A cached file that still exists needs no change, so the
                                        // row is skipped without marking the list changed.
                                        continue;
                                    }
                                    owner.audioCacheService.setCached(uri, false);
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = enabled && owner.audioCacheService != null &&
                                            item.fileName != null && item.fileName.length() > 0 &&
                                            (new File(owner.audioCacheService.getCacheDirectory(), item.fileName)).exists();
                                    if (fileExists) {
                                        owner.audioCacheService.setCached(uri, true);
                                    } else {
                                        owner.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    // Entries that are neither cached nor DOWNLOADED are left
                                    // alone.
                                    continue;
                                }
                                playlistChanged = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService cacheService = owner.audioCacheService;
            }
            return playlistChanged;
        }

        /**
         * Redraws every row on the main thread when the pass reported a change and the list view
         * still exists.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean playlistChanged = (Boolean) result;
            if (!isCancelled() && playlistChanged && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}

/*
 * Opens Audio456007 through the shared screen test host, then plays, controls and inspects its
 * list against loopback servers: taps, menu items and context-menu entries go in, and the test
 * checks the views, the player, toasts, dialogs and started intents. setUp keeps an order: serve
 * the status page, give the tracks media info, add the tags, register the STATE_CHANGED receiver,
 * connect the services, and only then open the screen, so the first load, the first tag reads and
 * the first broadcasts all fall under the test. The state names gathered in states let a test
 * check the exact run of states a track passes through.
 */
package com.mivorio.dev710560.app882923;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Audio456007's jobs, run on the screen as the home screen opens it. The host's part is done as
 * in the start run (StartApp): binds and service starts reach the real services, Robolectric's
 * MediaPlayer and MediaMetadataRetriever get media info and tags for the tracks. The remote peers
 * are served on loopback; the app's arrays name port 8000 (the static file server of a run), which
 * the screen's playlist manager here sees rewritten to the test server's port.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio456007Test extends ScreenTestHost<Audio456007> {
    /**
     * Prefix of the app's broadcast actions and extras, shared by the receiver's filter and the
     * play intents built below.
     */
    private static final String P = "com.mivorio.dev710560.app882923.";

    /** The screen's playlist manager as the app has it, its arrays' port 8000 rewritten. */
    public static class Manager007 extends Audio456007_PlaylistManager {
        /**
         * Wrapping getResources means the manager reads its arrays through the rewritten resources
         * and needs no change of its own.
         */
        @Override
        public Resources getResources() {
            return loopback(super.getResources());
        }
    }

    /**
     * Hands the host the screen class, the manager class the app declares, and the subclass to run
     * in its place.
     */
    public Audio456007Test() {
        super(Audio456007.class, Audio456007_PlaylistManager.class, Manager007.class);
    }

    /**
     * The STATE extra of each STATE_CHANGED broadcast, in order of arrival; tests clear it just
     * before the stretch they check.
     */
    private final List<String> states = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The page the live stream's status fetch receives; the info test reads 3, 7, 100, 5 and
        // 128 from it as listeners, peak, max, unique listeners and bitrate, and the text after
        // them as the song on the air.
        serve("<html><body>3,1,7,100,5,128,Test Song, live</body></html>", true, null);
        allMedia();
        // Tags are added before the screen opens, so the first reads find them: the asset gets an
        // artist and a year, track2.wav only an album.
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ARTIST, "Bundled Artist");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_YEAR, "2001");
        ShadowMediaMetadataRetriever.addMetadata(base + "track2.wav", METADATA_KEY_ALBUM, "Remote Album");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra(P + "extra.STATE"));
            }
        }, new IntentFilter(P + "broadcast.STATE_CHANGED"));
        // The services are connected before the screen opens, so its binds reach them from its
        // first create.
        host.connectServices(app);
        open();
    }

    @Test
    public void listsThePlaylistWithItsRemotePlaylistExpanded() throws Exception {
        RecyclerView list = view(R.id.recycler);
        // Four rows: Track one, the remote m3u playlist expanded into its one track, Track two and
        // the live stream; the expanded track carries the playlist's description.
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Track one", ((TextView) row(0).findViewById(R.id.row_title)).getText());
        assertEquals("The tracks of a remote m3u playlist", ((TextView) row(1).findViewById(R.id.row_description)).getText());
        assertEquals("Remote one", ((TextView) row(1).findViewById(R.id.row_title)).getText());
        assertEquals("Live", ((TextView) row(3).findViewById(R.id.row_title)).getText());
        // Before anything plays, the bar shows no title and a total of 0:00, TimeFormatter's
        // result for 0 ms.
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_total));
    }

    @Test
    public void tapPlaysTheTrack() throws Exception {
        // Row 2 is Track two, served over loopback, so the player streams it; its 10000 ms total
        // formats as 10 / 60 = 0 minutes and 10 seconds, 0:10.
        row(2).performClick();
        settle();
        assertTrue(player().isPlaying());
        assertEquals(base + "track2.wav", player().getCurrentItem().uri);
        assertTrue(player().isStreaming());
        assertEquals("Track two", text(R.id.track_title));
        assertEquals("0:10", text(R.id.time_total));
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
    }

    @Test
    public void controlsPlayPauseSkipAndSeekWithTimesAndTitle() throws Exception {
        view(R.id.play).performClick(); // no track chosen: the list plays from its first
        settle();
        assertEquals("Track one", text(R.id.track_title));
        // 3100 ms of playing: 3100 / 1000 = 3 seconds, shown as 0:03.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals("0:03", text(R.id.time_current));

        view(R.id.pause).performClick();
        settle();
        assertTrue(player().isPaused());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        view(R.id.play).performClick();
        settle();
        assertTrue(player().isPlaying());
        // Resuming keeps the position reached before the pause, within 200 ms.
        assertEquals(3000, player().getCurrentPosition(), 200);

        // Next and previous step by one through the list: index 1 is Remote one, then back to
        // index 0.
        view(R.id.next).performClick();
        settle();
        assertEquals("Remote one", text(R.id.track_title));
        view(R.id.prev).performClick();
        settle();
        assertEquals("Track one", text(R.id.track_title));

        SeekBar seekBar = view(R.id.seekbar);
        // A user seek to 7000 ms moves the player there and the shown time to 0:07.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 7000, true);
        settle();
        assertEquals(7000, player().getCurrentPosition(), 200);
        assertEquals("0:07", text(R.id.time_current));
        // at its end the track gives way to the next one
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        settle();
        // Remote one is index 1, so playback moved on from Track one without a tap.
        assertEquals("Remote one", text(R.id.track_title));
    }

    @Test
    public void stopAndGoToCurrentTrackFromTheMenu() throws Exception {
        row(0).performClick();
        settle();
        // Stop clears the title, shows the play button and sets the current time back to 0:00.
        menu(R.id.stop);
        assertTrue(player().isStopped());
        assertEquals("", text(R.id.track_title));
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertEquals("0:00", text(R.id.time_current));

        // After a stop there is no current track to scroll to, so the menu item only shows a
        // toast.
        menu(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shuffleAndRepeatFromTheMenuShowAndStayAcrossARestart() throws Exception {
        ImageView shuffle = view(R.id.indicator_shuffle);
        ImageView play = view(R.id.play);
        // The shuffle indicator takes the play button's colour filter only while shuffle is on, so
        // unequal filters mean off.
        assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());
        menu(R.id.shuffle_mode_on);
        menu(R.id.repeat_mode_single);
        assertEquals(play.getColorFilter(), shuffle.getColorFilter());
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
            shadowOf(((ImageView) view(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());

        // Tearing the screen down and opening it again checks that both modes were stored, not
        // only shown.
        screen.pause().stop().destroy();
        open();
        assertEquals(((ImageView) view(R.id.play)).getColorFilter(), ((ImageView) view(R.id.indicator_shuffle)).getColorFilter());
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
            shadowOf(((ImageView) view(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        // The restored shuffle mode also checks its menu item.
        assertTrue(shadowOf(screen.get()).getOptionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        // the restored modes rule the play order: repeat one plays the track again at its end
        row(1).performClick();
        settle();
        states.clear();
        // Eleven seconds lets the track reach its end; the only broadcasts are one Preparing and
        // one Playing, and the index stays at 1, so no other track was taken.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        settle();
        assertEquals(List.of("Preparing", "Playing"), states);
        assertEquals(1, player().getPlaylist().getCurrentIndex());
    }

    @Test
    public void trackInfoOfAnAssetAndOfARemoteFileShowsTheirTags() throws Exception {
        // Row 0 is an asset: its tags come from the metadata added in setUp, and the album it
        // lacks shows as null.
        Dialog info = trackInfo(0);
        assertEquals("Track one", shown(info, R.id.title_text));
        assertEquals("Bundled Artist", shown(info, R.id.artist_text));
        assertEquals(null, shown(info, R.id.album_text));
        assertEquals("2001", shown(info, R.id.year_text));
        assertEquals("A track bundled with the app", shown(info, R.id.description_text));
        close(info);

        // Row 2 is read from its URL: the album added for track2.wav shows, and the artist it
        // lacks is null.
        info = trackInfo(2);
        assertEquals("Track two", shown(info, R.id.title_text));
        assertEquals("Remote Album", shown(info, R.id.album_text));
        assertEquals(null, shown(info, R.id.artist_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatusOrFallsBackToTitle() throws Exception {
        // Row 3 is the live stream: the title joins the stream's title and the song on the air,
        // and the status text is built from the served page's fields.
        Dialog info = trackInfo(3);
        assertEquals("Live\n\nTest Song, live", shown(info, R.id.title_text));
        assertEquals("The stream is online\nListeners: 3 (5 unique)\nPeak listeners: 7\nMax listeners: 100\nBitrate: 128 kbps",
            shown(info, R.id.shoutcast_text));
        close(info);

        // A status page that is not there: title and description alone, and the page is not asked again.
        statusPage = null;
        // With the page gone the fetch fails, leaving only title and description and no status
        // text.
        info = trackInfo(3);
        assertEquals("Live", shown(info, R.id.title_text));
        assertEquals(null, shown(info, R.id.shoutcast_text));
        assertEquals("A live stream", shown(info, R.id.description_text));
        close(info);
        // A third open asks nothing: statusRequests counts the good fetch and the failed one, 2 in
        // all, because the failed URL now matches lastBadHtml.
        assertEquals("Live", shown(trackInfo(3), R.id.title_text));
        assertEquals(2, statusRequests);
    }

    @Test
    public void progressDialogRestoredWithNoTrackToFetchReportsTheFailure() throws Exception {
        // The recreated screen has no track-info fetch under way, so a progress dialog shown now
        // has nothing to wait for.
        screen.recreate();
        // Android restores a progress dialog left showing; Robolectric's activity shadow does not.
        screen.get().showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        // The screen reports the failure with a toast and removes dialog 3 rather than leaving it
        // showing.
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(screen.get()).getDialogById(3));
    }

    @Test
    public void trackInfoOfAnAssetRestoredBeforeItsListHasLoaded() throws Exception {
        // Asking for row 0's track info starts the fetch and shows the progress dialog whose state
        // is saved next.
        contextMenu(0, R.string.audio_context_menu_track_info);
        Bundle state = new Bundle();
        screen.saveInstanceState(state);
        // The screen made anew from that state, before its manager has handed it the list; Android
        // restores the progress dialog that was showing.
        Robolectric.buildActivity(Audio456007.class, screen.getIntent()).create(state).get().showDialog(3);
        // Polls until the latest dialog has a title field, that is, the info dialog rather than
        // the progress dialog; its artist then shows the asset's tag.
        await("the track info", () -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        assertEquals("Bundled Artist", shown(ShadowDialog.getLatestDialog(), R.id.artist_text));
    }

    @Test
    public void shareATrackOrWhatPlays() throws Exception {
        // The share text of a remote track is its title followed by its URL.
        contextMenu(2, R.string.audio_context_menu_share);
        Intent share = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Track two " + base + "track2.wav", share.getStringExtra(Intent.EXTRA_TEXT));

        // The text names the tags a track has; an asset has no address worth sharing.
        AudioItem bundled = ((PlaylistAdapter) ((RecyclerView) view(R.id.recycler)).getAdapter()).getItem(0);
        // Tags set on the adapter's item change the text: artist and year go in brackets after the
        // title, and the asset's uri is left out.
        bundled.artist = "Bundled Artist";
        bundled.year = "2001";
        contextMenu(0, R.string.audio_context_menu_share);
        assertEquals("Listening to Track one (Bundled Artist, 2001)",
            shadowOf(screen.get()).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // An empty title falls back to the file name of the item's uri, track1.wav.
        bundled.title = "";
        contextMenu(0, R.string.audio_context_menu_share);
        assertEquals("Listening to track1.wav", shadowOf(screen.get()).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // With neither title nor address, the app's name stands in.
        bundled.uri = "";
        contextMenu(0, R.string.audio_context_menu_share);
        assertEquals("Listening to " + app.getString(R.string.app_name),
            shadowOf(screen.get()).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // From the menu: what the player plays.
        row(1).performClick();
        settle();
        menu(R.id.share);
        assertEquals("Listening to Remote one " + base + "remote1.wav",
            shadowOf(screen.get()).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void cacheCancelAndDeleteFromTheContextMenu() throws Exception {
        checkCacheCancelAndDelete();
    }

    @Test
    public void downloadAndPlayPlaysTheTrackFromItsCachedFile() throws Exception {
        checkDownloadAndPlay();
        // Robolectric does not refuse the entry's flags-0 PendingIntents; Android does from target S on.
        assertTrue(app.getApplicationInfo().targetSdkVersion < android.os.Build.VERSION_CODES.S);
    }

    @Test
    public void playPauseResetAndStopFromTheRowOfTheCurrentTrack() throws Exception {
        checkRowPlayerActions();
    }

    @Test
    public void openingClearsAGoneCachedFileAndStartsAQueuedDownload() throws Exception {
        checkReopeningSyncsTheCache();
    }

    @Test
    public void refreshExpandsTheListAgain() throws Exception {
        // The refreshed playlist has two entries, so the list grows from 4 rows to 5: Track one,
        // Remote one, Remote two, Track two and Live.
        playlist = "#EXTM3U\n#EXTINF:10,Remote one\nremote1.wav\n#EXTINF:10,Remote two\ntrack2.wav\n";
        menu(R.id.refresh);
        RecyclerView list = view(R.id.recycler);
        await("the new list", () -> list.getAdapter().getItemCount() == 5);
        assertEquals("Remote two", ((TextView) row(2).findViewById(R.id.row_title)).getText());
    }

    @Test
    public void playerRetriesAFailingTrackTwiceThenReportsIt() throws Exception {
        // Live gets a 10 s media info that errors at 1000 ms, so each attempt fails a second into
        // playing.
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(10000, 0);
        failing.scheduleErrorAtOffset(1000, android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(base + "live.mp3"), failing);
        row(3).performClick();
        settle();
        // Three 1100 ms steps cover the first attempt and two retries, each failing after 1000 ms.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        }
        settle();
        // Three Preparing and Playing pairs are the attempt and its two retries; Stopped follows
        // the third failure, and the title reports it.
        assertEquals(List.of("Preparing", "Playing", "Preparing", "Playing", "Preparing", "Playing", "Stopped"), states);
        assertEquals("Unable to play Live", text(R.id.track_title));
    }

    @Test
    public void playRequestForAListThePlayerLacksHasItLoadedThenPlays() throws Exception {
        screen.pause().stop(); // the screen saves its list
        settle();
        // Clearing loadedPlaylist leaves the new service with no list held, so it must load one
        // from the request.
        AudioService.loadedPlaylist = null;
        AudioService fresh = Robolectric.buildService(AudioService.class).create().get();
        // The play request a finished download sends, without the screen.
        Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class);
        play.putExtra(P + "extra.TRACK_INDEX", 2);
        play.putExtra(P + "extra.PLAYLIST_ID", Audio456007.class.getName());
        play.putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audio456007_PlaylistManager.getPrefix());
        play.putExtra(P + "extra.TITLE", "Track two");
        // The load intent sends the manager the saved Audio456007_playlist.json, wrapped as an
        // immutable service PendingIntent with request code 1.
        play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", android.app.PendingIntent.getService(app, 1,
            Audio456007_PlaylistManager.createLoadIntent(app, "Audio456007_playlist.json"), android.app.PendingIntent.FLAG_IMMUTABLE));
        // The title extra is shown at once, before the list has loaded.
        fresh.onStartCommand(play, 0, 1);
        assertEquals("Track two", fresh.getNowPlayingText());
        // Playing waits for the list load; index 2 picks Track two, and the playlist id is the
        // screen's class name.
        await("the list to load and the track to play", fresh::isPlaying);
        assertEquals(base + "track2.wav", fresh.getCurrentItem().uri);
        assertEquals(Audio456007.class.getName(), fresh.getPlaylist().id);

        // With no track index, the list plays from its first track once loaded, as a held list does.
        AudioService.loadedPlaylist = null;
        AudioService other = Robolectric.buildService(AudioService.class).create().get();
        play.removeExtra(P + "extra.TRACK_INDEX");
        // The same request again, with start id 2 and no index.
        other.onStartCommand(play, 0, 2);
        await("the list to load and its first track to play", other::isPlaying);
        assertEquals(0, other.getPlaylist().getCurrentIndex());
    }
}

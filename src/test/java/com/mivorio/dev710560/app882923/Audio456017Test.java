/*
 * Drives Audio456017 through Robolectric against the local server that setUp configures: a status
 * reply, a byte source for other paths and retriever tags are registered before the services
 * connect, then the screen opens with no autoplay extra. Each test clicks rows, controls and menu
 * items, moves the main looper clock to advance playback, and asserts on views, toasts, shared
 * text and the player's state. The caching, download-and-play, row-action and reopening checks are
 * inherited from ScreenTestHost, as are the screen, player, playlist and status fields that the
 * tests read and change.
 */
package com.mivorio.dev710560.app882923;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.concurrent.*;

/** Audio456017's jobs from the home screen; the host's part as in StartApp and Audio456007Test. */
@RunWith(RobolectricTestRunner.class)
public class Audio456017Test extends ScreenTestHost<Audio456017> {

    /** The screen's playlist manager as the app has it, its arrays' port 8000 rewritten. */
    public static class Manager017 extends Audio456017_PlaylistManager {
        @Override
        public Resources getResources() {
            return loopback(super.getResources());
        }
    }

    /**
     * Hands the host the screen class, the app's manager class and the subclass above that reads
     * its resources through loopback.
     */
    public Audio456017Test() {
        super(Audio456017.class, Audio456017_PlaylistManager.class, Manager017.class);
    }

    /**
     * The status reply has seven comma fields; the track info test expects 3 listeners, 7 peak,
     * 100 max, 5 unique, 128 kbps and the title Morning Show from them. Tags are added before
     * open, so the first info request already finds them.
     */
    @Before
    public void setUp() throws Exception {
        // Any other path is a 2000-byte file.
        serve("3,1,7,100,5,128,Morning Show", true, path -> new byte[2000]);
        allMedia();
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ARTIST, "Bundled Artist");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_YEAR, "2001");
        ShadowMediaMetadataRetriever.addMetadata(base + "track2.wav", METADATA_KEY_ALBUM, "Remote Album");
        host.connectServices(app);
        // -1 fails the autoPlayTrack >= 0 check in open, so the intent carries no AutoPlayTrack
        // extra.
        open(-1);
    }

    /** Taps Audio456017 on the home screen and starts the screen with the intent it sends. */
    private void open(int autoPlayTrack) throws Exception {
        // launch calls this lambda with the intent before the screen starts, so extras added here
        // reach the screen's first start.
        launch(intent -> {
            if (autoPlayTrack >= 0) {
                intent.putExtra("AutoPlayTrack", autoPlayTrack); // as a now-playing notification would
            }
        });
        RecyclerView list = view(R.id.recycler);
        // The adapter fills in asynchronously; this polls until it exists and holds a row, so row
        // lookups made after open never see an empty list.
        await("the list", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        settle();
    }

    /**
     * Runs the tasks already queued on the main looper without moving its clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Moves the main looper clock forward, which fires the timers that update the time labels and
     * playback, then settles the host.
     */
    private void idleFor(long millis) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    /**
     * The color filter works as a compare key: an indicator whose filter equals play's is drawn as
     * active.
     */
    private Object color(int id) {
        return ((ImageView) view(id)).getColorFilter();
    }

    /**
     * Pauses, stops and destroys the screen before opening a new one, so anything still shown
     * afterwards must come from stored settings and not from the old instance.
     */
    private void restart(int autoPlayTrack) throws Exception {
        screen.pause().stop().destroy();
        open(autoPlayTrack);
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Rows: 0 Bundled song, 1 Remote one, 2 Remote song, 3 Radio. Moving the clock 3100 ms shows
     * 0:03 because the label drops the partial second; next from row 2 reaches Radio, and two prev
     * clicks step 3 -> 2 -> 1.
     */
    @Test
    public void listTapToPlayAndTheControlsWithTimesAndTitle() throws Exception {
        assertEquals(4, ((RecyclerView) view(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Remote one", ((TextView) row(1).findViewById(R.id.row_title)).getText());
        assertEquals("No track", text(R.id.track_title));

        click(row(2));
        assertTrue(player().isPlaying() && player().isStreaming());
        assertEquals("Remote song", text(R.id.track_title));
        assertEquals("0:10", text(R.id.time_total));
        idleFor(3100);
        assertEquals("0:03", text(R.id.time_current));
        click(view(R.id.pause));
        assertTrue(player().isPaused());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        click(view(R.id.play)); // resumes where it paused
        assertTrue(player().isPlaying() && player().getCurrentPosition() >= 3000);
        click(view(R.id.next));
        assertEquals("Radio", text(R.id.track_title));
        click(view(R.id.prev));
        click(view(R.id.prev));
        assertEquals("Remote one", text(R.id.track_title));
        SeekBar seekBar = view(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would, to seek to 7000 ms; the
        // 200 ms tolerance covers the position drift from settling.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 7000, true);
        settle();
        assertEquals(7000, player().getCurrentPosition(), 200);
        assertEquals("0:07", text(R.id.time_current));
    }

    @Test
    public void stopGoToCurrentAndShuffleAndRepeatKeptAcrossARestart() throws Exception {
        click(row(0));
        menu(R.id.stop);
        assertTrue(player().isStopped());
        assertEquals("", text(R.id.track_title));
        menu(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), toast());

        // With shuffle off, the shuffle indicator does not yet share play's filter.
        assertNotEquals(color(R.id.play), color(R.id.indicator_shuffle));
        menu(R.id.shuffle_mode_on);
        click(view(R.id.indicator_repeat)); // off -> current track
        assertEquals(app.getString(R.string.repeating_current_song), toast());
        restart(-1);
        assertEquals(color(R.id.play), color(R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
            shadowOf(((ImageView) view(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        android.view.Menu options = shadowOf(screen.get()).getOptionsMenu();
        assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked() && options.findItem(R.id.repeat_mode_single).isChecked());
        // repeat one rules the play order: the track plays again at its end
        click(row(1));
        // 11000 ms runs past the track's end; with repeat one the player keeps playing and stays
        // at index 1 instead of moving on to row 2.
        idleFor(11000);
        assertTrue(player().isPlaying());
        assertEquals(1, player().getPlaylist().getCurrentIndex());
    }

    /** The info dialog of the row; Robolectric prepares a dialog once, so the screen is recreated. */
    @Override
    protected Dialog trackInfo(int position) throws Exception {
        // The dialog is closed before it is returned, so callers read views from a dismissed
        // dialog and the next call starts with none open.
        Dialog info = super.trackInfo(position);
        close(info);
        return info;
    }

    @Test
    public void trackInfoOfAnAssetARemoteFileAndALiveStreamWithFallbackAndErrorToast() throws Exception {
        // Row 0 is the bundled asset: artist and year come from the tags added in setUp, and with
        // no album tag the album view reads null.
        Dialog info = trackInfo(0);
        assertEquals("Bundled song", shown(info, R.id.title_text));
        assertEquals("Bundled Artist", shown(info, R.id.artist_text));
        assertNull(shown(info, R.id.album_text));
        assertEquals("2001", shown(info, R.id.year_text));
        assertEquals("A song shipped in the app", shown(info, R.id.description_text));
        info = trackInfo(2);
        assertEquals("Remote Album", shown(info, R.id.album_text));
        assertNull(shown(info, R.id.artist_text));

        info = trackInfo(3);
        // The live stream's title gets the status reply's last field after a blank line.
        assertEquals("Radio\n\nMorning Show", shown(info, R.id.title_text));
        assertEquals("The stream is online\nListeners: 3 (5 unique)\nPeak listeners: 7\nMax listeners: 100\nBitrate: 128 kbps",
            shown(info, R.id.shoutcast_text));

        // A status page that is not there: title and description alone, and it is not asked again.
        statusPage = null;
        // Request 2 is made here and fails, so only title and description are left.
        info = trackInfo(3);
        assertEquals("Radio", shown(info, R.id.title_text));
        assertEquals("A live radio stream", shown(info, R.id.description_text));
        assertEquals("Radio", shown(trackInfo(3), R.id.title_text));
        // The first trackInfo(3) made request 1, the one after statusPage was cleared made request
        // 2, and the last one made none.
        assertEquals(2, statusRequests);

        // Android restores a progress dialog left showing; with no track to fetch it fails.
        screen.get().showDialog(3);
        // Running the queued work lets the restored dialog fail with no track to fetch: it shows
        // the toast and removes dialog 3.
        idle();
        assertEquals(app.getString(R.string.unable_to_get_track_info), toast());
        assertNull(shadowOf(screen.get()).getDialogById(3));
    }

    @Test
    public void shareATrackOrWhatPlays() throws Exception {
        contextMenu(2, R.string.audio_context_menu_share);
        assertEquals("Listening to Remote song " + base + "track2.wav", shared());
        // The adapter's item is changed in place, so the next share reads the new album and year
        // from it.
        AudioItem bundled = ((PlaylistAdapter) ((RecyclerView) view(R.id.recycler)).getAdapter()).getItem(0);
        bundled.album = "Album"; // the text names the tags a track has
        bundled.year = "2001";
        contextMenu(0, R.string.audio_context_menu_share);
        assertEquals("Listening to Bundled song (Album, 2001)", shared());

        // The menu share uses the playing track, row 1, and as a remote file its address is
        // appended.
        click(row(1));
        menu(R.id.share);
        assertEquals("Listening to Remote one " + base + "remote1.wav", shared());
    }

    @Test
    public void cacheCancelAndDeleteFromTheContextMenu() throws Exception {
        checkCacheCancelAndDelete();
    }

    @Test
    public void downloadAndPlayPlaysTheTrackFromItsCachedFile() throws Exception {
        checkDownloadAndPlay();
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
        // The playlist's entries become rows from row 1 on: one entry gives 4 rows, two entries
        // give 5 with Remote two at row 2.
        playlist = "#EXTM3U\n#EXTINF:10,Remote one\nremote1.wav\n#EXTINF:10,Remote two\ntrack2.wav\n";
        menu(R.id.refresh);
        RecyclerView list = view(R.id.recycler);
        await("the new list", () -> list.getAdapter().getItemCount() == 5);
        assertEquals("Remote two", ((TextView) row(2).findViewById(R.id.row_title)).getText());
    }

    /** Unlike 007's (player stopped), this screen's autoplay request acts while the player prepares. */
    @Test
    public void autoPlayRequestPlaysOnlyWhileThePlayerPrepares() throws Exception {
        // Opened while the player is stopped, the AutoPlayTrack extra is ignored.
        restart(2);
        assertTrue(player().isStopped());

        // Gives live.mp3 a 10000 ms length and a 60000 ms preparation delay, so the player is
        // still preparing when the screen restarts.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(base + "live.mp3"), new ShadowMediaPlayer.MediaInfo(10000, 60000));
        click(row(3));
        assertTrue(player().isPreparing());
        restart(2);
        assertTrue(player().isPlaying());
        // The extra's value 2 picks row 2, track2.wav, in place of the stream that was preparing.
        assertEquals(base + "track2.wav", player().getCurrentItem().uri);
    }
}

/*
 * Drives Audio456018 through Robolectric against the local server, with a status reply and
 * retriever tags set before the services connect and the screen opens. Tests click rows, controls
 * and menu items, move the main looper clock and assert on views, toasts, shared text and the
 * player's state. Its open override waits for all four rows, so every test and every restart
 * starts from a full list. The cache, download and row-action checks are inherited from
 * ScreenTestHost, along with the playlist and status fields the tests change.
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
import android.widget.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

import java.time.Duration;
import java.util.concurrent.*;

/**
 * Audio456018's jobs on the screen as the home screen opens it; the host's part as in
 * Audio456007Test (real services, media info and tags given, remote peers on loopback).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio456018Test extends ScreenTestHost<Audio456018> {

    /** The screen's playlist manager as the app has it, its arrays' port 8000 rewritten. */
    public static class Manager018 extends Audio456018_PlaylistManager {
        @Override
        public Resources getResources() {
            return loopback(super.getResources());
        }
    }

    public Audio456018Test() {
        super(Audio456018.class, Audio456018_PlaylistManager.class, Manager018.class);
    }

    @Before
    public void setUp() throws Exception {
        // Status fields as the track info test reads them: 3 listeners, 1, 7 peak, 100 max, 5
        // unique, 128 kbps, then the title On air.
        serve("3,1,7,100,5,128,On air", true, null);
        allMedia();
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ARTIST, "Bundled Artist");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_YEAR, "2001");
        ShadowMediaMetadataRetriever.addMetadata(base + "track2.wav", METADATA_KEY_ALBUM, "Remote Album");
        host.connectServices(app);
        open();
    }

    /** Opens the screen, runs the host until quiet and waits for the four rows. */
    @Override
    protected Audio456018 open() throws Exception {
        // The count must be exactly four, so a partly filled adapter keeps the wait going.
        super.open();
        await("the list", () -> rows() != null && rows().getItemCount() == 4);
        return screen.get();
    }

    /**
     * Returns null until the adapter is set, which is why the wait in open checks for null first.
     */
    private RecyclerView.Adapter<?> rows() {
        return ((RecyclerView) view(R.id.recycler)).getAdapter();
    }

    @Test
    public void listTapAndControlsWithTimesAndTitle() throws Exception {
        assertEquals("Remote one", ((TextView) row(1).findViewById(R.id.row_title)).getText());
        assertEquals("No track", text(R.id.track_title));

        // Rows: 0 Morning theme, 1 Remote one, 2 Evening theme, 3 Studio live; a 3100 ms clock
        // move shows 0:03.
        click(row(2));
        assertTrue(player().isPlaying());
        assertEquals(base + "track2.wav", player().getCurrentItem().uri);
        assertEquals("Evening theme", text(R.id.track_title));
        assertEquals("0:10", text(R.id.time_total));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals("0:03", text(R.id.time_current));

        click(view(R.id.pause));
        assertTrue(player().isPaused());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        // The pause position is recorded so play can be checked to resume within 200 ms of it and
        // not from the start.
        int pausedAt = player().getCurrentPosition();
        click(view(R.id.play));
        assertTrue(player().isPlaying());
        assertEquals(pausedAt, player().getCurrentPosition(), 200);
        click(view(R.id.next));
        assertEquals("Studio live", text(R.id.track_title));
        click(view(R.id.prev));
        assertEquals("Evening theme", text(R.id.track_title));
        SeekBar seekBar = view(R.id.seekbar);
        // Seeks to 7000 ms as a user drag would; the label then shows 0:07.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 7000, true);
        settle();
        assertEquals(7000, player().getCurrentPosition(), 200);
        assertEquals("0:07", text(R.id.time_current));
    }

    @Test
    public void stopGoToCurrentShuffleAndRepeatKeptAcrossARestart() throws Exception {
        click(row(0));
        menu(R.id.stop);
        assertTrue(player().isStopped());
        assertEquals("", text(R.id.track_title));
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        menu(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        // With shuffle off, the shuffle indicator's filter differs from play's, so the later
        // equality shows that the new screen restored shuffle.
        assertNotEquals(((ImageView) view(R.id.play)).getColorFilter(), ((ImageView) view(R.id.indicator_shuffle)).getColorFilter());
        menu(R.id.shuffle_mode_on);
        // Picks repeat one from the menu, where Audio456017Test taps the indicator.
        menu(R.id.repeat_mode_single);
        screen.pause().stop().destroy();
        open();
        assertEquals(((ImageView) view(R.id.play)).getColorFilter(), ((ImageView) view(R.id.indicator_shuffle)).getColorFilter());
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
            shadowOf(((ImageView) view(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        assertTrue(shadowOf(screen.get()).getOptionsMenu().findItem(R.id.repeat_mode_single).isChecked());
        click(row(1));
        // Eleven seconds runs past the track's end; repeat one keeps the player on index 1 and
        // playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        settle();
        assertTrue(player().isPlaying());
        assertEquals(1, player().getPlaylist().getCurrentIndex());
    }

    @Test
    public void trackInfoOfAnAssetARemoteFileAndALiveStream() throws Exception {
        Dialog info = trackInfo(0);
        assertEquals("Morning theme", shown(info, R.id.title_text));
        assertEquals("Bundled Artist", shown(info, R.id.artist_text));
        assertEquals("2001", shown(info, R.id.year_text));
        // No album tag was added for the asset, so the album view is empty.
        assertEquals(null, shown(info, R.id.album_text));
        assertEquals("A theme bundled with the app", shown(info, R.id.description_text));
        close(info);
        info = trackInfo(2);
        assertEquals("Remote Album", shown(info, R.id.album_text));
        close(info);

        info = trackInfo(3);
        // The status title follows the stream title after a blank line.
        assertEquals("Studio live\n\nOn air", shown(info, R.id.title_text));
        assertEquals("The stream is online\nListeners: 3 (5 unique)\nPeak listeners: 7\nMax listeners: 100\nBitrate: 128 kbps",
            shown(info, R.id.shoutcast_text));
        close(info);
        // No status page: title and description alone, and the page is not asked for again.
        statusPage = null;
        // This second request fails, which leaves no status text and makes the screen fall back to
        // the description.
        info = trackInfo(3);
        assertEquals("Studio live", shown(info, R.id.title_text));
        assertEquals(null, shown(info, R.id.shoutcast_text));
        assertEquals("The studio's live stream", shown(info, R.id.description_text));
        close(info);
        info = trackInfo(3);
        assertEquals("Studio live", shown(info, R.id.title_text));
        // One successful request and one failed request; the last trackInfo(3) asks for nothing.
        assertEquals(2, statusRequests);
        close(info);
        // A progress dialog restored (as Android does) with no track to fetch reports the failure.
        screen.get().showDialog(3);
        // Runs the restored dialog's queued work, which fails with no track, toasts and removes
        // dialog 3.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(screen.get()).getDialogById(3));
    }

    @Test
    public void shareATrackOrWhatPlays() throws Exception {
        contextMenu(2, R.string.audio_context_menu_share);
        assertEquals("Listening to Evening theme " + base + "track2.wav", shared());
        AudioItem bundled = ((PlaylistAdapter) rows()).getItem(0);
        bundled.album = "Album";
        bundled.year = "2001";
        contextMenu(0, R.string.audio_context_menu_share);
        // An asset's share text gets its tags in parentheses and no address.
        assertEquals("Listening to Morning theme (Album, 2001)", shared());
        bundled.title = "";
        contextMenu(0, R.string.audio_context_menu_share);
        // With an empty title the text falls back to the file name and drops the tags.
        assertEquals("Listening to track1.wav", shared());

        click(row(1));
        menu(R.id.share);
        // The menu share uses the playing track, row 1, with its remote address.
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
        // Two playlist entries make five rows, with the second entry at row 2.
        playlist = "#EXTM3U\n#EXTINF:10,Remote one\nremote1.wav\n#EXTINF:10,Remote two\ntrack2.wav\n";
        menu(R.id.refresh);
        await("the new list", () -> rows().getItemCount() == 5);
        assertEquals("Remote two", ((TextView) row(2).findViewById(R.id.row_title)).getText());
    }
}

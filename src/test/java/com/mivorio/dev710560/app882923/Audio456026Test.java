/*
 * Drives Audio456026 through the shared screen host much as Audio456025Test does, with its own
 * data: a bare status line, the host's allMedia sources, and metadata giving the asset an artist
 * and a year and track2.wav an album. Its waits move the main looper's clock by 20 ms a round. The
 * tap and click helpers run the host to quiet after each click, so every assertion sees the screen
 * after the action's follow-up work. Beyond the shared checks it covers repeat-one replay after a
 * restart, the year in the info dialog, and share text built from album and year.
 */
package com.mivorio.dev710560.app882923;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

import java.time.Duration;
import java.util.concurrent.*;

/**
 * Audio456026's jobs on the screen as the home screen opens it; the host's part and the loopback
 * peers (the arrays' port 8000 rewritten) as in Audio456007Test.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio456026Test extends ScreenTestHost<Audio456026> {

    public static class Manager026 extends Audio456026_PlaylistManager {
        @Override
        public Resources getResources() {
            // Only resource lookups are redirected; everything else is the screen's own manager.
            return loopback(super.getResources());
        }
    }

    public Audio456026Test() {
        super(Audio456026.class, Audio456026_PlaylistManager.class, Manager026.class);
    }

    @Before
    public void setUp() throws Exception {
        // The status page is the bare comma line, not wrapped in HTML as in Audio456025Test; its
        // last field, On air, becomes the song in the stream's info title.
        serve("3,1,7,100,5,128,On air", true, null);
        allMedia();
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ARTIST, "Shipped Artist");
        // The year shows in the asset's info dialog; the share test instead sets a year on the
        // item itself.
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_YEAR, "1999");
        ShadowMediaMetadataRetriever.addMetadata(base + "track2.wav", METADATA_KEY_ALBUM, "Web Album");
        host.connectServices(app);
        open();
    }

    /** Each round of await lets the main looper's clock run on by 20 ms. */
    @Override
    protected void awaitStep() {
        // Idling for 20 ms runs every main-looper task due within that span, so work posted with a
        // delay can come due while await polls.
        idleFor(20);
    }

    private void tap(int position) throws Exception {
        row(position).performClick();
        // Settling after each click keeps later assertions from reading the screen before the
        // click's effects have run.
        settle();
    }

    private void click(int id) throws Exception {
        view(id).performClick();
        settle();
    }

    private static void idleFor(long millis) {
        // Moves the main looper's clock forward, running the tasks due on the way; the player's
        // elapsed time in these tests follows this clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void listsTapsToPlayAndDrivesTheControls() throws Exception {
        assertEquals(4, ((RecyclerView) view(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Remote one", ((TextView) row(1).findViewById(R.id.row_title)).getText());
        assertEquals("The songs of an online m3u playlist", ((TextView) row(1).findViewById(R.id.row_description)).getText());
        // With nothing played yet, the title reads No track.
        assertEquals("No track", text(R.id.track_title));

        // Row 2 is the remote track2.wav, played as a stream and 10 s long.
        tap(2);
        assertEquals(base + "track2.wav", player().getCurrentItem().uri);
        assertTrue(player().isStreaming());
        assertEquals("Online song", text(R.id.track_title));
        assertEquals("0:10", text(R.id.time_total));
        // 3100 ms of clock shows as 0:03, as the label keeps whole seconds only.
        idleFor(3100);
        assertEquals("0:03", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(player().isPaused());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        // The position is read at pause rather than assumed, and the 500 ms slack allows for play
        // starting again.
        int paused = player().getCurrentPosition();
        click(R.id.play);
        assertTrue(player().isPlaying());
        assertEquals(paused, player().getCurrentPosition(), 500); // resumed where it paused

        // Prev from row 2 goes to row 1, and next returns to row 2.
        click(R.id.prev);
        assertEquals("Remote one", text(R.id.track_title));
        click(R.id.next);
        assertEquals("Online song", text(R.id.track_title));

        SeekBar seekBar = view(R.id.seekbar);
        // The listener call with fromUser true stands in for a drag to 7000 ms; after settle, the
        // player and the label agree on 7 s.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 7000, true);
        settle();
        assertEquals(7000, player().getCurrentPosition(), 200);
        assertEquals("0:07", text(R.id.time_current));
    }

    @Test
    public void stopGoToCurrentShuffleAndRepeatKeptAcrossARestart() throws Exception {
        tap(0);
        menu(R.id.stop);
        assertTrue(player().isStopped());
        assertEquals("", text(R.id.track_title));
        menu(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        menu(R.id.shuffle_mode_on);
        // Repeat one this time, so the restored indicator must show the repeat-one drawable rather
        // than the plain one Audio456025Test sees for repeat all.
        menu(R.id.repeat_mode_single);
        screen.pause().stop().destroy();
        open();
        assertEquals(((ImageView) view(R.id.play)).getColorFilter(), ((ImageView) view(R.id.indicator_shuffle)).getColorFilter());
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
            shadowOf(((ImageView) view(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        assertTrue(shadowOf(screen.get()).getOptionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        // repeat one, restored, plays the track again at its end
        tap(1);
        // 11000 ms runs past the end of the 10 s track, so the end has been reached before the
        // state and index are read.
        idleFor(11000);
        settle();
        assertTrue(player().isPlaying());
        assertEquals(1, player().getPlaylist().getCurrentIndex());
    }

    @Test
    public void trackInfoOfAnAssetARemoteFileAndALiveStreamWithFallbackAndError() throws Exception {
        // For the asset, the dialog shows title, artist, year and description together.
        Dialog info = trackInfo(0);
        assertEquals("Bundled song", shown(info, R.id.title_text));
        assertEquals("Shipped Artist", shown(info, R.id.artist_text));
        assertEquals("1999", shown(info, R.id.year_text));
        assertEquals("A song shipped inside the app", shown(info, R.id.description_text));
        close(info);

        info = trackInfo(2);
        assertEquals("Web Album", shown(info, R.id.album_text));
        close(info);

        info = trackInfo(3);
        // Stream title, a blank line, then the status line's last field.
        assertEquals("Radio\n\nOn air", shown(info, R.id.title_text));
        assertEquals("The stream is online\nListeners: 3 (5 unique)\nPeak listeners: 7\nMax listeners: 100\nBitrate: 128 kbps",
            shown(info, R.id.shoutcast_text));
        close(info);

        // No status page: title and description alone, and the bad page is not asked for again.
        statusPage = null;
        info = trackInfo(3);
        assertEquals("Radio", shown(info, R.id.title_text));
        assertEquals(null, shown(info, R.id.shoutcast_text));
        assertEquals("A live radio stream", shown(info, R.id.description_text));
        close(info);
        assertEquals("Radio", shown(trackInfo(3), R.id.title_text));
        // Two requests: the good one and the failed one; the third info reused the remembered
        // failure.
        assertEquals(2, statusRequests);

        // A progress dialog restored with no track to fetch reports the failure.
        screen.recreate();
        screen.get().showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(screen.get()).getDialogById(3));
    }

    @Test
    public void sharesATrackOrWhatPlays() throws Exception {
        contextMenu(2, R.string.audio_context_menu_share);
        // For this remote track the text is the title and the URI, with no parentheses.
        assertEquals("Listening to Online song " + base + "track2.wav", shared());
        // The item is taken from the adapter and changed in place, so the next share reads the new
        // values; here the parentheses hold album and year, not the description.
        AudioItem shipped = ((PlaylistAdapter) ((RecyclerView) view(R.id.recycler)).getAdapter()).getItem(0);
        shipped.album = "Shipped Album";
        shipped.year = "1999";
        contextMenu(0, R.string.audio_context_menu_share);
        assertEquals("Listening to Bundled song (Shipped Album, 1999)", shared());

        tap(1);
        menu(R.id.share);
        assertEquals("Listening to Remote one " + base + "remote1.wav", shared());
    }

    /**
     * This and the next three tests run the host's common checks on this screen.
     */
    @Test
    public void cachesCancelsAndDeletesFromTheContextMenu() throws Exception {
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
        // The same refresh as in Audio456025Test: the two-entry playlist fills rows 1 and 2,
        // making five rows.
        playlist = "#EXTM3U\n#EXTINF:10,Remote one\nremote1.wav\n#EXTINF:10,Remote two\ntrack2.wav\n";
        menu(R.id.refresh);
        // The view is fetched once; the wait re-reads its adapter each round.
        RecyclerView list = view(R.id.recycler);
        await("the new list", () -> list.getAdapter().getItemCount() == 5);
        assertEquals("Remote two", ((TextView) row(2).findViewById(R.id.row_title)).getText());
    }
}

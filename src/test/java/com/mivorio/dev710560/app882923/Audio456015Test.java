/*
 * Robolectric tests of the Audio456015 screen through ScreenTestHost. The setup matches 012's,
 * except that the asset gets a year tag and track2.wav gets "Web Album". Tests drive row taps, the
 * options and context menus and the seek bar, then read the views, the AudioService returned by
 * player(), toasts and shared text. timeBlinks samples the elapsed-time view over two seconds of
 * main-looper time to tell a blinking display from a steady one. Reopening, recreation and the
 * host's shared cache and row-player checks cover what must survive or stay in step.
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
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

/**
 * Audio456015's jobs on the screen as the home screen opens it; the host's part as in
 * Audio456007Test. Where 015 differs from 007 (blink, asset toast, share order) the test says so.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio456015Test extends ScreenTestHost<Audio456015> {

    /** The screen's playlist manager, its arrays' port 8000 rewritten to the test server's. */
    public static class Manager015 extends Audio456015_PlaylistManager {
        @Override
        public Resources getResources() {
            return loopback(super.getResources());
        }
    }

    /**
     * There is no titles array here either, so the expectations use literal titles.
     */
    public Audio456015Test() {
        super(Audio456015.class, Audio456015_PlaylistManager.class, Manager015.class);
    }

    @Before
    public void setUp() throws Exception {
        // The status line is wrapped in HTML, as in 012.
        serve("<html><body>3,1,7,100,5,128,Test Song</body></html>", true, null);
        allMedia();
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ARTIST, "Bundled Artist");
        // The asset gets a year, not a genre, and the info test expects year_text to read 2001.
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_YEAR, "2001");
        ShadowMediaMetadataRetriever.addMetadata(base + "track2.wav", METADATA_KEY_ALBUM, "Web Album");
        host.connectServices(app);
        open();
    }

    /** Opens the screen, runs the host until quiet and waits for the list. */
    @Override
    protected Audio456015 open() throws Exception {
        // Unlike 012's open(), the host's own open() runs first and the adapter wait follows it.
        super.open();
        await("the list", () -> ((RecyclerView) view(R.id.recycler)).getAdapter() != null);
        return screen.get();
    }

    /** The visibilities of the elapsed time over two seconds. */
    private Set<Integer> timeBlinks() {
        // Each of four 500 ms steps records the view's visibility, so a set of two values means
        // the time blinked and a set of one means it held steady.
        Set<Integer> seen = new HashSet<>();
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            seen.add(view(R.id.time_current).getVisibility());
        }
        return seen;
    }

    @Test
    public void listTapToPlayAndTheControlsWithTimesTitleAndBlink() throws Exception {
        assertEquals(4, ((RecyclerView) view(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Remote one", item(1).title);
        click(row(2));
        assertTrue(player().isPlaying());
        assertEquals("Web tune", text(R.id.track_title));
        assertEquals("0:10", text(R.id.time_total));
        // 015's blink is the other way round: the time blinks while playing, stands while paused.
        assertEquals(Set.of(View.VISIBLE, View.INVISIBLE), timeBlinks());
        click(view(R.id.pause));
        assertTrue(player().isPaused());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertEquals(1, timeBlinks().size());

        click(view(R.id.play));
        assertTrue(player().isPlaying());
        // From row 2, next reaches row 3, "Radio", and two presses of prev go back to row 1,
        // "Remote one".
        click(view(R.id.next));
        assertEquals("Radio", text(R.id.track_title));
        click(view(R.id.prev));
        click(view(R.id.prev));
        assertEquals("Remote one", text(R.id.track_title));
        SeekBar seekBar = view(R.id.seekbar);
        // A seek to 7000 ms through the listener moves the player itself, checked within 200 ms,
        // and the shown time then reads 0:07.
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
        // Stop also resets the elapsed time to 0:00.
        assertEquals("0:00", text(R.id.time_current));
        menu(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        assertNotEquals(((ImageView) view(R.id.play)).getColorFilter(), ((ImageView) view(R.id.indicator_shuffle)).getColorFilter());
        // Shuffle is turned on through the options menu here, not through the indicator as in 012.
        menu(R.id.shuffle_mode_on);
        menu(R.id.repeat_mode_single);
        // After a full teardown and reopen, the indicator's tint, the repeat-one drawable and the
        // checked menu item show that both modes were kept.
        screen.pause().stop().destroy();
        open();
        assertEquals(((ImageView) view(R.id.play)).getColorFilter(), ((ImageView) view(R.id.indicator_shuffle)).getColorFilter());
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
            shadowOf(((ImageView) view(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        assertTrue(shadowOf(screen.get()).getOptionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void trackInfoOfAnAssetARemoteFileAndALiveStream() throws Exception {
        Dialog info = trackInfo(0);
        assertEquals("Bundled tune", shown(info, R.id.title_text));
        assertEquals("Bundled Artist", shown(info, R.id.artist_text));
        assertEquals("2001", shown(info, R.id.year_text));
        assertEquals("A tune shipped inside the app", shown(info, R.id.description_text));
        close(info);
        info = trackInfo(2);
        assertEquals("Web Album", shown(info, R.id.album_text));
        assertNull(shown(info, R.id.artist_text));
        close(info);

        info = trackInfo(3);
        // As in 012, the stream's title gains the status song after a blank line, and the status
        // lines follow the served numbers.
        assertEquals("Radio\n\nTest Song", shown(info, R.id.title_text));
        assertEquals("The stream is online\nListeners: 3 (5 unique)\nPeak listeners: 7\nMax listeners: 100\nBitrate: 128 kbps",
            shown(info, R.id.shoutcast_text));
        close(info);
        // No status page: title and description alone, and that stream's page is not asked again.
        statusPage = null;
        info = trackInfo(3);
        assertNull(shown(info, R.id.shoutcast_text));
        close(info);
        info = trackInfo(3);
        assertEquals("Radio", shown(info, R.id.title_text));
        assertEquals("A radio stream", shown(info, R.id.description_text));
        // Two requests were made: the one that was served and the one that failed. The third
        // dialog made none.
        assertEquals(2, statusRequests);
    }

    @Test
    public void trackInfoThatCannotBeHadIsReported() throws Exception {
        // 015's own toast for an asset it cannot open, with the track's title when it has one.
        AudioItem bundled = item(0);
        // The asset's address cannot be opened, so the screen reports by toast and leaves no
        // dialog 3 behind.
        bundled.uri = "missing.wav";
        contextMenu(0, R.string.audio_context_menu_track_info);
        settle();
        assertEquals("Could not read the track info of Bundled tune", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen.get()).getDialogById(3));
        // With an empty title, the toast falls back to the generic download_track_info_error text.
        bundled.title = "";
        contextMenu(0, R.string.audio_context_menu_track_info);
        settle();
        assertEquals(app.getString(R.string.download_track_info_error), ShadowToast.getTextOfLatestToast());

        // A progress dialog restored with no track to fetch.
        screen.recreate();
        // After recreation, dialog 3 has no track; idling the main looper gives the
        // unable_to_get_track_info toast and removes the dialog.
        screen.get().showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen.get()).getDialogById(3));
    }

    @Test
    public void shareATrackOrWhatPlays() throws Exception {
        contextMenu(2, R.string.audio_context_menu_share);
        // A remote track is shared as its title followed by its address.
        assertEquals("Listening to Web tune " + base + "track2.wav", shared());
        // 015 names album, artist and year in that order; an asset's address is not shared.
        item(0).artist = "Bundled Artist";
        item(0).album = "Bundled Album";
        contextMenu(0, R.string.audio_context_menu_share);
        // The bracketed album and artist come from the item's fields set just above.
        assertEquals("Listening to Bundled tune (Bundled Album, Bundled Artist)", shared());

        click(row(1));
        // The options-menu share follows the playing row 1 and includes its address.
        menu(R.id.share);
        assertEquals("Listening to Remote one " + base + "remote1.wav", shared());
    }

    @Test
    public void cacheCancelAndDeleteFromTheContextMenu() throws Exception {
        // The cache, download, row-player and reopen checks are the host's shared ones, run here
        // on this screen.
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
        // The served playlist now expands to two entries, so the list grows from four rows to
        // five, with the new entry at row 2.
        playlist = "#EXTM3U\n#EXTINF:10,Remote one\nremote1.wav\n#EXTINF:10,Remote two\ntrack2.wav\n";
        menu(R.id.refresh);
        await("the new list", () -> ((RecyclerView) view(R.id.recycler)).getAdapter().getItemCount() == 5);
        assertEquals("Remote two", ((TextView) row(2).findViewById(R.id.row_title)).getText());
    }
}

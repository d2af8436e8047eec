/*
 * Robolectric tests of the Audio456012 screen through ScreenTestHost. setUp serves a status line
 * wrapped in HTML, calls allMedia(), registers tags for the bundled asset and for track2.wav,
 * connects the host's services and opens the screen. The tests act through row taps, the options
 * menu, row context menus and the seek bar. They read the outcome from the views, from the
 * AudioService returned by player(), from toasts and from the shared text. Some tests recreate the
 * screen, or destroy and reopen it, to check what survives, and the cache and row-player tests run
 * the host's shared checks.
 */
package com.mivorio.dev710560.app882923;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_GENRE;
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

/** Audio456012's jobs on the screen as the home screen opens it; host and peers as in Audio456007Test. */
@RunWith(RobolectricTestRunner.class)
public class Audio456012Test extends ScreenTestHost<Audio456012> {

    /** The screen's playlist manager as the app has it, its arrays' port 8000 rewritten. */
    public static class Manager012 extends Audio456012_PlaylistManager {
        @Override
        public Resources getResources() {
            return loopback(super.getResources());
        }
    }

    /**
     * The host gets the screen, its playlist manager and the loopback subclass. There is no titles
     * array here, so the tests compare literal titles such as "Remote one".
     */
    public Audio456012Test() {
        super(Audio456012.class, Audio456012_PlaylistManager.class, Manager012.class);
    }

    @Before
    public void setUp() throws Exception {
        // Unlike 008's plain status line, this one is wrapped in an HTML page. The track info test
        // still expects the same parsed fields, so the screen reads the line out of the page.
        serve("<html><body>3,1,7,100,5,128,Test Song</body></html>", true, null);
        allMedia();
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ARTIST, "Bundled Artist");
        // The asset is given a genre rather than a year, because this screen puts the genre in the
        // year slot of its info dialog.
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_GENRE, "Chiptune");
        ShadowMediaMetadataRetriever.addMetadata(base + "track2.wav", METADATA_KEY_ALBUM, "Remote Album");
        host.connectServices(app);
        open();
    }

    /** Opens the screen, waits for its list, then runs the host until quiet. */
    @Override
    protected Audio456012 open() throws Exception {
        // The intent is launched unchanged. The wait covers an adapter that is set after launch,
        // and settle() then lets pending work finish before any test reads rows.
        launch(intent -> { });
        await("the list", () -> ((RecyclerView) view(R.id.recycler)).getAdapter() != null);
        settle();
        return screen.get();
    }

    @Test
    public void listTapToPlayAndControlsWithTimesAndTitle() throws Exception {
        assertEquals(4, ((RecyclerView) view(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Remote one", ((TextView) row(1).findViewById(R.id.row_title)).getText());
        // Before anything plays, the title view reads "No track".
        assertEquals("No track", text(R.id.track_title));

        click(row(2));
        // Tapping row 2 starts the remote file, whose title is "Remote tune" and whose total time
        // reads 0:10, a ten-second track.
        assertTrue(player().isStreaming());
        assertEquals("Remote tune", text(R.id.track_title));
        assertEquals("0:10", text(R.id.time_total));
        click(view(R.id.prev));
        assertEquals("Remote one", text(R.id.track_title));
        // prev restarts "Remote one", and 3.1 seconds later the elapsed time shows 0:03.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals("0:03", text(R.id.time_current));

        click(view(R.id.pause));
        assertTrue(player().isPaused());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        click(view(R.id.play));
        assertTrue(player().isPlaying());
        // Play resumes where pause left off, at about 3000 ms within 200.
        assertEquals(3000, player().getCurrentPosition(), 200);
        click(view(R.id.next));
        assertEquals("Remote tune", text(R.id.track_title));

        SeekBar seekBar = view(R.id.seekbar);
        // Seeking is driven by calling the bar's listener with fromUser set to true, as a drag
        // would.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 7000, true);
        settle();
        assertEquals("0:07", text(R.id.time_current));
        // From 7 s, four more seconds run past the 10 s end, so the player moves on to the next
        // row, the live stream titled "Radio".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        settle();
        assertEquals("Radio", text(R.id.track_title));
    }

    @Test
    public void stopGoToCurrentShuffleAndRepeatKeptAcrossARestart() throws Exception {
        click(row(0));
        // Stop empties the title, so go to current has nothing to show and gives the
        // no_current_track toast.
        menu(R.id.stop);
        assertTrue(player().isStopped());
        assertEquals("", text(R.id.track_title));
        menu(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        // The shuffle indicator's tint differs from the play button's while shuffle is off, and
        // matches it once shuffle is on; that is how the restored state is read after reopening.
        assertNotEquals(((ImageView) view(R.id.play)).getColorFilter(), ((ImageView) view(R.id.indicator_shuffle)).getColorFilter());
        click(view(R.id.indicator_shuffle));
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        menu(R.id.repeat_mode_single);
        // The screen is fully torn down and opened again, so shuffle and repeat must come from
        // saved state, seen in the two indicators and the checked menu item.
        screen.pause().stop().destroy();
        open();
        assertEquals(((ImageView) view(R.id.play)).getColorFilter(), ((ImageView) view(R.id.indicator_shuffle)).getColorFilter());
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
            shadowOf(((ImageView) view(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        assertTrue(shadowOf(screen.get()).getOptionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        // repeat one plays the track again at its end
        click(row(1));
        // Eleven seconds outlast the ten-second track, yet with repeat one the same track, at
        // index 1, is still current.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        settle();
        assertEquals("Remote one", text(R.id.track_title));
        assertEquals(1, player().getPlaylist().getCurrentIndex());
        click(view(R.id.indicator_repeat));
        // Tapping the repeat indicator moves from single mode to ALL_TRACKS.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
    }

    @Test
    public void trackInfoOfAnAssetARemoteFileAndALiveStream() throws Exception {
        // Audio456012's tag callback puts the genre in the third tag slot.
        Dialog info = trackInfo(0);
        assertEquals("Bundled tune", shown(info, R.id.title_text));
        assertEquals("Bundled Artist", shown(info, R.id.artist_text));
        assertEquals("Chiptune", shown(info, R.id.year_text));
        assertEquals(app.getString(R.string.genre), shown(info, R.id.year_heading));
        assertEquals("A tune that ships with the app", shown(info, R.id.description_text));
        close(info);
        info = trackInfo(2);
        assertEquals("Remote Album", shown(info, R.id.album_text));
        assertNull(shown(info, R.id.artist_text));
        close(info);

        info = trackInfo(3);
        // As in 008, the live stream's title gains its status page's song after a blank line.
        assertEquals("Radio\n\nTest Song", shown(info, R.id.title_text));
        assertEquals("The stream is online\nListeners: 3 (5 unique)\nPeak listeners: 7\nMax listeners: 100\nBitrate: 128 kbps",
            shown(info, R.id.shoutcast_text));
        close(info);
        // No status page: title and description alone, and the bad page is not asked again.
        statusPage = null;
        info = trackInfo(3);
        assertEquals("Radio", shown(info, R.id.title_text));
        assertNull(shown(info, R.id.shoutcast_text));
        close(info);
        info = trackInfo(3);
        assertEquals("A live radio stream", shown(info, R.id.description_text));
        // Two requests were made: the one that was served and the one that failed. The third
        // dialog reuses that outcome.
        assertEquals(2, statusRequests);
        close(info);

        // An asset that cannot be opened: its title and description alone.
        item(0).uri = "missing.wav";
        info = trackInfo(0);
        assertEquals("Bundled tune", shown(info, R.id.title_text));
        assertNull(shown(info, R.id.artist_text));
        assertEquals("A tune that ships with the app", shown(info, R.id.description_text));

        screen.recreate();
        // A progress dialog restored with no track to look up.
        screen.get().showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen.get()).getDialogById(3));
    }

    @Test
    public void shareATrackOrWhatPlays() throws Exception {
        contextMenu(2, R.string.audio_context_menu_share);
        // Sharing a remote track gives its title followed by its address.
        assertEquals("Listening to Remote tune " + base + "track2.wav", shared());
        AudioItem bundled = item(0);
        // Album and year set on the item appear in brackets, and the asset's address is left out.
        bundled.album = "Album";
        bundled.year = "1999";
        contextMenu(0, R.string.audio_context_menu_share);
        assertEquals("Listening to Bundled tune (Album, 1999)", shared());

        click(row(1));
        // With row 1 playing, the options menu's share uses the current track rather than a row.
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
        // The served playlist now expands to two entries, so the list grows from four rows to
        // five, and the new entry sits at row 2.
        playlist = "#EXTM3U\n#EXTINF:10,Remote one\nremote1.wav\n#EXTINF:10,Remote two\ntrack2.wav\n";
        menu(R.id.refresh);
        await("the new list", () -> ((RecyclerView) view(R.id.recycler)).getAdapter().getItemCount() == 5);
        assertEquals("Remote two", ((TextView) row(2).findViewById(R.id.row_title)).getText());
    }
}

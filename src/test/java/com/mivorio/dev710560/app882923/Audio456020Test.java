/*
 * Drives Audio456020 through Robolectric against the local server, whose playlist has one entry so
 * that the screen shows four rows. setUp registers the status reply and retriever tags before the
 * services connect and the screen opens. Tests click views by id through a local helper, move the
 * main looper clock and assert on views, toasts, started share intents and the player's state.
 * Each track info dialog is also checked to leave no progress dialog behind, and the cache,
 * download and row-action checks are inherited from ScreenTestHost.
 */
package com.mivorio.dev710560.app882923;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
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

/** Audio456020's jobs on the screen as the home screen opens it; the host's part as in Audio456007Test. */
@RunWith(RobolectricTestRunner.class)
public class Audio456020Test extends ScreenTestHost<Audio456020> {

    /** The screen's manager, the arrays' port 8000 rewritten to the test server's. */
    public static class Manager020 extends Audio456020_PlaylistManager {
        @Override
        public Resources getResources() {
            return loopback(super.getResources());
        }
    }

    public Audio456020Test() {
        super(Audio456020.class, Audio456020_PlaylistManager.class, Manager020.class);
    }

    @Before
    public void setUp() throws Exception {
        // Set before open, so the first list already expands Web one into row 1.
        playlist = "#EXTM3U\n#EXTINF:10,Web one\nremote1.wav\n";
        // The title field has a comma of its own; the track info test expects all of On Air, now,
        // so the title is everything after the sixth comma.
        serve("3,1,7,100,5,128,On Air, now", true, null);
        allMedia();
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ARTIST, "Shipped Artist");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_YEAR, "1999");
        ShadowMediaMetadataRetriever.addMetadata(base + "track2.wav", METADATA_KEY_ALBUM, "Web Album");
        host.connectServices(app);
        open();
    }

    /**
     * Clicks by id and settles, so the assertion that follows sees the state after the click.
     */
    private void click(int id) throws Exception {
        view(id).performClick();
        settle();
    }

    @Test
    public void listTapToPlayAndTheControlsWithTimesAndTitle() throws Exception {
        assertEquals(4, ((RecyclerView) view(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Web one", ((TextView) row(1).findViewById(R.id.row_title)).getText());
        assertEquals("No track", text(R.id.track_title));

        // Row 0 is the local song; the 3100 ms clock move below shows 0:03 and pausing there keeps
        // 3000 within 200 ms.
        row(0).performClick();
        settle();
        assertEquals("Local song", text(R.id.track_title));
        assertEquals("0:10", text(R.id.time_total));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals("0:03", text(R.id.time_current));
        click(R.id.pause);
        assertTrue(player().isPaused());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(player().isPlaying());
        assertEquals(3000, player().getCurrentPosition(), 200);
        // Next from row 0 reaches row 1, Web one; prev returns to row 0.
        click(R.id.next);
        assertEquals("Web one", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Local song", text(R.id.track_title));
        SeekBar seekBar = view(R.id.seekbar);
        // Seeks to 7000 ms as a user drag would, giving 0:07.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 7000, true);
        settle();
        assertEquals(7000, player().getCurrentPosition(), 200);
        assertEquals("0:07", text(R.id.time_current));
    }

    @Test
    public void stopGoToCurrentAndShuffleAndRepeatKeptAcrossARestart() throws Exception {
        row(2).performClick();
        settle();
        menu(R.id.stop);
        assertTrue(player().isStopped());
        assertEquals("", text(R.id.track_title));
        menu(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        menu(R.id.shuffle_mode_on);
        click(R.id.indicator_repeat); // the indicator cycles OFF -> ONE_TRACK
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        screen.pause().stop().destroy();
        open();
        // Equal filters mean the restored screen draws shuffle as active.
        assertEquals(((ImageView) view(R.id.play)).getColorFilter(), ((ImageView) view(R.id.indicator_shuffle)).getColorFilter());
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
            shadowOf(((ImageView) view(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        assertTrue(shadowOf(screen.get()).getOptionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
    }

    /** The info dialog of the row, once it shows (see ScreenTestHost), and no progress dialog left. */
    @Override
    protected Dialog trackInfo(int position) throws Exception {
        // After each info dialog shows, no progress dialog 3 may be left on the screen.
        Dialog info = super.trackInfo(position);
        assertNull(shadowOf(screen.get()).getDialogById(3));
        return info;
    }

    @Test
    public void trackInfoOfAnAssetARemoteFileAndALiveStreamWithFallbackAndError() throws Exception {
        Dialog info = trackInfo(0);
        assertEquals("Local song", shown(info, R.id.title_text));
        assertEquals("Shipped Artist", shown(info, R.id.artist_text));
        assertEquals("1999", shown(info, R.id.year_text));
        assertEquals("A song shipped in the app", shown(info, R.id.description_text));
        close(info);
        info = trackInfo(2);
        assertEquals("Web Album", shown(info, R.id.album_text));
        // The remote file has only an album tag, so the artist view is empty.
        assertNull(shown(info, R.id.artist_text));
        close(info);

        info = trackInfo(3);
        // The comma inside the status title is kept.
        assertEquals("Radio\n\nOn Air, now", shown(info, R.id.title_text));
        assertEquals("The stream is online\nListeners: 3 (5 unique)\nPeak listeners: 7\nMax listeners: 100\nBitrate: 128 kbps",
            shown(info, R.id.shoutcast_text));
        close(info);
        // No status page: title and description alone, and the bad page is not asked again.
        statusPage = null;
        // This is request 2, which fails and is not made again.
        close(trackInfo(3));
        info = trackInfo(3);
        assertEquals("Radio", shown(info, R.id.title_text));
        assertNull(shown(info, R.id.shoutcast_text));
        // One successful and one failed request; the last trackInfo(3) asks for nothing.
        assertEquals(2, statusRequests);
        close(info);

        // An asset that cannot be opened: the fallback shows title and description alone.
        item(0).uri = "missing.wav";
        // Artist and year are gone, so the retriever tags were not read for the missing file.
        info = trackInfo(0);
        assertEquals("Local song", shown(info, R.id.title_text));
        assertNull(shown(info, R.id.artist_text));
        assertEquals("A song shipped in the app", shown(info, R.id.description_text));
        close(info);
        // A progress dialog restored with no track to fetch reports the failure.
        screen.get().showDialog(3);
        // Runs the restored dialog's work, which fails with no track, toasts and removes dialog 3.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen.get()).getDialogById(3));
    }

    @Test
    public void shareATrackOrWhatPlays() throws Exception {
        contextMenu(2, R.string.audio_context_menu_share);
        // Shares start an ACTION_SEND intent, read from the screen's started activities.
        Intent share = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Web song " + base + "track2.wav", share.getStringExtra(Intent.EXTRA_TEXT));
        // This screen names the album first: title (album, artist, year); an asset adds no address.
        item(0).artist = "Band";
        // item(0) is the adapter's item, changed in place, so the next share reads these tags.
        item(0).album = "Record";
        contextMenu(0, R.string.audio_context_menu_share);
        // The text lists album then artist, and no year.
        assertEquals("Listening to Local song (Record, Band)",
            shadowOf(screen.get()).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // The menu share uses the playing track, row 1, with its remote address.
        row(1).performClick();
        settle();
        menu(R.id.share);
        assertEquals("Listening to Web one " + base + "remote1.wav",
            shadowOf(screen.get()).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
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
        playlist = "#EXTM3U\n#EXTINF:10,Web one\nremote1.wav\n#EXTINF:10,Web two\ntrack2.wav\n";
        menu(R.id.refresh);
        await("the new list", () -> ((RecyclerView) view(R.id.recycler)).getAdapter().getItemCount() == 5);
        assertEquals("Web two", ((TextView) row(2).findViewById(R.id.row_title)).getText());
    }
}

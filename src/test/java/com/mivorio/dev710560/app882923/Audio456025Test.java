/*
 * Drives Audio456025 through the shared screen host. setUp starts a loopback server that answers
 * with a status page, 2000-byte .wav files and empty pages, gives shadow metadata to the bundled
 * asset and one remote track, connects the services and opens the screen. Each test then acts
 * through row taps, menu items and context menu entries, and reads back views, the player, toasts,
 * the shared text and the count of status requests. The cache tests run the host's common checks
 * unchanged. Metadata and services are set before open, since the first list and every info dialog
 * are built after them.
 */
package com.mivorio.dev710560.app882923;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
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

/** Audio456025's jobs as the home screen opens it; the host's part as in Audio456007Test. */
@RunWith(RobolectricTestRunner.class)
public class Audio456025Test extends ScreenTestHost<Audio456025> {

    /** The screen's manager, its arrays' port 8000 rewritten to the test server's. */
    public static class Manager025 extends Audio456025_PlaylistManager {
        @Override
        public Resources getResources() {
            // Only the resources are swapped; the rest of the manager is the screen's own, so the
            // tests exercise its own behaviour.
            return loopback(super.getResources());
        }
    }

    public Audio456025Test() {
        super(Audio456025.class, Audio456025_PlaylistManager.class, Manager025.class);
    }

    @Before
    public void setUp() throws Exception {
        // Any other path: a .wav is a 2000-byte file, the rest an empty page.
        serve("<html><body>3,1,7,100,5,128,Test Song</body></html>", true,
            path -> path.endsWith(".wav") ? new byte[2000] : new byte[0]);
        // The bundled asset and the two remote .wav tracks are the sources that rows 0, 1 and 2
        // play, describe and share below.
        media(asset, base + "remote1.wav", base + "track2.wav");
        // Only the asset has an artist and only track2.wav an album, so trackInfo(0) can show an
        // artist and trackInfo(2) an album.
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ARTIST, "Bundled Artist");
        ShadowMediaMetadataRetriever.addMetadata(base + "track2.wav", METADATA_KEY_ALBUM, "Remote Album");
        // Connected ahead of open, so the services are in place when the screen launches.
        host.connectServices(app);
        open();
    }

    /** Opens the screen, waits for its four rows, then runs the host until quiet. */
    @Override
    protected Audio456025 open() throws Exception {
        launch(intent -> { });
        // The adapter can exist before it holds every row, so the wait checks both that it is set
        // and that it counts four.
        await("the list", () -> list().getAdapter() != null && list().getAdapter().getItemCount() == 4);
        settle();
        return screen.get();
    }

    private RecyclerView list() {
        return view(R.id.recycler);
    }

    private Object filter(int id) {
        // ImageView gives null when no filter is set; the tests only compare these for equality.
        return ((ImageView) view(id)).getColorFilter();
    }

    @Test
    public void listTapToPlayAndTheControls() throws Exception {
        assertEquals(4, list().getAdapter().getItemCount());
        assertEquals("Remote one", ((TextView) row(1).findViewById(R.id.row_title)).getText());

        // Row 2 is a remote track of 10 s, so its total time reads 0:10.
        click(row(2));
        assertEquals("Download", text(R.id.track_title));
        assertEquals("0:10", text(R.id.time_total));
        click(row(0));
        // 3100 ms of clock with row 0 playing reads 0:03, because the shown time drops the part
        // below a whole second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals("0:03", text(R.id.time_current));
        click(view(R.id.pause));
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        click(view(R.id.play));
        // A position within 200 ms of 3000 after pause and play shows the track resumed where it
        // stopped, not from the start.
        assertEquals(3000, player().getCurrentPosition(), 200);
        // Next from row 0 moves to row 1, and prev then goes back to row 0.
        click(view(R.id.next));
        assertEquals("Remote one", text(R.id.track_title));
        click(view(R.id.prev));
        assertEquals("Opening", text(R.id.track_title));
        SeekBar seekBar = view(R.id.seekbar);
        // Calling the listener with fromUser true acts as a drag to 7 s; settle lets the seek land
        // before the position and the 0:07 label are read.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 7000, true);
        settle();
        assertEquals(7000, player().getCurrentPosition(), 200);
        assertEquals("0:07", text(R.id.time_current));
    }

    @Test
    public void stopGoToCurrentShuffleAndRepeatKeptAcrossARestart() throws Exception {
        // Stopping empties the title, and with nothing current the go-to item only shows the
        // no-current-track toast.
        click(row(0));
        menu(R.id.stop);
        assertEquals("", text(R.id.track_title));
        menu(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        // Before shuffle is on, its indicator's filter differs from the play button's; after it is
        // turned on and the activity destroyed and reopened they match, so the mode outlived the
        // activity.
        assertFalse(filter(R.id.play).equals(filter(R.id.indicator_shuffle)));
        menu(R.id.shuffle_mode_on);
        menu(R.id.repeat_mode_all);
        screen.pause().stop().destroy();
        open();
        assertEquals(filter(R.id.play), filter(R.id.indicator_shuffle));
        // Repeat all is shown by the plain repeat drawable, and its menu item comes back checked.
        assertEquals(R.drawable.ic_repeat_black_24dp,
            shadowOf(((ImageView) view(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        assertTrue(shadowOf(screen.get()).getOptionsMenu().findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void trackInfoOfAnAssetARemoteFileAndALiveStreamWithFallbacksAndErrorToast() throws Exception {
        Dialog info = trackInfo(0);
        assertEquals("Bundled Artist", shown(info, R.id.artist_text));
        assertEquals("Shipped in the app", shown(info, R.id.description_text));
        // A bundled asset gets no stream status at all.
        assertEquals(null, shown(info, R.id.shoutcast_text));
        close(info);
        info = trackInfo(2);
        assertEquals("Remote Album", shown(info, R.id.album_text));
        close(info);
        // An asset that cannot be opened: title and description alone.
        item(0).uri = "missing.wav";
        info = trackInfo(0);
        assertEquals("Opening", shown(info, R.id.title_text));
        assertEquals(null, shown(info, R.id.artist_text));
        close(info);

        info = trackInfo(3);
        // Traced from the page "3,1,7,100,5,128,Test Song": 3 listeners, 1 for online, 7 peak, 100
        // max, 5 unique, 128 kbps, and the last field joined to the title after a blank line.
        assertEquals("On air\n\nTest Song", shown(info, R.id.title_text));
        assertEquals("The stream is online\nListeners: 3 (5 unique)\nPeak listeners: 7\nMax listeners: 100\nBitrate: 128 kbps",
            shown(info, R.id.shoutcast_text));
        close(info);
        // A page that gives status 0 counts as a failed fetch: no status shown, the page not asked again.
        statusPage = "0,0,7,100,0,0,";
        info = trackInfo(3);
        assertEquals("On air", shown(info, R.id.title_text));
        assertEquals("A stream on the air", shown(info, R.id.description_text));
        close(info);
        // Asked once more, the failed stream shows no status and the page is not fetched: two
        // requests in all, the good one and the status-0 one.
        assertEquals(null, shown(trackInfo(3), R.id.shoutcast_text));
        assertEquals(2, statusRequests);

        // On a fresh screen a missing status page (an HTTP error) is remembered as well.
        screen.pause().stop().destroy();
        open();
        // A null page stands for an HTTP error; requests go from two to three for the first info
        // and stay at three for the second.
        statusPage = null;
        info = trackInfo(3);
        assertEquals("On air", shown(info, R.id.title_text));
        close(info);
        trackInfo(3);
        assertEquals(3, statusRequests);

        // A progress dialog restored with no track to fetch reports the failure.
        screen.get().showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // The progress dialog with id 3 is gone once the failure is reported.
        assertEquals(null, shadowOf(screen.get()).getDialogById(3));
    }

    @Test
    public void shareNamesTheTrackWithItsDescription() throws Exception {
        // A remote track's share text puts its description in parentheses and ends with its URI;
        // the asset's adds the album after the description, and an empty description leaves the
        // album alone.
        contextMenu(2, R.string.audio_context_menu_share);
        assertEquals("Listening to Download (A track on the web) " + base + "track2.wav", shared());
        item(0).album = "Demo";
        contextMenu(0, R.string.audio_context_menu_share);
        assertEquals("Listening to Opening (Shipped in the app, Demo)", shared());
        item(0).description = "";
        contextMenu(0, R.string.audio_context_menu_share);
        assertEquals("Listening to Opening (Demo)", shared());

        // Sharing from the options menu uses the current track, here row 1, whose text carries no
        // parentheses.
        click(row(1));
        menu(R.id.share);
        assertEquals("Listening to Remote one " + base + "remote1.wav", shared());
    }

    /**
     * This and the next three tests run the host's common cache checks against this screen.
     */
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
        // The refreshed playlist holds two entries, which take rows 1 and 2, so the list grows
        // from four rows to five and row 2 becomes Remote two.
        playlist = "#EXTM3U\n#EXTINF:10,Remote one\nremote1.wav\n#EXTINF:10,Remote two\ntrack2.wav\n";
        menu(R.id.refresh);
        await("the new list", () -> list().getAdapter().getItemCount() == 5);
        assertEquals("Remote two", ((TextView) row(2).findViewById(R.id.row_title)).getText());
    }
}

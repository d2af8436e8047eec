/*
 * Robolectric tests that drive a playlist screen through ScreenTestHost. setUp serves a status
 * line, registers tag data for the bundled asset and for the remote track2.wav, connects the
 * host's services and opens the screen. Each test then reads rows, opens the info dialog through
 * trackInfo, or recreates the screen. The constructor's arguments pick the screen, its playlist
 * managers, its title array and the info dialog's fourth section, so each subclass reruns every
 * test here on its own screen by passing its own values.
 */
package com.mivorio.dev710560.app882923;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_GENRE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * Audio456008's jobs on the screen as the home screen opens it, the host's part done as in
 * Audio456007Test. Audio456010Test, Audio456011Test, Audio456013Test, Audio456014Test and
 * Audio456016Test run the same jobs on their screens.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio456008Test extends ScreenTestHost<Activity> {

    /**
     * Passes the manager's resources through the host's loopback, as Manager012 and Manager015 do,
     * so the arrays it reads point at the test server; the host is handed this class as the
     * loopback manager.
     */
    public static class Manager008 extends Audio456008_PlaylistManager {
        @Override
        public Resources getResources() {
            return loopback(super.getResources());
        }
    }

    /**
     * Array resource that setUp reads for the expected row titles; rows 0, 2 and 3 are checked
     * against it by index.
     */
    private final int titlesRes;
    /** The info dialog's fourth section: the year, or 011's genre. */
    private final int fourthHeading;
    /**
     * Expected text of the fourth section, which must match what setUp registers: "2001" pairs
     * with the year tag, and 011's "Ambient" with the genre tag.
     */
    private final String fourthTag;

    public Audio456008Test() {
        // Wires this screen with its activity, its playlist manager, the loopback subclass above,
        // its titles, and the year heading paired with the "2001" that setUp gives the asset as
        // METADATA_KEY_YEAR.
        this(Audio456008.class, Audio456008_PlaylistManager.class, Manager008.class, R.array.Audio456008_track_titles, R.string.year, "2001");
    }

    /**
     * The host is typed on Activity for every subclass, so each subclass's screen class is
     * narrowed with an unchecked cast.
     */
    @SuppressWarnings("unchecked")
    protected Audio456008Test(Class<? extends Activity> screenClass, Class<?> manager, Class<?> loopbackManager,
            int titlesRes, int fourthHeading, String fourthTag) {
        super((Class<Activity>) screenClass, manager, loopbackManager);
        this.titlesRes = titlesRes;
        this.fourthHeading = fourthHeading;
        this.fourthTag = fourthTag;
    }

    private String[] titles;

    @Before
    public void setUp() throws Exception {
        // Only the playlist and the status page are served; the player is handed track2.wav alone.
        serve("3,1,7,100,5,128,Test Song", false, null);
        // Titles come from the app's own resources on each run, so the expected rows follow
        // whatever the array holds.
        titles = app.getResources().getStringArray(titlesRes);
        media(base + "track2.wav");
        // Tags are registered before open(). The asset gets artist, year and genre, and track2.wav
        // gets only an album, so the dialogs of rows 0 and 2 show disjoint sets of fields.
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ARTIST, "Bundled Artist");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_YEAR, "2001");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_GENRE, "Ambient");
        ShadowMediaMetadataRetriever.addMetadata(base + "track2.wav", METADATA_KEY_ALBUM, "Remote Album");
        // Services are connected before the screen opens, and the play test later takes the
        // AudioService instance from host.services().
        host.connectServices(app);
        open();
    }

    private String rowTitle(int position) throws Exception {
        return ((TextView) row(position).findViewById(R.id.row_title)).getText().toString();
    }

    /** Picks Track info, the one entry of the row's menu, and returns the info dialog once it shows. */
    @Override
    protected Dialog trackInfo(int position) throws Exception {
        // A long click shows the row's menu as the latest dialog, and that menu must hold exactly
        // one entry, the track info one.
        assertTrue(row(position).performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(1, menu.getListView().getAdapter().getCount());
        assertEquals(app.getString(R.string.audio_context_menu_track_info),
            ((MenuItem) menu.getListView().getAdapter().getItem(0)).getTitle());
        shadowOf(menu).clickOnItem(0);
        // Right after the click the menu can still be the latest dialog, so the wait also requires
        // a title_text view before the latest dialog is returned as the info dialog.
        await("the track info", () -> ShadowDialog.getLatestDialog().isShowing()
            && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void listsItsExpandedPlaylistLoadsItSavedAndPlaysATappedTrack() throws Exception {
        // Row 1 shows "Remote one" rather than titles[1], because the served playlist's entry
        // takes that slot. Rows 0, 2 and 3 keep their array titles, four rows in all.
        assertEquals(List.of(titles[0], "Remote one", titles[2], titles[3]),
            List.of(rowTitle(0), rowTitle(1), rowTitle(2), rowTitle(3)));
        assertEquals(4, ((RecyclerView) screen.get().findViewById(R.id.recycler)).getAdapter().getItemCount());
        // The next start takes the saved list, not the remote playlist as it is now.
        playlist = "#EXTM3U\n";
        screen.recreate();
        settle();
        assertEquals("Remote one", rowTitle(1));

        // Row 2 is the remote file, and track2.wav is the one address handed to the player, so the
        // current item's uri must be that address once playback starts.
        row(2).performClick();
        AudioService player = (AudioService) host.services().get(AudioService.class.getName()).get();
        await("the track to play", player::isPlaying);
        assertEquals(base + "track2.wav", player.getCurrentItem().uri);
    }

    @Test
    public void trackInfoOfAnAssetAndOfARemoteFileShowsTheirTags() throws Exception {
        Dialog info = trackInfo(0);
        assertEquals(titles[0], shown(info, R.id.title_text));
        assertEquals("Bundled Artist", shown(info, R.id.artist_text));
        // The album tag was registered only for track2.wav, so the asset shows none, while the
        // fourth section shows the heading and value chosen by the constructor.
        assertNull(shown(info, R.id.album_text));
        assertEquals(app.getString(fourthHeading), shown(info, R.id.year_heading));
        assertEquals(fourthTag, shown(info, R.id.year_text));
        assertNull(shown(info, R.id.shoutcast_text));
        close(info);

        // Row 2, the remote file, shows the reverse: its album, but no artist or year.
        info = trackInfo(2);
        assertEquals(titles[2], shown(info, R.id.title_text));
        assertEquals("Remote Album", shown(info, R.id.album_text));
        assertNull(shown(info, R.id.artist_text));
        assertNull(shown(info, R.id.year_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatusOrFallsBackToTitle() throws Exception {
        Dialog info = trackInfo(3);
        // The last field of the served status line, "Test Song", is appended to the title after a
        // blank line, and the numbers 3, 5, 7, 100 and 128 reappear in the status text.
        assertEquals(titles[3] + "\n\nTest Song", shown(info, R.id.title_text));
        assertEquals("The stream is online\nListeners: 3 (5 unique)\nPeak listeners: 7\nMax listeners: 100\nBitrate: 128 kbps",
            shown(info, R.id.shoutcast_text));
        close(info);

        // A status page that is not there: title and description alone, and it is not asked again.
        statusPage = null;
        info = trackInfo(3);
        assertEquals(titles[3], shown(info, R.id.title_text));
        assertNull(shown(info, R.id.shoutcast_text));
        String description = shown(info, R.id.description_text);
        close(info);
        info = trackInfo(3);
        assertEquals(titles[3], shown(info, R.id.title_text));
        assertEquals(description, shown(info, R.id.description_text));
        // Two requests were made: the one that was served and the one that failed after statusPage
        // was cleared. The third dialog reuses that outcome, and its description equals the
        // second's.
        assertEquals(2, statusRequests);
    }

    @Test
    public void infoDialogOutlivesRecreationAndARestoredProgressDialogReportsTheFailure() throws Exception {
        trackInfo(0);
        screen.recreate();
        // Android restores the dialogs left showing; Robolectric's activity shadow does not.
        screen.get().showDialog(2);
        assertEquals(fourthTag, shown(ShadowDialog.getLatestDialog(), R.id.year_text));
        // Dialog 3 is restored with no track to fetch; once the main looper idles, the screen
        // toasts the failure and that dialog is gone.
        screen.get().showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen.get()).getDialogById(3));
    }
}

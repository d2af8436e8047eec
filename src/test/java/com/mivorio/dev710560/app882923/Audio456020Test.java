package com.mivorio.dev710560.app882923;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;

/** Audio456020's jobs on the screen as the home screen opens it; the host's part as in Audio456007Test. */
@RunWith(RobolectricTestRunner.class)
public class Audio456020Test {
    private static String base;

    /** The screen's manager, the arrays' port 8000 rewritten to the test server's. */
    public static class Manager020 extends Audio456020_PlaylistManager {
        @Override
        @SuppressWarnings("deprecation")
        public Resources getResources() {
            Resources resources = super.getResources();
            return new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    String[] values = resources.getStringArray(id);
                    for (int i = 0; i < values.length; i++) {
                        values[i] = values[i].replace("http://127.0.0.1:8000/", base);
                    }
                    return values;
                }
            };
        }
    }

    private static final UnaryOperator<String> LOOPBACK =
        name -> name.equals(Audio456020_PlaylistManager.class.getName()) ? Manager020.class.getName() : name;

    private final StartApp host = new StartApp();
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private volatile String playlist = "#EXTM3U\n#EXTINF:10,Web one\nremote1.wav\n";
    private volatile String statusPage = "3,1,7,100,5,128,On Air, now";
    private volatile int statusRequests;
    private Application app;
    private HttpServer server;
    private ActivityController<Audio456020> screen;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        server.createContext("/playlist.m3u", ex -> reply(ex, playlist.getBytes()));
        server.createContext("/track2.wav", ex -> reply(ex, new byte[2000]));
        server.createContext("/remote1.wav", ex -> {
            try {
                slowRelease.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
                // test over
            }
            reply(ex, new byte[2000]);
        });
        server.createContext("/7.html", ex -> {
            statusRequests++;
            reply(ex, statusPage == null ? null : statusPage.getBytes());
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        String asset;
        try (AssetFileDescriptor file = app.getAssets().openFd("track1.wav")) {
            asset = "asset@" + file.getStartOffset();
        }
        for (String source : List.of(asset, base + "remote1.wav", base + "track2.wav", base + "live.mp3")) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(10000, 0));
        }
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ARTIST, "Shipped Artist");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_YEAR, "1999");
        ShadowMediaMetadataRetriever.addMetadata(base + "track2.wav", METADATA_KEY_ALBUM, "Web Album");
        host.connectServices(app);
        open();
    }

    @After
    public void tearDown() throws Exception {
        slowRelease.countDown();
        StartApp.stop(host.services());
        server.stop(0);
    }

    private static void reply(HttpExchange ex, byte[] body) throws IOException {
        ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            if (body != null) {
                out.write(body);
            }
        }
    }

    private void open() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        int position = Arrays.asList(home.getResources().getStringArray(R.array.activity_000_classes)).indexOf("Audio456020");
        ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        list.performItemClick(null, position, position);
        screen = Robolectric.buildActivity(Audio456020.class, shadowOf(home).getNextStartedActivity()).setup().visible();
        host.settle(app, LOOPBACK);
    }

    private void settle() throws Exception {
        host.settle(app, LOOPBACK);
    }

    private void await(String what, BooleanSupplier done) throws Exception {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            host.runStartedServices(app, LOOPBACK);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(what, done.getAsBoolean());
    }

    private <T extends View> T view(int id) {
        return screen.get().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private View row(int position) throws Exception {
        RecyclerView list = view(R.id.recycler);
        list.scrollToPosition(position);
        await("row " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private AudioItem item(int position) {
        return ((PlaylistAdapter) ((RecyclerView) view(R.id.recycler)).getAdapter()).getItem(position);
    }

    private AudioService player() {
        return (AudioService) host.services().get(AudioService.class.getName()).get();
    }

    private AudioCacheService cache() {
        return (AudioCacheService) host.services().get(AudioCacheService.class.getName()).get();
    }

    private void click(int id) throws Exception {
        view(id).performClick();
        settle();
    }

    private void menu(int id) throws Exception {
        shadowOf(screen.get()).clickMenuItem(id);
        settle();
    }

    private void contextMenu(int position, int title) throws Exception {
        assertTrue(row(position).performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView entries = menu.getListView();
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            if (((MenuItem) entries.getAdapter().getItem(i)).getTitle().equals(app.getString(title))) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError("no context entry " + app.getString(title));
    }

    @Test
    public void listTapToPlayAndTheControlsWithTimesAndTitle() throws Exception {
        assertEquals(4, ((RecyclerView) view(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Web one", ((TextView) row(1).findViewById(R.id.row_title)).getText());
        assertEquals("No track", text(R.id.track_title));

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
        click(R.id.next);
        assertEquals("Web one", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Local song", text(R.id.track_title));
        SeekBar seekBar = view(R.id.seekbar);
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
        assertEquals(((ImageView) view(R.id.play)).getColorFilter(), ((ImageView) view(R.id.indicator_shuffle)).getColorFilter());
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
            shadowOf(((ImageView) view(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        assertTrue(shadowOf(screen.get()).getOptionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
    }

    /** The info dialog of the row, once it shows; each is a screen's first (see Audio456007Test). */
    private Dialog trackInfo(int position) throws Exception {
        contextMenu(position, R.string.audio_context_menu_track_info);
        await("the track info", () -> ShadowDialog.getLatestDialog().isShowing()
            && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        Dialog info = ShadowDialog.getLatestDialog();
        assertNull(shadowOf(screen.get()).getDialogById(3));
        return info;
    }

    private void close(Dialog info) throws Exception {
        ((android.support.v7.app.AlertDialog) info).getButton(Dialog.BUTTON_POSITIVE).performClick();
        screen.recreate();
        settle();
    }

    private static String shown(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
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
        assertNull(shown(info, R.id.artist_text));
        close(info);

        info = trackInfo(3);
        assertEquals("Radio\n\nOn Air, now", shown(info, R.id.title_text));
        assertEquals("The stream is online\nListeners: 3 (5 unique)\nPeak listeners: 7\nMax listeners: 100\nBitrate: 128 kbps",
            shown(info, R.id.shoutcast_text));
        close(info);
        // No status page: title and description alone, and the bad page is not asked again.
        statusPage = null;
        close(trackInfo(3));
        info = trackInfo(3);
        assertEquals("Radio", shown(info, R.id.title_text));
        assertNull(shown(info, R.id.shoutcast_text));
        assertEquals(2, statusRequests);
        close(info);

        // An asset that cannot be opened: the fallback shows title and description alone.
        item(0).uri = "missing.wav";
        info = trackInfo(0);
        assertEquals("Local song", shown(info, R.id.title_text));
        assertNull(shown(info, R.id.artist_text));
        assertEquals("A song shipped in the app", shown(info, R.id.description_text));
        close(info);
        // A progress dialog restored with no track to fetch reports the failure.
        screen.get().showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen.get()).getDialogById(3));
    }

    @Test
    public void shareATrackOrWhatPlays() throws Exception {
        contextMenu(2, R.string.audio_context_menu_share);
        Intent share = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Web song " + base + "track2.wav", share.getStringExtra(Intent.EXTRA_TEXT));
        // This screen names the album first: title (album, artist, year); an asset adds no address.
        item(0).artist = "Band";
        item(0).album = "Record";
        contextMenu(0, R.string.audio_context_menu_share);
        assertEquals("Listening to Local song (Record, Band)",
            shadowOf(screen.get()).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        row(1).performClick();
        settle();
        menu(R.id.share);
        assertEquals("Listening to Web one " + base + "remote1.wav",
            shadowOf(screen.get()).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void cacheCancelAndDeleteFromTheContextMenu() throws Exception {
        String slow = base + "remote1.wav";
        contextMenu(1, R.string.audio_context_menu_cache);
        await("the download to start", () -> cache().getItem(slow).state == CacheItem.CacheState.DOWNLOADING);
        contextMenu(1, R.string.audio_context_menu_cancel_caching);
        await("the cancel", () -> cache().getItem(slow).state == CacheItem.CacheState.CANCELLED);
        slowRelease.countDown();

        String uri = base + "track2.wav";
        contextMenu(2, R.string.audio_context_menu_cache);
        await("the download", () -> cache().isCached(uri));
        File cached = new File(cache().getCachePath(uri));
        assertTrue(cached.exists());
        contextMenu(2, R.string.audio_context_menu_delete_cached_file);
        await("the delete", () -> !cache().isCached(uri));
        assertFalse(cached.exists());
    }

    @Test
    public void refreshExpandsTheListAgain() throws Exception {
        playlist = "#EXTM3U\n#EXTINF:10,Web one\nremote1.wav\n#EXTINF:10,Web two\ntrack2.wav\n";
        menu(R.id.refresh);
        await("the new list", () -> ((RecyclerView) view(R.id.recycler)).getAdapter().getItemCount() == 5);
        assertEquals("Web two", ((TextView) row(2).findViewById(R.id.row_title)).getText());
    }
}

package com.mivorio.dev710560.app882923;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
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
import android.widget.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;

/**
 * Audio456018's jobs on the screen as the home screen opens it; the host's part as in
 * Audio456007Test (real services, media info and tags given, remote peers on loopback).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio456018Test {
    private static String base;

    /** The screen's playlist manager as the app has it, its arrays' port 8000 rewritten. */
    public static class Manager018 extends Audio456018_PlaylistManager {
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
        name -> name.equals(Audio456018_PlaylistManager.class.getName()) ? Manager018.class.getName() : name;

    private final StartApp host = new StartApp();
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private volatile String playlist = "#EXTM3U\n#EXTINF:10,Remote one\nremote1.wav\n";
    private volatile String statusPage = "3,1,7,100,5,128,On air";
    private volatile int statusRequests;
    private Application app;
    private HttpServer server;
    private ActivityController<Audio456018> screen;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        server.createContext("/playlist.m3u", ex -> reply(ex, playlist.getBytes()));
        server.createContext("/track2.wav", ex -> reply(ex, new byte[2000]));
        server.createContext("/remote1.wav", ex -> {
            slowStarted.countDown();
            try {
                slowRelease.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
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
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ARTIST, "Bundled Artist");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_YEAR, "2001");
        ShadowMediaMetadataRetriever.addMetadata(base + "track2.wav", METADATA_KEY_ALBUM, "Remote Album");
        host.connectServices(app);
        open();
    }

    @After
    public void tearDown() throws Exception {
        slowRelease.countDown();
        StartApp.stop(host.services());
        server.stop(0);
    }

    private static void reply(HttpExchange ex, byte[] body) throws java.io.IOException {
        ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        ex.getResponseBody().write(body == null ? new byte[0] : body);
        ex.close();
    }

    /** Taps Audio456018 on the home screen and starts the screen with the intent it sends. */
    private void open() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        int position = Arrays.asList(home.getResources().getStringArray(R.array.activity_000_classes)).indexOf("Audio456018");
        ((ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0)).performItemClick(null, position, position);
        screen = Robolectric.buildActivity(Audio456018.class, shadowOf(home).getNextStartedActivity()).setup().visible();
        host.settle(app, LOOPBACK);
        await("the list", () -> rows() != null && rows().getItemCount() == 4);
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

    private RecyclerView.Adapter<?> rows() {
        return ((RecyclerView) view(R.id.recycler)).getAdapter();
    }

    private View row(int position) throws Exception {
        RecyclerView list = view(R.id.recycler);
        list.scrollToPosition(position);
        await("row " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private void click(View view) throws Exception {
        view.performClick();
        host.settle(app, LOOPBACK);
    }

    private AudioService player() {
        return (AudioService) host.services().get(AudioService.class.getName()).get();
    }

    private AudioCacheService cache() {
        return (AudioCacheService) host.services().get(AudioCacheService.class.getName()).get();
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

    private void menu(int id) throws Exception {
        shadowOf(screen.get()).clickMenuItem(id);
        host.settle(app, LOOPBACK);
    }

    @Test
    public void listTapAndControlsWithTimesAndTitle() throws Exception {
        assertEquals("Remote one", ((TextView) row(1).findViewById(R.id.row_title)).getText());
        assertEquals("No track", text(R.id.track_title));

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
        int pausedAt = player().getCurrentPosition();
        click(view(R.id.play));
        assertTrue(player().isPlaying());
        assertEquals(pausedAt, player().getCurrentPosition(), 200);
        click(view(R.id.next));
        assertEquals("Studio live", text(R.id.track_title));
        click(view(R.id.prev));
        assertEquals("Evening theme", text(R.id.track_title));
        SeekBar seekBar = view(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 7000, true);
        host.settle(app, LOOPBACK);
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

        assertNotEquals(((ImageView) view(R.id.play)).getColorFilter(), ((ImageView) view(R.id.indicator_shuffle)).getColorFilter());
        menu(R.id.shuffle_mode_on);
        menu(R.id.repeat_mode_single);
        screen.pause().stop().destroy();
        open();
        assertEquals(((ImageView) view(R.id.play)).getColorFilter(), ((ImageView) view(R.id.indicator_shuffle)).getColorFilter());
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
            shadowOf(((ImageView) view(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        assertTrue(shadowOf(screen.get()).getOptionsMenu().findItem(R.id.repeat_mode_single).isChecked());
        click(row(1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        host.settle(app, LOOPBACK);
        assertTrue(player().isPlaying());
        assertEquals(1, player().getPlaylist().getCurrentIndex());
    }

    /** Track info of the row, once its dialog shows. */
    private Dialog trackInfo(int position) throws Exception {
        contextMenu(position, R.string.audio_context_menu_track_info);
        await("the track info", () -> ShadowDialog.getLatestDialog().isShowing()
            && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    /** Robolectric prepares a managed dialog only when it creates it: the screen is recreated. */
    private void close(Dialog info) throws Exception {
        ((android.support.v7.app.AlertDialog) info).getButton(Dialog.BUTTON_POSITIVE).performClick();
        screen.recreate();
        host.settle(app, LOOPBACK);
    }

    private static String shown(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void trackInfoOfAnAssetARemoteFileAndALiveStream() throws Exception {
        Dialog info = trackInfo(0);
        assertEquals("Morning theme", shown(info, R.id.title_text));
        assertEquals("Bundled Artist", shown(info, R.id.artist_text));
        assertEquals("2001", shown(info, R.id.year_text));
        assertEquals(null, shown(info, R.id.album_text));
        assertEquals("A theme bundled with the app", shown(info, R.id.description_text));
        close(info);
        info = trackInfo(2);
        assertEquals("Remote Album", shown(info, R.id.album_text));
        close(info);

        info = trackInfo(3);
        assertEquals("Studio live\n\nOn air", shown(info, R.id.title_text));
        assertEquals("The stream is online\nListeners: 3 (5 unique)\nPeak listeners: 7\nMax listeners: 100\nBitrate: 128 kbps",
            shown(info, R.id.shoutcast_text));
        close(info);
        // No status page: title and description alone, and the page is not asked for again.
        statusPage = null;
        info = trackInfo(3);
        assertEquals("Studio live", shown(info, R.id.title_text));
        assertEquals(null, shown(info, R.id.shoutcast_text));
        assertEquals("The studio's live stream", shown(info, R.id.description_text));
        close(info);
        info = trackInfo(3);
        assertEquals("Studio live", shown(info, R.id.title_text));
        assertEquals(2, statusRequests);
        close(info);
        // A progress dialog restored (as Android does) with no track to fetch reports the failure.
        screen.get().showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(screen.get()).getDialogById(3));
    }

    private String shared() {
        return shadowOf(screen.get()).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareATrackOrWhatPlays() throws Exception {
        contextMenu(2, R.string.audio_context_menu_share);
        assertEquals("Listening to Evening theme " + base + "track2.wav", shared());
        AudioItem bundled = ((PlaylistAdapter) rows()).getItem(0);
        bundled.album = "Album";
        bundled.year = "2001";
        contextMenu(0, R.string.audio_context_menu_share);
        assertEquals("Listening to Morning theme (Album, 2001)", shared());
        bundled.title = "";
        contextMenu(0, R.string.audio_context_menu_share);
        assertEquals("Listening to track1.wav", shared());

        click(row(1));
        menu(R.id.share);
        assertEquals("Listening to Remote one " + base + "remote1.wav", shared());
    }

    @Test
    public void cacheCancelAndDeleteFromTheContextMenu() throws Exception {
        String slow = base + "remote1.wav";
        contextMenu(1, R.string.audio_context_menu_cache);
        await("the download to start", () -> slowStarted.getCount() == 0);
        contextMenu(1, R.string.audio_context_menu_cancel_caching);
        await("the cancel", () -> cache().getItem(slow).state == CacheItem.CacheState.CANCELLED);
        slowRelease.countDown();

        String uri = base + "track2.wav";
        contextMenu(2, R.string.audio_context_menu_cache);
        await("the download", () -> cache().isCached(uri));
        File cached = new File(cache().getCachePath(uri));
        assertTrue(cached.exists());
        assertFalse(cache().isCached(slow));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cached.getPath()), new ShadowMediaPlayer.MediaInfo(10000, 0));
        click(row(2));
        assertTrue(player().isPlaying());
        assertFalse(player().isStreaming());

        contextMenu(2, R.string.audio_context_menu_delete_cached_file);
        await("the delete", () -> !cache().isCached(uri));
        assertFalse(cached.exists());
    }

    @Test
    public void refreshExpandsTheListAgain() throws Exception {
        playlist = "#EXTM3U\n#EXTINF:10,Remote one\nremote1.wav\n#EXTINF:10,Remote two\ntrack2.wav\n";
        menu(R.id.refresh);
        await("the new list", () -> rows().getItemCount() == 5);
        assertEquals("Remote two", ((TextView) row(2).findViewById(R.id.row_title)).getText());
    }
}

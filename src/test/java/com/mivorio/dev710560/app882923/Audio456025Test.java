package com.mivorio.dev710560.app882923;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;

/** Audio456025's jobs as the home screen opens it; the host's part as in Audio456007Test. */
@RunWith(RobolectricTestRunner.class)
public class Audio456025Test {
    private static String base;

    /** The screen's manager, its arrays' port 8000 rewritten to the test server's. */
    public static class Manager025 extends Audio456025_PlaylistManager {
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
        name -> name.equals(Audio456025_PlaylistManager.class.getName()) ? Manager025.class.getName() : name;

    private final StartApp host = new StartApp();
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private volatile String playlist = "#EXTM3U\n#EXTINF:10,Remote one\nremote1.wav\n";
    private volatile String statusPage = "<html><body>3,1,7,100,5,128,Test Song</body></html>";
    private volatile int statusRequests;
    private Application app;
    private HttpServer server;
    private ActivityController<Audio456025> screen;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            try (OutputStream out = ex.getResponseBody()) {
                if (path.equals("/remote1.wav")) {
                    slowStarted.countDown();
                    slowRelease.await(10, TimeUnit.SECONDS);
                }
                statusRequests += path.equals("/7.html") ? 1 : 0;
                String page = path.equals("/7.html") ? statusPage : path.equals("/playlist.m3u") ? playlist : "";
                byte[] body = page == null ? null : path.endsWith(".wav") ? new byte[2000] : page.getBytes();
                ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                out.write(body == null ? new byte[0] : body);
            } catch (InterruptedException ignored) {
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();

        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        String asset;
        try (AssetFileDescriptor file = app.getAssets().openFd("track1.wav")) {
            asset = "asset@" + file.getStartOffset();
        }
        for (String source : List.of(asset, base + "remote1.wav", base + "track2.wav")) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(10000, 0));
        }
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ARTIST, "Bundled Artist");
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

    private void open() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        int position = List.of(home.getResources().getStringArray(R.array.activity_000_classes)).indexOf("Audio456025");
        ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        list.performItemClick(null, position, position);
        screen = Robolectric.buildActivity(Audio456025.class, shadowOf(home).getNextStartedActivity()).setup().visible();
        await("the list", () -> list().getAdapter() != null && list().getAdapter().getItemCount() == 4);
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
        list().scrollToPosition(position);
        await("row " + position, () -> list().findViewHolderForAdapterPosition(position) != null);
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private AudioItem item(int position) {
        return ((PlaylistAdapter) list().getAdapter()).getItem(position);
    }

    private RecyclerView list() {
        return view(R.id.recycler);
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

    private Object filter(int id) {
        return ((ImageView) view(id)).getColorFilter();
    }

    private String shared() {
        return shadowOf(screen.get()).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void listTapToPlayAndTheControls() throws Exception {
        assertEquals(4, list().getAdapter().getItemCount());
        assertEquals("Remote one", ((TextView) row(1).findViewById(R.id.row_title)).getText());

        click(row(2));
        assertEquals("Download", text(R.id.track_title));
        assertEquals("0:10", text(R.id.time_total));
        click(row(0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals("0:03", text(R.id.time_current));
        click(view(R.id.pause));
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        click(view(R.id.play));
        assertEquals(3000, player().getCurrentPosition(), 200);
        click(view(R.id.next));
        assertEquals("Remote one", text(R.id.track_title));
        click(view(R.id.prev));
        assertEquals("Opening", text(R.id.track_title));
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
        assertEquals("", text(R.id.track_title));
        menu(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        assertFalse(filter(R.id.play).equals(filter(R.id.indicator_shuffle)));
        menu(R.id.shuffle_mode_on);
        menu(R.id.repeat_mode_all);
        screen.pause().stop().destroy();
        open();
        assertEquals(filter(R.id.play), filter(R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_repeat_black_24dp,
            shadowOf(((ImageView) view(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        assertTrue(shadowOf(screen.get()).getOptionsMenu().findItem(R.id.repeat_mode_all).isChecked());
    }

    private Dialog trackInfo(int position) throws Exception {
        contextMenu(position, R.string.audio_context_menu_track_info);
        await("the track info", () -> ShadowDialog.getLatestDialog().isShowing()
            && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    /** Robolectric prepares a managed dialog only once: each info dialog is a screen's first. */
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
    public void trackInfoOfAnAssetARemoteFileAndALiveStreamWithFallbacksAndErrorToast() throws Exception {
        Dialog info = trackInfo(0);
        assertEquals("Bundled Artist", shown(info, R.id.artist_text));
        assertEquals("Shipped in the app", shown(info, R.id.description_text));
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
        assertEquals(null, shown(trackInfo(3), R.id.shoutcast_text));
        assertEquals(2, statusRequests);

        // On a fresh screen a missing status page (an HTTP error) is remembered as well.
        screen.pause().stop().destroy();
        open();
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
        assertEquals(null, shadowOf(screen.get()).getDialogById(3));
    }

    @Test
    public void shareNamesTheTrackWithItsDescription() throws Exception {
        contextMenu(2, R.string.audio_context_menu_share);
        assertEquals("Listening to Download (A track on the web) " + base + "track2.wav", shared());
        item(0).album = "Demo";
        contextMenu(0, R.string.audio_context_menu_share);
        assertEquals("Listening to Opening (Shipped in the app, Demo)", shared());
        item(0).description = "";
        contextMenu(0, R.string.audio_context_menu_share);
        assertEquals("Listening to Opening (Demo)", shared());

        click(row(1));
        menu(R.id.share);
        assertEquals("Listening to Remote one " + base + "remote1.wav", shared());
    }

    @Test
    public void cacheCancelAndDeleteFromTheContextMenu() throws Exception {
        contextMenu(1, R.string.audio_context_menu_cache);
        await("the download to start", () -> slowStarted.getCount() == 0);
        contextMenu(1, R.string.audio_context_menu_cancel_caching);
        await("the cancel", () -> cache().getItem(base + "remote1.wav").state == CacheItem.CacheState.CANCELLED);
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
        playlist = "#EXTM3U\n#EXTINF:10,Remote one\nremote1.wav\n#EXTINF:10,Remote two\ntrack2.wav\n";
        menu(R.id.refresh);
        await("the new list", () -> list().getAdapter().getItemCount() == 5);
        assertEquals("Remote two", ((TextView) row(2).findViewById(R.id.row_title)).getText());
    }
}

package com.mivorio.dev710560.app882923;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.UnaryOperator;

/**
 * The host's part for a screen test, as in the start run (StartApp): binds and service starts reach
 * the real services, Robolectric's MediaPlayer and MediaMetadataRetriever get media info and tags
 * for the tracks. The remote peers are served on loopback; the app's arrays name port 8000 (the
 * static file server of a run), which the screen's playlist manager here sees rewritten to the
 * test server's port. A screen's test class extends this with its screen and manager.
 */
public abstract class ScreenTestHost<T extends Activity> {
    /** The test server's address, for the managers' arrays. */
    static String base;

    /** A manager's resources with its arrays' port 8000 rewritten to the test server's. */
    @SuppressWarnings("deprecation")
    static Resources loopback(Resources resources) {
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

    private final Class<T> screenClass;
    private final UnaryOperator<String> managers;
    protected final StartApp host = new StartApp();
    protected final CountDownLatch slowStarted = new CountDownLatch(1);
    protected final CountDownLatch slowRelease = new CountDownLatch(1);
    protected volatile String playlist = "#EXTM3U\n#EXTINF:10,Remote one\nremote1.wav\n";
    protected volatile String statusPage;
    protected volatile int statusRequests;
    protected Application app;
    protected HttpServer server;
    protected ActivityController<T> screen;
    /** The bundled track as the media shadows know it. */
    protected String asset;

    /** The screen, its playlist manager and the subclass of it the host runs instead. */
    protected ScreenTestHost(Class<T> screenClass, Class<?> manager, Class<?> loopbackManager) {
        this.screenClass = screenClass;
        this.managers = name -> name.equals(manager.getName()) ? loopbackManager.getName() : name;
    }

    /**
     * Serves playlist.m3u, 7.html (the stream's status page, 404 while null) and, with files,
     * track2.wav and remote1.wav (a download that lasts until slowRelease) with the external
     * storage mounted; any other path goes to other when given (null: 404).
     */
    protected void serve(String status, boolean files, Function<String, byte[]> other) throws Exception {
        app = RuntimeEnvironment.getApplication();
        statusPage = status;
        if (files) {
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        server.createContext("/playlist.m3u", ex -> reply(ex, playlist.getBytes()));
        server.createContext("/7.html", ex -> {
            statusRequests++;
            String page = statusPage;
            reply(ex, page == null ? null : page.getBytes());
        });
        if (files) {
            server.createContext("/track2.wav", ex -> reply(ex, new byte[2000]));
            server.createContext("/remote1.wav", ex -> {
                slowStarted.countDown();
                try {
                    slowRelease.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                    // test over
                }
                reply(ex, new byte[2000]);
            });
            server.setExecutor(Executors.newCachedThreadPool());
        }
        if (other != null) {
            server.createContext("/", ex -> reply(ex, other.apply(ex.getRequestURI().getPath())));
        }
        server.start();
        // The host's media: the asset is told by where it starts in the app's package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor file = app.getAssets().openFd("track1.wav")) {
            asset = "asset@" + file.getStartOffset();
        }
    }

    /** Every track the player is handed here lasts 10 s. */
    protected static void media(String... sources) {
        for (String source : sources) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(10000, 0));
        }
    }

    /** The asset, both remote files and the live stream as media. */
    protected void allMedia() {
        media(asset, base + "remote1.wav", base + "track2.wav", base + "live.mp3");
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

    /** Taps the screen on the home screen and starts it with the intent it sends (extras added). */
    protected T launch(Consumer<Intent> extras) {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        int position = Arrays.asList(home.getResources().getStringArray(R.array.activity_000_classes))
            .indexOf(screenClass.getSimpleName());
        ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        list.performItemClick(null, position, position);
        Intent intent = shadowOf(home).getNextStartedActivity();
        extras.accept(intent);
        screen = Robolectric.buildActivity(screenClass, intent).setup().visible();
        return screen.get();
    }

    /** As launch, then the host runs until quiet. */
    protected T open() throws Exception {
        launch(intent -> { });
        settle();
        return screen.get();
    }

    protected void settle() throws Exception {
        host.settle(app, managers);
    }

    /** Runs the host until done: a loaded machine may keep the managers and tasks slow. */
    protected void await(String what, BooleanSupplier done) throws Exception {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            host.runStartedServices(app, managers);
            awaitStep();
            Thread.sleep(10);
        }
        assertTrue(what, done.getAsBoolean());
    }

    /** What the main looper does on each round of await. */
    protected void awaitStep() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected <V extends View> V view(int id) {
        return screen.get().findViewById(id);
    }

    protected String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** The row once laid out: a list the manager just handed over lays out on a later frame. */
    protected View row(int position) throws Exception {
        RecyclerView list = view(R.id.recycler);
        await("the list", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > position);
        list.scrollToPosition(position);
        await("row " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    protected AudioItem item(int position) {
        return ((PlaylistAdapter) ((RecyclerView) view(R.id.recycler)).getAdapter()).getItem(position);
    }

    protected AudioService player() {
        return (AudioService) host.services().get(AudioService.class.getName()).get();
    }

    protected AudioCacheService cache() {
        return (AudioCacheService) host.services().get(AudioCacheService.class.getName()).get();
    }

    /** Long-presses the row and picks the entry with this title from its context menu. */
    protected void contextMenu(int position, int title) throws Exception {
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

    /** Taps the view, then the host runs until quiet. */
    protected void click(View view) throws Exception {
        view.performClick();
        settle();
    }

    protected void menu(int id) throws Exception {
        shadowOf(screen.get()).clickMenuItem(id);
        settle();
    }

    /** The text of the share intent the screen started last. */
    protected String shared() {
        return shadowOf(screen.get()).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * Picks Track info of the row and returns the info dialog once it shows. Robolectric prepares
     * a managed dialog only when it first creates it, so each dialog here is a screen's first.
     */
    protected Dialog trackInfo(int position) throws Exception {
        contextMenu(position, R.string.audio_context_menu_track_info);
        await("the track info", () -> ShadowDialog.getLatestDialog().isShowing()
            && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    /** Closes the info dialog as the user does, and recreates the screen (see trackInfo). */
    protected void close(Dialog info) throws Exception {
        ((android.support.v7.app.AlertDialog) info).getButton(Dialog.BUTTON_POSITIVE).performClick();
        screen.recreate();
        settle();
    }

    /** The text of the dialog's view, or null while the view is hidden. */
    protected static String shown(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /**
     * Cache on row 1 (remote1.wav, slow) is cancelled while it runs; Cache on row 2 (track2.wav)
     * caches the track, which then plays from its file, and Delete cached file removes the file.
     */
    protected void checkCacheCancelAndDelete() throws Exception {
        String slow = base + "remote1.wav";
        contextMenu(1, R.string.audio_context_menu_cache);
        assertEquals(CacheItem.CacheState.QUEUED, cache().getItem(slow).state);
        await("the download to start", () -> slowStarted.getCount() == 0
            && cache().getItem(slow).state == CacheItem.CacheState.DOWNLOADING);
        contextMenu(1, R.string.audio_context_menu_cancel_caching);
        await("the cancel", () -> cache().getItem(slow).state == CacheItem.CacheState.CANCELLED);
        slowRelease.countDown();

        String uri = base + "track2.wav";
        contextMenu(2, R.string.audio_context_menu_cache);
        await("the download", () -> cache().isCached(uri));
        File cached = new File(cache().getCachePath(uri));
        assertTrue(cached.exists());
        assertFalse(cache().isCached(slow));
        media(cached.getPath());
        click(row(2));
        assertTrue(player().isPlaying());
        assertFalse(player().isStreaming());

        contextMenu(2, R.string.audio_context_menu_delete_cached_file);
        await("the delete", () -> !cache().isCached(uri));
        assertFalse(cached.exists());
    }

    /** Download and play on row 2 (track2.wav): the track is cached, then plays from its file. */
    protected void checkDownloadAndPlay() throws Exception {
        String uri = base + "track2.wav";
        contextMenu(2, R.string.audio_context_menu_download_and_play);
        media(cache().getCachePath(uri));
        await("the cached track to play", () -> player().isPlaying());
        assertEquals(uri, player().getCurrentItem().uri);
        assertTrue(cache().isCached(uri));
        assertFalse(player().isStreaming());
    }

    /** Play, pause, reset position and stop from the context menu of row 0, the current track. */
    protected void checkRowPlayerActions() throws Exception {
        contextMenu(0, R.string.audio_context_menu_play);
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        contextMenu(0, R.string.audio_context_menu_pause);
        settle();
        assertTrue(player().isPaused());
        contextMenu(0, R.string.audio_context_menu_reset_position);
        settle();
        assertEquals(0, player().getCurrentPosition());
        contextMenu(0, R.string.audio_context_menu_stop);
        settle();
        assertTrue(player().isStopped());
    }

    /** Reopened from the home screen, the screen clears a cached flag whose file is gone and starts a queued download. */
    protected void checkReopeningSyncsTheCache() throws Exception {
        screen.pause().stop().destroy();
        cache().setCached(base + "remote1.wav", true);
        cache().setState(base + "track2.wav", CacheItem.CacheState.QUEUED);
        open();
        await("the queued download", () -> cache().isCached(base + "track2.wav"));
        assertFalse(cache().isCached(base + "remote1.wav"));
    }
}

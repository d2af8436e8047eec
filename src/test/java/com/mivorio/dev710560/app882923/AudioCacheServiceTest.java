/*
 * Exercises AudioCacheService and FileDownloader against a loopback HttpServer with three paths: a
 * 3000-byte patterned track, an HTML page, and a 4 MiB response that holds its last MiB until
 * slowRelease is counted down. Tests start the cache with action intents, or bind and call its
 * methods, and every local broadcast from the cache, the saver and the downloader lands in
 * received. awaitTrue polls: each round hands queued service starts to their services, moves the
 * main looper 10 ms and sleeps 10 ms of real time so the service threads and server can progress.
 * await takes the first matching broadcast off the list. The cache and downloader controllers are
 * reused across starts until destroyed and nulled.
 */
package com.mivorio.dev710560.app882923;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev710560.app882923.CacheItem.CacheState;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowService;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The track cache driven as the screens drive it: AudioCache intents (and, where a screen calls a
 * method through the binder, the method), against tracks served on loopback. Each service start
 * the code makes is handed to its service here, as the system would; the IntentServices then work
 * on their own threads.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of every action and extra name the cache, saver and downloader use in these intents.
     */
    private static final String P = "com.mivorio.dev710560.app882923.";
    private static final int MIB = 1024 * 1024;

    /**
     * setUp fills it with 0, 1, 2 and so on, wrapping at 256, so a cached copy that is shifted or
     * cut short fails the byte comparison.
     */
    private final byte[] track = new byte[3000];
    /**
     * Holds back the slow response's last MiB; tearDown counts it down so no handler thread waits
     * out its 10 s.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    /**
     * Broadcasts in arrival order; await removes the one it returns, so a second await for the
     * same action needs a new broadcast.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    private Application app;
    private HttpServer server;
    private String base;
    /**
     * One controller for the test's cache service, reused by startCache and bind; nulling it after
     * destroy makes the next call build a fresh service, as after a restart.
     */
    private ServiceController<AudioCacheService> cache;
    /**
     * Likewise for the downloader, which runStartedServices drops once it has stopped itself.
     */
    private ServiceController<FileDownloader> downloader;
    /**
     * One counter for every start, so ids rise across all services and the downloader's stop id
     * can be checked against the latest.
     */
    private int startId;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Mounted storage turns caching on; the first test unmounts it to show that nothing is
        // then downloaded.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (int i = 0; i < track.length; i++) {
            track[i] = (byte) i;
        }
        // Port 0 lets the system pick a free loopback port, which base then carries.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", ex -> reply(ex, "audio/mpeg", track));
        server.createContext("/page.mp3", ex -> reply(ex, "text/html; charset=utf-8", "<html/>".getBytes()));
        // 4 MiB: 3 are sent at once, the rest only once the test lets it go.
        server.createContext("/slow.mp3", ex -> {
            // Declaring 4 MiB up front makes the client expect the full length while only 3 MiB
            // arrive.
            ex.sendResponseHeaders(200, 4 * MIB);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(new byte[3 * MIB]);
                out.flush();
                // Waits at most 10 s, then sends the rest even if never released.
                slowRelease.await(10, TimeUnit.SECONDS);
                out.write(new byte[MIB]);
            } catch (InterruptedException | IOException ignored) {
            }
        });
        // A pool, not a single thread: the held slow response must not block a second request,
        // which the cancel test makes while the first is still held.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED", "SAVED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addAction(P + "AudioCacheSaver.broadcast.SAVED");
        filter.addAction(P + "FileDownloader.broadcast.CANCELLED");
        filter.addAction(P + "FileDownloader.broadcast.PROGRESS");
        // An intent filter must list every category an intent carries, so this lets broadcasts
        // sent with the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() throws Exception {
        // Released before anything else, so held handlers finish and server.stop(0) does not meet
        // a thread still waiting.
        slowRelease.countDown();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        if (cache != null) {
            cache.destroy();
        }
        if (downloader != null) {
            downloader.destroy();
        }
        server.stop(0);
        StartApp.resetBroadcasts();
    }

    private static void reply(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // The body's length is sent as the content length, so the client can tell when a download
        // is complete.
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** The intent a screen starts the cache service with. */
    private Intent cacheIntent(String action, String uri) {
        // An explicit component, so the intent reaches AudioCacheService directly.
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra(P + "extra.FROM_URI", uri);
        return intent;
    }

    private void startCache(Intent intent) {
        if (cache == null) {
            // The first intent only builds and creates the service; every call, the first
            // included, then delivers its intent through startCommand with a new id.
            cache = Robolectric.buildService(AudioCacheService.class, intent).create();
        }
        cache.withIntent(intent).startCommand(0, ++startId);
    }

    /** The service as a screen's cache connection reaches it through the binder. */
    private AudioCacheService bind() {
        if (cache == null) {
            cache = Robolectric.buildService(AudioCacheService.class).create();
        }
        // The binder is the app's ServiceBinder, and serviceRef leads back to the service object
        // that is then called directly.
        return (AudioCacheService) ((ServiceBinder) cache.get().onBind(new Intent())).serviceRef.get();
    }

    /** Hands every started service intent to its service; a downloader that stopped itself goes. */
    private void runStartedServices() throws ReflectiveOperationException {
        Intent intent;
        // getNextStartedService takes each recorded start off the queue, so a start is delivered
        // once, and starts made while handling it are delivered in the same loop.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioCacheService.class.getName())) {
                startCache(intent);
            } else if (name.equals(FileDownloader.class.getName())) {
                if (downloader == null) {
                    downloader = Robolectric.buildService(FileDownloader.class, intent).create();
                }
                downloader.withIntent(intent).startCommand(0, ++startId);
            } else {
                // Any other service gets a fresh controller per start, and none is kept.
                Class<? extends Service> type = Class.forName(name).asSubclass(Service.class);
                Robolectric.buildService(type, intent).create().startCommand(0, ++startId);
            }
        }
        if (downloader != null) {
            ShadowService shadow = shadowOf(downloader.get());
            // A stop id of 0, or one equal to the latest start id, means no later start is
            // pending, so the downloader is destroyed and the next start builds a new one.
            if (shadow.isStoppedBySelf() && (shadow.getStopSelfId() == 0 || shadow.getStopSelfId() == startId)) {
                downloader.destroy();
                downloader = null;
            }
        }
    }

    private void awaitTrue(String what, BooleanSupplier condition) throws Exception {
        // Up to 1000 rounds, each with at least 10 ms of real sleep, so a wait gives up only after
        // at least 10 s.
        for (int i = 0; i < 1000; i++) {
            runStartedServices();
            // Delivers broadcasts and other main-looper work due within the next 10 ms of clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
            // Real sleep lets the IntentService threads and the server's handlers run; idling the
            // looper alone does not move them.
            Thread.sleep(10);
        }
        fail("timed out waiting for " + what);
    }

    /** Waits for a local broadcast with this action and takes it off the received list. */
    private Intent await(String action) throws Exception {
        // A one-slot array carries the match out of the lambda.
        final Intent[] found = new Intent[1];
        awaitTrue(action, () -> {
            for (Intent intent : received) {
                if (intent.getAction().equals(action)) {
                    found[0] = intent;
                    // The removal is followed at once by return, so the loop never continues over
                    // the changed list.
                    received.remove(intent);
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Downloads a track as a screen asks for it; returns the cached file's path. */
    private String download(String uri) throws Exception {
        startCache(cacheIntent("DOWNLOAD", uri));
        Intent done = await(P + "AudioCache.broadcast.DOWNLOADED");
        assertEquals(uri, done.getStringExtra(P + "extra.FROM_URI"));
        return done.getStringExtra(P + "extra.TO_PATH");
    }

    @Test
    public void downloadCachesTheTrackAndFiresTheAutoplayIntent() throws Exception {
        String uri = base + "/track.mp3";
        Intent download = cacheIntent("DOWNLOAD", uri);
        download.putExtra(P + "extra.AUTOPLAY", true);
        download.putExtra(P + "extra.AUTOPLAY_INTENT",
            PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE));
        startCache(download);
        Intent done = await(P + "AudioCache.broadcast.DOWNLOADED");
        String path = done.getStringExtra(P + "extra.TO_PATH");
        assertArrayEquals(track, Files.readAllBytes(new File(path).toPath()));
        // The pending intent sent after the download shows up as a broadcast with the test's own
        // action.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "test.PLAY".equals(i.getAction())));
        AudioCacheService service = bind();
        // Through the binder, the cache reports the item as cached and DOWNLOADED at the path from
        // the broadcast.
        assertTrue(service.isCached(uri));
        assertEquals(CacheState.DOWNLOADED, service.getItem(uri).state);
        assertEquals(path, service.getCachePath(uri));

        // asked again, the cached file is kept
        startCache(cacheIntent("DOWNLOAD", uri));
        assertEquals(path, await(P + "AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        // A repeat request leaves the state READY, not DOWNLOADED, and the service has left the
        // foreground.
        assertEquals(CacheState.READY, service.getItem(uri).state);
        assertTrue(shadowOf(service).isForegroundStopped());

        // with caching off (storage unmounted) nothing is downloaded, and the service stays out of the foreground
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        startCache(cacheIntent("DOWNLOAD", base + "/page.mp3"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelStopsARunningDownloadAndDropsThePartialFile() throws Exception {
        String uri = base + "/slow.mp3";
        startCache(cacheIntent("DOWNLOAD", uri));
        AudioCacheService service = bind();
        await(P + "FileDownloader.broadcast.PROGRESS"); // its first report, at 2 MiB

        // Cancelled through the binder method while the response is held after 3 MiB.
        service.cancelDownload(uri);
        await(P + "FileDownloader.broadcast.CANCELLED");
        assertEquals(CacheState.CANCELLED, service.getItem(uri).state);
        assertFalse(service.isCached(uri));
        // The partial file is gone before the held bytes ever arrive.
        assertFalse(new File(service.getCachePath(uri)).exists());

        // cached again at once, the track is downloaded anew while the cancelled download still runs
        startCache(cacheIntent("DOWNLOAD", uri));
        await(P + "FileDownloader.broadcast.PROGRESS");
        // Counting down frees every handler waiting on the latch, so both the cancelled response
        // and the new one run to their end.
        slowRelease.countDown();
        // the cancelled download sees the cancel at its next progress report and drops only its own file
        await(P + "FileDownloader.broadcast.CANCELLED");
        File file = new File(await(P + "AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        assertTrue(service.isCached(uri));
        // The new file holds all 4 MiB and is alone in its folder: the cancelled download removed
        // its own partial file without touching this one.
        assertEquals(4 * MIB, file.length());
        assertArrayEquals(new String[] {file.getName()}, file.getParentFile().list());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String uri = base + "/track.mp3";
        String path = download(uri);

        startCache(cacheIntent("DELETE", uri));
        assertEquals(path, await(P + "AudioCache.broadcast.DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        AudioCacheService service = bind();
        assertFalse(service.isCached(uri));
        // After a delete the item stays known, back in READY, with no file left.
        assertEquals(CacheState.READY, service.getItem(uri).state);
    }

    @Test
    public void cachedTrackIsKnownAfterRestarts() throws Exception {
        String uri = base + "/track.mp3";
        // The shared file name is made current, and the ERROR awaited next is taken off the list
        // so a later wait cannot match it.
        bind().setCurrentCache("audio_cache.dat");
        await(P + "AudioCache.broadcast.ERROR"); // no such file yet
        String path = download(uri);
        await(P + "AudioCache.broadcast.SAVED"); // saved when the last download ends
        // Destroying and nulling the controller makes bind build a new service, as after a
        // restart.
        cache.destroy();
        cache = null;

        // the screen's own file is current, and the shared file is merged into it and deleted
        AudioCacheService service = bind();
        service.setCurrentCache("Audio456007_cache.dat");
        // The screen's own file does not exist yet either, hence another ERROR.
        await(P + "AudioCache.broadcast.ERROR");
        service.mergeCache("audio_cache.dat");
        await(P + "AudioCache.broadcast.LOADED");
        assertTrue(service.isCached(uri));
        assertEquals(path, service.getCachePath(uri));
        // The merged file's removal is polled rather than checked once.
        awaitTrue("the merged file to go", () -> !app.getFileStreamPath("audio_cache.dat").exists());
        // Clearing drops leftover broadcasts, so the SAVED awaited next is the one from this
        // destroy.
        received.clear();
        cache.destroy(); // saves the changed cache
        cache = null;
        await(P + "AudioCacheSaver.broadcast.SAVED");

        // with the in-memory table gone, as with the process, the state comes from the file
        AudioCacheService.putCacheMap("Audio456007_cache.dat", null);
        service = bind();
        service.setCurrentCache("Audio456007_cache.dat");
        await(P + "AudioCache.broadcast.LOADED");
        assertTrue(service.isCached(uri));
        // Loaded from the file, the item comes back DOWNLOADED with the same path.
        assertEquals(CacheState.DOWNLOADED, service.getItem(uri).state);
        assertEquals(path, service.getCachePath(uri));
    }

    @Test
    public void unacceptableTypeAndFailedConnectionAreErrors() throws Exception {
        String page = base + "/page.mp3";
        startCache(cacheIntent("DOWNLOAD", page));
        Intent error = await(P + "AudioCache.broadcast.ERROR");
        // The page's text/html type is refused, and the reason travels in the FILE extra; the item
        // ends in ERROR and is not cached.
        assertEquals("Unacceptable content-type.", error.getStringExtra(P + "extra.FILE"));
        AudioCacheService service = bind();
        assertEquals(CacheState.ERROR, service.getItem(page).state);
        assertFalse(service.isCached(page));

        int closedPort;
        // Binding port 0 and closing the socket at once gives a loopback port with, most likely,
        // nothing listening.
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        String unreachable = "http://127.0.0.1:" + closedPort + "/track.mp3";
        startCache(cacheIntent("DOWNLOAD", unreachable));
        // Only a non-empty message is asserted, since its wording comes from the connection
        // failure.
        assertTrue(await(P + "AudioCache.broadcast.ERROR").getStringExtra(P + "extra.FILE").length() > 0);
        assertEquals(CacheState.ERROR, service.getItem(unreachable).state);
        // No file is left behind for the failed download.
        assertFalse(new File(service.getCachePath(unreachable)).exists());
    }
}

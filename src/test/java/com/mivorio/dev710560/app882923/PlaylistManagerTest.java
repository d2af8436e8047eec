/*
 * Tests the playlist managers by calling their handlers directly with the EXPAND, SAVE, LOAD and
 * CANCEL intents. It then checks the status each manager reports, the playlist it makes current,
 * what it hands AudioService and the local broadcasts it sends. setUp starts a loopback HttpServer
 * that serves an m3u and a pls playlist, and the Manager subclasses pass their string arrays
 * through loopback so that entries naming port 8000 reach that server. listen records the suffix
 * of each broadcast action, and broadcastsSent idles the main looper so queued deliveries arrive
 * before the list is read. The last two tests check Playlist's play order, parsing and parceling
 * without a manager.
 */
package com.mivorio.dev710560.app882923;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The playlist managers' jobs, run with the intents the screens send, and the playlist rules they
 * rest on. Remote playlists are served on loopback; the app's arrays name port 8000 (the static
 * file server of a run), which the managers here see rewritten to the test server's port.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String APP = "com.mivorio.dev710560.app882923.";
    /**
     * Extra keys are the EXTRA prefix plus a suffix, e.g. EXTRA + "FILENAME" gives APP +
     * "PlaylistManager.extra.FILENAME".
     */
    private static final String EXTRA = APP + "PlaylistManager.extra.";
    private static final String FILE = "Audio456007_playlist.json";

    /**
     * Static because loopback is static, and its Resources subclass reads this field on each
     * getStringArray call, not when the wrapper is built. setUp sets it for each test, and
     * cancelStopsAnExpandWaitingOnTheNetwork later appends "slow/" to it.
     */
    private static String serverBase;
    private HttpServer server;
    /**
     * slowRequested is counted down once the held /slow/ request reaches the server; slowRelease
     * lets that handler return, and tearDown counts it down so a handler still waiting does not
     * sit out its 10 s.
     */
    private final CountDownLatch slowRequested = new CountDownLatch(1);
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    /**
     * Holds the last dot-separated part of each received action, in the order of delivery.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private Context context;

    /** The managers as the app has them, their arrays' port 8000 rewritten to the test server's. */
    public static class Manager007 extends Audio456007_PlaylistManager {
        @Override
        public Resources getResources() {
            return loopback(super.getResources());
        }
    }

    /**
     * Keeps the app's resources unchanged: its test only saves and loads a file and never reads a
     * remote entry.
     */
    public static class Manager017 extends Audio456017_PlaylistManager {
    }

    public static class Manager023 extends Audio456023_PlaylistManager {
        @Override
        public Resources getResources() {
            return loopback(super.getResources());
        }
    }

    /**
     * Only getStringArray is changed; every other lookup goes to a Resources built on the same
     * assets, metrics and configuration.
     */
    @SuppressWarnings("deprecation")
    private static Resources loopback(Resources base) {
        return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                String[] values = base.getStringArray(id);
                for (int i = 0; i < values.length; i++) {
                    values[i] = values[i].replace("http://127.0.0.1:8000/", serverBase);
                }
                return values;
            }
        };
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, so the real port is only known after binding.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Built before the bodies below, because they embed it to give absolute entries that point
        // back at this server.
        serverBase = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // One relative entry with a 215 s length and one absolute entry with length -1; the first
        // test expects the -1 entry to come out as a live stream.
        serve("/playlist.m3u", "#EXTM3U\n#EXTINF:215,Remote one\nremote1.mp3\n#EXTINF:-1,Radio\n" + serverBase + "radio\n");
        // Two entries: the first with title and length, the second with length -1 and no title.
        serve("/radio.pls", "[playlist]\nFile1=" + serverBase + "a.mp3\nTitle1=A\nLength1=120\nFile2=" + serverBase + "live\nLength2=-1\nNumberOfEntries=2\n");
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        slowRelease.countDown();
        server.stop(0);
        StartApp.resetBroadcasts();
    }

    /**
     * Every request to the path gets 200 and the body's UTF-8 bytes, with their count as the
     * content length.
     */
    private void serve(String path, String body) {
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    /**
     * One filter covers all the given names under the manager's broadcast prefix.
     */
    private void listen(String manager, String... names) {
        IntentFilter filter = new IntentFilter();
        for (String name : names) {
            filter.addAction(APP + manager + ".PlaylistManager.broadcast." + name);
        }
        // An intent matches only if the filter holds all of its categories, so this lets
        // broadcasts that carry the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String action = intent.getAction();
                // For example, "...PlaylistManager.broadcast.PLAYLIST_SAVED" is recorded as
                // "PLAYLIST_SAVED".
                broadcasts.add(action.substring(action.lastIndexOf('.') + 1));
            }
        }, filter);
    }

    private List<String> broadcastsSent() {
        // LocalBroadcastManager delivers sendBroadcast through a main-looper handler, so nothing
        // reaches the receiver until the looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        return broadcasts;
    }

    /** The template a screen hands its manager before EXPAND. */
    private Playlist template() {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(context);
        builder.name = "Audio456007/playlist_2";
        // The template's name and id are the ones isSamePlaylist compares after the round trip
        // through a file.
        builder.id = "com.mivorio.dev710560.app882923.Audio456007";
        builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        return builder.build();
    }

    /**
     * Always names the Audio456007 arrays, whatever the manager, so Manager023 expands the same
     * list. SAVE_AFTER_EXPANDING is what makes a PLAYLIST_SAVED follow PLAYLIST_EXPANDED.
     */
    private static Intent expandIntent(String manager, String file) {
        Intent intent = new Intent(APP + manager + ".PlaylistManager.action.EXPAND");
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio456007_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio456007_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio456007_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio456007_track_types);
        intent.putExtra(EXTRA + "FILENAME", file);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    /**
     * maxAge is in milliseconds: 86400000 is one day; the stale case passes 10.
     */
    private static Intent loadIntent(String manager, String file, long maxAge) {
        Intent intent = new Intent(APP + manager + ".PlaylistManager.action.LOAD");
        intent.putExtra(EXTRA + "FILENAME", file);
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        return intent;
    }

    @Test
    public void expandsRemotePlaylistSavesItAndLoadsItBackFresh() {
        listen("Audio456007", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED");
        Playlist template = template();
        // The manager expands the playlist that is current, so the template must be set first.
        Audio456007_PlaylistManager.setCurrentPlaylist(template);
        // create runs onCreate; onHandleIntent is then called on the test thread, so each job ends
        // before the next line runs.
        Manager007 manager = Robolectric.buildService(Manager007.class).create().get();
        manager.onHandleIntent(expandIntent("Audio456007", FILE));

        assertEquals(PlaylistStatus.SAVED, Audio456007_PlaylistManager.readStatus(manager));
        Playlist expanded = Audio456007_PlaylistManager.getCurrentPlaylist();
        assertSame(expanded, AudioService.expandedPlaylist);
        // The m3u entry gives way to the two tracks it lists, in its place.
        assertEquals(5, expanded.size());
        assertTrue(expanded.getItem(0).isAsset());
        assertEquals(serverBase + "remote1.mp3", expanded.getUri(1));
        assertEquals("Remote one", expanded.getItem(1).title);
        assertTrue(expanded.getItem(1).isDownloadable());
        assertTrue(expanded.getItem(2).type.isLiveStream());
        assertEquals("Track two", expanded.getItem(3).title);
        assertTrue(expanded.getItem(4).type.isLiveStream());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, expanded.repeatMode);

        // The screen saves its list again once a track is current.
        expanded.setCurrentIndex(3);
        Intent save = new Intent(APP + "Audio456007.PlaylistManager.action.SAVE");
        save.putExtra(EXTRA + "FILENAME", FILE);
        // The save records current index 3, which the load below must restore.
        manager.onHandleIntent(save);
        // Clearing the current playlist forces the LOAD to read the file instead of reusing the
        // one in memory.
        Audio456007_PlaylistManager.setCurrentPlaylist(null);
        Manager007 next = Robolectric.buildService(Manager007.class).create().get();
        next.onHandleIntent(loadIntent("Audio456007", FILE, 86400000L));

        assertEquals(PlaylistStatus.FRESH, Audio456007_PlaylistManager.readStatus(next));
        Playlist loaded = Audio456007_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.isSamePlaylist(template));
        assertTrue(loaded.hasSameOrder(expanded));
        assertEquals(expanded.getItem(4), loaded.getItem(4));
        assertEquals(3, loaded.getCurrentIndex());
        assertSame(loaded, AudioService.loadedPlaylist);
        // The first SAVED comes from SAVE_AFTER_EXPANDING, the second from the explicit SAVE.
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_SAVED", "PLAYLIST_LOADED"), broadcastsSent());
    }

    @Test
    public void reportsStaleAndMissingPlaylists() throws Exception {
        listen("Audio456017", "PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED");
        Manager017 manager = Robolectric.buildService(Manager017.class).create().get();
        // No file has been written yet, so the load reports NOT_FOUND and broadcasts
        // PLAYLIST_NOT_LOADED.
        manager.onHandleIntent(loadIntent("Audio456017", "Audio456017_playlist.json", 86400000L));
        assertEquals(PlaylistStatus.NOT_FOUND, Audio456017_PlaylistManager.getStatus(manager));

        Audio456017_PlaylistManager.setCurrentPlaylist(template());
        Intent save = new Intent(APP + "Audio456017.PlaylistManager.action.SAVE");
        save.putExtra(EXTRA + "FILENAME", "Audio456017_playlist.json");
        manager.onHandleIntent(save);
        assertEquals(PlaylistStatus.SAVED, Audio456017_PlaylistManager.getStatus(manager));
        // Sleeping 20 ms makes the file older than the 10 ms maxAge below, so the load finds it
        // STALE and leaves the current playlist null.
        Thread.sleep(20);
        Audio456017_PlaylistManager.setCurrentPlaylist(null);
        manager.onHandleIntent(loadIntent("Audio456017", "Audio456017_playlist.json", 10L));

        assertEquals(PlaylistStatus.STALE, Audio456017_PlaylistManager.getStatus(manager));
        assertNull(Audio456017_PlaylistManager.getCurrentPlaylist());
        assertEquals(List.of("PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED"), broadcastsSent());
    }

    @Test
    public void aCancelEndsTheNextLoadAndExpandWithOneReportAndHandsAudioServiceNoPlaylist() {
        listen("Audio456007", "ERROR", "PLAYLIST_LOADED", "PLAYLIST_EXPANDED");
        Audio456007_PlaylistManager.setCurrentPlaylist(template());
        Intent save = new Intent(APP + "Audio456007.PlaylistManager.action.SAVE");
        save.putExtra(EXTRA + "FILENAME", FILE);
        // A file is saved first, so that the load below fails by cancellation rather than as
        // NOT_FOUND.
        Robolectric.buildService(Manager007.class).create().get().onHandleIntent(save);
        // The fields are cleared so the null checks below show that the cancelled jobs handed
        // nothing over.
        AudioService.loadedPlaylist = null;
        AudioService.expandedPlaylist = null;

        Manager007 manager = Robolectric.buildService(Manager007.class).create().get();
        // The cancel arrives through onStartCommand, as the system would deliver it, before the
        // queued jobs run; both the load and the expand that follow end cancelled, and each sends
        // one ERROR.
        manager.onStartCommand(new Intent(APP + "Audio456007.PlaylistManager.action.CANCEL"), 0, 1);
        manager.onHandleIntent(loadIntent("Audio456007", FILE, 86400000L));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio456007_PlaylistManager.readStatus(manager));
        assertNull(AudioService.loadedPlaylist);

        manager.onHandleIntent(expandIntent("Audio456007", FILE));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio456007_PlaylistManager.readStatus(manager));
        assertNull(AudioService.expandedPlaylist);
        assertEquals(List.of("ERROR", "ERROR"), broadcastsSent());
    }

    @Test
    public void cancelStopsAnExpandWaitingOnTheNetwork() throws Exception {
        listen("Audio456023", "ERROR", "PLAYLIST_EXPANDED");
        // Rewritten entries now point under /slow/, e.g. "…:41234/slow/playlist.m3u"; the contexts
        // registered in setUp still serve the old paths.
        serverBase = serverBase + "slow/";
        // The arrays' playlist entry now names /slow/playlist.m3u, which the server holds.
        server.createContext("/slow/playlist.m3u", exchange -> {
            slowRequested.countDown();
            try {
                slowRelease.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
                // test over
            }
            // The exchange is closed without any response, so the client only ever gets a dropped
            // connection.
            exchange.close();
        });
        Audio456023_PlaylistManager.setCurrentPlaylist(template());
        Manager023 manager = Robolectric.buildService(Manager023.class).create().get();
        // The expand blocks on the network, so it runs on its own thread and leaves the test
        // thread free to send CANCEL.
        Thread worker = new Thread(() -> manager.onHandleIntent(expandIntent("Audio456023", "Audio456023_playlist.json")));
        worker.start();
        // Waiting until the request reaches the server makes the cancel land while the expand is
        // blocked on it.
        assertTrue(slowRequested.await(10, TimeUnit.SECONDS));

        manager.onStartCommand(new Intent(APP + "Audio456023.PlaylistManager.action.CANCEL"), 0, 1);
        worker.join(10000);

        // The join is bounded at 10 s; a live worker here means the cancel did not end the blocked
        // expand.
        assertFalse(worker.isAlive());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio456023_PlaylistManager.readStatus(manager));
        assertEquals(List.of("ERROR"), broadcastsSent());
        // No playlist file exists afterwards: the cancelled expand did not do its
        // save-after-expanding.
        assertFalse(context.getFileStreamPath("Audio456023_playlist.json").exists());
    }

    @Test
    public void playOrderFollowsShuffleAndRepeat() {
        // Five asset tracks with null descriptions (new String[5]).
        Playlist playlist = new Playlist.PlaylistExpander("id", "name")
                .expand(new String[] {"0.mp3", "1.mp3", "2.mp3", "3.mp3", "4.mp3"}, new String[] {"0", "1", "2", "3", "4"},
                        new String[5], new String[] {"asset", "asset", "asset", "asset", "asset"})
                .build();
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(4);
        // With ALL_TRACKS, advancing from the last index 4 wraps to 0, and previous from 0 wraps
        // back to 4.
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(4, playlist.getCurrentIndex());

        // A shuffled order starts at the current track and plays each track once before it wraps.
        playlist.setCurrentIndex(2);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffling from index 2 puts 2 first, so five advances visit all five tracks and wrap
        // back to 2.
        playlist.shuffle();
        boolean[] played = new boolean[5];
        for (int i = 0; i < 5; i++) {
            played[playlist.getCurrentIndex()] = true;
            playlist.advance(Playlist.AdvanceReason.MANUAL);
        }
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(played[0] && played[1] && played[2] && played[3] && played[4]);

        // Without repeat, the track before the start stays put and the one after the end is none.
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
        // Starting from 2, the fourth advance reaches the last track of the shuffled order and the
        // fifth gives -1.
        for (int i = 0; i < 5; i++) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
        }
        assertEquals(-1, playlist.getCurrentIndex());
    }

    @Test
    public void remotePlaylistsMakeAListExpandableAndParse() {
        // True because the types array holds a playlist entry whose file is a remote playlist.
        assertTrue(Playlist.isExpandable(context, R.array.Audio456007_track_types, R.array.Audio456007_track_files));
        // The home screen's array names no remote playlist.
        assertFalse(Playlist.isExpandable(context, R.array.activity_000_classes, R.array.activity_000_classes));

        // The single pls entry gives way to its two entries. The first takes Title1 "A"; the
        // second has no title, and the test expects it to carry the outer entry's title "Radio".
        Playlist playlist = new Playlist.PlaylistExpander("id", "name")
                .expand(new String[] {serverBase + "radio.pls"}, new String[] {"Radio"}, new String[] {"d"}, new String[] {"playlist"})
                .build();
        assertEquals(2, playlist.size());
        assertEquals("A", playlist.getItem(0).title);
        assertTrue(playlist.getItem(0).isDownloadable());
        assertEquals("Radio", playlist.getItem(1).title);
        assertTrue(playlist.getItem(1).type.isLiveStream());

        // The item travels in Bundles and Intents.
        Parcel parcel = Parcel.obtain();
        playlist.getItem(1).writeToParcel(parcel, 0);
        // The read must start where writing began, so the position is reset to 0; the equality
        // relies on AudioItem's equals.
        parcel.setDataPosition(0);
        assertEquals(playlist.getItem(1), AudioItem.CREATOR.createFromParcel(parcel));
        parcel.recycle();
    }
}

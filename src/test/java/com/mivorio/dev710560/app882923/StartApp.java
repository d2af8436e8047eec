package com.mivorio.dev710560.app882923;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.UnaryOperator;

/**
 * Starts the app as its host does: launches the home screen and prints what it shows; with
 * -Dscreen=NAME it taps that screen on the home screen and prints what the opened screen shows;
 * with -Dplay=N as well it taps row N of an audio screen's list and prints the screen again.
 * Not part of the test suite (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Map<String, Integer> lastStart = new HashMap<>();
    private int startId;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        connectServices(app);
        // The host's media: every track the player is handed lasts 5 s here.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 100));
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        print(home);
        String screen = System.getProperty("screen", "");
        if (screen.isEmpty()) {
            return;
        }
        String[] classes = home.getResources().getStringArray(R.array.activity_000_classes);
        int position = java.util.Arrays.asList(classes).indexOf(screen);
        if (position < 0) {
            System.out.println("No screen " + screen + " on the home screen.");
            return;
        }
        ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        list.performItemClick(null, position, position);
        Intent opened = shadowOf(home).getNextStartedActivity();
        Activity activity = Robolectric.buildActivity(classFor(opened), opened).setup().visible().get();
        settle(app, UnaryOperator.identity());
        print(activity);
        String play = System.getProperty("play", "");
        if (!play.isEmpty()) {
            RecyclerView rows = activity.findViewById(R.id.recycler);
            rows.scrollToPosition(Integer.parseInt(play));
            shadowOf(Looper.getMainLooper()).idle();
            rows.findViewHolderForAdapterPosition(Integer.parseInt(play)).itemView.performClick();
            settle(app, UnaryOperator.identity());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            print(activity);
        }
    }

    /**
     * The system's part for the audio screens: the intents they bind with (AudioCacheService's
     * plain one, AudioService's START and PLAY) reach the real services.
     */
    void connectServices(Application app) throws ReflectiveOperationException {
        String audio = "com.mivorio.dev710560.app882923.audio.action.";
        Intent[] binds = {new Intent(app, AudioCacheService.class), new Intent(audio + "START", null, app, AudioService.class),
            new Intent(audio + "PLAY", null, app, AudioService.class)};
        for (Intent bind : binds) {
            Service service = service(bind.getComponent().getClassName(), UnaryOperator.identity()).get();
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service.onBind(bind));
        }
    }

    Map<String, ServiceController<? extends Service>> services() {
        return services;
    }

    /**
     * Ends a test's run: the system destroys the services it ran, and the process with them goes,
     * so the cache's maps (static) go too; see resetBroadcasts.
     */
    static void stop(Map<String, ServiceController<? extends Service>> services) throws ReflectiveOperationException {
        services.values().forEach(ServiceController::destroy);
        services.clear();
        java.lang.reflect.Field maps = AudioCacheService.class.getDeclaredField("cacheMaps");
        maps.setAccessible(true);
        maps.set(null, null);
        resetBroadcasts();
    }

    /**
     * The next test gets a LocalBroadcastManager of its own. The one instance is static: it would
     * outlive the test and hand the next test's broadcasts to this test's receivers.
     */
    static void resetBroadcasts() throws ReflectiveOperationException {
        java.lang.reflect.Field instance = android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** The service the system runs for a started intent; a test may hand in another class for one. */
    @SuppressWarnings("unchecked")
    ServiceController<? extends Service> service(String name, UnaryOperator<String> substitute) throws ReflectiveOperationException {
        ServiceController<? extends Service> service = services.get(name);
        if (service == null) {
            service = Robolectric.buildService((Class<? extends Service>) Class.forName(substitute.apply(name))).create();
            services.put(name, service);
        }
        return service;
    }

    /**
     * Hands each started intent to its service, as the system would; bind requests (AudioService's
     * START, AudioCacheService's intent without an action) are no commands. IntentServices work on
     * their own threads, so this runs until nothing is started or posted for a while.
     */
    void settle(Application app, UnaryOperator<String> substitute) throws Exception {
        for (int quiet = 0; quiet < 20; quiet++) {
            if (runStartedServices(app, substitute) || !shadowOf(Looper.getMainLooper()).isIdle()) {
                quiet = 0;
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** One pass of the above; true when some service got an intent. */
    boolean runStartedServices(Application app, UnaryOperator<String> substitute) throws ReflectiveOperationException {
        boolean ran = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            String action = intent.getAction();
            if (action == null && name.equals(AudioCacheService.class.getName()) || action != null && action.endsWith(".audio.action.START")) {
                continue;
            }
            ServiceController<? extends Service> service = service(name, substitute);
            ShadowService shadow = shadowOf(service.get());
            if (lastStart.containsKey(name) && shadow.isStoppedBySelf()
                && (shadow.getStopSelfId() == 0 || shadow.getStopSelfId() == lastStart.get(name))) {
                // It stopped itself after its last start: the system has destroyed it.
                service.destroy();
                services.remove(name);
                service = service(name, substitute);
            }
            lastStart.put(name, ++startId);
            service.withIntent(intent).startCommand(0, startId);
            ran = true;
        }
        return ran;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classFor(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getTitle() + " (" + activity.getClass().getSimpleName() + ")");
        print(activity.getWindow().getDecorView(), "  ");
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof RecyclerView) {
            // Every row of the list, also those scrolled out of the window.
            RecyclerView.Adapter adapter = ((RecyclerView) view).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
                RecyclerView.ViewHolder row = adapter.createViewHolder((RecyclerView) view, adapter.getItemViewType(i));
                adapter.bindViewHolder(row, i);
                print(row.itemView, indent + "| ");
            }
            return;
        }
        if (view instanceof WebView) {
            System.out.println(indent + "[web page] " + shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        }
    }
}

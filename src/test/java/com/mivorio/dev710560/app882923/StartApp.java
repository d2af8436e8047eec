package com.mivorio.dev710560.app882923;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as its host does: launches the home screen and prints what it shows; with
 * -Dscreen=NAME it taps that screen on the home screen and prints what the opened screen shows.
 * Not part of the test suite (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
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
        shadowOf(android.os.Looper.getMainLooper()).idle();
        print(activity);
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

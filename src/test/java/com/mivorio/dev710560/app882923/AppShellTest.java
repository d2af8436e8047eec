/*
 * Drives the home list, the web screen and the aspect-ratio image view in Robolectric activities,
 * and checks each through Robolectric's shadows: started intents, the WebView's last loaded URL,
 * toasts and dialogs. The web tests fetch the WebViewClient the screen installed and call its
 * callbacks directly, so each check sees the screen's own handling of a link, an error or a gone
 * renderer. Tests that need a failed start first call checkActivities(true), after which a start
 * with no matching activity throws, and the screen has to answer that with a toast.
 */
package com.mivorio.dev710560.app882923;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ShapeDrawable;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The home screen, the base screen, the web screen and the small views and modules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class AppShellTest {

    /**
     * The asset page the web screen loads when its intent names no page; the navigation test
     * expects a named page in the same asset folder.
     */
    private static final String START_PAGE = "file:///android_asset/Website661158/index.html";

    /**
     * Builds the web screen through the whole create, start, resume and visible cycle, so its
     * WebView has loaded a page and its clients are installed when a test looks.
     */
    private Website661158 openWebsite(Intent intent) {
        return Robolectric.buildActivity(Website661158.class, intent).setup().get();
    }

    @Test
    public void homeListsItsScreensAndOpensTheTappedOne() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The home screen's list is the first child of the content view; its adapter items are the
        // titles, one per entry of the class-name array.
        ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        String[] classes = home.getResources().getStringArray(R.array.activity_000_classes);
        assertEquals(classes.length, list.getAdapter().getCount());
        // Finds the web screen's position by class name, so the test does not rest on the order of
        // the array.
        int web = java.util.Arrays.asList(classes).indexOf("Website661158");
        assertEquals("Website", list.getAdapter().getItem(web));
        // A set drops repeated titles, so its size equals the array length only when no two
        // screens share a title.
        java.util.Set<Object> titles = new java.util.HashSet<>();
        for (int i = 0; i < classes.length; i++) {
            titles.add(list.getAdapter().getItem(i));
        }
        assertEquals("each screen under a title of its own", classes.length, titles.size());

        // Clicking the row must start the activity whose class the array names at that position.
        list.performItemClick(null, web, web);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(Website661158.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void webScreenLoadsItsStartPageOrTheNavigationPage() {
        Website661158 web = openWebsite(new Intent());
        assertEquals(START_PAGE, shadowOf(web.webView).getLastLoadedUrl());
        assertEquals("Website", web.getSupportActionBar().getTitle().toString());

        // A NAVIGATION_PAGE extra of /about.html is joined to the screen's asset folder in place
        // of index.html.
        Intent toPage = new Intent().putExtra(IntentUtils.NAVIGATION_PAGE, "/about.html");
        assertEquals("file:///android_asset/Website661158/about.html",
                shadowOf(openWebsite(toPage).webView).getLastLoadedUrl());
    }

    @Test
    public void telLinkGoesToTheDialerOrShowsTheToastWhenThereIsNone() {
        Website661158 web = openWebsite(new Intent());
        WebViewClient client = shadowOf(web.webView).getWebViewClient();

        // The dashes are separators, so tel:555-0100 reaches the dialer as tel:5550100; true means
        // the WebView does not load the link itself.
        assertTrue(client.shouldOverrideUrlLoading(web.webView, "tel:555-0100"));
        Intent dial = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:5550100"), dial.getData());

        // From here a start with no matching activity throws, as on a device without a dialer, and
        // the screen must catch it and show the toast.
        shadowOf((Application) RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(web.webView, "tel:555-0100"));
        assertEquals("No dialer is available", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void internalLinkOpensTheNamedScreenAtItsPage() {
        Website661158 web = openWebsite(new Intent());
        WebViewClient client = shadowOf(web.webView).getWebViewClient();

        // The host of a mivorio link names the screen class, and its path, /about.html here,
        // becomes the NAVIGATION_PAGE extra.
        assertTrue(client.shouldOverrideUrlLoading(web.webView, "mivorio://Website661158/about.html"));
        Intent started = shadowOf(web).getNextStartedActivity();
        assertEquals(Website661158.class.getName(), started.getComponent().getClassName());
        assertEquals("/about.html", started.getStringExtra(IntentUtils.NAVIGATION_PAGE));

        shadowOf((Application) RuntimeEnvironment.getApplication()).checkActivities(true);
        // A host that names no screen class ends in a toast quoting that name.
        assertTrue(client.shouldOverrideUrlLoading(web.webView, "mivorio://NoSuchScreen"));
        assertEquals("Failed to open NoSuchScreen", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loadErrorOfThePageOffersRetryAndRefreshReloadsIt() {
        Website661158 web = openWebsite(new Intent());
        WebView view = web.webView;
        WebViewClient client = shadowOf(view).getWebViewClient();
        // The page start gives the client the page URL that later errors are compared with.
        client.onPageStarted(view, START_PAGE, null);

        // An error for another URL, such as an image, leaves the page loaded.
        client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "offline", "http://127.0.0.1/image.png");
        assertEquals(START_PAGE, shadowOf(view).getLastLoadedUrl());

        // An error for the page itself blanks the WebView and shows a dialog whose positive button
        // loads the page again.
        client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "offline", START_PAGE);
        assertEquals("about:blank", shadowOf(view).getLastLoadedUrl());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets whatever the click posted run before the URL is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(START_PAGE, shadowOf(view).getLastLoadedUrl());

        // Refresh must reload the page URL the screen keeps, not the about:blank that is showing.
        view.loadUrl("about:blank");
        web.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        assertEquals(START_PAGE, shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void backGoesThroughTheHistoryAndUpGoesHome() {
        Website661158 web = openWebsite(new Intent());
        ShadowWebView shadow = shadowOf(web.webView);
        // With history to go back to, the WebView takes Back: the key is consumed and goBack runs
        // once.
        shadow.setCanGoBack(true);
        assertTrue(web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadow.getGoBackInvocations());

        // Up starts the home screen and finishes this one.
        assertTrue(web.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertEquals(MainActivity.class.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());
        assertTrue(web.isFinishing());

        // Once the page's renderer is gone, Back is the screen's own.
        shadow.getWebViewClient().onRenderProcessGone(web.webView, null);
        assertTrue(web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    }

    @Test
    public void downloadsAreHandedToAnotherApp() {
        Website661158 web = openWebsite(new Intent());
        // The download listener turns a download into an ACTION_VIEW intent that keeps the mime
        // type, audio/mpeg here.
        shadowOf(web.webView).getDownloadListener()
                .onDownloadStart("http://127.0.0.1/a.mp3", "agent", "", "audio/mpeg", 10);
        Intent view = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("audio/mpeg", view.getType());
    }

    @Test
    public void glideAppliesTheModuleFromTheManifest() throws Exception {
        // Glide.get builds the instance with the module the manifest registers; the decode format
        // is private, so it is read by reflection.
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        Field format = Glide.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(glide));
    }

    @Test
    public void aspectRatioImageViewMeasuresToItsDrawablesRatio() {
        // A 200 by 100 drawable gives a 2:1 ratio in every case below.
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);

        AspectRatioImageView byWidth = aspectView("width", drawable);
        // With only width adjusted and an exact width of 300, the height follows the ratio: 300 /
        // 2 = 150, under the 1000 limit.
        byWidth.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(150, byWidth.getMeasuredHeight());

        AspectRatioImageView both = aspectView("width|height", drawable);
        // With both adjusted, the 60 height limit binds: 60 × 2 = 120 wide, within the 300 limit.
        both.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.AT_MOST));
        assertEquals(120, both.getMeasuredWidth());
        assertEquals(60, both.getMeasuredHeight());

        // In a window, an ancestor id that no ancestor carries leaves the space as it is.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        AspectRatioImageView unmatched = new AspectRatioImageView(home, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectAdjust, "width").addAttribute(R.attr.aspectRelativeTo, "@id/title_text")
                .addAttribute(R.attr.aspectWidthRatio, "0.5").build());
        unmatched.setImageDrawable(drawable);
        ((ViewGroup) home.findViewById(android.R.id.content)).addView(unmatched);
        unmatched.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        // 150 is the plain drawable ratio of the first case, so the 0.5 ratio had no effect.
        assertEquals(150, unmatched.getMeasuredHeight());
    }

    /**
     * Builds a view outside any window from an attribute set holding only aspectAdjust; the
     * drawable is set so its intrinsic size drives measuring.
     */
    private static AspectRatioImageView aspectView(String adjust, ShapeDrawable drawable) {
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.aspectAdjust, adjust).build());
        assertNotNull(view);
        view.setImageDrawable(drawable);
        return view;
    }
}

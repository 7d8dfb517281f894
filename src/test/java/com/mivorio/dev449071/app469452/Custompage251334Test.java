/*
 * Exercises the Custompage251334 web screen as it is reached from the home screen. Before each
 * test, openFromHome clicks the module button on Home000, builds the screen from the intent
 * Home000 started, and fires the start and finish callbacks for the start page. Each test then
 * calls the WebViewClient that the screen installed and reads the WebView shadow to see what was
 * loaded. The tests cover refresh, back, saved state, links to other apps with their toasts, retry
 * after a failed main page, and up.
 */
package com.mivorio.dev449071.app469452;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class Custompage251334Test {
    /**
     * The bundled page the screen loads first; the error test treats an error for this exact URL
     * as a failure of the main page.
     */
    static final String START_PAGE = "file:///android_asset/Custompage251334/index.html";

    private Application app;
    private ActivityController<Custompage251334> controller;
    private Custompage251334 page;
    private WebView webView;
    private ShadowWebView shadowWebView;
    private WebViewClient client;

    @Before
    public void openFromHome() {
        app = RuntimeEnvironment.getApplication();
        Home000 home = Robolectric.setupActivity(Home000.class);
        home.findViewById(R.id.Custompage251334).performClick();
        // The interstitial shown on the way is closed, and forgotten by the dialog checks below.
        ShadowDialog.getLatestDialog().dismiss();
        ShadowDialog.reset();
        // The screen is built from the very intent Home000 started, extras included, so it starts
        // as it would after a real tap.
        Intent started = shadowOf(home).getNextStartedActivity();
        controller = Robolectric.buildActivity(Custompage251334.class, started).setup();
        page = controller.get();
        webView = page.findViewById(R.id.webView1);
        shadowWebView = shadowOf(webView);
        client = shadowWebView.getWebViewClient();
        // The shadow WebView does not run the client's callbacks on its own, so the start page's
        // start and finish are fired by hand.
        client.onPageStarted(webView, START_PAGE, null);
        client.onPageFinished(webView, START_PAGE);
    }

    /** Only the given schemes have an app that takes them. */
    private void installApps(String... schemes) {
        // With checkActivities(true), starting an activity that nothing resolves fails, so any
        // scheme left out here has no app.
        shadowOf(app).checkActivities(true);
        for (String scheme : schemes) {
            // Dots in a scheme become underscores in the package name: "vnd.youtube" gives
            // "app.vnd_youtube".
            ComponentName c = new ComponentName("app." + scheme.replace('.', '_'), "app.Main");
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(c);
            // Each fake app accepts both VIEW and DIAL, because tel: links are expected to arrive
            // as DIAL.
            for (String action : new String[]{Intent.ACTION_VIEW, Intent.ACTION_DIAL}) {
                IntentFilter filter = new IntentFilter(action);
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                filter.addDataScheme(scheme);
                shadowOf(app.getPackageManager()).addIntentFilterForActivity(c, filter);
            }
        }
    }

    private Intent tap(String url) {
        // Every tested link must be taken over by the screen; the result is the activity it
        // started, or null when none could start.
        assertTrue(client.shouldOverrideUrlLoading(webView, url));
        return shadowOf(page).getNextStartedActivity();
    }

    @Test
    public void loadsItsContentAndRefreshReloads() {
        assertEquals(START_PAGE, shadowWebView.getLastLoadedUrl());
        assertEquals(app.getString(R.string.Custompage251334_activity_title), page.getSupportActionBar().getTitle());
        // A page in the same asset folder is not taken over, so it loads inside the WebView.
        assertFalse(client.shouldOverrideUrlLoading(webView, "file:///android_asset/Custompage251334/page2.html"));
        webView.loadUrl("file:///android_asset/Custompage251334/page2.html");
        client.onPageStarted(webView, "file:///android_asset/Custompage251334/page2.html", null);
        client.onPageFinished(webView, "file:///android_asset/Custompage251334/page2.html");
        // Refresh reloads the current page, page2, not the start page.
        assertTrue(page.onOptionsItemSelected(new RoboMenuItem(R.id.refresh)));
        assertEquals("file:///android_asset/Custompage251334/page2.html", shadowWebView.getLastLoadedUrl());
    }

    @Test
    public void backWalksThePageHistoryThenLeaves() {
        // With history present, BACK steps back once inside the page; once the history is gone, a
        // full down and up BACK pair finishes the screen without a second goBack.
        shadowWebView.setCanGoBack(true);
        assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowWebView.getGoBackInvocations());
        shadowWebView.setCanGoBack(false);
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowWebView.getGoBackInvocations());
        assertTrue(page.isFinishing());
    }

    @Test
    public void backAfterTheRendererIsGoneLeaves() {
        // The client reports the lost renderer as handled, and a BACK after that finishes the
        // screen.
        assertTrue(client.onRenderProcessGone(webView, null));
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(page.isFinishing());
    }

    @Test
    public void savedStateHoldsTheScreensOwnStateBesideThePageHistory() {
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        // The framework's view hierarchy key in the bundle shows that the screen's own state is
        // saved along with the rest.
        assertTrue(state.containsKey("android:viewHierarchyState"));
    }

    @Test
    public void eachLinkKindReachesItsApp() {
        installApps("tel", "mailto", "geo", "market", "vnd.youtube");
        // The spaces are dropped: "tel:+1 555 0100" reaches the dialer as "tel:+15550100".
        Intent dial = tap("tel:+1 555 0100");
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+15550100", dial.getDataString());
        assertEquals("mailto:info@example.com", tap("mailto:info@example.com").getDataString());
        assertEquals("geo:0,0?q=Main+Street", tap("geo:0,0?q=Main+Street").getDataString());
        assertEquals("market://details?id=x", tap("market://details?id=x").getDataString());
        Intent video = tap("vnd.youtube:video0001");
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("vnd.youtube:video0001", video.getDataString());
        // Every scheme had an app, so no toast appears.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void aLinkNoAppTakesShowsItsToast() {
        // No app takes any scheme, so every link fails to start; vnd.youtube and sms get the
        // generic message, and the other schemes get their own.
        installApps();
        String[][] cases = {
                {"tel:123", app.getString(R.string.dialer_not_available)},
                {"mailto:a@b.c", app.getString(R.string.no_email_clients_configured)},
                {"geo:1,2", app.getString(R.string.no_app_found_to_open_map_location)},
                {"market://details?id=x", app.getString(R.string.no_app_found_to_open_market_link)},
                {"vnd.youtube:v", app.getString(R.string.no_app_found_to_open_url)},
                {"sms:123", app.getString(R.string.no_app_found_to_open_url)}};
        for (String[] c : cases) {
            assertNull(tap(c[0]));
            // The link is the assertion message, so a failure names its case.
            assertEquals(c[0], c[1], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void aFailedMainPageOffersRetry() {
        // An error for another URL, such as an image, is ignored; only the start page's URL blanks
        // the view and opens the retry dialog.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", "https://example.invalid/img.png");
        assertNull(ShadowDialog.getLatestDialog());
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", START_PAGE);
        assertEquals("about:blank", shadowWebView.getLastLoadedUrl());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((Button) dialog.findViewById(android.R.id.button1)).performClick();
        // Idling the main looper lets the work from the positive button's click run before the
        // check that the start page loaded again.
        ShadowLooper.idleMainLooper();
        assertEquals(START_PAGE, shadowWebView.getLastLoadedUrl());
    }

    @Test
    public void upReturnsHomeAndNoBannerShows() {
        // The ad container has no children, so this screen shows no banner.
        assertEquals(0, ((LinearLayout) page.findViewById(R.id.contentAdLayout)).getChildCount());
        assertTrue(page.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent up = shadowOf(page).getNextStartedActivity();
        // Up starts Home000 explicitly and also finishes this screen.
        assertEquals(Home000.class.getName(), up.getComponent().getClassName());
        assertTrue(page.isFinishing());
    }
}

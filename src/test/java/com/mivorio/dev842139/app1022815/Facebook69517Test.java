/*
 * Checks the Facebook69517 web page activity under Robolectric. It is opened by tapping home-page
 * row 0, optionally with a navigation page extra added to the captured intent. Its WebViewClient,
 * WebChromeClient and download listener are then called directly, as the WebView would call them.
 * The controller of the latest open is kept in a field so tests can recreate or pause that page.
 * Results are read from the last URL the WebView loaded, the next started activity, the latest
 * toast and the dialogs shown.
 */
package com.mivorio.dev842139.app1022815;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Facebook69517Test {
    /**
     * URL the page must load when no navigation page or saved state is given.
     */
    private static final String START = "https://m.facebook.com/";
    /**
     * Set by every open; recreate and pause act on the page opened last.
     */
    private ActivityController<Facebook69517> controller;

    /** Opens the page as the home page does, by a tap on its row, with an optional navigation page. */
    private Facebook69517 open(String navigationPage) {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Row 0 of the home page opens this page.
        shadowOf((ListView) home.findViewById(android.R.id.list)).performItemClick(0);
        Intent intent = shadowOf(home).getNextStartedActivity();
        if (navigationPage != null) {
            // Added to the captured intent, so the page receives it as if the home page had sent
            // it.
            intent.putExtra(IntentHelper.NAVIGATION_PAGE, navigationPage);
        }
        controller = Robolectric.buildActivity(Facebook69517.class, intent).setup();
        // Runs loads posted during setup before callers read the last loaded URL.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static WebViewClient client(Facebook69517 page) {
        // The client the page installed on its WebView, so tests can call its callbacks directly.
        return shadowOf(page.webView).getWebViewClient();
    }

    private static String lastLoaded(Facebook69517 page) {
        // Only loadUrl calls change this; pushEntryToHistory adds history without a load.
        return shadowOf(page.webView).getLastLoadedUrl();
    }

    @Test
    public void opensWithTitleAndLoadsStartUrlNavigationPageOrSavedState() {
        Facebook69517 page = open(null);
        assertEquals("Facebook", page.getSupportActionBar().getTitle());
        assertEquals(START, lastLoaded(page));
        // A navigation page is resolved against the page's asset folder, so "/help.html" opens the
        // bundled help file.
        assertEquals("file:///android_asset/Facebook69517/help.html", lastLoaded(open("/help.html")));

        page = open(null);
        // After a history entry is added, recreate must save and restore the WebView state, so the
        // new instance shows "groups" rather than the start URL.
        shadowOf(page.webView).pushEntryToHistory(START + "groups");
        controller.recreate();
        assertEquals(START + "groups", controller.get().webView.getUrl());
    }

    @Test
    public void linksGoToTheirAppsOrPagesOrStayInTheWebView() {
        Facebook69517 page = open(null);
        WebView view = page.webView;
        // Each row holds the link, the expected action and the expected data; the sms row also
        // checks that the query is cut from the data and its body decoded into sms_body.
        String[][] links = {
                {"tel:555-0100", Intent.ACTION_DIAL, "tel:555-0100"},
                {"sms:555?body=Hi%20there", Intent.ACTION_SENDTO, "sms:555"},
                {"smsto:555", Intent.ACTION_SENDTO, "smsto:555"},
                {"mailto:a@example.org", Intent.ACTION_VIEW, "mailto:a@example.org"},
                {"geo:1.5,2.5", Intent.ACTION_VIEW, "geo:1.5,2.5"},
                {"market://details?id=x", Intent.ACTION_VIEW, "market://details?id=x"},
                {"vnd.youtube:abc", Intent.ACTION_VIEW, "vnd.youtube:abc"}};
        for (String[] link : links) {
            // true means the page handled the link by starting another activity instead of letting
            // the WebView load it.
            assertTrue(client(page).shouldOverrideUrlLoading(view, link[0]));
            Intent started = shadowOf(page).getNextStartedActivity();
            assertEquals(link[0], link[1], started.getAction());
            assertEquals(link[0], link[2], started.getDataString());
            if (link[0].startsWith("sms:")) {
                // "Hi%20there" must arrive decoded.
                assertEquals("Hi there", started.getStringExtra("sms_body"));
            }
        }
        // about:blank after a link handed to an app hands it on again.
        assertTrue(client(page).shouldOverrideUrlLoading(view, "about:blank"));
        // The repeated start carries the last link handed on, vnd.youtube:abc.
        assertEquals("vnd.youtube:abc", shadowOf(page).getNextStartedActivity().getDataString());

        // A mivorio: link names a page class by its host and passes its path as the navigation
        // page.
        assertTrue(client(page).shouldOverrideUrlLoading(view, "mivorio://Audio584351/track2"));
        Intent started = shadowOf(page).getNextStartedActivity();
        assertEquals("com.mivorio.dev842139.app1022815.Audio584351", started.getComponent().getClassName());
        assertEquals("/track2", started.getStringExtra(IntentHelper.NAVIGATION_PAGE));
        // An unknown host is still consumed, but starts nothing and reports the failure in a
        // toast.
        assertTrue(client(page).shouldOverrideUrlLoading(view, "mivorio://Nowhere"));
        assertNull(shadowOf(page).getNextStartedActivity());
        assertEquals("Failed to open mivorio://Nowhere", ShadowToast.getTextOfLatestToast());

        // An ordinary https link returns false so the WebView loads it itself; the about:blank
        // that follows is replaced by a load of that link.
        assertFalse(client(page).shouldOverrideUrlLoading(view, "https://example.org/a"));
        assertTrue(client(page).shouldOverrideUrlLoading(view, "about:blank"));
        assertEquals("https://example.org/a", lastLoaded(page));

        // From here startActivity throws when no activity matches, so each scheme below must end
        // in its own toast rather than a crash.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        String[][] noApp = {
                {"tel:1", "No dialer app is available"},
                {"smsto:1", "No app found to open this link"},
                {"mailto:a@example.org", "No email app is set up"},
                {"geo:1,2", "No app found to open this map location"},
                {"market://details?id=x", "No app found to open this store link"}};
        for (String[] link : noApp) {
            assertTrue(client(page).shouldOverrideUrlLoading(view, link[0]));
            // Each scheme has its own message; smsto uses the generic one.
            assertEquals(link[1], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void loadErrorOfThePageShowsRetryDialogOnlyWhileInFront() {
        Facebook69517 page = open(null);
        WebView view = page.webView;
        // onPageStarted sets the main URL; an error for another resource, such as the logo, leaves
        // the page loaded and shows no dialog.
        client(page).onPageStarted(view, START, null);
        // Only the failing URL matters to the page here; the error code and text are the same in
        // every call.
        client(page).onReceivedError(view, -2, "offline", START + "logo.png");
        assertEquals(START, lastLoaded(page));
        assertNull(ShadowDialog.getLatestDialog());

        // An error on the main URL blanks the page and shows a retry dialog.
        client(page).onReceivedError(view, -2, "offline", START);
        assertEquals("about:blank", lastLoaded(page));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The positive button loads the start URL again once its posted click has run.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(START, lastLoaded(page));

        // While paused, the error still blanks the page, but no new dialog is shown, so one dialog
        // in total has been shown.
        controller.pause();
        client(page).onReceivedError(view, -2, "offline", START);
        assertEquals("about:blank", lastLoaded(page));
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void refreshReloadsThePageAndShowsProgressWhileLoading() {
        Facebook69517 page = open(null);
        // Page start expands the refresh item's action view and page finish collapses it, so it
        // shows progress only while loading.
        client(page).onPageStarted(page.webView, START, null);
        assertTrue(page.refreshItem.isActionViewExpanded());
        client(page).onPageFinished(page.webView, START);
        assertFalse(page.refreshItem.isActionViewExpanded());

        // Even after another URL was loaded, the refresh item must end with the start URL loaded.
        page.webView.loadUrl("about:blank");
        shadowOf(page).clickMenuItem(R.id.refresh);
        assertEquals(START, lastLoaded(page));
    }

    @Test
    public void backStepsThroughHistoryBeforeLeaving() {
        Facebook69517 page = open(null);
        // Two history entries allow one step back: the first Back calls goBack and keeps the page
        // open, the second finds no history and finishes it.
        shadowOf(page.webView).pushEntryToHistory(START);
        shadowOf(page.webView).pushEntryToHistory(START + "groups");
        back(page);
        assertEquals(1, shadowOf(page.webView).getGoBackInvocations());
        assertFalse(page.isFinishing());
        back(page);
        assertTrue(page.isFinishing());
    }

    private static void back(Facebook69517 page) {
        // A full key press, down then up, so the page sees Back whichever of the two events it
        // handles.
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void chromeAndDownloadAndRendererCallbacks() {
        Facebook69517 page = open(null);
        WebChromeClient chrome = shadowOf(page.webView).getWebChromeClient();
        // Starts true so that a denial by the page is visible.
        boolean[] allowed = {true};
        chrome.onGeolocationPermissionsShowPrompt("https://example.org", (origin, allow, retain) -> allowed[0] = allow);
        assertFalse(allowed[0]);
        long[] quota = {0};
        // With quota 1, an estimated size of 5,000,000 and a total quota of 0, the page must grant
        // 10,000,000.
        chrome.onExceededDatabaseQuota("https://example.org", "db", 1, 5_000_000L, 0, q -> quota[0] = q);
        assertEquals(10_000_000L, quota[0]);

        String file = "https://example.org/f.pdf";
        // With activity checks off, the download opens as a typed view of the file.
        shadowOf(page.webView).getDownloadListener().onDownloadStart(file, "ua", "", "application/pdf", 10);
        Intent started = shadowOf(page).getNextStartedActivity();
        assertEquals("application/pdf", started.getType());
        assertEquals(file, started.getDataString());
        // With checks on and only a browser registered for untyped https views, no activity takes
        // the typed intent, so the page must fall back to an untyped view of the same URL.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.View");
        IntentFilter https = new IntentFilter(Intent.ACTION_VIEW);
        https.addCategory(Intent.CATEGORY_DEFAULT);
        https.addDataScheme("https");
        shadowOf(page.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(page.getPackageManager()).addIntentFilterForActivity(browser, https);
        shadowOf(page.webView).getDownloadListener().onDownloadStart(file, "ua", "", "application/pdf", 10);
        started = shadowOf(page).getNextStartedActivity();
        assertNull(started.getType());
        assertEquals(file, started.getDataString());

        WebView view = page.webView;
        // The renderer loss must be reported as handled, the view destroyed and the page's
        // reference cleared; Back then finishes the page since no WebView is left.
        assertTrue(client(page).onRenderProcessGone(view, null));
        assertTrue(shadowOf(view).wasDestroyCalled());
        assertNull(page.webView);
        back(page);
        assertTrue(page.isFinishing());
    }

    @Test
    public void upReturnsToTheHomePage() {
        Facebook69517 page = open(null);
        // Up must be enabled in the action bar; pressing it starts MainActivity and finishes this
        // page.
        assertTrue((page.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        shadowOf(page).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        assertTrue(page.isFinishing());
    }
}

/*
 * Drives the website activity under Robolectric and checks its WebView through the shadow. It
 * covers the page loaded from the bundled asset pages, how the WebViewClient routes tapped links
 * to other apps or loads them in place, the refresh item's spinner, Back walking history,
 * downloads handed to other apps, and a geolocation prompt. open() keeps the controller, so later
 * steps can recreate the activity, press Back or read its toolbar. Links are tested by calling
 * shouldOverrideUrlLoading directly, and started activities are read one at a time from the
 * application shadow. onlyAppFor lets a single resolved intent start, so the fallbacks taken when
 * no app handles a link get exercised.
 */
package com.mivorio.dev459376.app648814;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * The website screen: what its WebView loads, where links go, refresh, back, downloads and
 * location requests.
 */
@RunWith(RobolectricTestRunner.class)
public class WebsiteScreenTest {
    /**
     * Base of the bundled asset pages. START and PAGE2 are built from it, and NAVIGATION_PAGE
     * paths are appended to it.
     */
    private static final String PAGES = "file:///android_asset/Website402721";
    private static final String START = PAGES + "/index.html";
    private static final String PAGE2 = PAGES + "/page2.html";

    private final Application app = RuntimeEnvironment.getApplication();

    private ActivityController<Website402721> controller;

    /**
     * Builds and sets up the activity, then idles the main looper so posted loads have run before
     * the WebView is returned.
     */
    private WebView open(Intent intent) {
        controller = Robolectric.buildActivity(Website402721.class, intent).setup();
        shadowOf(getMainLooper()).idle();
        return controller.get().findViewById(R.id.webView1);
    }

    private WebView open() {
        return open(new Intent(app, Website402721.class));
    }

    /** Asks the screen's WebViewClient about a link, as the WebView does when one is tapped. */
    private static boolean tap(WebView webView, String url) {
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    /**
     * Sends the key down and then up, as a real press does, and idles so any posted navigation or
     * finish runs before the test checks.
     */
    private void pressBack() {
        controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Consumes the next started activity. A test that expects several therefore calls this once
     * per activity, in the order they were started.
     */
    private void assertStarted(String action, String data) {
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull("nothing started for " + data, started);
        assertEquals(action, started.getAction());
        assertEquals(data, started.getDataString());
    }

    /** Lets only activities resolved through resolveAs start (others: ActivityNotFoundException). */
    private void onlyAppFor(Intent resolveAs) {
        // With activity checking on, starting an intent that resolves to nothing throws
        // ActivityNotFoundException, which the screen's fallbacks are expected to catch.
        shadowOf(app).checkActivities(true);
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.handler";
        info.activityInfo.name = "com.example.handler.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(resolveAs, info);
    }

    @Test
    public void loadsStartPageOrNavigationPageAndRestoresHistoryAfterRecreation() {
        WebView webView = open();
        // With no extra, the start page index.html loads.
        assertEquals(START, shadowOf(webView).getLastLoadedUrl());

        // The NAVIGATION_PAGE extra is a path appended to the asset base, so "/page2.html" loads
        // PAGE2.
        WebView page = open(new Intent(app, Website402721.class)
                .putExtra("com.mivorio.dev459376.app648814.NAVIGATION_PAGE", "/page2.html"));
        assertEquals(PAGE2, shadowOf(page).getLastLoadedUrl());

        webView = open();
        // With two history entries, the screen is recreated. The new WebView loads the last entry
        // and can still go back, so history survives recreation.
        shadowOf(webView).pushEntryToHistory(START);
        shadowOf(webView).pushEntryToHistory(PAGE2);
        controller.recreate();
        WebView restored = controller.get().findViewById(R.id.webView1);
        assertEquals(PAGE2, shadowOf(restored).getLastLoadedUrl());
        assertTrue(restored.canGoBack());
    }

    @Test
    public void linksGoWhereShouldOverrideUrlLoadingSendsThem() {
        WebView webView = open();

        // A Play Store web link goes out as a market: URL with the same query.
        assertTrue(tap(webView, "https://play.google.com/store/apps/details?id=com.example.app"));
        assertStarted(Intent.ACTION_VIEW, "market://details?id=com.example.app");
        assertTrue(tap(webView, "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end"));
        Intent scan = shadowOf(app).getNextStartedActivity();
        assertEquals("zxing://scan/", scan.getDataString());
        assertEquals("com.example.scanner", scan.getPackage());

        // tel: opens the dialer with ACTION_DIAL and the number unchanged.
        assertTrue(tap(webView, "tel:+15555550123"));
        assertStarted(Intent.ACTION_DIAL, "tel:+15555550123");
        for (String url : new String[] {"mailto:podcasts@example.com", "vnd.youtube:abc123"}) {
            assertTrue(tap(webView, url));
            assertStarted(Intent.ACTION_VIEW, url);
        }
        // None of the links handed to apps changed what the WebView shows.
        assertEquals(START, shadowOf(webView).getLastLoadedUrl());

        // Own asset pages load in the WebView; true means the client did the loading itself.
        assertTrue(tap(webView, PAGE2));
        assertEquals(PAGE2, shadowOf(webView).getLastLoadedUrl());
        webView.loadUrl(START); // the WebView moves on; about:blank goes back to the last link
        // After START was loaded directly, about:blank brings back PAGE2, the last page the client
        // itself loaded.
        assertTrue(tap(webView, "about:blank"));
        assertEquals(PAGE2, shadowOf(webView).getLastLoadedUrl());
        // Other http pages load in place too, and none of the three last taps started an activity.
        assertTrue(tap(webView, "http://example.com/news.html"));
        assertEquals("http://example.com/news.html", shadowOf(webView).getLastLoadedUrl());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void refreshShowsSpinnerWhileLoadingBackWalksHistoryAndDownloadsGoToAnApp() {
        WebView webView = open();
        ShadowWebView shadow = shadowOf(webView);
        Toolbar toolbar = controller.get().findViewById(R.id.toolbar);
        MenuItem refresh = toolbar.getMenu().findItem(R.id.refresh);

        // Refresh reloads the WebView once.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.refresh, 0));
        assertEquals(1, shadow.getReloadInvocations());
        WebViewClient client = shadow.getWebViewClient();
        // Between page start and page finish, the refresh item carries an action view, the
        // spinner; when loading finishes it is removed.
        client.onPageStarted(webView, START, null);
        assertNotNull(refresh.getActionView());
        client.onPageFinished(webView, START);
        assertNull(refresh.getActionView());

        shadow.pushEntryToHistory(START);
        shadow.pushEntryToHistory(PAGE2);
        // With two entries, the first Back is spent on the WebView's history and the activity
        // stays. The second Back finishes the screen.
        pressBack();
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(controller.get().isFinishing());
        pressBack();
        assertTrue(controller.get().isFinishing());

        // A download opens with a VIEW intent that carries both the URL and the MIME type.
        shadow.getDownloadListener().onDownloadStart("http://example.com/podcast24479/episode1.mp3",
                "agent", "attachment", "audio/mpeg", 1000);
        Intent download = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("http://example.com/podcast24479/episode1.mp3", download.getDataString());
        assertEquals("audio/mpeg", download.getType());
    }

    @Test
    public void locationRequestIsAnsweredNoWhenGeolocationIsOff() {
        WebView webView = open();
        // Holds the callback's arguments, since the lambda cannot assign local variables.
        Object[] answer = new Object[3];
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt(
                "http://example.com", (origin, allow, retain) -> {
                    answer[0] = origin;
                    answer[1] = allow;
                    answer[2] = retain;
                });
        // The origin comes back unchanged with allow and retain both false, and no runtime
        // location permission was asked for.
        assertEquals("http://example.com", answer[0]);
        assertEquals(false, answer[1]);
        assertEquals(false, answer[2]);
        assertNull(shadowOf(controller.get()).getLastRequestedPermission());
    }

    @Test
    public void withoutAnAppLinksLoadInPlaceTelShowsToastAndDownloadsGoToTheBrowser() {
        WebView webView = open();
        // Only a browsable VIEW of the zip URL resolves. Every link tapped below has no app to
        // handle it.
        onlyAppFor(new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.com/file.zip"))
                .addCategory(Intent.CATEGORY_BROWSABLE));

        // tel: with no dialer shows a toast and leaves the page where it was.
        assertTrue(tap(webView, "tel:+15555550123"));
        assertEquals(app.getString(R.string.dialer_not_available), ShadowToast.getTextOfLatestToast());
        assertEquals(START, shadowOf(webView).getLastLoadedUrl());
        // mailto, YouTube and Play Store links with no app to take them load in the WebView
        // itself.
        for (String url : new String[] {"mailto:podcasts@example.com", "vnd.youtube:abc123",
                "https://play.google.com/store/apps/details?id=com.example.app"}) {
            assertTrue(tap(webView, url));
            assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        }
        // The WebView's own asset URL gets false: the client leaves it to the WebView.
        assertFalse(tap(webView, "file:///android_asset/webkit/"));

        shadowOf(webView).getDownloadListener().onDownloadStart("http://example.com/file.zip",
                "agent", "attachment", "application/zip", 1000);
        // The download falls back to a browsable VIEW with no type, the one intent registered
        // above, and starts nothing else.
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals("http://example.com/file.zip", browser.getDataString());
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertNull(browser.getType());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void menuMadeWhilePageLoadsShowsSpinner() {
        WebView webView = open();
        // The page starts loading before the menu is rebuilt. The refresh item made afterwards
        // must still show the spinner.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, PAGE2, null);
        controller.get().invalidateOptionsMenu();
        shadowOf(getMainLooper()).idle();
        Toolbar toolbar = controller.get().findViewById(R.id.toolbar);
        assertNotNull(toolbar.getMenu().findItem(R.id.refresh).getActionView());
    }
}

/*
 * Shows web content in a WebView inside a toolbar activity. The first page is a bundled asset
 * page, the saved history or a URL from resources. WebClient routes each navigation: special links
 * and the tel, mailto, geo, market and vnd.youtube schemes go to other apps, and the rest load in
 * this WebView or in an external browser, depending on openLinksExternally. ChromeClient answers
 * geolocation prompts, parking the callback in pendingGeoCallback and pendingGeoOrigin until
 * onRequestPermissionsResult answers it. Page start and finish toggle isPageLoading and swap the
 * refresh menu item for a progress view, while lifecycle methods pause and resume the WebView and
 * cookie syncing.
 */
package com.mivorio.dev459376.app648814;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

@SuppressLint({"NewApi"})
@SuppressWarnings("deprecation")
public class Website402721 extends MivorioActivity {

    // Web Browser
    WebView webView;

    // -1 means not yet looked up; onCreate fills it from ThemeHelper.
    int themeIndex = -1;

    // Null until onCreateOptionsMenu runs, so every use checks for null first.
    MenuItem refreshMenuItem;

    private int pendingState = -1;

    // When false, links stay in this WebView. When true, non-asset links open in a browser.
    private boolean openLinksExternally = false;

    // Lets onCreateOptionsMenu show progress when the menu is built after a page has already begun
    // loading.
    private boolean isPageLoading = false;

    // When false, the WebView's geolocation setting stays off and every geolocation prompt is
    // denied.
    private boolean geolocationEnabled = false;

    // Drives built-in zoom, zoom support, overview mode and wide viewport together in onCreate.
    private boolean zoomEnabled = true;

    // Static, so one helper is shared by every instance of this activity.
    private static MivorioActivity.NavigationHelper parentChecker = new MivorioActivity.NavigationHelper();

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private final class WebClient extends WebViewClient {

        /**
         * The last URL this client loaded or handed to another app. A navigation to about:blank
         * reloads it instead.
         */
        String lastUrl = "";

        @Override
        public final void onLoadResource(WebView view, String url) {

        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            isPageLoading = false;
            if (refreshMenuItem != null) {
                // Clearing the action view puts the plain refresh item back in place of the
                // progress view.
                MenuItemCompat.setActionView(refreshMenuItem, null);
            }
            // Flushes cookies gathered during the page load to persistent storage.
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The flag is set before showProgress, so a menu built later in the load still shows
            // progress.
            isPageLoading = true;
            showProgress();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode,
                                          String description, String failingUrl) {

        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                return super.shouldInterceptRequest(view, url);
        }

        /**
         * Returning true tells the WebView the navigation is handled, so most branches load the
         * URL themselves with view.loadUrl and record it in lastUrl. Only the asset webkit folder
         * URL returns false and lets the WebView load it itself. Checks run in this order: special
         * links, then schemes, then the external or in-app rule.
         */
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url != null && !url.equals("")) {
                String scheme = null;
                Uri uri = Uri.parse(url);

                if (uri != null) {
                    scheme = uri.getScheme();
                }

                // A special link is consumed only if its handler reports success; otherwise it
                // falls through to the scheme checks.
                if (ExternalLinks.isSpecialLink(url)) {
                    if (ExternalLinks.handleSpecialLink(Website402721.this, url)) {
                        return true;
                    }
                }

                if (scheme != null) {

                    // Opens the dialer instead of loading tel: in the page. If no activity can
                    // start, a toast is shown and true is still returned, so the page stays where
                    // it is.
                    if (scheme.equals("tel")) {
                        try {
                            Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                            startActivity(dialIntent);
                            lastUrl = url;
                            return true;
                        } catch (Exception e) {
                            Toast.makeText(getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT).show();
                            return true;
                        }
                    } else if (scheme.equals("mailto") || scheme.equals("geo") || scheme.equals("market")) {
                        try {
                            Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(viewIntent);
                            lastUrl = url;
                            return true;
                        } catch (Exception e) {
                            view.loadUrl(url);
                            lastUrl = url;
                            return true;
                        }
                    } else if (scheme.equals("vnd.youtube")) {
                        try {
                            Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(viewIntent);
                            lastUrl = url;
                            return true;
                        } catch (Exception e) {
                            view.loadUrl(url);
                            lastUrl = url;
                            return true;
                        }
                    }
                }
            }

            // Asset URLs always stay in the WebView. Other URLs go to a browser, and if that fails
            // for any reason they load here.
            if (openLinksExternally) {
                try {
                    if (!URLUtil.isAssetUrl(url)) {
                        try {
                            ExternalLinks.openInBrowser(view.getContext(), url);
                            lastUrl = url;
                            return true;
                        } catch (ActivityNotFoundException e) {
                            view.loadUrl(url);
                            lastUrl = url;
                            return true;
                        }
                    } else {
                        view.loadUrl(url);
                        lastUrl = url;
                        return true;
                    }
                } catch (Exception exception) {
                    view.loadUrl(url);
                    lastUrl = url;
                    return true;
                }
            } else {
                if (!url.equals("file:///android_asset/webkit/")) {
                    if (!url.equals("about:blank")) {
                        view.loadUrl(url);
                        lastUrl = url;
                    } else {
                        // about:blank reloads lastUrl and leaves lastUrl unchanged.
                        view.loadUrl(lastUrl);
                    }
                    return true;
                } else {
                    return false;
                }
            }
        }
    }

    private final class ChromeClient extends WebChromeClient {

        @Override
        public final void onExceededDatabaseQuota(String url,
                                                  String databaseIdentifier, long currentQuota, long estimatedSize,
                                                  long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {

            // Grants twice the estimated size, so a 5 MB estimate gets a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(
                String origin, GeolocationPermissions.Callback callback) {

            // The callback arguments are origin, allow and retain. retain is always false here, so
            // the WebView asks again next time.
            if (geolocationEnabled) {

                int permissionState = ContextCompat.checkSelfPermission(Website402721.this, android.Manifest.permission.ACCESS_FINE_LOCATION);
                // Without the permission, the callback is stored so it can be answered after the
                // user decides. Request code 1 ties it to onRequestPermissionsResult.
                if (permissionState != PackageManager.PERMISSION_GRANTED) {
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;

                    // When a rationale is due, a dialog explains the request first. OK asks for
                    // the permission, while Cancel or dismissing the dialog denies the origin at
                    // once.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Website402721.this, android.Manifest.permission.ACCESS_FINE_LOCATION)) {

                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Website402721.this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        DialogInterface.OnCancelListener dialogCancelListener = new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };

                        String prompt = getString(R.string.location_permission_request);
                        new AlertDialog.Builder(Website402721.this)
                                .setMessage(prompt)
                                .setPositiveButton(android.R.string.ok, dialogClickListener)
                                .setNegativeButton(android.R.string.cancel, dialogClickListener)
                                .setOnCancelListener(dialogCancelListener)
                                .create()
                                .show();
                    } else {
                        ActivityCompat.requestPermissions(Website402721.this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                    }
                } else {
                    callback.invoke(origin, true, false);
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }

    }

    // Set while waiting for a permission answer; onRequestPermissionsResult answers it and clears
    // both fields together.
    private GeolocationPermissions.Callback pendingGeoCallback = null;

    private String pendingGeoOrigin = null;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The check keeps an index that is already set from being looked up again.
        if (themeIndex == -1) {
            themeIndex = ThemeHelper.getThemeIndex(Website402721.this);
        }

        setToolbarTitle(R.string.Website402721_activity_title);

        // Sync all the cookies in the activity
        CookieSyncManager.createInstance(this);

        // WebView
        webView = (WebView) findViewById(R.id.webView1);

        // Both clients are installed before any page is loaded below, so even the first navigation
        // and the first geolocation prompt go through them.
        webView.setWebChromeClient(new ChromeClient());

        if (geolocationEnabled) {
        webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new WebClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The database path is built from the package name under the app's data directory.
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName()
                + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Plugins are switched on only above ECLAIR_MR1, that is, from API level 8 up.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Built-in zoom with its on-screen controls hidden leaves only pinch zoom.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        
        // Downloads are handed to any app that can view the link with its MIME type; if none
        // exists, the link opens in a browser.
        webView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String link, String userAgent, String contentDisposition,
                    String mimeType, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(link), mimeType);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    ExternalLinks.openInBrowser(webView.getContext(), link);
                }
            }
        });

        String defaultPage = "";
        Intent intent = getIntent();
        if (intent != null) {
            defaultPage = intent.getStringExtra("com.mivorio.dev459376.app648814.NAVIGATION_PAGE");
        }

        if (defaultPage != null && !defaultPage.equals("")) {
            String localPage = "file:///android_asset/Website402721" + defaultPage;
            webView.loadUrl(localPage);
        } else {
            // Without an extra, a recreated activity restores the history saved in
            // onSaveInstanceState, while a fresh start loads the URL held in the string resource.
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
            webView.loadUrl(getString(R.string.Website402721_webview_content));
            }
        }

        // Places a banner for the content location into contentAdLayout.
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.Location.CONTENT);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
         boolean result;

        // Back walks the WebView history first. Only when there is no history left does the key
        // reach the default handling, which leaves the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            result = true;
        } else {
             result = super.onKeyDown(keyCode, event);
        }
         return result;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // The break sits inside the if, so a request-code-1 result with nothing pending
                // falls through to the superclass. An empty grantResults, as when the request is
                // interrupted, counts as a denial.
                if (pendingGeoCallback != null && pendingGeoOrigin != null) {
                    boolean allow = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    pendingGeoCallback.invoke(pendingGeoOrigin, allow, false);
                    pendingGeoCallback = null;
                    pendingGeoOrigin = null;
                    break;
                }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // WebView.onResume is called through reflection, and a missing method is ignored. Cookie
        // sync resumes afterwards, pairing with stopSync in onPause; both rely on createInstance
        // having run in onCreate.
        invokeWebViewMethod("onResume");
        // Sync cookie updates
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the WebView first, then stops cookie syncing while the activity is not in front.
        invokeWebViewMethod("onPause");
        // Stop cookie sync updates
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    // Looks up a public no-argument WebView method by name and calls it. Lookup and access
    // failures, and exceptions thrown by the method itself, are all swallowed, so a missing method
    // does nothing.
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {

                WebView.class.getMethod(methodName).invoke(webView);

            } catch (NoSuchMethodException e) {
                // No such method
            } catch (IllegalAccessException e) {
                // Illegal Access
            } catch (InvocationTargetException e) {
                // Invocation Target Exception
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.webview_options_menu, menu);

        refreshMenuItem = menu.findItem(R.id.refresh);
        // If a page is already loading when the menu is built, the refresh item is swapped for
        // progress straight away.
        if (isPageLoading) {
            showProgress();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void setContentView() {
        // onCreate looks up R.id.webView1 and R.id.contentAdLayout, so this layout must contain
        // both.
        setContentView(R.layout.webview_main);
    }

    protected final void showProgress() {
        if (refreshMenuItem != null) {
            // The progress view stays until onPageFinished clears the action view.
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bHandled = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    webView.reload();
                }
                // A refresh counts as handled even when there is no WebView yet.
                bHandled = true;
                break;
            default:
                bHandled = super.onOptionsItemSelected(item);
        }

        return bHandled;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The WebView's back-forward list goes into the same bundle, and onCreate restores it when
        // no navigation extra is present.
        webView.saveState(outState);
    }
}

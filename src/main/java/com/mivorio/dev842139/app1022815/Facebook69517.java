/*
 * Hosts a web page in a toolbar activity, loading a bundled asset page named by the launch intent,
 * a saved WebView history, or a URL from a string resource. PageWebViewClient routes each
 * navigation: tel, sms, smsto, mailto, geo, market and vnd.youtube links go out as intents, and
 * other pages stay in the WebView unless useExternalHandler is set. ChromeClient and
 * onRequestPermissionsResult share geoCallback and geoOrigin so a page's location prompt can be
 * answered after the runtime permission request with code 1 returns. The page callbacks keep
 * loading and pageUrl current, and these drive the refresh menu item, the Retry button and the
 * error handling.
 */
package com.mivorio.dev842139.app1022815;

import android.Manifest;
import android.annotation.TargetApi;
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Facebook69517 extends MivorioActivity {
    /**
     * -1 means unset; onCreate asks ThemeHelper for the index only while it is still -1.
     */
    int themeIndex = -1;
    WebView webView;
    MenuItem refreshItem;
    /**
     * Last URL whose load started, excluding about:blank, so refresh and Retry target the real
     * page rather than the blank placeholder shown after an error.
     */
    private String pageUrl;
    /**
     * True between onResume and onPause; the no-connection dialog is only built while this is
     * true.
     */
    private boolean resumed;
    /**
     * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it to expand
     * the refresh item when the menu is created mid-load.
     */
    private boolean loading = false;
    /**
     * While false, ChromeClient denies every location prompt and onCreate leaves WebView
     * geolocation off.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives the built-in zoom, support-zoom, overview-mode and wide-viewport settings together in
     * onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * A location prompt held open while the rationale dialog or the system permission request is
     * pending; cleared once answered in onRequestPermissionsResult.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    /**
     * Fine and coarse location are requested together under request code 1, and
     * onRequestPermissionsResult allows the prompt only if every requested permission is granted.
     */
    private static final String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static MivorioActivity.ParentActivityChecker helper = new MivorioActivity.ParentActivityChecker();

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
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
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Website"; }

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Facebook69517_activity_title); }

    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    // When true, URLs that are not handled otherwise are opened in external apps instead of the WebView.
    private boolean useExternalHandler = false;

    private int pendingRequestCode = -1;

    /**
     * Answers page requests for extra storage and location access.
     */
    final class ChromeClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String sourceOrigin, String databaseIdentifier, long currentQuota, long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the size the page estimates each time a quota is exceeded; an
            // estimatedSize of 5 MB gives a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // Both permissions already held: allow at once, with the final false telling
                // WebView not to remember the decision.
                if (ContextCompat.checkSelfPermission(Facebook69517.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(Facebook69517.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    // Kept in fields so the dialog listeners or onRequestPermissionsResult can
                    // answer the page later.
                    geoCallback = callback;
                    geoOrigin = origin;

                    // If the system says a rationale should be shown, explain first: OK goes on to
                    // the permission request, while Cancel or dismissing the dialog denies the
                    // prompt without asking the system.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Facebook69517.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Facebook69517.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String prompt = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Facebook69517.this, locationPermissions, 1);
                                        break;
                                }
                            }
                        };
                        // Dismissing by back or an outside tap must also answer the callback,
                        // otherwise the page's location request would stay pending.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };
                        AlertDialog.Builder builder = new AlertDialog.Builder(Facebook69517.this);
                        builder.setMessage(prompt).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
                    } else {
                        // No rationale needed, so request directly; the answer arrives in
                        // onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(Facebook69517.this, locationPermissions, 1);
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Decides for each navigation whether the WebView loads it or an intent handles it, and
     * remembers the last handled URL in lastUrl.
     */
    final class PageWebViewClient extends WebViewClient {
        /**
         * Last URL routed or let through, so a later about:blank navigation can return to it or
         * repeat its intent.
         */
        String lastUrl = "";
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is swallowed: nothing is loaded and true tells WebView the
            // navigation was handled.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            } else {
                return handleUrlOverride(view, Uri.parse(url));
            }
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrlOverride(view, request.getUrl());
        }

        /**
         * Returns true when the navigation is consumed here and false to let the WebView load it.
         * The scheme checks run before the useExternalHandler branch, so dial, mail, map, market
         * and video links always go to intents, while sms and smsto only do so when
         * useExternalHandler is false.
         */
        private boolean handleUrlOverride(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();

            // A failed open only shows a toast; the navigation is consumed either way.
            if (UriChecks.isMivorioUri(uri)) {
                if (!IntentHelper.openMivorioUri(Facebook69517.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // ACTION_DIAL opens the dialer prefilled with the number and does not place the
                // call.
                launchIntent(Intent.ACTION_DIAL, IntentBuilder.convertUri(UriChecks.getDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchIntentForUri(IntentBuilder.convertUri(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentBuilder.convertUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentBuilder.convertUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentBuilder.convertUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentBuilder.convertUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (useExternalHandler) {
                Uri newUri = null;
                try {
                    if (UriChecks.shouldLoadInWebView(uri)) {
                        lastUrl = url;
                        return false;
                    }

                    newUri = IntentBuilder.toExternalUri(uri);
                    String newUrl = newUri.toString();

                    // A missing app only produces a toast, and the converted URL is still recorded
                    // and the navigation consumed.
                    try {
                        IntentHelper.openUrl(view.getContext(), newUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = newUrl;
                    return true;
                } catch (Exception e) {
                    if (UriChecks.shouldLoadInWebView(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.formatDisplayUrl(UriChecks.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                    } else if (newUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(newUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = newUri.toString();
                        return true;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = url;
                    return true;
                }
            } else if ("file:///android_asset/webkit/".equals(url)) {
                // Let this one continue
                return false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                // Go to the last loaded URL.
                Uri lastUri = Uri.parse(lastUrl);
                // If the last URL was sent to an intent, route it through handleUrlOverride again
                // instead of loading it as a page; for example lastUrl "tel:123" reopens the
                // dialer, while an https URL is reloaded in the WebView.
                boolean alreadyHandled = false;

                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    alreadyHandled =
                            "mivorio".equals(lastScheme) ||
                                    "tel".equals(lastScheme) ||
                                    "mailto".equals(lastScheme) ||
                                    "geo".equals(lastScheme) ||
                                    "market".equals(lastScheme) ||
                                    "vnd.youtube".equals(lastScheme) ||
                                    "sms".equals(lastScheme) ||
                                    "smsto".equals(lastScheme);
                }

                if (alreadyHandled) {
                    handleUrlOverride(view, lastUri);
                } else {
                    view.loadUrl(lastUrl);
                }
                // The about:blank request itself is never loaded through this path.
                return true;
            } else {
                // Ordinary pages are recorded and left to the WebView.
                lastUrl = url;
                return false;
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Ends the loading state by collapsing the refresh action view that updateRefreshItem
            // expanded, then syncs cookies to storage.
            loading = false;
            if (refreshItem != null) {
                MenuItemCompat.collapseActionView(refreshItem);
            }
            CookieSyncManager.getInstance().sync();

            // The blank placeholder from showNoConnectionDialog clears the back history, so
            // onKeyDown finds nothing to go back to and the back key goes to the activity.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is skipped so pageUrl still holds the failed page for Retry and refresh.
            if (!url.equals("about:blank")) {
                pageUrl = url;
            }
            loading = true;
            updateRefreshItem();
        }

        /**
         * Records the URI before starting so a following about:blank repeats the same intent. Any
         * exception gives the error toast unless errMsgResId is 0.
         */
        private boolean launchIntent(String action, Uri uri, int errMsgResId) {
            lastUrl = uri.toString();

            try {
                startActivity(new Intent(action, uri));
                return true;
            } catch (Exception e) {
                if (errMsgResId != 0) {
                    Toast.makeText(getApplicationContext(), errMsgResId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Builds the message intent through IntentHelper.createSmsIntent, passing the original sms
         * or smsto scheme.
         */
        private boolean launchIntentForUri(Uri uri, String overriddenScheme) {
            lastUrl = uri.toString();

            try {
                Intent intent = IntentHelper.createSmsIntent(uri, overriddenScheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, final String description, final String failingUrl) {
            showNoConnectionDialog(view, failingUrl);
        }

        /**
         * Also fires for subresources, so showNoConnectionDialog filters by URL.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            showNoConnectionDialog(view, request.getUrl().toString());
        }

        private void showNoConnectionDialog(WebView view, String failingUrl) {
            if (pageUrl != null && pageUrl.equals(failingUrl)) {
                view.loadUrl("about:blank");

                if (resumed && !isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Facebook69517.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton(
                            "Retry", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // pageUrl still names the failed page because onPageStarted
                                    // ignores the blank placeholder.
                                    if (pageUrl != null) {
                                        view.loadUrl(pageUrl);
                                    }
                                }
                            });
                    builder.setNegativeButton(
                            "Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    builder.create().show();
                }
            }
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // The WebView cannot be used once its renderer is gone; destroying it and nulling the
            // field makes the null checks in refresh, back, save-state and the reflective
            // pause/resume calls skip it. Returning true tells the system the app handled the
            // crash and should keep running.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (themeIndex == -1) {
            themeIndex = ThemeHelper.getThemeIndex(this);
        }

        setToolbarTitle(R.string.Facebook69517_activity_title);

    // Must run before the CookieSyncManager.getInstance calls in onPause, onResume and
    // onPageFinished.
    CookieSyncManager.createInstance(this);

    webView = findViewById(R.id.webView1);
    webView.setWebChromeClient(new ChromeClient());
    if (geolocationEnabled) {
        webView.getSettings().setGeolocationEnabled(true);
    }
    webView.setWebViewClient(new PageWebViewClient());
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    webView.getSettings().setLightTouchEnabled(true);

    webView.getSettings().setDatabaseEnabled(true);
    // Web SQL databases go under the app's own data directory.
    String databasePath = "/data/data/" + getPackageName() + "/databases/";
    webView.getSettings().setDatabasePath(databasePath);

    webView.getSettings().setDomStorageEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Allow third-party cookies and mixed content
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    }

    // Pinch zoom is available but the on-screen zoom buttons stay hidden; overview mode with a
    // wide viewport fits the page to the screen width.
    webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

    // Downloads are offered to an app that views the given MIME type, falling back to
    // IntentHelper.openUrl when none exists.
    webView.setDownloadListener(new DownloadListener() {
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                                    long contentLength) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri data = Uri.parse(url);
            intent.setDataAndType(data, mimetype);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                IntentHelper.openUrl(webView.getContext(), url);
            }
        }
    });

    String navigationPage = "";

    Intent intent = getIntent();
        if (intent != null) {
        navigationPage = intent.getStringExtra(IntentHelper.NAVIGATION_PAGE);
    }

        if (navigationPage != null && !navigationPage.equals("")) {
        String url = "file:///android_asset/"+ "Facebook69517" + navigationPage;
        webView.loadUrl(url);
    }
        else if (savedInstanceState != null) {
        // Restore WebView navigation history
        webView.restoreState(savedInstanceState);
    } else {
        webView.loadUrl(getString(R.string.Facebook69517_webview_content));
    }

        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

}

/**
 * Pauses the WebView through reflection, and clearing resumed stops the error dialog from
 * appearing while the activity is in the background.
 */
@Override public void onPause() {
    super.onPause();
    invokeWebViewMethod("onPause");
    CookieSyncManager.getInstance().stopSync();
    resumed = false;

}

@Override public void onDestroy() {
    super.onDestroy();
}

/**
 * Resumes the WebView and cookie syncing, and re-enables the no-connection dialog.
 */
@Override public void onResume() {
    super.onResume();
    invokeWebViewMethod("onResume");
    CookieSyncManager.getInstance().startSync();
    resumed = true;
}

@Override
public void onStart() {
    super.onStart();
}

@Override
public void onStop() {
    super.onStop();
}

/* Creates the menu items */
@Override
public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.webview_options_menu, menu);
    // Kept so page callbacks can expand and collapse it; if a load started before the menu
    // existed, it is expanded now.
    refreshItem = menu.findItem(R.id.refresh);
    if (loading) { updateRefreshItem(); }

    return super.onCreateOptionsMenu(menu);
}

/**
 * Saves the WebView history, which onCreate restores when no navigation page extra is given.
 */
@Override public void onSaveInstanceState(Bundle outState) {
    if (webView != null) {
        // Save WebView navigation history
        webView.saveState(outState);
    }
}

/* Handles item selections */
@Override
public boolean onOptionsItemSelected(MenuItem item) {
    // Refresh loads pageUrl rather than the current URL, so after an error it replaces the blank
    // placeholder with the failed page; reload is the fallback before any page has started.
    switch (item.getItemId()) {
        case R.id.refresh:
            if (webView != null) {
                if (pageUrl != null) {
                    webView.loadUrl(pageUrl);
                } else {
                    webView.reload();
                }
            }
            return true;
    }
    return super.onOptionsItemSelected(item);
}

@Override
public void onBackPressed() {
    super.onBackPressed();
}

@Override
public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back steps through the WebView history first and only reaches the activity when none is
    // left.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
    }
    return super.onKeyDown(keyCode, event);
}

/**
 * Calls a public no-argument WebView method by name, used here for onPause and onResume; a missing
 * or failing method is ignored.
 */
private void invokeWebViewMethod(String name) {
    if (webView != null) {
        try {
            WebView.class.getMethod(name).invoke(webView);
        } catch (NoSuchMethodException e) {
            // Fall through
        } catch (IllegalAccessException e) {
            // Fall through
        } catch (InvocationTargetException e) {
            // Fall through
        }
    }
}

/**
 * An expanded refresh item marks a load in progress; onPageFinished collapses it.
 */
protected final void updateRefreshItem() {
    if (refreshItem != null) {
        MenuItemCompat.expandActionView(refreshItem);
    }
}

@Override
public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
}

@Override
public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Only request code 1 with a pending prompt is answered here; every other result goes to the
    // superclass.
    if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
        boolean allowed = false;

        // Allowed only if at least one result came back and all are granted: [GRANTED, DENIED]
        // denies, and an empty array, as from an interrupted request, also denies.
        if (grantResults.length > 0) {
            allowed = true;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allowed = false;
                    break;
                }
            }
        }

        geoCallback.invoke(geoOrigin, allowed, false);
        // Cleared so a later result cannot answer the same prompt twice.
        geoCallback = null;
        geoOrigin = null;
    } else {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
}

/*
 * Shows one web page inside an Android activity with a toolbar and an ad banner. onCreate
 * configures a WebView for JavaScript, storage, zoom and downloads, then picks the first page from
 * an intent extra, saved state, or a string resource, in that order. PageViewClient decides for
 * each navigation whether another app or the view itself handles the URL. It also tracks loading
 * so the toolbar refresh item can show a spinner. ChromeClient answers location prompts by
 * requesting fine location with request code 1, keeping the pending callback and origin in fields
 * until onRequestPermissionsResult answers.
 */
package com.mivorio.dev628627.app688396;

import android.Manifest;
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

public class Custompage506856 extends MivorioActivity {

	/**
	 * Assigned in onCreate; onKeyDown and onSaveInstanceState use it without a null check, so they
	 * rely on onCreate having run.
	 */
	WebView webView;

    /**
     * -1 means unset; onCreate replaces it with the theme from AppLabelHelper only while it is
     * still -1.
     */
    int themeResId = -1;

    /**
     * Static, so every instance of this activity shares it; isParentReachable queries it with the
     * fixed key "material".
     */
    private static ParentChecker parentChecker = new ParentChecker();

    private int lastIndex = -1;

    /**
     * Nothing shown reassigns it, so it stays true, and shouldOverrideUrlLoading takes its first
     * loading branch for URLs that no scheme check consumed.
     */
    private boolean loadInWebView = true;

    /**
     * Null until onCreateOptionsMenu runs; page callbacks can fire before the menu exists, so each
     * use checks for null.
     */
    MenuItem refreshItem;

    /**
     * Set in onPageStarted and cleared in onPageFinished; onCreateOptionsMenu reads it so a menu
     * built mid-load still shows the spinner.
     */
    private boolean pageLoading = false;

    /**
     * While false, onCreate leaves WebView geolocation off and the prompt handler denies every
     * origin immediately.
     */
    private boolean geolocationEnabled = false;

    /**
     * One flag drives all the zoom and viewport settings in onCreate together.
     */
    private boolean zoomEnabled = true;

    /**
     * Holds the pending location prompt from the permission request until
     * onRequestPermissionsResult answers it and resets this field and geoOrigin to null.
     */
    private GeolocationPermissions.Callback geoCallback = null;

    private String geoOrigin = null;

    /**
     * Installed in onCreate; answers location prompts and database quota requests from pages.
     */
    private final class ChromeClient extends WebChromeClient
    {

        /**
         * Three outcomes: geolocation off gives an immediate denial, permission already granted
         * gives an immediate grant, otherwise the answer is deferred until the user responds.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
        {
            if (geolocationEnabled)
            {
                if (ContextCompat.checkSelfPermission(Custompage506856.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                {
                    // Stored before asking, because the dialog listeners and
                    // onRequestPermissionsResult answer later and receive no origin or callback of
                    // their own.
                    geoCallback = callback;
                    geoOrigin = origin;
                    // This is true when the user denied before without choosing not to be asked
                    // again, so an explanation dialog comes before the system request.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage506856.this, Manifest.permission.ACCESS_FINE_LOCATION))
                    {
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK hands over to the system request with code 1; Cancel denies
                                // the page at once without asking the system.
                                switch (which){
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Custompage506856.this,
                                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                                1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        // Dismissing the dialog with back or an outside tap also denies, so the
                        // page is not left waiting for an answer.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };
                        AlertDialog.Builder builder = new AlertDialog.Builder(Custompage506856.this);
                        builder.setMessage(message)
                                .setPositiveButton(android.R.string.ok, dialogClickListener)
                                .setNegativeButton(android.R.string.cancel, dialogClickListener)
                                .setOnCancelListener(cancelListener)
                                .create()
                                .show();
                    }
                    else
                    {
                        // No explanation needed, we can request the permission.
                        ActivityCompat.requestPermissions(Custompage506856.this,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                1);
                    }
                }
                else
                {
                    // The third argument false means the grant is not retained, so the page is
                    // prompted for again on later requests.
                    callback.invoke(origin, true, false);
                }
            }
            else
            {
                callback.invoke(origin, false, false);
            }
        }

        /**
         * Tell the client to set the quota for the requested origin.
         *
         * @param url                  the origin requesting more storage
         * @param databaseIdentifier   the identifier of the database
         * @param quota                the current quota
         * @param estimatedSize        the estimated size of the database
         * @param totalUsedQuota       the total quota used
         * @param quotaUpdater         the quota updater to invoke
         */
        @Override
        public void onExceededDatabaseQuota(String url,
                                            String databaseIdentifier,
                                            long quota,
                                            long estimatedSize,
                                            long totalUsedQuota,
                                            WebStorage.QuotaUpdater quotaUpdater) {
            // increase the database storage quota to double the estimated size
            quotaUpdater.updateQuota(estimatedSize*2);
        }

    }

    /**
     * Routes each navigation to another app, a URL helper or the WebView, and tracks load start
     * and finish for the refresh spinner.
     */
    private final class PageViewClient extends WebViewClient {

    	/**
    	 * Most recent URL this client routed; the non-WebView branch reloads it when a navigation
    	 * asks for about:blank.
    	 */
    	String lastUrl = "";
    	
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // Null or empty URLs skip the scheme checks and go straight to the loading logic
            // below.
            if ((url != null) && (!url.equals(""))) {
                Uri uri = Uri.parse(url);
                String myScheme = null;
                if (uri != null) {
                    myScheme = uri.getScheme();
                }

                // UrlHandler gets the first chance; the navigation is consumed here only if
                // canHandle and handleUrl both return true.
                if (UrlHandler.canHandle(url) && UrlHandler.handleUrl(Custompage506856.this, url)) {
                    return true;
                }

                // if scheme is tel: attempt to start the dialer activity
                if (myScheme != null) {
                    // ACTION_DIAL opens the dialer with the number filled in rather than placing a
                    // call; on failure a toast appears and true is still returned, so the WebView
                    // never tries to load a tel: URL.
                    if (myScheme.equals("tel")) {
                        try {
                            Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                            startActivity(dial);
                            lastUrl = url;
                            return true;
                        } catch (Exception e) {
                            Toast
                                    .makeText(getApplicationContext(),
                                            R.string.dialer_not_available,
                                            Toast.LENGTH_SHORT)
                                    .show();
                            return true;
                        }
                    }
                    // if scheme is mailto: attempt to start the mail activity
                    // or if geo: attempt to start a maps activity
                    // or if market: attempt to handle app install
                    else if (myScheme.equals("mailto") || myScheme.equals("geo") || myScheme.equals("market")) {
                        // If no app can take mailto, geo or market links, the exception path loads
                        // the URL in the WebView instead.
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                            lastUrl = url;
                            return true;
                        } catch (Exception e) {
                            view.loadUrl(url);
                            lastUrl = url;
                            return true;
                        }
                    }
                    // if scheme is vnd.youtube: attempt to start youtube activity
                    else if (myScheme.equals("vnd.youtube")) {
                        // Same app-first, WebView-fallback handling as above, for vnd.youtube
                        // links.
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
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

            // Returning false leaves the load to the WebView itself; each branch below sets true
            // once it has dealt with the URL.
            boolean handled = false;
            if (loadInWebView)
            {
                try {
                    if (!URLUtil.isAssetUrl(url))
                    {
                        try {
                            UrlHandler.openUrl(view.getContext(), url);
                            lastUrl = url;
                            handled = true;
                        } catch (ActivityNotFoundException e) {
                            // just load the url as usual
                            view.loadUrl(url);
                            lastUrl = url;
                            handled = true;
                        }
                    }
                    else
                    {
                        // just load the url as usual if it's an asset.
                        view.loadUrl(url);
                        lastUrl = url;
                        handled = true;
                    }
                } catch (Exception e) {
                    // just load the url as usual
                    view.loadUrl(url);
                    lastUrl = url;
                    handled = true;
                }
            }
            else
            {
           		// The webkit asset folder URL returns false so the WebView loads it itself;
           		// about:blank is swapped for lastUrl, so after page A a jump to about:blank
           		// reloads A.
           		if (!url.equals("file:///android_asset/webkit/")) 
           		{
           			if (!url.equals("about:blank"))
           			{
           				view.loadUrl(url);
           				lastUrl = url;
           			}
           			else
           			{
           				view.loadUrl(lastUrl);
           			}
           			handled = true;
           		}
            }
            return handled;
        }

    	@Override
        public void onLoadResource(WebView view, String url) 
        {
        }
        
        @Override
        public void onPageFinished(WebView view, String url)
        {
        	// Resetting the action view to null removes the progress spinner that
        	// updateRefreshItem installed.
        	pageLoading = false;
            if (refreshItem != null)
            {
                MenuItemCompat.setActionView(refreshItem, null);
            }
            // Pushes cookies from memory to persistent storage after each page, so they outlive
            // the process.
            CookieSyncManager.getInstance().sync();
        }
        
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) 
        {
        	pageLoading = true;
        	// Shows the spinner now if the menu exists; otherwise onCreateOptionsMenu sees
        	// pageLoading and shows it.
        	updateRefreshItem();
        }
        
        @Override
        public void onReceivedError(WebView view, int errorCode,
                String description, String failingUrl) 
        {
        }
        
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view,
                String url) 
        {
        	// The default returns null, so the WebView fetches every resource normally.
        	return super.shouldInterceptRequest(view, url);
        }

    }

    // Calls a no-argument WebView method by name, ignoring any failure.
    private void invokeWebViewMethod(String name)
    {
        // Reflection reaches WebView.onPause and onResume by name; getMethod with no parameter
        // types matches only a public no-argument method.
        if (webView != null)
        {
            try {
                Method m = WebView.class.getMethod(name);
                m.invoke(webView);
            } catch (NoSuchMethodException e) {

            } catch (IllegalAccessException e) {

            } catch (InvocationTargetException e) {

            }
        }
    }

    /**
     * Replaces the refresh icon with an indeterminate progress layout; onPageFinished restores it.
     */
    protected final void updateRefreshItem()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
        }
    }

	@Override
	protected void setContentView() {
		// The layout must contain webView1 and contentAdLayout, which onCreate looks up by id.
		setContentView(R.layout.webview_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Custompage506856_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Custom Page";
    }

	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from a string array resource rather than code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (themeResId == -1) {
            themeResId = AppLabelHelper.getThemeResId(this);
        }

        setToolbarTitle(R.string.Custompage506856_activity_title);

        // Must run before any CookieSyncManager.getInstance call in onPageFinished, onPause and
        // onResume.
        CookieSyncManager.createInstance(this);

        webView = findViewById(R.id.webView1);

        // Both clients are set before any loadUrl below, so even the first page passes through
        // them.
        webView.setWebChromeClient(new ChromeClient());

        if (geolocationEnabled)
        {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new PageViewClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Database files go under the app's private data directory, built from the package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed content mode and third-party cookie control exist only from API 21, hence the
        // version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Pinch zoom is on when zoomEnabled, but setDisplayZoomControls(false) hides the on-screen
        // zoom buttons.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                // A download is offered to an app for its MIME type; if none exists,
                // UrlHandler.openUrl gets the URL instead.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try
                {
                    startActivity(intent);
                }
                catch (ActivityNotFoundException e)
                {
                    UrlHandler.openUrl(webView.getContext(), url);
                }
            }
        });

        // Precedence is intent extra, then saved state, then the default page resource.
        String navigationPage = "";

        Intent intent = getIntent();

        if (intent != null)
        {
            navigationPage = intent.getStringExtra("com.mivorio.dev628627.app688396.NAVIGATION_PAGE");
        }

        // The extra is appended to the asset folder path, so an extra of /index.html loads
        // index.html from the Custompage506856 asset folder.
        if ((navigationPage != null) && (!navigationPage.equals("")))
        {
            String appContentUrl = "file:///android_asset/Custompage506856" + navigationPage;
            webView.loadUrl(appContentUrl);
        }
        else if (savedInstanceState != null)
        {
            // Restored history is used only when no extra was passed, so an explicit navigation
            // target wins over a rotation restore.
            webView.restoreState(savedInstanceState);
        }
        else
        {
            String appContentUrl = getString(R.string.Custompage506856_webview_content);
            webView.loadUrl(appContentUrl);
        }

        // The banner goes into contentAdLayout with the content placement.
        LinearLayout ll = findViewById(R.id.contentAdLayout);
        AdBanner.setup(this, ll, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.webview_options_menu, menu);

        // Captured for the page callbacks; if a load started before the menu existed, the spinner
        // is shown right away.
        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading)
        {
            updateRefreshItem();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
       boolean handled = false;

       // Back walks the WebView history first; only with no history left does the activity's own
       // back handling close the page.
       if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack())
       {
    	   webView.goBack();
    	   handled = true;
       }
       else
       {
    	   handled = super.onKeyDown(keyCode, event);
       }

       return handled;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId())
        {
            // Reload re-triggers onPageStarted, which brings back the spinner.
            case R.id.refresh:
                if (webView != null)
                {
                    webView.reload();
                }
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the WebView by reflection and stops cookie syncing until onResume.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Code 1 matches the requests made from ChromeClient's location prompt.
            case 1:
                // If request is cancelled, the result arrays are empty.
                if ((geoCallback != null) && (geoOrigin != null))
                {
                    // A cancelled request gives an empty array, which counts as denied.
                    boolean allowed = ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED));
                    // After the answer reaches the page, both fields are cleared so a later result
                    // with code 1 falls through to the default handling.
                    geoCallback.invoke(geoOrigin, allowed, false);
                    geoCallback = null;
                    geoOrigin = null;
                    break;
                }
                // no pending geolocation request: fall through to the default handling
            default:
                // Reached for other request codes, or for code 1 with no pending location prompt.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Mirrors onPause: resumes the WebView and restarts cookie syncing.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the WebView history into the same bundle onCreate later passes to restoreState.
        webView.saveState(outState);
	}

	@Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

}

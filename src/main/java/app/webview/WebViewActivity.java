/*
 * Hosts a web page in an AppWebView inside a screen with a toolbar and pull-to-refresh, and
 * decides for each URL whether to load it in place, offer it to an external app after asking, or
 * reload it with a desktop user agent. onCreate must run first: it reads the HREF and whitelist
 * extras and builds the settings, clients, progress bar and download listener that every later
 * callback uses without null checks. Navigation flows from WebClient.shouldOverrideUrlLoading into
 * handleUrl and isWhitelisted. Downloads and camera or microphone requests park their data in
 * pending fields, call requestPermission, and finish in downloadPermissionListener or
 * mediaPermissionListener. ChromeClient drives the progress bar, toolbar text, fullscreen video
 * and the file chooser, whose answer comes back through onActivityResult.
 */
package app.webview;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import app.controller.AppController;
import app.shared.core.ui.BaseActivity;
import app.util.Logger;
import app.util.StorageUtil;
import tv.ip.conectaai.R;
import tv.ip.my.util.AppWebView;
import tv.ip.permission.Permission;
import tv.ip.permission.PermissionListener;

/**
 * Abstract Web View activity for small extensions of the app.
 * <p>
 * Subclasses can implement {@link JsBridge} to exchange small pieces of
 * information between the page's JavaScript and the application through
 * "getObject", "sendObject", "getNick" and "close".
 */
public abstract class WebViewActivity extends BaseActivity implements AppWebView.WebViewListener {
    public static final int defaultCode = 0;

    // File chooser
    private static final int FILECHOOSER_RESULTCODE = 555;
    private static final String LOG_TAG = "MyWebViewActivity";
    /**
     * Sent instead of the mobile agent for URLs that AppWebView.needsDesktopUserAgent flags;
     * handleUrl compares it case-insensitively with the current agent, so a page is reloaded with
     * it only once.
     */
    private static final String DESKTOP_USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/84.0.4147.111 Safari/537.36";

    /**
     * Read from the FORCE_OPEN_IN_WEBVIEW_IF_WHITELISTED extra; while it is false, isWhitelisted
     * returns false for every URL, so every navigation goes to the external-app dialog.
     */
    public boolean forceOpenInWebView = false;
    /**
     * Read from the IGNORE_WHITELIST_FOR_MAIN_URL extra; when set, isWhitelisted also accepts any
     * URL whose host equals initialUrl's host.
     */
    public boolean ignoreWhitelistForMainUrl = false;
    public String initialUrl;
    public AppWebView webView;
    /**
     * Host names copied from app settings in onCreate; an entry starting with * matches any host
     * that ends with the rest of the entry.
     */
    public Set<String> whitelist;
    public WebSettings webSettings;
    public SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Set by the download listener before storage permissions are requested and cleared by
     * downloadPermissionListener on either outcome; the download starts only if both pending
     * fields are non-null.
     */
    public String pendingDownloadUrl = null;
    public String pendingContentDisposition = null;
    /**
     * Held while camera or microphone runtime permissions are requested, so
     * mediaPermissionListener can grant or deny it later; cleared on every outcome and when the
     * page cancels.
     */
    public PermissionRequest pendingPermissionRequest = null;
    public ViewGroup webViewParent;
    public ProgressBar progressBar;
    public Toolbar toolbar;
    /**
     * Non-null while a fullscreen view from ChromeClient.onShowCustomView is attached to the decor
     * view; the back key checks it before page history.
     */
    public View customView;
    public ChromeClient chromeClient;
    // File chooser
    public ValueCallback<Uri[]> filePathCallback;
    /**
     * A file: URI of the camera output file made in onShowFileChooser; onActivityResult returns it
     * when the result intent carries no data string.
     */
    public String photoPath;

    /**
     * Creates a temporary image file in the app's storage directory.
     *
     * @throws IOException if the file cannot be created.
     */
    public static File createImageFile(WebViewActivity that) throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // The prefix carries the timestamp to the second; createTempFile appends its own unique
        // digits and the .jpg suffix, so two calls within the same second still get different
        // files.
        String imageFileName = "img_" + timeStamp + "_";
        // createTempFile throws IOException if this directory cannot be written, and
        // onShowFileChooser catches that and drops the camera option.
        File storageDir = new File(StorageUtil.getDirectory(that));
        File image = File.createTempFile(imageFileName,  /* prefix */    ".jpg",         /* suffix */    storageDir      /* directory */);
        return image;
    }

    /**
     * Disable the refresh button for WebView
     */
    @Override
    public void disableRefresh() {
        Logger.debug("WEBVIEWLOG", "disableRefresh");
        // A disabled layout ignores pull gestures, so the page cannot trigger webView.reload until
        // enableRefresh runs.
        swipeRefreshLayout.setEnabled(false);
    }

    public boolean handleUrl(WebView view, String urlNewString) {
        if (AppController.debugLogging) Log.d("WEBVIEWLOG", urlNewString);

        if (urlNewString.startsWith("intent://")) {
            try {
                Context context = view.getContext();
                Intent intent = Intent.parseUri(urlNewString, Intent.URI_INTENT_SCHEME);
                if (intent != null) {
                    // Stops any load in progress before the fallback decision.
                    view.stopLoading();

                    PackageManager packageManager = context.getPackageManager();
                    packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);

                    String url = intent.getStringExtra("browser_fallback_url");
                    if (url == null) {
                        // no fallback page: nothing to open
                    } else if (!isWhitelisted(url)) {
                        // A fallback outside the whitelist gets the dialog with finishOnCancel
                        // true, so declining closes the activity.
                        showExternalLinkDialog(url, true, null);
                    } else {
                        webView.loadUrl(url);
                    }
                }
            } catch (URISyntaxException e) {
                Logger.error("WEBVIEWLOG", "Can't resolve intent://", e);
                finish();
            }
            return true;
        }

        // if url not on whitelist, ask for opening on external app
        if (!isWhitelisted(urlNewString)) {
            // The URL is blocked in the WebView and offered to an external app; the activity stays
            // open if the user cancels.
            showExternalLinkDialog(urlNewString, false, null);
            return true;
        }

        // check for a non-standard user agent
        if (AppWebView.needsDesktopUserAgent(urlNewString)) {
            // Comparing with the current agent prevents a reload loop: on the second pass for the
            // same URL the desktop agent is already set, so the method falls through to false and
            // the load proceeds. The agent then stays desktop for later pages.
            if (!DESKTOP_USER_AGENT.equalsIgnoreCase(webSettings.getUserAgentString())) {
                // alter user agent and reload
                webSettings.setUserAgentString(DESKTOP_USER_AGENT);
                // The new agent only applies to new requests, so the URL is loaded again
                // explicitly and the original navigation is cancelled by returning true.
                webView.loadUrl(urlNewString);
                return true;
            }
        }

        // default return value
        return false;
    }

    /**
     * Builds an ACTION_VIEW intent and wraps it in a chooser titled open_with_; the MIME type is
     * attached when present, so download links reach apps registered for that type.
     */
    public void openInExternalApp(String url, boolean finishOnCancel, String mimeType) {
        if (isActivityClosing()) return;

        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri netUrl = Uri.parse(url);
        if (mimeType != null && !mimeType.isEmpty()) intent.setDataAndType(netUrl, mimeType);
        else intent.setData(netUrl);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            startActivity(Intent.createChooser(intent, getString(R.string.open_with_)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // When finishOnCancel is true the activity finishes here, whether or not the chooser
        // started.
        if (finishOnCancel) finish();
    }

    /**
     * The confirmation dialog's title and message use the app_name string, and the message shows
     * the URL. Yes passes the same flags to openInExternalApp. Cancel finishes the activity only
     * when finishOnCancel is true.
     */
    public void showExternalLinkDialog(final String url, final boolean finishOnCancel, final String mimeType) {
        if (isActivityClosing()) return;

        new AlertDialog.Builder(this).setTitle(getString(R.string.open_page_outside_appname, getString(R.string.app_name))).setMessage(getString(R.string.open_page_outside_appname_message, getString(R.string.app_name), url)).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                openInExternalApp(url, finishOnCancel, mimeType);
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (finishOnCancel) WebViewActivity.this.finish();
            }
        }).show();
    }

    /**
     * Enable the refresh button for WebView
     */
    @Override
    public void enableRefresh() {
        Logger.debug("WEBVIEWLOG", "enableRefresh");
        swipeRefreshLayout.setEnabled(true);
    }

    /**
     * Completes the file chooser started by onShowFileChooser. The WebView expects each accepted
     * chooser request to be answered, so the callback gets null when the user cancels and gets one
     * Uri on success.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        try {
            Uri[] results = null;
            if (resultCode == Activity.RESULT_OK && requestCode == FILECHOOSER_RESULTCODE) {
                // With no callback waiting there is nothing to answer, so the method returns
                // early.
                if (filePathCallback == null) return;

                // A camera capture that wrote to EXTRA_OUTPUT returns no data URI, so the stored
                // photoPath is used; results stay null if no camera file was prepared.
                if (data == null || data.getDataString() == null) {
                    // Photo taken with the camera
                    if (photoPath != null) {
                        results = new Uri[]{Uri.parse(photoPath)};
                    }
                } else {
                    // Anything from file explorer
                    String dataString = data.getDataString();
                    if (dataString != null) {
                        results = new Uri[]{Uri.parse(dataString)};
                    }
                }
            }

            filePathCallback.onReceiveValue(results);
            // Cleared so the next onShowFileChooser does not answer a request that has already
            // been completed.
            filePathCallback = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (AppController.debugLogging) Log.d("WEBVIEWLOG", "onConfigurationChanged");
        DisplayMetrics metrics = getResources().getDisplayMetrics();

        // The toolbar height is 56 dp in portrait and 48 dp otherwise, converted to pixels; for
        // example, density 2.0 gives 112 px in portrait and 96 px in landscape.
        int integer = (int) (metrics.density * (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT ? 56.0f : 48.0f));
        toolbar.setMinimumHeight(integer);
        ViewGroup.LayoutParams layoutParams = toolbar.getLayoutParams();
        // Both the minimum height and the layout height are set, so the bar really shrinks in
        // landscape instead of only being allowed to.
        layoutParams.height = integer;
        toolbar.setLayoutParams(layoutParams);
    }

    /**
     * Must finish before any callback: it assigns toolbar, webView, webSettings, progressBar,
     * swipeRefreshLayout and whitelist, which other methods use directly.
     */
    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_web_view);

        toolbar = (Toolbar) findViewById(R.id.app_bar);
        if (toolbar != null) {
            // A line-break title keeps the bar from showing the activity label until
            // onProgressChanged or onPageFinished supplies the page title.
            toolbar.setTitle("\r\n");
            toolbar.setNavigationIcon(R.drawable.ic_close_main_24dp);
            setSupportActionBar(toolbar);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        // HREF may be absent, which leaves initialUrl null; isPageOrigin and
        // clearHistoryOnMainPage tolerate that.
        initialUrl = getIntent().getStringExtra("HREF");

        if (initialUrl != null) {
            try {
                if (!initialUrl.toLowerCase().startsWith("http://") && !initialUrl.toLowerCase().startsWith("https://")) {
                    initialUrl = "http://" + initialUrl;
                }
                final String host = Uri.parse(initialUrl).getHost();
                if (host != null) toolbar.setSubtitle(host.toLowerCase());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        forceOpenInWebView = getIntent().getBooleanExtra("FORCE_OPEN_IN_WEBVIEW_IF_WHITELISTED", false);
        ignoreWhitelistForMainUrl = getIntent().getBooleanExtra("IGNORE_WHITELIST_FOR_MAIN_URL", false);
        // A separate set, so the lookups in isWhitelisted never touch the settings' own
        // collection.
        whitelist = new HashSet<>(AppController.instance.settings.getWhiteListDomains());

        webView = (AppWebView) findViewById(R.id.web_view);
        webViewParent = (ViewGroup) findViewById(R.id.webview_parent);

        CookieManager.getInstance().setAcceptCookie(true);
        // Third-party cookies are allowed for this WebView instance only.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

        webSettings = webView.getSettings();
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webView.setInitialScale(1);
        // Makes this activity the AppWebView.WebViewListener whose enableRefresh and
        // disableRefresh switch pull-to-refresh on and off.
        webView.setListener(this);

        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);

        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // A mobile agent template; the device's release, model and build ID are filled in from
        // Build, so pages see the real device.
        String userAgent = "Mozilla/5.0 (Linux; Android {{VERSION.RELEASE}}; {{MODEL}} Build/{{ID}}) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/59.0.3071.125 Mobile Safari/537.36";
        userAgent = userAgent.replace("{{VERSION.RELEASE}}", Build.VERSION.RELEASE);
        userAgent = userAgent.replace("{{MODEL}}", Build.MODEL);
        userAgent = userAgent.replace("{{ID}}", Build.ID);
        webSettings.setUserAgentString(userAgent);
        // desktop user agent for pages that require it
        if (AppWebView.needsDesktopUserAgent(initialUrl)) {
            // Only the starting URL is checked here; later navigations are checked in handleUrl.
            webSettings.setUserAgentString(DESKTOP_USER_AGENT);
        }

        // Allow audio/video playback without a user gesture
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        if (AppController.debugLogging) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        // mixed content
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // hardware acceleration
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // WebClient sends navigations through handleUrl. ChromeClient is kept in a field because
        // onKeyDown calls its onHideCustomView.
        webView.setWebViewClient(new WebClient());

        chromeClient = new ChromeClient();
        webView.setWebChromeClient(chromeClient);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // Two density-independent pixels tall, for example 6 px at density 3.0, and stretched
        // across webViewParent, where it sits at y 0.
        progressBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (2 * metrics.density)));
        progressBar.setProgress(0);
        progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.progress_bar_webview, getTheme()));
        webViewParent.addView(progressBar);
        progressBar.setY(0.0f);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                webView.reload();
                // The refresh spinner is cleared as soon as the reload starts; loading progress is
                // shown by progressBar instead.
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, final String userAgent, final String contentDisposition, final String mimeType, final long contentLength) {
                if (isFinishing()) return;
                if (AppController.debugLogging) {
                    Log.d("WEBVIEWLOG", "onDownloadStart: " + mimeType + ", " + contentDisposition + ", " + userAgent + ", " + url);
                }
                // Whitelisted downloads go through DownloadManager after the storage permissions;
                // any other download is offered to an external app with its MIME type.
                if (isWhitelisted(url)) {
                    // The URL and Content-Disposition are parked in fields because
                    // downloadPermissionListener.onPermissionGranted receives no arguments.
                    pendingDownloadUrl = url;
                    pendingContentDisposition = contentDisposition;
                    requestPermission(downloadPermissionListener, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    return;
                }
                showExternalLinkDialog(url, false, mimeType);
            }
        });
    }

    @Override
    public void onDestroy() {
        // The WebView is removed from its parent before destroy, because WebView.destroy is meant
        // to be called after the view has left the view hierarchy.
        webViewParent.removeView(webView);
        webView.removeAllViews();
        webView.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key first leaves fullscreen video, then goes back in page history, and closes
        // the activity only when neither applies; the key is consumed in all three cases.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (customView != null) chromeClient.onHideCustomView();
                else if (webView.canGoBack()) webView.goBack();
                else finish();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * An empty hook called from WebClient.onReceivedError with the failing URL and error code;
     * override it to react to load failures.
     */
    public void onPageError(WebView view, int errorCode, String description, String failingUrl) {
    }

    /**
     * Returns true only when forceOpenInWebView is set and the host matches. A host matches if it
     * equals an entry ignoring case, equals the initial page's host when ignoreWhitelistForMainUrl
     * is set, or ends with a * entry minus the star. For example, *.example.org becomes
     * .example.org, which accepts a.example.org but not example.org. A null host or any parse
     * failure gives false.
     */
    public boolean isWhitelisted(String url) {
        if (forceOpenInWebView) {
            try {
                String host = Uri.parse(url).getHost();
                if (ignoreWhitelistForMainUrl) {
                    try {
                        // Failures here, such as a null initialUrl or host, are ignored, and the
                        // whitelist loop runs next.
                        String initialUrlHost = Uri.parse(initialUrl).getHost();
                        if (initialUrlHost.equalsIgnoreCase(host)) return true;
                    } catch (Exception e) {
                    }
                }
                Iterator<String> iterator = whitelist.iterator();
                if (host != null) {
                    while (iterator.hasNext()) {
                        final String curHost = iterator.next();
                        if (host.equalsIgnoreCase(curHost)) return true;
                        else if (curHost.startsWith("*") && host.endsWith(curHost.replace("*", "")))
                            return true;
                    }
                }
                return false;
            } catch (Exception ex) {
                return false;
            }
        }
        return false;
    }

    /**
     * Called from onPageFinished. When the loaded URL equals initialUrl ignoring case, history is
     * cleared, so the back key on the main page closes the activity instead of returning to
     * earlier pages.
     */
    public void clearHistoryOnMainPage(WebView view, String url) {
        if (url.equalsIgnoreCase(initialUrl)) {
            webView.clearHistory();
        }
    }

    /**
     * Methods exposed to the page's JavaScript.
     */
    abstract public class JsBridge {
        public JsBridge(Context context) {
        }

        @JavascriptInterface
        abstract public String getObject(String key);

        @JavascriptInterface
        abstract public void sendObject(String key, String value);

        @JavascriptInterface
        abstract public String getNick();

        @JavascriptInterface
        abstract public void close();
    }

    /**
     * Handles page progress, fullscreen video, permission requests
     * and the file chooser.
     */
    public class ChromeClient extends WebChromeClient {
        /**
         * Held from onShowCustomView until onHideCustomView, which calls it; it must be non-null
         * whenever customView is.
         */
        public CustomViewCallback customViewCallback;

        @Override
        public Bitmap getDefaultVideoPoster() {
            if (isFinishing()) return null;
            if (AppController.debugLogging) Log.d("WEBVIEWLOG", "getDefaultVideoPoster()");
            try {
                // The launcher foreground image serves as the placeholder shown before a video
                // starts; if decoding throws, the superclass poster is used.
                return BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher_foreground);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return super.getDefaultVideoPoster();
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage cmsg) {
            String msg = cmsg.message() + " -- From line " + cmsg.lineNumber() + " of " + cmsg.sourceId();
            if (AppController.debugLogging) Log.d("MyApplication", msg);
            // Returning true marks the message as handled, so the WebView does not log it itself;
            // it is logged here only when debugLogging is on.
            return true;
        }

        @Override
        public void onHideCustomView() {
            ((ViewGroup) getWindow().getDecorView()).removeView(customView);
            customView = null;
            // Tells the WebView the fullscreen view is gone, then returns orientation to the
            // user's setting, which undoes the landscape lock from onShowCustomView.
            customViewCallback.onCustomViewHidden();
            customViewCallback = null;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }


        @Override
        public void onPermissionRequest(final PermissionRequest request) {
            if (request == null) return;
            // A request with no resources is neither granted nor denied.
            if (request.getResources().length == 0) return;

            // Check Permission
            Log.d(LOG_TAG, "onPermissionRequest: " + request.getOrigin());
            Log.d(LOG_TAG, "onPermissionRequest: " + Arrays.toString(request.getResources()));
            // The starting page's host or a whitelisted origin is handled without a dialog; any
            // other origin needs the user to answer Yes first.
            if (isPageOrigin(request.getOrigin())) {
                handlePermissionRequest(request);
                return;
            }
            // No dialog can be shown while closing, so the request is denied, and exceptions from
            // deny are ignored.
            if (isActivityClosing()) {
                try {
                    request.deny();
                } catch (Exception e) {
                }
                return;
            }
            // Ask the user before granting media access to another origin
            new AlertDialog.Builder(WebViewActivity.this).setTitle("Permission request").setMessage(String.valueOf(request.getOrigin()) + " wants to use the camera and/or microphone. Allow?").setCancelable(false).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    handlePermissionRequest(request);
                }
            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    try {
                        request.deny();
                    } catch (Exception e) {
                    }
                }
            }).show();
        }

        private boolean isPageOrigin(Uri origin) {
            if (origin == null || origin.getHost() == null) return false;
            try {
                String initialUrlHost = initialUrl != null ? Uri.parse(initialUrl).getHost() : null;
                if (initialUrlHost != null && initialUrlHost.equalsIgnoreCase(origin.getHost())) return true;
            } catch (Exception e) {
            }
            return isWhitelisted(origin.toString());
        }

        /**
         * Maps web resources to runtime permissions: video capture needs CAMERA and audio capture
         * needs RECORD_AUDIO; other resource types add nothing. For example, a video-and-audio
         * request where only CAMERA is held collects RECORD_AUDIO, so the request waits for
         * mediaPermissionListener.
         */
        private void handlePermissionRequest(final PermissionRequest request) {
            final ArrayList<String> deniedPermissions = new ArrayList<>();
            for (String permission: request.getResources()) {
                switch (permission) {
                    case PermissionRequest.RESOURCE_VIDEO_CAPTURE:
                        // Permission to ask for
                        if (!Permission.hasPermission(WebViewActivity.this, Manifest.permission.CAMERA)) deniedPermissions.add(Manifest.permission.CAMERA);
                        break;
                    case PermissionRequest.RESOURCE_AUDIO_CAPTURE:
                        if (!Permission.hasPermission(WebViewActivity.this, Manifest.permission.RECORD_AUDIO)) deniedPermissions.add(Manifest.permission.RECORD_AUDIO);
                        break;
                }
            }
            if (deniedPermissions.isEmpty()) {
                // Grants every requested resource, including types not mapped above, and then
                // switches the speakerphone on; a failure there is ignored.
                request.grant(request.getResources());
                try {
                    AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    audioManager.setSpeakerphoneOn(true);
                } catch (Exception e) {
                }
            } else {
                // Show Permission Dialog to Request Permission
                pendingPermissionRequest = request;
                // requestPermission reports the combined outcome through mediaPermissionListener,
                // which reads the pending field set just before.
                requestPermission(WebViewActivity.this.mediaPermissionListener, deniedPermissions.toArray(new String[0]));
            }
        }

        @Override
        public void onPermissionRequestCanceled(PermissionRequest request) {
            Log.d(LOG_TAG, "onPermissionRequestCanceled: " + Arrays.toString(request.getResources()));
            // Dropping the reference keeps mediaPermissionListener from acting on a request the
            // page has withdrawn.
            pendingPermissionRequest = null;
        }

        @Override
        public void onProgressChanged(WebView view, int progress) {
            // The bar reappears when a new load reports less than 100 and is hidden at 100;
            // onPageFinished also hides it.
            if (progress < 100 && progressBar.getVisibility() == ProgressBar.GONE) {
                progressBar.setVisibility(ProgressBar.VISIBLE);
            }
            if (AppController.debugLogging) Log.d("WEBVIEWLOG", "onProgressChanged: progress: " + progress + " - " + view.getTitle());
            // The title and host subtitle are refreshed on every progress tick, so the toolbar
            // follows redirects before the page finishes.
            if (view.getTitle() != null && !view.getTitle().isEmpty()) toolbar.setTitle(view.getTitle());
            if (view.getUrl() != null && !view.getUrl().isEmpty()) {
                if (Uri.parse(view.getUrl()).getHost() != null) {
                    try {
                        toolbar.setSubtitle(Uri.parse(view.getUrl()).getHost().toLowerCase());
                    } catch (Exception e) {
                    }
                }
            }
            progressBar.setProgress(progress);
            if (progress == 100) {
                progressBar.setVisibility(ProgressBar.GONE);
            }
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // Only one fullscreen view is kept at a time: a second request closes the current one
            // and declines the new one at once through its own callback.
            if (customView != null) {
                onHideCustomView();
                callback.onCustomViewHidden();
                return;
            }
            customView = view;
            customViewCallback = callback;
            ((ViewGroup) getWindow().getDecorView()).addView(customView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Locks to landscape, with either side following the sensor, while fullscreen;
            // onHideCustomView restores the user's orientation.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        /**
         * Answers any earlier request with null first, because only one callback is tracked.
         * Builds a chooser for files of any type, plus a camera capture when a camera app exists
         * and the temporary file was created. Returning true tells the WebView the request was
         * taken; onActivityResult delivers the answer.
         */
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
            if (WebViewActivity.this.filePathCallback != null) {
                WebViewActivity.this.filePathCallback.onReceiveValue(null);
            }
            WebViewActivity.this.filePathCallback = filePathCallback;

            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // Ensure that there is a camera activity to handle the intent
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                // Create the File where the photo should go
                File photoFile = null;
                try {
                    photoFile = createImageFile(WebViewActivity.this);
                } catch (IOException ex) {
                    // Error occurred while creating the File
                    if (AppController.debugLogging) Log.e(LOG_TAG, "Image file creation failed", ex);
                }

                // Continue only if the File was successfully created
                if (photoFile != null) {
                    // Stored as a file: URI for onActivityResult, while the camera app receives a
                    // content URI from FileProvider, because file: URIs cannot be passed to other
                    // apps on recent Android versions. The authority must match a FileProvider
                    // declared for the app.
                    photoPath = "file:" + photoFile.getAbsolutePath();
                    takePictureIntent.putExtra("PhotoPath", photoPath);
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(WebViewActivity.this, "tv.ip.conectaai.fileprovider", photoFile));
                    // Gives the receiving camera app read access to the content URI.
                    takePictureIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } else {
                    // Without an output file the camera option is dropped entirely.
                    takePictureIntent = null;
                }
            }

            Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
            contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
            contentSelectionIntent.setType("*/*");

            Intent[] intentArray;
            if (takePictureIntent != null) {
                intentArray = new Intent[]{takePictureIntent};
            } else {
                intentArray = new Intent[0];
            }

            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
            chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
            chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
            // EXTRA_INITIAL_INTENTS places the camera intent beside the document picker; the array
            // is empty when there is no camera option.
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

            startActivityForResult(chooserIntent, FILECHOOSER_RESULTCODE);
            return true;
        }
    }

    /**
     * Routes navigation decisions to handleUrl, copies finished pages into the toolbar, forwards
     * load errors to onPageError, and shows a dialog for certificate errors.
     */
    public class WebClient extends WebViewClient {

        @Override
        @SuppressLint({"AddJavascriptInterface"})
        public void onPageFinished(WebView view, final String url) {
            if (AppController.debugLogging) {
                Log.d("WEBVIEWLOG", "onPageFinished: " + view.getTitle());
                Log.d("MyApplication", "onPageFinished: " + url);
            }
            toolbar.setTitle(view.getTitle());
            if (url != null && !url.isEmpty()) {
                if (Uri.parse(url) != null) {
                    if (Uri.parse(url).getHost() != null) {
                        toolbar.setSubtitle(Uri.parse(url).getHost().toLowerCase());
                    }
                }
            }
            progressBar.setVisibility(ProgressBar.GONE);
            // This runs after every finished load, so history is cleared whenever the starting URL
            // is reached again.
            clearHistoryOnMainPage(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            if (AppController.debugLogging) Log.d("MyApplication", "onReceivedError: " + failingUrl);
            // Forwards to the onPageError hook, which does nothing unless it is overridden.
            onPageError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            try {
                // getData can be null for some error responses; the resulting exception is
                // swallowed, so logging never interrupts the page.
                if (AppController.debugLogging) Log.d("MyApplication", "onReceivedHttpError: " + errorResponse.getData().toString());
            } catch (Exception e) {
            }
        }

        /**
         * Both buttons call handler.cancel(), so a page with a certificate error never loads; the
         * dialog only explains the primary error.
         */
        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(WebViewActivity.this);
            String description;
            // getPrimaryError returns the most severe error; codes without a case here get the
            // generic text.
            switch (error.getPrimaryError()) {
                case SslError.SSL_NOTYETVALID:
                    description = "Certificate is not yet valid.";
                    break;
                case SslError.SSL_EXPIRED:
                    description = "Certificate has expired.";
                    break;
                case SslError.SSL_IDMISMATCH:
                    description = "Certificate ID is mismatched.";
                    break;
                case SslError.SSL_UNTRUSTED:
                    description = "Certificate is untrusted.";
                    break;
                default:
                    description = "Certificate error.";
            }
            final String message = description;

            builder.setTitle("SSL Certificate Error");
            builder.setMessage(message);
            final DialogInterface.OnClickListener okClick = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    handler.cancel();
                }
            };
            builder.setPositiveButton("OK", okClick);
            final DialogInterface.OnClickListener cancelClick = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    handler.cancel();
                }
            };
            builder.setNegativeButton("Cancel", cancelClick);

            if (isActivityClosing()) return;
            builder.create().show();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (AppController.debugLogging) Log.d("MyApplication", "shouldOverrideUrlLoading: " + url);
            // Uses the String overload; the load stays in this WebView only when handleUrl returns
            // false.
            return handleUrl(view, url);
        }
    }

    // Call back for Download (check permission, then download)
    public PermissionListener downloadPermissionListener = new PermissionListener() {
        // Runs after requestPermission grants storage access. The filename starts as the URL's
        // last path segment and is replaced by the Content-Disposition filename when present. For
        // example, attachment; filename="report.pdf"; size=10 splits to report.pdf"; size=10, is
        // cut at ;, and loses its quotes to give report.pdf. File.getName then keeps only the last
        // path component.
        @Override
        public void onPermissionGranted() {
            if (pendingDownloadUrl != null && pendingContentDisposition != null) {
                if (isFinishing()) return;
                Uri source = Uri.parse(pendingDownloadUrl);

                String filename = source.getLastPathSegment();
                if (AppController.debugLogging) Log.d("WEBVIEWLOG", "downloadFile: " + "filename(1): " + filename);
                try {
                    Log.d("WEBVIEWLOG", "downloadFile: " + "contentDisposition: " + pendingContentDisposition);
                    String[] tokens = pendingContentDisposition.split("filename=");
                    if (tokens.length > 1) {
                        filename = new File(tokens[1].split(";")[0].replace("filename=", "").replace("\"", "").trim()).getName();
                    }
                    if (AppController.debugLogging) Log.d("WEBVIEWLOG", "downloadFile: " + "filename(2): " + filename);
                } catch (Exception e) {
                    if (AppController.debugLogging) Log.e("WEBVIEWLOG", "downloadFile", e);
                }

                DownloadManager.Request request = new DownloadManager.Request(source);
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                // The file is saved in the public Downloads directory, and DownloadManager shows a
                // notification while it runs and after it completes.
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);

                DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                downloadManager.enqueue(request);

                Toast.makeText(WebViewActivity.this, getString(R.string.downloading_file) + " " + filename, Toast.LENGTH_LONG).show();
                // Both fields are cleared after enqueueing, so a later grant cannot start the same
                // download again.
                pendingDownloadUrl = null;
                pendingContentDisposition = null;
                return;
            }
        }

        @Override
        public void onPermissionDenied(ArrayList<String> deniedPermissions) {
            // A refusal drops the pending download, and the page is not told.
            pendingDownloadUrl = null;
            pendingContentDisposition = null;
        }
    };

    /**
     * Finishes the web request parked by handlePermissionRequest. It grants every requested
     * resource once all runtime permissions arrive, and otherwise denies the whole request.
     * Exceptions from grant or deny are ignored, and the field is cleared either way.
     */
    public PermissionListener mediaPermissionListener = new PermissionListener() {
        @Override
        public void onPermissionGranted() {
            if (pendingPermissionRequest != null) {
                try {
                    pendingPermissionRequest.grant(pendingPermissionRequest.getResources());
                } catch (Exception e) {
                }
            }
            pendingPermissionRequest = null;
        }

        @Override
        public void onPermissionDenied(ArrayList<String> deniedPermissions) {
            if (pendingPermissionRequest != null) {
                try {
                    pendingPermissionRequest.deny();
                } catch (Exception e) {
                }
            }
            pendingPermissionRequest = null;
        }
    };
}

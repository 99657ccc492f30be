/*
 * Hosts a WebView inside a fragment and adds navigation controls, pull-to-refresh, a full-screen
 * mode with an auto-hiding overlay, file upload, downloads, page media permissions and a host
 * allow-list. Every navigation passes from WebViewClientImpl into onMyshouldOverrideUrlLoading,
 * which checks canOpen against allowedHosts, offers other URLs to outside apps, rewrites one kind
 * of sign-in URL and swaps user agents. CustomChromeClient drives progress bars, full-screen
 * video, permission prompts and the file chooser. Lifecycle order matters: onAttach stores the
 * weak context, onCreate reads url/shared/toolbar and builds the allow-list, onCreateView binds
 * the views, and onResume runs initWebView once. With sharedWebView set, onPause parks the WebView
 * in AppController and onResume reattaches it, so page state survives across fragment instances.
 */
package app.call.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.appbar.AppBarLayout;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;

import app.core.client.activity.HostCallbacks;
import app.controller.AppController;
import app.shared.core.ui.BaseActivity;
import app.util.Logger;
import app.util.ServerEvent;
import app.util.StorageUtil;
import tv.ip.conectaai.R;
import tv.ip.my.activities.MyMainActivity;
import tv.ip.my.activities.PermissionActivity;
import tv.ip.my.util.AppWebView;
import tv.ip.my.util.CustomImageButton;
import tv.ip.permission.Permission;
import tv.ip.permission.PermissionListener;

/**
 * The overridden methods with no platform counterpart come from the three implemented interfaces;
 * onAttach registers this instance on the activity so that the activity can forward back presses,
 * refresh requests and off-screen touches here.
 */
public class WebViewFragment extends Fragment implements MyMainActivity.MainActivityCallbacks, HostCallbacks.HostActivityCallbacks, AppWebView.WebViewListener {
    public static final int NO_REQUEST_CODE = 0;
    /**
     * Built in onCreate from the settings white list; an entry matches a host case-insensitively
     * or, when it starts with "*", as a suffix. It is null before onCreate, and canOpen refuses
     * every URL until then.
     */
    public Set<String> allowedHosts;
    public AppBarLayout appBar;
    /**
     * Callback from the most recent onShowFileChooser. It gets its answer in onActivityResult, or
     * null when a newer chooser replaces it, and is reset to null after it is answered.
     */
    public ValueCallback<Uri[]> filePathCallback;
    public CustomChromeClient chromeClient;
    public CustomImageButton navBackButton;
    public CustomImageButton navForwardButton;
    public CustomImageButton navFullScreenButton;
    public CustomImageButton navHomeButton;
    public CustomImageButton navReloadButton;
    public View overlay;
    public CustomImageButton overlayBackButton;
    public CustomImageButton overlayForwardButton;
    public CustomImageButton overlayFullScreenButton;
    public CustomImageButton overlayHomeButton;
    public ProgressBar overlayProgressIcon;
    public CustomImageButton overlayReloadButton;
    public ProgressBar progressBar;
    public ViewGroup progressRoot;
    public Button reloadButton;
    public View reloadView;
    public SwipeRefreshLayout swipeRefresh;
    public AppWebView webView;
    public ViewGroup webViewParent;
    public WebSettings webSettings;
    public View customView;
    /**
     * Main-looper handler used for the overlay auto-hide timer, so the posted Runnable touches
     * views on the UI thread.
     */
    public Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Page media request waiting for the runtime permission dialog; mediaPermissionListener grants
     * or denies it and then clears it. Only one is kept, so a second request arriving before the
     * answer replaces the first.
     */
    public PermissionRequest pendingPermissionRequest;
    /**
     * Weak reference to the attached context, replaced in onAttach; almost every method checks
     * that get() is non-null and does nothing when it has been cleared.
     */
    public WeakReference<Context> contextRef;
    /**
     * "file:" URI of the temp image handed to the camera; onActivityResult uses it when the result
     * intent carries no data string.
     */
    public String cameraPhotoPath;
    /**
     * Last URL loaded or let through navigation, written by loadPage and shouldOverrideUrlLoading
     * and saved in onSaveInstanceState; mainUrl below is the home page used by the home buttons
     * and by clearHistoryIfSameUrl.
     */
    public String currentUrl;
    /**
     * The user agent as read back after initWebView sets its mobile string;
     * onMyshouldOverrideUrlLoading restores it when leaving a page that needed the desktop agent.
     */
    public String defaultUserAgent;
    public String mainUrl;
    /**
     * Download URL and content disposition held between onDownloadStart and the storage permission
     * answer in downloadPermissionListener.
     */
    public String pendingDownloadUrl;
    public String pendingContentDisposition;
    /**
     * Activity orientation saved when a custom view is shown and restored when it is hidden.
     */
    public int customViewOrientation;
    /**
     * Orientation saved in onResume before switching to the user orientation, restored in onPause.
     */
    public int originalOrientation;
    /**
     * True between the two full-screen buttons; while true, allowed navigations, back presses and
     * enableRefresh show the overlay instead of expanding the app bar.
     */
    public boolean fullScreen;
    /**
     * Guards initWebView so that settings, clients and the first load are applied once per
     * fragment instance.
     */
    public boolean initialized;
    /**
     * Set at the end of onCreate; canOpen returns false for every URL while it is false.
     */
    public boolean ready;
    /**
     * When true, the WebView is handed to AppController.instance.sharedWebView on pause and taken
     * back on resume instead of being rebuilt.
     */
    public boolean sharedWebView;
    /**
     * Controls whether the app bar is shown; when shown, enableRefresh keeps pull-to-refresh
     * disabled.
     */
    public boolean showToolbar;

    /**
     * Finishes a download once storage permission is answered: a denial drops the pending values,
     * a grant enqueues the file with DownloadManager and shows a toast.
     */
    public PermissionListener downloadPermissionListener = new PermissionListener() {
        @Override
        public void onPermissionDenied(ArrayList<String> deniedPermissions) {
            WebViewFragment.this.pendingDownloadUrl = null;
            WebViewFragment.this.pendingContentDisposition = null;
        }

        @Override
        public void onPermissionGranted() {
            String url = WebViewFragment.this.pendingDownloadUrl;
            if (url != null) {
                String contentDisposition = WebViewFragment.this.pendingContentDisposition;
                if (contentDisposition != null) {
                    if (WebViewFragment.this.contextRef != null && WebViewFragment.this.contextRef.get() != null) {
                        Context context = WebViewFragment.this.contextRef.get();
                        Uri uri = Uri.parse(url);
                        String fileName = uri.getLastPathSegment();
                        if (AppController.debugLogging) {
                            Log.d("WEBVIEWLOG", "downloadFile: filename(1): " + fileName);
                        }
                        try {
                            Log.d("WEBVIEWLOG", "downloadFile: contentDisposition: " + contentDisposition);
                            // A content disposition overrides the path name. For attachment;
                            // filename="r.pdf"; size=3 the text after "filename=" is cut at the
                            // first ";", quotes are removed and the result trimmed, giving r.pdf;
                            // any parse failure keeps the path name.
                            String[] parts = contentDisposition.split("filename=");
                            if (parts.length > 1) {
                                // Wrapping in File and calling getName keeps only the last path
                                // component, so "dir/r.pdf" is saved as "r.pdf" inside the
                                // Downloads folder.
                                fileName = new File(parts[1].split(";")[0].replace("filename=", "").replace("\"", "").trim()).getName();
                            }
                            if (AppController.debugLogging) {
                                Log.d("WEBVIEWLOG", "downloadFile: filename(2): " + fileName);
                            }
                        } catch (Exception e2) {
                            if (AppController.debugLogging) {
                                Log.e("WEBVIEWLOG", "downloadFile", e2);
                            }
                        }
                        // The request shows a notification during and after the download and
                        // writes to the public Downloads directory under the chosen file name.
                        DownloadManager.Request request = new DownloadManager.Request(uri);
                        request.allowScanningByMediaScanner();
                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
                        ((DownloadManager) context.getSystemService("download")).enqueue(request);
                        Toast.makeText(context, context.getString(R.string.downloading_file).concat(" ").concat(fileName), Toast.LENGTH_LONG).show();
                        // The pending values are cleared only after a download is enqueued;
                        // without a context or content disposition they remain until the next
                        // onDownloadStart overwrites them.
                        WebViewFragment.this.pendingDownloadUrl = null;
                        WebViewFragment.this.pendingContentDisposition = null;
                    }
                }
            }
        }
    };

    /**
     * Answers the stored page request once the runtime dialog returns. A grant passes every
     * resource the page originally asked for; errors from grant or deny are ignored, and the field
     * is cleared in both cases.
     */
    public PermissionListener mediaPermissionListener = new PermissionListener() {
        @Override
        public void onPermissionDenied(ArrayList<String> deniedPermissions) {
            PermissionRequest request = WebViewFragment.this.pendingPermissionRequest;
            if (request != null) {
                try {
                    request.deny();
                } catch (Exception unused) {
                }
            }
            WebViewFragment.this.pendingPermissionRequest = null;
        }

        @Override
        public void onPermissionGranted() {
            PermissionRequest request = WebViewFragment.this.pendingPermissionRequest;
            if (request != null) {
                try {
                    request.grant(request.getResources());
                } catch (Exception unused) {
                }
            }
            WebViewFragment.this.pendingPermissionRequest = null;
        }
    };

    /**
     * Posted by showOverlay with a 3000 ms delay; removing itself drops any copy that might still
     * be queued.
     */
    public Runnable hideOverlayRunnable = new Runnable() {
        @Override
        public void run() {
            WebViewFragment.this.overlay.setVisibility(View.GONE);
            WebViewFragment.this.handler.removeCallbacks(WebViewFragment.this.hideOverlayRunnable);
        }
    };

    /**
     * Sends navigation decisions to onMyshouldOverrideUrlLoading and keeps the progress bars,
     * navigation buttons and error view in step with page loads.
     */
    public class WebViewClientImpl extends WebViewClient {
        public WebViewClientImpl() {
        }

        @Override // android.webkit.WebViewClient
        public void onReceivedHttpError(WebView webView, WebResourceRequest webResourceRequest, WebResourceResponse webResourceResponse) {
            super.onReceivedHttpError(webView, webResourceRequest, webResourceResponse);
            // The response data may be null, so the logging is wrapped and any exception from it
            // is ignored.
            try {
                if (AppController.debugLogging) {
                    Log.e("WEBVIEWLOG", "onReceivedHttpError: " + webResourceResponse.getData().toString());
                }
            } catch (Exception unused) {
            }
        }

        @Override // android.webkit.WebViewClient
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            if (AppController.debugLogging) {
                Log.d("WEBVIEWLOG", "shouldOverrideUrlLoading: " + url);
            }
            // A true result stops the WebView from loading the URL itself; the fragment has either
            // loaded something else or shown the outside-app dialog.
            boolean onMyshouldOverrideUrlLoading = WebViewFragment.this.onMyshouldOverrideUrlLoading(webView, url);
            if (AppController.debugLogging) {
                Log.d("WEBVIEWLOG", "shouldOverrideUrlLoading: " + onMyshouldOverrideUrlLoading + " - " + url);
            }
            // Only navigations the WebView will perform update currentUrl and reveal the controls:
            // the overlay in full screen, the expanded app bar otherwise.
            if (!onMyshouldOverrideUrlLoading) {
                WebViewFragment.this.currentUrl = url;
                if (WebViewFragment.this.fullScreen) {
                    WebViewFragment.this.showOverlay();
                } else {
                    WebViewFragment.this.appBar.setExpanded(true, true);
                }
            }
            return onMyshouldOverrideUrlLoading;
        }

        @Override // android.webkit.WebViewClient
        @SuppressLint("AddJavascriptInterface")
        public void onPageFinished(WebView webView, String url) {
            super.onPageFinished(webView, url);
            if (AppController.debugLogging) {
                Log.d("WEBVIEWLOG", "onPageFinished: " + webView.getTitle());
            }
            if (AppController.debugLogging) {
                Log.d("WEBVIEWLOG", "onPageFinished: " + url);
            }
            WebViewFragment.this.progressBar.setVisibility(View.GONE);
            WebViewFragment.this.overlayProgressIcon.setVisibility(View.GONE);
            WebViewFragment.this.clearHistoryIfSameUrl(url);
            WebViewFragment.this.webView.setLoading(false);
            // The buttons are updated after clearHistoryIfSameUrl, so they reflect the history
            // that remains.
            WebViewFragment.this.navBackButton.setEnabled(WebViewFragment.this.webView.canGoBack());
            WebViewFragment.this.navForwardButton.setEnabled(WebViewFragment.this.webView.canGoForward());
            WebViewFragment.this.overlayBackButton.setEnabled(WebViewFragment.this.webView.canGoBack());
            WebViewFragment.this.overlayForwardButton.setEnabled(WebViewFragment.this.webView.canGoForward());
        }

        @Override // android.webkit.WebViewClient
        public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
            super.onPageStarted(webView, url, bitmap);
            if (AppController.debugLogging) {
                Log.d("WEBVIEWLOG", "onPageStarted: " + url);
            }
        }

        @Override // android.webkit.WebViewClient
        public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            if (AppController.debugLogging) {
                Log.e("WEBVIEWLOG", "onReceivedError: " + failingUrl + " - errorCode: " + errorCode);
            }
            // showPageError marks the AppWebView as failed; refreshView and initWebView later read
            // that flag to decide whether to reload.
            WebViewFragment.this.showPageError();
        }

        @Override // android.webkit.WebViewClient
        public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
            // The dialog needs a context, so it is built only while the weak reference still holds
            // one.
            if (WebViewFragment.this.contextRef != null && WebViewFragment.this.contextRef.get() != null) {
                Context context = WebViewFragment.this.contextRef.get();
                try {
                    if (AppController.debugLogging) {
                        Log.e("WEBVIEWLOG", "onReceivedSslError: " + sslError.toString());
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
                if (context == null) {
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                String message = "Certificate error.";
                // Maps the primary error to a message; any other code, or an exception while
                // reading it, leaves the generic "Certificate error." text.
                try {
                    int primaryError = sslError.getPrimaryError();
                    if (primaryError != SslError.SSL_NOTYETVALID) {
                        if (primaryError != SslError.SSL_EXPIRED) {
                            if (primaryError != SslError.SSL_IDMISMATCH) {
                                if (primaryError == SslError.SSL_UNTRUSTED) {
                                    message = "Certificate is untrusted.";
                                }
                            } else {
                                message = "Certificate ID is mismatched.";
                            }
                        } else {
                            message = "Certificate has expired.";
                        }
                    } else {
                        message = "Certificate is not yet valid.";
                    }
                } catch (Exception unused2) {
                }
                builder.setTitle("SSL Certificate Error");
                builder.setMessage(message);
                builder.setPositiveButton("OK", new CancelClickListener(sslErrorHandler));
                builder.setNegativeButton("Cancel", new CancelClickListener(sslErrorHandler));
                try {
                    builder.create().show();
                } catch (Exception unused3) {
                }
            }
        }
    }

    /**
     * Handles browser-level events for the WebView: load progress, console logging, showing and
     * hiding full-screen custom views, page permission requests and the file chooser.
     */
    public class CustomChromeClient extends WebChromeClient {
        /**
         * Set by onShowCustomView and answered and cleared by onHideCustomView.
         */
        public WebChromeClient.CustomViewCallback customViewCallback;

        private CustomChromeClient() {
        }

        @Override // android.webkit.WebChromeClient
        public Bitmap getDefaultVideoPoster() {
            // Without a context there is no resources object to decode from, so null is returned.
            if (WebViewFragment.this.contextRef == null || WebViewFragment.this.contextRef.get() == null) {
                return null;
            }
            Context context2 = WebViewFragment.this.contextRef.get();
            if (AppController.debugLogging) {
                Log.d("WEBVIEWLOG", "getDefaultVideoPoster()");
            }
            try {
                // Decodes the launcher foreground image as the poster; if decoding throws, the
                // superclass default is used instead.
                return BitmapFactory.decodeResource(context2.getResources(), R.mipmap.ic_launcher_foreground);
            } catch (Exception e2) {
                e2.printStackTrace();
                return super.getDefaultVideoPoster();
            }
        }

        @Override // android.webkit.WebChromeClient
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            String str = consoleMessage.message() + " -- From line " + consoleMessage.lineNumber() + " of " + consoleMessage.sourceId();
            if (AppController.debugLogging) {
                Log.d("WEBVIEWLOG", str);
            }
            // Returning true marks the message as handled, so the WebView does not report it again
            // itself.
            return true;
        }

        @Override // android.webkit.WebChromeClient
        public void onHideCustomView() {
            // Does nothing once the activity is gone or finishing; otherwise it removes the view
            // from the decor view, tells the WebView it is hidden, restores system UI and puts
            // back the orientation saved in onShowCustomView.
            if (WebViewFragment.this.getActivity() != null && !WebViewFragment.this.getActivity().isFinishing()) {
                if (AppController.debugLogging) {
                    Log.d("WEBVIEWLOG", "onHideCustomView()- orientation: " + WebViewFragment.this.customViewOrientation);
                }
                ((ViewGroup) WebViewFragment.this.getActivity().getWindow().getDecorView()).removeView(WebViewFragment.this.customView);
                WebViewFragment.this.customView = null;
                this.customViewCallback.onCustomViewHidden();
                this.customViewCallback = null;
                // Throws a NullPointerException if settings is null, before system UI or
                // orientation are restored.
                Objects.requireNonNull(AppController.instance.settings);
                WebViewFragment.this.showSystemUi();
                WebViewFragment.this.getActivity().setRequestedOrientation(WebViewFragment.this.customViewOrientation);
            }
        }

        @Override // android.webkit.WebChromeClient
        public void onPermissionRequest(PermissionRequest request) {
            if (request == null) {
                return;
            }
            // A request for no resources is ignored and left unanswered.
            if (request.getResources().length == 0) {
                return;
            }
            if (!WebViewFragment.this.canOpen(String.valueOf(request.getOrigin()))) {
                Log.d("WEBVIEWLOG", "onPermissionRequest denied for origin: " + request.getOrigin());
                try {
                    request.deny();
                } catch (Exception unused) {
                }
                return;
            }
            Log.d("WEBVIEWLOG", "onPermissionRequest: " + request.getOrigin());
            Log.d("WEBVIEWLOG", "onPermissionRequest: " + Arrays.toString(request.getResources()));
            ArrayList arrayList = new ArrayList();
            // Each capture resource maps to the runtime permission it needs, and only permissions
            // the app lacks are collected; other resource types add nothing and are granted along
            // with the rest.
            for (String resource : request.getResources()) {
                switch (resource) {
                    case PermissionRequest.RESOURCE_AUDIO_CAPTURE:
                        if (!Permission.hasPermission(WebViewFragment.this.getContext(), "android.permission.RECORD_AUDIO")) {
                            arrayList.add("android.permission.RECORD_AUDIO");
                        }
                        break;
                    case PermissionRequest.RESOURCE_VIDEO_CAPTURE:
                        if (!Permission.hasPermission(WebViewFragment.this.getContext(), "android.permission.CAMERA")) {
                            arrayList.add("android.permission.CAMERA");
                        }
                        break;
                }
            }
            // With all runtime permissions already held the page is granted immediately and the
            // speakerphone is switched on; failure to get or set the audio manager is ignored.
            if (arrayList.isEmpty()) {
                request.grant(request.getResources());
                try {
                    ((AudioManager) WebViewFragment.this.getContext().getSystemService("audio")).setSpeakerphoneOn(true);
                } catch (Exception unused) {
                }
            } else {
                // Otherwise the request waits in pendingPermissionRequest until
                // mediaPermissionListener hears the dialog result.
                WebViewFragment.this.pendingPermissionRequest = request;
                WebViewFragment.this.requestPermissions(WebViewFragment.this.mediaPermissionListener, (String[]) arrayList.toArray(new String[0]));
            }
        }

        @Override // android.webkit.WebChromeClient
        public void onPermissionRequestCanceled(PermissionRequest request) {
            Log.d("WEBVIEWLOG", "onPermissionRequestCanceled: " + Arrays.toString(request.getResources()));
            // A cancelled request is dropped so a late permission answer does not grant or deny
            // it.
            WebViewFragment.this.pendingPermissionRequest = null;
        }

        @Override // android.webkit.WebChromeClient
        public void onProgressChanged(WebView webView, int newProgress) {
            // Values below 100 make both progress indicators visible; at 100 they are hidden and
            // loading is cleared, so 40 shows the bars at 40 and 100 hides them.
            if (newProgress < 100) {
                if (WebViewFragment.this.progressBar.getVisibility() == View.GONE) {
                    WebViewFragment.this.progressBar.setVisibility(View.VISIBLE);
                }
                if (WebViewFragment.this.overlayProgressIcon.getVisibility() == View.GONE) {
                    WebViewFragment.this.overlayProgressIcon.setVisibility(View.VISIBLE);
                }
            }
            if (AppController.debugLogging) {
                Log.d("WEBVIEWLOG", "onProgressChanged: progress: " + newProgress + " - " + webView.getTitle());
            }
            // The progress is also stored on the AppWebView so a reattached shared view can
            // restore the bar in initWebView.
            WebViewFragment.this.webView.setLoadProgress(newProgress);
            WebViewFragment.this.progressBar.setProgress(newProgress);
            WebViewFragment.this.webView.setLoading(true);
            if (newProgress == 100) {
                WebViewFragment.this.progressBar.setVisibility(View.GONE);
                WebViewFragment.this.overlayProgressIcon.setVisibility(View.GONE);
                WebViewFragment.this.webView.setLoading(false);
            }
        }

        @Override // android.webkit.WebChromeClient
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
            if (WebViewFragment.this.getActivity() != null && !WebViewFragment.this.getActivity().isFinishing()) {
                // If a custom view is already showing, that one is hidden and the new callback is
                // told its view is hidden, so the new view is never shown.
                if (WebViewFragment.this.customView != null) {
                    onHideCustomView();
                    callback.onCustomViewHidden();
                    return;
                }
                WebViewFragment.this.customView = view;
                this.customViewCallback = callback;
                ((ViewGroup) WebViewFragment.this.getActivity().getWindow().getDecorView()).addView(WebViewFragment.this.customView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                if (AppController.debugLogging) {
                    Log.d("WEBVIEWLOG", "onShowCustomView()- orientation: " + WebViewFragment.this.customViewOrientation);
                }
                Objects.requireNonNull(AppController.instance.settings);
                WebViewFragment.this.hideSystemUi();
                if (WebViewFragment.this.getActivity() != null && !WebViewFragment.this.getActivity().isFinishing()) {
                    // The current orientation is saved before forcing sensor landscape;
                    // onHideCustomView restores it.
                    WebViewFragment.this.customViewOrientation = WebViewFragment.this.getActivity().getRequestedOrientation();
                    WebViewFragment.this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                }
            }
        }

        @Override // android.webkit.WebChromeClient
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> valueCallback, FileChooserParams fileChooserParams) {
            if (WebViewFragment.this.getActivity() != null && !WebViewFragment.this.getActivity().isFinishing()) {
                // An earlier chooser that was never answered receives null before the new callback
                // replaces it.
                if (WebViewFragment.this.filePathCallback != null) {
                    WebViewFragment.this.filePathCallback.onReceiveValue(null);
                }
                WebViewFragment.this.filePathCallback = valueCallback;
                // A camera capture is offered only when some app handles it and the temp file was
                // created; the photo is written through a FileProvider content URI with read
                // permission granted.
                Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
                if (intent.resolveActivity(WebViewFragment.this.getActivity().getPackageManager()) != null) {
                    File file = null;
                    try {
                        file = WebViewFragment.createImageFile(WebViewFragment.this);
                    } catch (IOException e2) {
                        if (AppController.debugLogging) {
                            Log.e("WEBVIEWLOG", "Image file creation failed", e2);
                        }
                    }
                    if (file != null) {
                        WebViewFragment.this.cameraPhotoPath = "file:" + file.getAbsolutePath();
                        intent.putExtra("PhotoPath", WebViewFragment.this.cameraPhotoPath);
                        intent.putExtra("output", FileProvider.getUriForFile(WebViewFragment.this.getContext(), "tv.ip.conectaai.fileprovider", file));
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } else {
                        intent = null;
                    }
                }
                // The main chooser offers any openable file type, with the camera intent as an
                // extra initial choice; the result comes back to onActivityResult under request
                // code 555.
                Intent addCategory = new Intent("android.intent.action.GET_CONTENT");
                addCategory.addCategory("android.intent.category.OPENABLE");
                addCategory.setType("*/*");
                Intent[] intentArr = intent != null ? new Intent[]{intent} : new Intent[0];
                Intent intent2 = new Intent("android.intent.action.CHOOSER");
                intent2.putExtra("android.intent.extra.INTENT", addCategory);
                intent2.putExtra("android.intent.extra.TITLE", "Select file");
                intent2.putExtra("android.intent.extra.INITIAL_INTENTS", intentArr);
                WebViewFragment.this.startActivityForResult(intent2, 555, null);
                // Returning true means the fragment now owns the callback; false is returned when
                // there is no usable activity.
                return true;
            }
            return false;
        }
    }

    /**
     * Defaults only; onCreate replaces mainUrl, sharedWebView and showToolbar from saved state or
     * arguments.
     */
    public WebViewFragment() {
        this.mainUrl = "";
        this.currentUrl = "";
        this.sharedWebView = false;
        this.showToolbar = false;
        this.fullScreen = false;
        this.ready = false;
        this.initialized = false;
        this.pendingDownloadUrl = null;
        this.pendingContentDisposition = null;
        this.pendingPermissionRequest = null;
        this.defaultUserAgent = "";
    }

    /**
     * Returns null without a context; otherwise creates an empty file named "img_" plus a
     * yyyyMMdd_HHmmss timestamp, "_", a random suffix from createTempFile and ".jpg" in the
     * StorageUtil directory, throwing IOException if it cannot be created.
     */
    public static File createImageFile(WebViewFragment webViewFragment) throws IOException {
        File file;
        if (webViewFragment.contextRef != null && webViewFragment.contextRef.get() != null) {
            Context context = webViewFragment.contextRef.get();
            file = File.createTempFile("img_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_", ".jpg", new File(StorageUtil.getDirectory(context)));
        } else {
            file = null;
        }
        return file;
    }

    /**
     * The bundle keys "url", "shared" and "toolbar" are the ones onCreate reads and
     * onSaveInstanceState writes, so the three must stay in step.
     */
    public static WebViewFragment createInstance(String url, boolean shared, boolean toolbar) {
        if (AppController.debugLogging) {
            Log.d("WEBVIEWLOG", "createInstance: url: " + url);
        }
        WebViewFragment webViewFragment = new WebViewFragment();
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putBoolean("shared", shared);
        bundle.putBoolean("toolbar", toolbar);
        webViewFragment.setArguments(bundle);
        return webViewFragment;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        try {
            Uri[] uriArr = null;
            // Only an OK result with code 555 yields URIs. A data string from a picked file wins;
            // without one the camera path is used, since the camera writes into the output file
            // given in the intent.
            if (resultCode == Activity.RESULT_OK && requestCode == 555) {
                if (this.filePathCallback == null) {
                    return;
                }
                if (intent != null && intent.getDataString() != null) {
                    String dataString = intent.getDataString();
                    if (dataString != null) {
                        uriArr = new Uri[]{Uri.parse(dataString)};
                    }
                } else {
                    String str = this.cameraPhotoPath;
                    if (str != null) {
                        uriArr = new Uri[]{Uri.parse(str)};
                    }
                }
            }
            // In every other case the callback receives null, which ends the page's pending
            // chooser; exceptions are printed and swallowed.
            this.filePathCallback.onReceiveValue(uriArr);
            this.filePathCallback = null;
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (AppController.debugLogging) {
            Log.d("WEBVIEWLOG", "onAttach()");
        }
        // Any earlier weak reference is cleared and replaced by one to the new context.
        if (this.contextRef != null && this.contextRef.get() != null) {
            this.contextRef.clear();
        }
        this.contextRef = null;
        this.contextRef = new WeakReference<>(context);
        // Registers this fragment on the activity so it receives forwarded events; an activity of
        // another type throws ClassCastException, which is printed and ignored.
        try {
            ((MyMainActivity) context).mainActivityCallbacks = this;
        } catch (ClassCastException e2) {
            e2.printStackTrace();
        }
        try {
            ((HostCallbacks) context).hostActivityCallbacks = this;
        } catch (ClassCastException e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Clears the back history when url names the same page as mainUrl once the scheme is ignored;
     * exceptions, such as a null url, are swallowed.
     */
    public void clearHistoryIfSameUrl(String url) {
        try {
            if (url.replaceAll("http[s]?://", "").equalsIgnoreCase(this.mainUrl.replaceAll("http[s]?://", ""))) {
                this.webView.clearHistory();
            }
        } catch (Exception unused) {
        }
    }

    @Override
    public void disableRefresh() {
        Logger.debug("WEBVIEWLOG", "disableRefresh");
        this.swipeRefresh.setEnabled(false);
    }

    @Override
    public void dispatchOffScreenTouch() {
        // Posted to the main looper so the events are dispatched on the UI thread whichever thread
        // calls this.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                try {
                    if (AppController.debugLogging) {
                        Log.d("WEBVIEWLOG", "dispatchOffScreenTouchEvent()");
                    }
                    // A down event at x = -100000 and an up event at y = -100000 both lie far
                    // outside the view; they share the same times and are recycled after dispatch.
                    MotionEvent obtain = MotionEvent.obtain(0L, 1L, MotionEvent.ACTION_DOWN, -100000.0f, 0.0f, 0);
                    MotionEvent obtain2 = MotionEvent.obtain(0L, 1L, MotionEvent.ACTION_UP, 0.0f, -100000.0f, 0);
                    WebViewFragment.this.webView.dispatchTouchEvent(obtain);
                    WebViewFragment.this.webView.dispatchTouchEvent(obtain2);
                    obtain2.recycle();
                    obtain.recycle();
                } catch (Exception e2) {
                    Logger.error("WEBVIEWLOG", "dispatchOffScreenTouchEvent()", e2);
                }
            }
        });
    }

    @Override
    public void enableRefresh() {
        Logger.debug("WEBVIEWLOG", "enableRefresh");
        // In full screen the overlay is shown again; pull-to-refresh is turned on only when the
        // toolbar is hidden.
        if (this.fullScreen) {
            showOverlay();
        }
        if (this.showToolbar) {
            Logger.debug("WEBVIEWLOG", "disableRefresh");
            this.swipeRefresh.setEnabled(false);
        } else {
            this.swipeRefresh.setEnabled(true);
        }
    }

    /**
     * Returns true only after onCreate has run and the URL host matches an allow-list entry; a URL
     * with no host, such as "about:blank", returns false.
     */
    public boolean canOpen(String url) {
        // Throws a NullPointerException outside the try block if the settings object is missing.
        Objects.requireNonNull(AppController.instance.settings);
        if (this.ready) {
            try {
                String host = Uri.parse(url).getHost();
                Iterator<String> iterator = this.allowedHosts.iterator();
                if (host != null) {
                    while (iterator.hasNext()) {
                        String allowedHost = iterator.next();
                        if (host.equalsIgnoreCase(allowedHost)) {
                            return true;
                        }
                        // An entry starting with "*" matches every host ending with the rest of it
                        if (allowedHost.startsWith("*") && host.endsWith(allowedHost.replace("*", ""))) {
                            return true;
                        }
                    }
                }
            } catch (Exception unused) {
            }
        }
        return false;
    }

    /**
     * Sets a fixed set of decor view system UI flags; showSystemUi undoes it by writing 0, and
     * both skip a missing or finishing activity.
     */
    public void hideSystemUi() {
        if (getActivity() != null && !getActivity().isFinishing()) {
            getActivity().getWindow().getDecorView().setSystemUiVisibility(4102);
        }
    }

    /**
     * Applies WebView settings and clients once, then either loads mainUrl or, for a reattached
     * shared view, recovers its previous state.
     */
    public final void initWebView(boolean loadMainPage) {
        if (AppController.debugLogging) {
            Log.d("WEBVIEWLOG", "init()");
        }
        if (this.initialized) {
            return;
        }
        if (AppController.debugLogging) {
            Log.d("WEBVIEWLOG", "init - NOT initlized YET");
        }
        // Cookies, including third-party cookies for this WebView, are accepted.
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        this.initialized = true;
        this.webSettings = this.webView.getSettings();
        this.webSettings.setSupportZoom(true);
        this.webSettings.setBuiltInZoomControls(true);
        this.webSettings.setDisplayZoomControls(false);
        this.webSettings.setUseWideViewPort(true);
        this.webSettings.setJavaScriptEnabled(true);
        this.webSettings.setAllowFileAccess(true);
        this.webSettings.setDomStorageEnabled(true);
        this.webSettings.setDatabaseEnabled(true);
        // Initial scale 1 together with a wide viewport and built-in zoom lets the page lay out at
        // its own width and be zoomed without on-screen controls.
        this.webView.setInitialScale(1);
        this.webView.setListener(this);

        // The template's placeholders are filled from Build: the release version, the device model
        // and the build ID.
        String ua = "Mozilla/5.0 (Linux; Android {{VERSION.RELEASE}}; {{MODEL}} Build/{{ID}}) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/59.0.3071.125 Mobile Safari/537.36";
        ua = ua.replace("{{VERSION.RELEASE}}", Build.VERSION.RELEASE);
        ua = ua.replace("{{MODEL}}", Build.MODEL);
        ua = ua.replace("{{ID}}", Build.ID);
        this.webSettings.setUserAgentString(ua);

        // Read back after setting, so later comparisons in onMyshouldOverrideUrlLoading use
        // exactly the string the WebView holds.
        this.defaultUserAgent = this.webSettings.getUserAgentString();

        Logger.debug("WEBVIEWLOG", "NEW UA: " + this.defaultUserAgent);

        this.webSettings.setMediaPlaybackRequiresUserGesture(false);
        this.webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        this.webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        this.webView.setWebViewClient(new WebViewClientImpl());
        this.chromeClient = new CustomChromeClient();
        this.webView.setWebChromeClient(this.chromeClient);
        // false is used when a shared WebView is reattached: it reloads after an error, restores
        // the progress bar for a load still under 100, and otherwise leaves the page untouched.
        if (loadMainPage) {
            loadPage(this.mainUrl);
        } else {
            if (this.webView.pageError) {
                this.webView.reload();
            } else if (this.webView.loading && this.webView.getLoadProgress() < 100) {
                this.progressBar.setProgress(this.webView.getLoadProgress());
                this.progressBar.setVisibility(View.VISIBLE);
                this.overlayProgressIcon.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Resets the error flag and hides the reload view before loading, and records url as
     * currentUrl.
     */
    public void loadPage(String url) {
        if (AppController.debugLogging) {
            Log.d("WEBVIEWLOG", "loadPage - url: " + url);
        }
        this.webView.setPageError(false);
        this.currentUrl = url;
        this.webView.loadUrl(url);
        this.webViewParent.setEnabled(false);
        this.reloadView.setVisibility(View.GONE);
    }

    /**
     * Inflates the layout, binds every control, wires the listeners and builds the thin progress
     * bar; onAttach has already run, so contextRef is normally set.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (AppController.debugLogging) {
            Log.d("WEBVIEWLOG", "onCreateView()");
        }
        View view = inflater.inflate(R.layout.fragment_web_view, container, false);
        this.webViewParent = (ViewGroup) view.findViewById(R.id.webview_parent);
        this.progressRoot = (ViewGroup) view.findViewById(R.id.progress_root);
        this.overlayProgressIcon = (ProgressBar) view.findViewById(R.id.progress_icon);
        this.webView = (AppWebView) view.findViewById(R.id.web_view);
        this.swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainer);
        this.reloadView = view.findViewById(R.id.reload_view);
        this.reloadButton = (Button) view.findViewById(R.id.reload_btn);
        this.appBar = (AppBarLayout) view.findViewById(R.id.app_bar);
        this.navBackButton = (CustomImageButton) view.findViewById(R.id.btn_nav_back);
        this.navForwardButton = (CustomImageButton) view.findViewById(R.id.btn_nav_fwd);
        this.navHomeButton = (CustomImageButton) view.findViewById(R.id.btn_nav_home);
        this.navReloadButton = (CustomImageButton) view.findViewById(R.id.btn_nav_reload);
        this.navFullScreenButton = (CustomImageButton) view.findViewById(R.id.btn_nav_full_screen);
        this.overlay = view.findViewById(R.id.overlay);
        view.findViewById(R.id.overlay_root);
        this.overlayBackButton = (CustomImageButton) view.findViewById(R.id.btn_overlay_back);
        this.overlayForwardButton = (CustomImageButton) view.findViewById(R.id.btn_overlay_fwd);
        this.overlayHomeButton = (CustomImageButton) view.findViewById(R.id.btn_overlay_home);
        this.overlayReloadButton = (CustomImageButton) view.findViewById(R.id.btn_overlay_reload);
        this.overlayFullScreenButton = (CustomImageButton) view.findViewById(R.id.btn_overlay_full_screen);
        // Pull-to-refresh reloads the page and ends the refresh spinner at once rather than
        // waiting for the load to finish.
        this.swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (AppController.debugLogging) {
                    Log.d("WEBVIEWLOG", "swipeContainer -> onRefresh");
                }
                WebViewFragment.this.webView.reload();
                WebViewFragment.this.reloadView.setVisibility(View.GONE);
                WebViewFragment.this.swipeRefresh.setRefreshing(false);
            }
        });
        this.reloadView.setVisibility(View.GONE);
        this.reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    WebViewFragment.this.webView.reload();
                    WebViewFragment.this.reloadView.setVisibility(View.GONE);
                } catch (Exception unused) {
                }
            }
        });
        this.navReloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    WebViewFragment.this.webView.reload();
                    WebViewFragment.this.reloadView.setVisibility(View.GONE);
                } catch (Exception unused) {
                }
            }
        });
        // Full screen is entered only under a BaseActivity: the activity goes full screen, the app
        // bar collapses, nested scrolling on the WebView is turned off and both fullScreen flags
        // are set.
        this.navFullScreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (WebViewFragment.this.getActivity() instanceof BaseActivity) {
                        ((BaseActivity) WebViewFragment.this.getActivity()).setFullScreen(true);
                        WebViewFragment.this.appBar.setExpanded(false);
                        WebViewFragment.this.webView.fullScreen = true;
                        WebViewFragment.this.webView.setNestedScrollingEnabled(false);
                        WebViewFragment.this.fullScreen = true;
                    }
                } catch (Exception unused) {
                }
            }
        });
        this.navBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (WebViewFragment.this.webView.canGoBack()) {
                        WebViewFragment.this.webView.goBack();
                    } else if (WebViewFragment.this.contextRef != null && WebViewFragment.this.contextRef.get() != null) {
                        Toast.makeText(WebViewFragment.this.contextRef.get(), "can't Go Back", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception unused) {
                }
            }
        });
        this.navForwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (WebViewFragment.this.webView.canGoForward()) {
                        WebViewFragment.this.webView.goForward();
                    } else if (WebViewFragment.this.contextRef != null && WebViewFragment.this.contextRef.get() != null) {
                        Toast.makeText(WebViewFragment.this.contextRef.get(), "can't Go Forward", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception unused) {
                }
            }
        });
        // Home goes through loadPage, so it also clears the error flag and hides the reload view.
        this.navHomeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    WebViewFragment.this.loadPage(WebViewFragment.this.mainUrl);
                } catch (Exception unused) {
                }
            }
        });
        this.overlayReloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    WebViewFragment.this.webView.reload();
                    WebViewFragment.this.reloadView.setVisibility(View.GONE);
                } catch (Exception unused) {
                }
            }
        });
        this.overlayBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (WebViewFragment.this.webView.canGoBack()) {
                        WebViewFragment.this.webView.goBack();
                    } else if (WebViewFragment.this.contextRef != null && WebViewFragment.this.contextRef.get() != null) {
                        Toast.makeText(WebViewFragment.this.contextRef.get(), "can't Go Back", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception unused) {
                }
            }
        });
        this.overlayForwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (WebViewFragment.this.webView.canGoForward()) {
                        WebViewFragment.this.webView.goForward();
                    } else if (WebViewFragment.this.contextRef != null && WebViewFragment.this.contextRef.get() != null) {
                        Toast.makeText(WebViewFragment.this.contextRef.get(), "can't Go Forward", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception unused) {
                }
            }
        });
        this.overlayHomeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    WebViewFragment.this.loadPage(WebViewFragment.this.mainUrl);
                } catch (Exception unused) {
                }
            }
        });
        // Leaves full screen by reversing the enter steps, hiding the overlay and cancelling its
        // pending hide; onBackPressed triggers this through performClick.
        this.overlayFullScreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (WebViewFragment.this.getActivity() instanceof BaseActivity) {
                        ((BaseActivity) WebViewFragment.this.getActivity()).setFullScreen(false);
                        WebViewFragment.this.webView.fullScreen = false;
                        WebViewFragment.this.webView.setNestedScrollingEnabled(true);
                        WebViewFragment.this.fullScreen = false;
                        WebViewFragment.this.overlay.setVisibility(View.GONE);
                        WebViewFragment.this.handler.removeCallbacks(WebViewFragment.this.hideOverlayRunnable);
                    }
                } catch (Exception unused) {
                }
            }
        });
        // The app bar is shown only when the fragment was created with the toolbar flag.
        if (this.showToolbar) {
            this.appBar.setVisibility(View.VISIBLE);
        } else {
            this.appBar.setVisibility(View.GONE);
        }
        // Downloads from allowed hosts wait for storage permission and then go through
        // downloadPermissionListener; any other URL is offered to an outside app with its MIME
        // type.
        this.webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                if (AppController.debugLogging) {
                    Log.d("WEBVIEWLOG", "onDownloadStart: " + mimeType + ", " + contentDisposition + ", " + userAgent + ", " + url);
                }
                if (WebViewFragment.this.canOpen(url)) {
                    WebViewFragment.this.pendingDownloadUrl = url;
                    WebViewFragment.this.pendingContentDisposition = contentDisposition;
                    WebViewFragment.this.requestPermissions(WebViewFragment.this.downloadPermissionListener, "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
                } else {
                    WebViewFragment.this.showOpenOutsideDialog(url, mimeType);
                }
            }
        });
        // The progress bar is created in code only when a context is available; other methods use
        // progressBar without a null check.
        if (this.contextRef != null && this.contextRef.get() != null) {
            Context context = this.contextRef.get();
            float density = context.getResources().getDisplayMetrics().density;
            this.progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
            // The bar is 2 dp high converted to pixels and truncated; at density 2.75 that is
            // (int) 5.5 = 5 px.
            this.progressBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (density * 2.0f)));
            this.progressBar.setProgress(0);
            Resources resources = context.getResources();
            Resources.Theme theme = context.getTheme();
            this.progressBar.setProgressDrawable(resources.getDrawable(R.drawable.progress_bar_webview, theme));
            this.progressBar.setY(0.0f);
            this.progressRoot.addView(this.progressBar);
        }
        return view;
    }

    /**
     * Marks the AppWebView as failed, shows the reload view and hides the overlay progress icon;
     * the error flag makes later refreshes reload.
     */
    public void showPageError() {
        this.webView.setPageError(true);
        this.reloadView.setVisibility(View.VISIBLE);
        this.overlayProgressIcon.setVisibility(View.GONE);
    }

    /**
     * Shows the runtime permission flow through PermissionActivity with the app's denied, confirm,
     * close and settings texts; without a context it does nothing and the listener is never
     * called.
     */
    public void requestPermissions(PermissionListener listener, String... permissions) {
        if (this.contextRef != null && this.contextRef.get() != null) {
            Context context = this.contextRef.get();
            new Permission(context).setPermissionListener(listener).setPermissions(permissions).setGotoSettingButton(true)
                    .setDeniedMessage(context.getResources().getString(R.string.permission_denied))
                    .setRationaleConfirmText(context.getResources().getString(R.string.permission_confirm_button_text))
                    .setDeniedCloseButtonText(context.getResources().getString(R.string.permission_close_button_text))
                    .setSettingMsgButton(context.getResources().getString(R.string.permission_setting_button_text))
                    .setActivityClass(PermissionActivity.class).check();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (AppController.debugLogging) {
            Log.d("WEBVIEWLOG", "onDetach()");
        }
    }

    /**
     * Asks whether to open url outside the app; Yes starts an ACTION_VIEW chooser, using mimeType
     * when it is non-empty.
     */
    public final void showOpenOutsideDialog(final String url, final String mimeType) {
        if (this.contextRef != null && this.contextRef.get() != null) {
            Context context = this.contextRef.get();
            if (context == null) {
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(context.getString(R.string.open_page_outside_appname, getString(R.string.app_name)));
            builder.setMessage(context.getString(R.string.open_page_outside_appname_message, getString(R.string.app_name), url));
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    dialogInterface.dismiss();
                    if (WebViewFragment.this.contextRef != null && WebViewFragment.this.contextRef.get() != null) {
                        Context context1 = WebViewFragment.this.contextRef.get();
                        Intent intent = new Intent("android.intent.action.VIEW");
                        if (mimeType != null && !mimeType.isEmpty()) {
                            intent.setDataAndType(Uri.parse(url), mimeType);
                        } else {
                            intent.setData(Uri.parse(url));
                        }
                        // NEW_TASK is set on both the intent and the chooser so they can be
                        // started from a context that is not an activity; failure to start is
                        // ignored.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            context1.startActivity(Intent.createChooser(intent, context1.getString(R.string.open_with_)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        } catch (Exception unused) {
                        }
                    }
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    dialogInterface.dismiss();
                }
            });
            try {
                builder.create().show();
            } catch (Exception unused) {
            }
        }
    }

    /**
     * Shows the overlay and restarts the 3000 ms hide timer, so two calls one second apart hide it
     * three seconds after the second call.
     */
    public void showOverlay() {
        this.overlay.setVisibility(View.VISIBLE);
        this.handler.removeCallbacks(this.hideOverlayRunnable);
        this.handler.postDelayed(this.hideOverlayRunnable, 3000L);
    }

    public void showSystemUi() {
        if (getActivity() != null && !getActivity().isFinishing()) {
            getActivity().getWindow().getDecorView().setSystemUiVisibility(0);
        }
    }

    /**
     * Page history is used first, then leaving full screen; false is returned only when neither
     * applies, so the host can handle the back press.
     */
    @Override
    public boolean onBackPressed() {
        if (this.webView.canGoBack()) {
            this.webView.goBack();
            if (this.fullScreen) {
                showOverlay();
            }
            return true;
        }
        if (this.fullScreen) {
            this.overlayFullScreenButton.performClick();
            return true;
        }
        return false;
    }

    /**
     * Reloads only while a load is still marked as running or the last load failed; a fully loaded
     * page is left alone.
     */
    @Override
    public void refreshView() {
        if (AppController.debugLogging) {
            Log.d("WEBVIEWLOG", "refreshView()");
        }
        if (this.webView.loading || this.webView.pageError) {
            try {
                if (AppController.debugLogging) {
                    Log.e("WEBVIEWLOG", "NEED RELOAD PAGE");
                }
                this.webView.reload();
                this.reloadView.setVisibility(View.GONE);
            } catch (Exception e2) {
                Logger.error("WEBVIEWLOG", "refreshView - reload", e2);
            }
        }
    }

    /**
     * A shared WebView is detached from this fragment's parent and parked in AppController before
     * super.onPause, so the next fragment's onResume can add it to a new parent.
     */
    @Override
    public void onPause() {
        if (this.sharedWebView) {
            this.webViewParent.removeView(this.webView);
            AppController.instance.sharedWebView = this.webView;
        }
        super.onPause();
        if (AppController.debugLogging) {
            Log.d("WEBVIEWLOG", "onPause()");
        }
        // Puts back the orientation that onResume saved.
        if (getActivity() != null && !getActivity().isFinishing()) {
            try {
                getActivity().setRequestedOrientation(this.originalOrientation);
            } catch (Exception unused) {
            }
        }
    }

    /**
     * Chooses the WebView: the parked shared one if present, otherwise this layout's own; then
     * saves the orientation, switches to the user orientation and refreshes the navigation
     * buttons.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (AppController.debugLogging) {
            Log.d("WEBVIEWLOG", "onResume()");
        }
        if (getActivity() != null && AppController.debugLogging) {
            Log.d("WEBVIEWLOG", "onResume()" + getActivity().getClass().getCanonicalName());
        }
        if (this.sharedWebView) {
            if (AppController.instance.sharedWebView != null) {
                if (AppController.debugLogging) {
                    Log.d("WEBVIEWLOG", "onResume - webView from controller");
                }
                if (AppController.debugLogging) {
                    Log.d("WEBVIEWLOG", "onResume - webView isAttachedToWindow: " + AppController.instance.sharedWebView.isAttachedToWindow());
                }
                try {
                    // addView throws if the parked view still has a parent; the fallback keeps the
                    // layout's own WebView and loads the main page.
                    this.webViewParent.addView(AppController.instance.sharedWebView);
                    this.webView = AppController.instance.sharedWebView;
                    // After the first call initWebView returns at once, so later resumes only
                    // reattach the view.
                    initWebView(false);
                } catch (Exception e2) {
                    if (AppController.debugLogging) {
                        Log.e("WEBVIEWLOG", "onResume()", e2);
                    }
                    initWebView(true);
                }
            } else {
                // The first fragment to use the shared WebView stores its own freshly initialised
                // view for later fragments.
                initWebView(true);
                AppController.instance.sharedWebView = this.webView;
            }
        } else {
            initWebView(true);
        }
        if (getActivity() != null && !getActivity().isFinishing()) {
            try {
                this.originalOrientation = getActivity().getRequestedOrientation();
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            } catch (Exception unused) {
            }
        }
        this.navBackButton.setEnabled(this.webView.canGoBack());
        this.navForwardButton.setEnabled(this.webView.canGoForward());
        this.overlayBackButton.setEnabled(this.webView.canGoBack());
        this.overlayForwardButton.setEnabled(this.webView.canGoForward());
    }

    /**
     * The current URL is saved under "url", so a recreated fragment uses the last page as its
     * mainUrl; without a URL the key is removed and onCreate falls back to the arguments.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        if (AppController.debugLogging) {
            Log.d("WEBVIEWLOG", "onSaveInstanceState()");
        }
        String str = this.currentUrl;
        if (str != null && !str.isEmpty()) {
            bundle.putString("url", this.currentUrl);
            bundle.putBoolean("shared", this.sharedWebView);
            bundle.putBoolean("toolbar", this.showToolbar);
            if (AppController.debugLogging) {
                Log.d("WEBVIEWLOG", "onSaveInstanceState saved: url" + this.currentUrl);
            }
        } else {
            bundle.remove("url");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        Logger.debug("WEBVIEWLOG", "onConfigurationChanged: " + configuration.orientation);
    }

    /**
     * Saved state takes priority over arguments when it holds "url"; in both cases missing values
     * default to "" and false.
     */
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (AppController.debugLogging) {
            Log.d("WEBVIEWLOG", "onCreate");
        }
        if (bundle != null && bundle.containsKey("url")) {
            this.mainUrl = bundle.getString("url", "");
            this.sharedWebView = bundle.getBoolean("shared", false);
            this.showToolbar = bundle.getBoolean("toolbar", false);
            if (AppController.debugLogging) {
                Log.d("WEBVIEWLOG", "onCreate - savedInstanceState: mainUrl: " + this.mainUrl);
            }
        } else {
            Bundle bundle2 = getArguments();
            if (bundle2 != null) {
                this.mainUrl = bundle2.getString("url", "");
                this.sharedWebView = bundle2.getBoolean("shared", false);
                this.showToolbar = bundle2.getBoolean("toolbar", false);
                if (AppController.debugLogging) {
                    Log.d("WEBVIEWLOG", "onCreate - getArguments: mainUrl: " + this.mainUrl);
                }
            }
        }
        // Only from here does canOpen accept URLs, using a copy of the settings white list.
        this.ready = true;
        this.allowedHosts = new HashSet<>(AppController.instance.settings.getWhiteListDomains());
    }

    public boolean needChangeUrl(String url) {
        if (AppController.debugLogging) {
            Log.d("WEBVIEWLOG", "needChangeUrl: " + url);
        }
        String email;
        String host = Uri.parse(url).getHost();
        if (host != null && host.equalsIgnoreCase("accounts.google.com")) {
            if (url.contains("https://classroom.google.com") && (email = AppController.instance.settings.session.email) != null && !email.isEmpty()) {
                String emailParameter = "&Email=" + email;
                if (!url.contains(emailParameter)) {
                    if (AppController.debugLogging) {
                        Log.e("WEBVIEWLOG", "needChangeUrl URL CHANGED");
                    }
                    loadPage(url + emailParameter);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns true when the WebView must not load url itself. Without a context every navigation
     * is blocked; otherwise intent URLs, hosts outside the allow-list, the email rewrite and
     * user-agent switches each take over the navigation.
     */
    public boolean onMyshouldOverrideUrlLoading(WebView view, String url) {
        if (AppController.debugLogging) {
            Log.d("WEBVIEWLOG", url);
        }
        boolean handled = false;
        if (this.contextRef != null && this.contextRef.get() != null) {
            Context context = this.contextRef.get();
            this.webView.setPageError(false);
            if (url.startsWith("intent://")) {
                try {
                    Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    if (intent != null) {
                        view.stopLoading();
                        context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                        String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                        if (fallbackUrl == null) {
                            // no fallback page: nothing to open
                        } else if (!canOpen(fallbackUrl)) {
                            showOpenOutsideDialog(fallbackUrl, null);
                        } else {
                            this.webView.loadUrl(fallbackUrl);
                        }
                    }
                } catch (URISyntaxException e2) {
                    Logger.error("WEBVIEWLOG", "Can't resolve intent://", e2);
                }
                // The navigation is treated as handled even when the intent URI fails to parse.
                handled = true;
            } else if (!canOpen(url)) {
                if (AppController.debugLogging) {
                    Log.e("WEBVIEWLOG", "onMyshouldOverrideUrlLoading: NOT canOpen: " + url);
                }
                showOpenOutsideDialog(url, null);
                handled = true;
            } else if (!needChangeUrl(url)) {
                // Switch between the desktop user agent and the default one and reload when it changes
                if (AppWebView.needsDesktopUserAgent(url)) {
                    // Setting a new agent cancels this navigation and loads url again; on that
                    // second pass the agent already matches, so the method returns false and the
                    // load continues.
                    if (!"Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/84.0.4147.111 Safari/537.36".equalsIgnoreCase(this.webSettings.getUserAgentString())) {
                        this.webSettings.setUserAgentString("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/84.0.4147.111 Safari/537.36");
                        this.webView.loadUrl(url);
                        handled = true;
                    }
                } else if (!this.defaultUserAgent.equalsIgnoreCase(this.webSettings.getUserAgentString())) {
                    this.webSettings.setUserAgentString(this.defaultUserAgent);
                    this.webView.loadUrl(url);
                    handled = true;
                }
            } else {
                handled = true;
            }
        } else {
            // No context means no dialogs can be shown, so the navigation is blocked.
            handled = true;
        }
        return handled;
    }

    /**
     * Dialog listener that tells the held SslErrorHandler to proceed, ignoring any exception.
     */
    private static class ProceedClickListener implements DialogInterface.OnClickListener {
        private final SslErrorHandler handler;

        public ProceedClickListener(SslErrorHandler sslErrorHandler) {
            this.handler = sslErrorHandler;
        }

        @Override // android.content.DialogInterface.OnClickListener
        public void onClick(DialogInterface dialogInterface, int which) {
            try {
                this.handler.proceed();
            } catch (Exception unused) {
            }
        }
    }

    /**
     * Dialog listener that tells the held SslErrorHandler to cancel, ignoring any exception.
     */
    private static class CancelClickListener implements DialogInterface.OnClickListener {
        private final SslErrorHandler handler;

        public CancelClickListener(SslErrorHandler sslErrorHandler) {
            this.handler = sslErrorHandler;
        }

        @Override // android.content.DialogInterface.OnClickListener
        public void onClick(DialogInterface dialogInterface, int which) {
            try {
                this.handler.cancel();
            } catch (Exception unused) {
            }
        }
    }

    /**
     * The host activity callbacks from here to the end are accepted and do nothing in this
     * fragment.
     */
    @Override
    public void onHostStart() {
    }

    @Override
    public void onHostStop() {
    }

    @Override
    public void onHostAttach(ServerEvent event) {
    }

    @Override
    public void onHostReset() {
    }

    @Override
    public void onHostStateChanged(boolean z, boolean z2, boolean z3) {
    }

    @Override
    public void onServerEventUpdated(ServerEvent event) {
    }

    @Override
    public void onHostVisibilityChanged(boolean z) {
    }

    @Override
    public void onHostPause() {
    }

    @Override
    public void onHostProgress(long j2, int i2, boolean z) {
    }

    @Override
    public void onServerEventRemoved(ServerEvent event) {
    }

    @Override
    public void onHostResume() {
    }

    @Override
    public void onHostMessage(CharSequence text, boolean z) {
    }
}

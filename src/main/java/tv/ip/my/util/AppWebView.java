/*
 * Holds page-state fields that hosting code sets through the setters and reads back. It also keeps
 * a static host list for the desktop user agent, with needsDesktopUserAgent as its matcher. Scroll
 * tracking tells the listener to enable or disable pull to refresh on every scroll change, not
 * only when the top is crossed.
 */
package tv.ip.my.util;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.WebView;

import java.util.HashSet;
import java.util.Set;

/**
 * WebView that keeps its page state (error, loading, progress, full screen) across hosts and tells
 * its listener whether pull to refresh fits: only while the page is scrolled to the top.
 */
public class AppWebView extends WebView {
    /**
     * Hosts whose pages are served with the desktop user agent; "*suffix" entries match any host
     * ending with the suffix, as the whitelist does.
     */
    public static final Set<String> desktopUserAgentHosts = new HashSet<>();

    public boolean pageError = false;
    public boolean loading = false;
    public boolean fullScreen = false;
    public int loadProgress = 0;
    public WebViewListener listener;

    public interface WebViewListener {
        void enableRefresh();

        void disableRefresh();
    }

    public AppWebView(Context context) {
        super(context);
    }

    public AppWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static boolean needsDesktopUserAgent(String url) {
        // URLs without a host, such as about:blank, never match.
        if (url == null) return false;
        String host = Uri.parse(url).getHost();
        if (host == null) return false;
        for (String entry : desktopUserAgentHosts) {
            // For example, the entry "*example.com" matches "m.example.com" and also
            // "myexample.com", ignoring case. An entry without a star must equal the host, again
            // ignoring case.
            if (host.equalsIgnoreCase(entry) || (entry.startsWith("*") && host.toLowerCase().endsWith(entry.substring(1).toLowerCase())))
                return true;
        }
        return false;
    }

    public void setListener(WebViewListener listener) {
        this.listener = listener;
    }

    public void setPageError(boolean pageError) {
        this.pageError = pageError;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public void setLoadProgress(int loadProgress) {
        this.loadProgress = loadProgress;
    }

    public int getLoadProgress() {
        return loadProgress;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (listener == null) return;
        // t is the new vertical scroll offset, where 0 is the top of the page; any offset below
        // the top turns refresh off.
        if (t <= 0) listener.enableRefresh();
        else listener.disableRefresh();
    }
}

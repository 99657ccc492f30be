package app.core.client.player;

import android.annotation.SuppressLint;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Plays a shared video's page in a web view.
 */
public class YoutubePlayer {

    public enum PlayerState {
        UNSTARTED,
        PLAYING,
        STOPPED
    }

    public final WebView webView;
    public String url;

    @SuppressLint("SetJavaScriptEnabled")
    public YoutubePlayer(WebView webView) {
        this.webView = webView;
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        webView.setWebViewClient(new WebViewClient());
    }

    public void load(String url) {
        this.url = url;
        webView.loadUrl(url);
    }

    public void stop() {
        url = null;
        webView.loadUrl("about:blank");
    }
}

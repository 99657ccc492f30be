/*
 * Opens the in-app browser and, once the base activity has finished its setup, loads initialUrl
 * into its webView if one was given.
 */
package tv.ip.my.activities;

import android.os.Bundle;

import app.webview.WebViewActivity;

/**
 * The in-app browser that chat links open: shows the page given in the HREF extra.
 */
public class MyWebViewActivity extends WebViewActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (initialUrl != null)
            webView.loadUrl(initialUrl);
    }
}

/*
 * Checks the in-app web tab fragment and the standalone browser activity against a local stub HTTP
 * server. setUp signs in, stores the tab's start page and a JSON domain whitelist in ChatDatabase,
 * then reloads settings so that both values are read. Each test opens either MyMainActivity on the
 * web tab or MyWebViewActivity from an intent. It then takes the web view client from the
 * Robolectric shadow and calls its callbacks directly, covering loading, whitelist routing,
 * certificate errors, the file chooser and downloads.
 */
package app.call.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.chat.ChatController;
import app.controller.AppController;
import app.data.ChatDatabase;
import app.testing.PicassoReset;
import app.testing.StubServer;
import app.util.Tab;
import stubs.server.ApiServer;
import tv.ip.conectaai.R;
import tv.ip.my.activities.MyMainActivity;
import tv.ip.my.activities.MyWebViewActivity;

@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {
    @Rule
    public final PicassoReset picassoReset = new PicassoReset();
    private ApiServer server;
    private String page;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        StubServer.signIn(server, "ana", "Ana");
        // The start page sits under the stub server's web path; later tests derive the next page
        // and the download URL from it.
        page = server.url() + "/web/";
        ChatDatabase.instance.setString("web_view_url_db_key", page);
        // The whitelist holds an exact host and a wildcard subdomain pattern; the wildcard is what
        // lets a subdomain load in place in the whitelist test.
        ChatDatabase.instance.setString("GLOBAL_DB_WHITE_LIST_DOMAINS_key", new JSONArray().put("127.0.0.1").put("*.example.org").toString());
        // Reloading after the writes makes the settings object read the values just stored.
        AppController.instance.settings.loadSettings();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private WebViewFragment openWebTab() {
        // The last tab is set before the activity is built, so it opens straight onto the web tab.
        AppController.instance.settings.lastTab = Tab.WEB;
        MyMainActivity activity = Robolectric.buildActivity(MyMainActivity.class).setup().get();
        return (WebViewFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Answers the page's certificate error with OK and gives what the handler was told. */
    private String okOnCertificateError(WebView view) {
        final StringBuilder answers = new StringBuilder();
        shadowOf(view).getWebViewClient().onReceivedSslError(view, new SslErrorHandler() {
            @Override public void proceed() { answers.append("proceed"); }
            @Override public void cancel() { answers.append("cancel"); }
        }, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, page));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return answers.toString();
    }

    @Test
    public void webTabLoadsThePageOfTheLocalServer() {
        WebViewFragment web = openWebTab();

        assertEquals(page, shadowOf(web.webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, web.appBar.getVisibility());
        // Showing the tab stores its ordinal under last_tab_key.
        assertEquals(ChatDatabase.instance.getInt("last_tab_key"), Integer.valueOf(Tab.WEB.ordinal()));

        // Progress at 40 shows the bar; the page-finished callback then hides it and clears the
        // web view's loading flag.
        web.chromeClient.onProgressChanged(web.webView, 40);
        assertEquals(View.VISIBLE, web.progressBar.getVisibility());
        shadowOf(web.webView).getWebViewClient().onPageFinished(web.webView, page);
        assertEquals(View.GONE, web.progressBar.getVisibility());
        assertFalse(web.webView.loading);

        MyMainActivity host = (MyMainActivity) web.getActivity();
        // Full screen hides the action bar; the back press below must leave full screen rather
        // than finish the activity.
        web.navFullScreenButton.performClick();
        assertTrue(web.fullScreen);
        assertFalse(host.getSupportActionBar().isShowing());
        host.onBackPressed();
        // One second of idling lets the posted exit from full screen run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(web.fullScreen);
        assertTrue(host.getSupportActionBar().isShowing());
        assertFalse(host.isFinishing());
    }

    @Test
    public void linkOutsideTheWhitelistAsksBeforeLeaving() {
        WebViewFragment web = openWebTab();
        WebViewClient client = shadowOf(web.webView).getWebViewClient();

        // False means the web view loads the URL itself; that is expected for the same server and
        // for a host matching the wildcard entry.
        assertFalse(client.shouldOverrideUrlLoading(web.webView, server.url() + "/web/next"));
        assertFalse(client.shouldOverrideUrlLoading(web.webView, "https://docs.example.org/a"));
        String fallback = server.url() + "/web/next";
        // An intent URL carrying a fallback is handled by the client, and the decoded fallback
        // loads in the web view. Uri.encode keeps the fallback intact inside the intent URL.
        assertTrue(client.shouldOverrideUrlLoading(web.webView, "intent://x#Intent;scheme=app;S.browser_fallback_url=" + Uri.encode(fallback) + ";end"));
        assertEquals(fallback, shadowOf(web.webView).getLastLoadedUrl());
        // An intent URL without a fallback is also handled, but no dialog is shown.
        assertTrue(client.shouldOverrideUrlLoading(web.webView, "intent://x#Intent;scheme=app;end"));
        assertNull(ShadowDialog.getLatestDialog());
        // A host outside the whitelist is handled by the client and raises a confirmation dialog
        // first.
        assertTrue(client.shouldOverrideUrlLoading(web.webView, "https://outside.example/"));

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming starts a chooser that wraps a view intent for the original link.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("https://outside.example/"), view.getData());
    }

    @Test
    public void browserOpenedFromAChatLinkLoadsIt() {
        Activity chat = Robolectric.buildActivity(Activity.class).setup().get();
        // The link is passed with its scheme removed, yet the browser must load the exact page, so
        // the scheme is restored on the way.
        new ChatController(chat, "turma").openLink(page.replace("http://", ""));
        Intent intent = shadowOf(chat).getNextStartedActivity();
        assertEquals(MyWebViewActivity.class.getName(), intent.getComponent().getClassName());

        MyWebViewActivity browser = Robolectric.buildActivity(MyWebViewActivity.class, intent).setup().get();

        assertEquals(page, shadowOf(browser.webView).getLastLoadedUrl());
        // The toolbar subtitle shows the host of the loaded page.
        assertEquals("127.0.0.1", browser.toolbar.getSubtitle());
        // A further page on the same host stays inside the browser.
        assertFalse(shadowOf(browser.webView).getWebViewClient().shouldOverrideUrlLoading(browser.webView, page + "next"));
    }

    @Test
    public void webTabRefusesBadCertificatesAndMixedContentAndKeepsTheCameraPhoto() {
        WebViewFragment web = openWebTab();
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.webSettings.getMixedContentMode());
        // Even when the user presses OK, the certificate error ends in cancel.
        assertEquals("cancel", okOnCertificateError(web.webView));

        List<Uri[]> chosen = new ArrayList<>();
        // The chooser callback is swapped for a list collector, and a camera photo path is preset.
        // A result with an empty intent then hands back that photo path. Request code 555 is
        // passed as it stands.
        web.filePathCallback = chosen::add;
        web.cameraPhotoPath = "file:/photo.jpg";
        web.onActivityResult(555, Activity.RESULT_OK, new Intent());
        assertEquals(Uri.parse("file:/photo.jpg"), chosen.get(0)[0]);
    }

    @Test
    public void browserRefusesBadCertificatesAndKeepsDownloadsInTheirFolder() {
        // HREF names the page; the second extra asks to open whitelisted pages inside the web
        // view.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyWebViewActivity.class).putExtra("HREF", page).putExtra("FORCE_OPEN_IN_WEBVIEW_IF_WHITELISTED", true);
        MyWebViewActivity browser = Robolectric.buildActivity(MyWebViewActivity.class, intent).setup().get();
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, browser.webSettings.getMixedContentMode());
        // The browser treats an intent URL without a fallback the same way the web tab does.
        assertTrue(shadowOf(browser.webView).getWebViewClient().shouldOverrideUrlLoading(browser.webView, "intent://x#Intent;scheme=app;end"));
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("cancel", okOnCertificateError(browser.webView));

        // The pending download fields are set directly, and the permission grant is then
        // simulated. The filename in the header includes a folder, "docs/report.pdf", but the
        // request must target only "report.pdf" in the public Downloads folder.
        browser.pendingDownloadUrl = page + "file";
        browser.pendingContentDisposition = "attachment; filename=\"docs/report.pdf\"";
        browser.downloadPermissionListener.onPermissionGranted();
        DownloadManager downloads = (DownloadManager) browser.getSystemService(Context.DOWNLOAD_SERVICE);
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // getRequest(0) is the first request queued with the download manager.
        assertEquals(new File(folder, "report.pdf").getPath(), shadowOf(shadowOf(downloads).getRequest(0)).getDestination().getPath());
    }
}

/*
 * Runs the whole app under Robolectric against two local servers: StubServer for the API, and
 * SdkBackend, whose address goes into Preferences. It opens the launcher signed out and follows it
 * to the screen it starts, then waits for the sponsored-connection answer. Next it signs in, seeds
 * the server with a message and a channel, and walks every main tab and menu entry. Each screen
 * passes through shot(), which lets the looper settle and saves a PNG under target/screens;
 * addresses and progress go to standard output.
 */
package tv.ip.my.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import app.controller.AppController;
import app.report.upload.VpnManager;
import app.sync.Preferences;
import app.telemetry.StatsReporter;
import app.testing.StubServer;
import app.util.Tab;
import sdkbackend.SdkBackend;
import stubs.server.ApiServer;
import stubs.server.ChannelRoutes;
import stubs.server.ConversationRoutes;
import stubs.server.SettingsRoutes;
import tv.ip.conectaai.R;

/**
 * The app's start (README): runs the app in Robolectric with stubs/server up, opens the launcher
 * and writes a screenshot of each screen it opens to target/screens/. Run it with
 * mvn test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // The folder must exist before shot opens its FileOutputStream, or every screenshot fails.
        new File("target/screens").mkdirs();
        ApiServer server = StubServer.start();
        // The deployment's settings the app fetches after sign-in: the web tab's address and the whitelist.
        server.area(SettingsRoutes.class).settings.put("web_view_url_db_key", server.url() + "/web/");
        server.area(SettingsRoutes.class).settings.put("GLOBAL_DB_WHITE_LIST_DOMAINS_key", List.of("127.0.0.1"));
        System.out.println("stubs/server on " + server.url());
        SdkBackend backend = new SdkBackend(0).start();
        Preferences.putString(StatsReporter.BACKEND_URL_KEY, backend.url());
        System.out.println("stubs/sdkbackend on " + backend.url());

        // No one is signed in: the launcher hands over to the registration screen.
        Activity launcher = Robolectric.buildActivity(MyMainActivity.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        // The launcher may start no screen at all, in which case the registration shot is skipped.
        if (next != null) {
            try {
                Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                shot(Robolectric.buildActivity(screen, next).setup().get(), "registration");
            } catch (ClassNotFoundException e) {
                System.out.println("not built yet: " + next.getComponent().getClassName());
            }
        }
        // The launcher's sponsored-connection check, answered by the back end.
        for (int i = 0; i < 100 && VpnManager.getInstance().session == null; i++) {
            Thread.sleep(50);
        }
        System.out.println("sponsored connection: " + AppController.instance.remoteConfig.getLordatraState()
                + " " + (VpnManager.getInstance().session == null ? null : VpnManager.getInstance().session.getStatus()));

        // Signed in, with a message and a class on the server: the main screen, tab by tab.
        StubServer.signIn(server, "ana", "Ana");
        // Once the web tab's address points at this server, the settings fetched after sign-in
        // have arrived.
        StubServer.waitFor(() -> AppController.instance.settings.getWebViewUrl().startsWith(server.url()));
        server.area(ConversationRoutes.class).send("bia", "ana", "Oi, Ana! Tudo bem?");
        server.area(ChannelRoutes.class).addChannel("turma-a", "Turma A", "aulas", "ana");
        // Set before the activity is built, so the main screen opens on the channels tab.
        AppController.instance.settings.lastTab = Tab.CHANNELS;
        MyMainActivity main = Robolectric.buildActivity(MyMainActivity.class).setup().get();
        AppController.instance.fetchMessages(true);
        // Tabs are selected by ordinal, so the tab layout's order must match the Tab enum's.
        for (Tab tab : Tab.values()) {
            main.tabLayout.getTabAt(tab.ordinal()).select();
            shot(main, "main_" + tab.name().toLowerCase());
        }
        // The main screen's menu entries, each with the screen it opens.
        int[] entries = {R.id.action_privacy, R.id.action_new_group, R.id.action_new_broadcast, R.id.action_followers,
                R.id.action_following, R.id.action_blocked, R.id.action_friends};
        for (int entry : entries) {
            shadowOf(main).clickMenuItem(entry);
            // Each menu click is expected to start one screen, which is built from that same
            // intent so its extras reach it.
            Intent opened = shadowOf(main).getNextStartedActivity();
            Class<? extends Activity> screen = Class.forName(opened.getComponent().getClassName()).asSubclass(Activity.class);
            shot(Robolectric.buildActivity(screen, opened).setup().get(), "menu_" + main.getResources().getResourceEntryName(entry));
        }
        server.stop();
        backend.stop();
    }

    /** Lets the screen settle (server replies, delayed loads), then draws its window to a PNG. */
    static void shot(Activity activity, String name) throws Exception {
        // The 20 rounds advance the looper clock by 2 s in all and give the HTTP threads about 1 s
        // of real time to answer.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        View v = activity.getWindow().getDecorView();
        // An exact 480 × 800 measure and layout gives the window the bitmap's size before drawing,
        // so every screenshot has the same dimensions.
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 480, 800);
        Bitmap b = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream("target/screens/" + name + ".png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        System.out.println("screen: target/screens/" + name + ".png");
    }
}

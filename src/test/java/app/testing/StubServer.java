/*
 * Sets up one ApiServer per test and points the app at it. controller() rebuilds the static
 * database, session and controller for the current Application, and start() writes the server's
 * address into ChatDatabase and reloads the settings. signIn() adds an account on the server and a
 * matching profile in Session, and waitFor() polls while draining the main looper. start() must
 * run before signIn(), which relies on the Session.instance that controller() sets.
 */
package app.testing;

import android.app.Application;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.concurrent.Callable;

import app.controller.AppController;
import app.controller.MyIPTVController;
import app.controller.RemoteConfig;
import app.controller.UserProfile;
import app.data.ChatDatabase;
import app.data.Session;
import stubs.server.ApiServer;
import stubs.server.Store;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: starts stubs/server on a free port of 127.0.0.1 and points the app's settings at
 * it through the ChatDatabase keys AppSettings reads (server_type_key, mas_server,
 * content_server_key). Stop the server in @After.
 */
public final class StubServer {

    private StubServer() {
    }

    /** The test's controller, made over the current Application unless it already is. */
    public static AppController controller() {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric gives each test a new Application, so a controller left from an earlier test
        // still points at the old one and must be rebuilt.
        if (AppController.instance == null || AppController.instance.application != app) {
            ChatDatabase.instance = null;
            ChatDatabase.init(app);
            Session.instance = new Session(app);
            // The Application itself must implement RemoteConfig, or this cast throws.
            AppController.instance = new MyIPTVController(app, (RemoteConfig) app);
            AppController.instance.initialize();
        }
        return AppController.instance;
    }

    public static ApiServer start() throws IOException {
        // Port 0 lets the server pick a free port, which server.url() then carries.
        ApiServer server = ApiServer.start(0);
        AppController controller = controller();
        ChatDatabase.instance.setLong("server_type_key", 1L);
        ChatDatabase.instance.setString("mas_server", server.url());
        ChatDatabase.instance.setString("content_server_key", server.url());
        // Settings are reloaded only after all three keys are written; until then they hold the
        // earlier values.
        controller.settings.loadSettings();
        return server;
    }

    /** Registers an account on the server and signs the app in as it. */
    public static Store.Account signIn(ApiServer server, String nick, String name) {
        Store.Account account = server.store.addAccount("device-" + nick, "secret", nick, name);
        UserProfile profile = new UserProfile(account.deviceId, account.password, account.nick, name, null, true, true);
        profile.token = account.token;
        Session.instance.setProfile(profile);
        // reset() makes the controller take up the profile just stored.
        controller().reset();
        return account;
    }

    /** Runs the main looper until the condition holds (a reply has reached the app), failing after 10 s. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // The condition is checked before any wait, so one that already holds returns at once; the
        // 10 s limit is wall-clock time.
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}

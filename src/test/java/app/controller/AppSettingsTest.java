/*
 * Checks that AppSettings, built fresh over the application context, takes its values from the
 * ChatDatabase singleton and the Session profile. Each test writes its keys into the database
 * first and only then calls load, because the stored values are read when the settings are built.
 * The last test instead reloads an instance that already exists, after clearing its session.
 */
package app.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.data.ChatDatabase;
import app.data.Session;
import app.testing.PicassoReset;
import app.testing.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {

    @Rule
    public final PicassoReset picassoReset = new PicassoReset();
    private ChatDatabase db;

    @Before
    public void setUp() {
        // Called before the database singleton is captured; every value the tests write then goes
        // through this db reference.
        StubServer.controller();
        db = ChatDatabase.instance;
    }

    /**
     * Replaces the controller's settings with a new instance, so the asserted values are read
     * after the test's writes; an older instance would still show the earlier state.
     */
    private AppSettings load() {
        AppController.instance.settings = new AppSettings(RuntimeEnvironment.getApplication());
        return AppController.instance.settings;
    }

    @Test
    public void takesTheValuesStoredInChatDatabaseAndSession() {
        Session.instance.setProfile(new UserProfile("ana@tvtuner", "pw", "ana", "Ana", null, true, true));
        db.setLong("server_type_key", 1L);
        // The surrounding spaces are stored on purpose: the assertion on masUrl expects them
        // trimmed away.
        db.setString("mas_server", " http://127.0.0.1:1234 ");
        db.setString("content_server_key", "http://127.0.0.1:1235");
        db.setString("sip_server", "chat.local");
        db.setInt("irm_server_port_key", 6000);
        db.setBoolean("camera_2_key", true);
        // Four space-separated words become the four-element boolean array checked below, in the
        // same order.
        db.setString("auto_download_chat_wifi_key", "true false true false");
        db.setBoolean("GLOBAL_DB_DISABLE_LEAVE_GROUP_KEY", false);
        db.setString("user_role", "Admin");

        AppSettings s = load();

        assertEquals("http://127.0.0.1:1234", s.masUrl);
        assertEquals("http://127.0.0.1:1235", s.staticUrl);
        assertEquals("chat.local", s.sipServer);
        assertEquals(6000, s.sipPort);
        assertTrue(s.camera2);
        assertArrayEquals(new boolean[]{true, false, true, false}, s.autoDownloadChatWifi);
        assertFalse(s.disableLeaveGroup);
        assertTrue(s.disableEditProfile);
        assertEquals(AppSettings.Role.ADMIN, s.role);
        assertEquals("ana", s.session.nick);
        assertTrue(s.isTvTuner);
        // The group avatar URL is built on the same base as staticUrl, followed by the group path
        // for g1 and the full.jpeg name.
        assertEquals("http://127.0.0.1:1235/avatars/group/g1/full.jpeg", s.getGroupAvatarUrl("g1"));
    }

    @Test
    public void productionServerTypeKeepsTheApiHostAndPrefersTheProductionSipServer() {
        // No server type is written here, unlike the first test which writes 1. In that state the
        // stored mas_server is not used for masUrl, and the production SIP keys win over
        // sip_server.
        db.setString("mas_server", "http://127.0.0.1:1234");
        db.setString("sip_server", "chat.local");
        db.setString("sip_production_server_key", "prod.local");
        // The key is written with its exact spelling, plus sign included, because the lookup
        // matches the string as it stands.
        db.setInt("sip_production_server+_port_key", 7000);

        AppSettings s = load();

        assertEquals("https://conectaai-api.platform.example", s.masUrl);
        assertEquals("prod.local", s.sipServer);
        assertEquals(7000, s.sipPort);
        assertTrue(s.disableLeaveGroup);
    }

    @Test
    public void theStoredRoleAppliesWhenTheSettingsLoadWithoutASession() {
        AppSettings s = load();
        // Clearing session before the reload makes the role come from the user_role value written
        // next, not from a profile.
        s.session = null;
        db.setString("user_role", "Support");

        // loadSettings can run again on a live instance and picks up a database change made after
        // construction.
        s.loadSettings();

        assertEquals(AppSettings.Role.SUPPORT, s.role);
        assertTrue(s.isStaff());
    }
}

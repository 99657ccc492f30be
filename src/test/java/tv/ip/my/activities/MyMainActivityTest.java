/*
 * Robolectric tests for the launcher and main screen. They cover routing when no one is signed in,
 * the single sponsored check made at launch against a local SdkBackend, the intents started by the
 * options menu and by a local broadcast, and a pass through every tab followed by pause, stop and
 * destroy. Tests that need a session start a stub API server and sign ana in. Some stop the server
 * right after setup, because the checks that follow only inspect started intents.
 */
package tv.ip.my.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.report.upload.VpnManager;
import app.sync.Preferences;
import app.telemetry.ErrorCode;
import app.telemetry.StatsReporter;
import app.testing.Await;
import app.testing.PicassoReset;
import app.testing.StubServer;
import app.util.Tab;
import sdkbackend.SdkBackend;
import stubs.server.ApiServer;
import tv.ip.conectaai.R;

@RunWith(RobolectricTestRunner.class)
public class MyMainActivityTest {
    @Rule
    public final PicassoReset picassoReset = new PicassoReset();

    @Test
    public void withNoOneSignedInTheLauncherOpensRegistration() {
        // Sets up the controller without signing anyone in, so the launcher sends the user to
        // registration and finishes.
        StubServer.controller();
        MyMainActivity launcher = Robolectric.buildActivity(MyMainActivity.class).setup().get();

        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals("tv.ip.my.activities.CustomRegistrationActivity", next.getComponent().getClassName());
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void launcherMakesOneSponsoredCheckWhichTheBackEndRefuses() throws Exception {
        SdkBackend backend = new SdkBackend(0).start();
        // The stats back-end URL is pointed at the local SdkBackend before the controller and the
        // activity are built.
        Preferences.putString(StatsReporter.BACKEND_URL_KEY, backend.url());
        StubServer.controller();
        Robolectric.buildActivity(MyMainActivity.class).setup();
        // Waits until the VPN session exists and reports REFUSED, then checks that exactly one
        // check reached the back end.
        Await.onMain(() -> VpnManager.getInstance().session != null && VpnManager.getInstance().session.getStatus() == ErrorCode.REFUSED);
        backend.stop();
        assertEquals(1, backend.checks.get());
    }

    @Test
    public void menuItemsOpenTheirScreens() throws Exception {
        ApiServer server = StubServer.start();
        StubServer.signIn(server, "ana", "Ana");
        MyMainActivity main = Robolectric.buildActivity(MyMainActivity.class).setup().get();
        server.stop();
        shadowOf(main).clickMenuItem(R.id.action_privacy);
        assertEquals(MyPrivacySettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // New group and new broadcast both open MyGroupProfileActivity without a target group;
        // only the second (i == 1) sets EXTRA_IS_BROADCAST.
        int[] groups = {R.id.action_new_group, R.id.action_new_broadcast};
        for (int i = 0; i < groups.length; i++) {
            shadowOf(main).clickMenuItem(groups[i]);
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(MyGroupProfileActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(i == 1, next.getBooleanExtra("EXTRA_IS_BROADCAST", false));
            assertNull(next.getStringExtra("EXTRA_TARGET_GROUP"));
        }
        // The index in this array is the EXTRA_TYPE the list screen receives: followers 0,
        // following 1, blocked 2, friends 4. The 0 marks type 3, which has no menu item here and
        // is skipped.
        int[] lists = {R.id.action_followers, R.id.action_following, R.id.action_blocked, 0, R.id.action_friends};
        for (int type = 0; type < lists.length; type++) {
            if (lists[type] == 0) continue;
            shadowOf(main).clickMenuItem(lists[type]);
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(MyUserListActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(type, next.getIntExtra("EXTRA_TYPE", -1));
        }
    }

    @Test
    public void categoryFilterBroadcastOpensTheFilter() throws Exception {
        ApiServer server = StubServer.start();
        StubServer.signIn(server, "ana", "Ana");
        MyMainActivity main = Robolectric.buildActivity(MyMainActivity.class).setup().get();
        server.stop();

        // A local broadcast, which is delivered once the main looper is idled.
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("OPEN_CHANNEL_CATEGORY_FILTER_ACTIVITY"));
        shadowOf(Looper.getMainLooper()).idle();

        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals("tv.ip.my.activities.MyChannelCategoryFilterActivity", next.getComponent().getClassName());
    }

    @Test
    public void mainScreenWithItsTabsPausesStopsAndIsDestroyed() throws Exception {
        ApiServer server = StubServer.start();
        StubServer.signIn(server, "ana", "Ana");
        ActivityController<MyMainActivity> screen = Robolectric.buildActivity(MyMainActivity.class).setup();
        // Selects every tab in turn and idles the main looper after each, so its work is handled
        // before the next.
        for (Tab tab : Tab.values()) {
            screen.get().tabLayout.getTabAt(tab.ordinal()).select();
            shadowOf(Looper.getMainLooper()).idle();
        }
        screen.pause().stop().destroy();
        server.stop();
        assertTrue(screen.get().isDestroyed());
    }
}

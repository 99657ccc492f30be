package tv.ip.my.activities;

import static org.junit.Assert.assertEquals;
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

import app.testing.PicassoReset;
import app.testing.StubServer;
import app.util.Tab;
import stubs.server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class MyMainActivityTest {
    @Rule
    public final PicassoReset picassoReset = new PicassoReset();

    @Test
    public void withNoOneSignedInTheLauncherOpensRegistration() {
        StubServer.controller();
        MyMainActivity launcher = Robolectric.buildActivity(MyMainActivity.class).setup().get();

        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals("tv.ip.my.activities.CustomRegistrationActivity", next.getComponent().getClassName());
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void categoryFilterBroadcastOpensTheFilter() throws Exception {
        ApiServer server = StubServer.start();
        StubServer.signIn(server, "ana", "Ana");
        MyMainActivity main = Robolectric.buildActivity(MyMainActivity.class).setup().get();
        server.stop();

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
        for (Tab tab : Tab.values()) {
            screen.get().tabLayout.getTabAt(tab.ordinal()).select();
            shadowOf(Looper.getMainLooper()).idle();
        }
        screen.pause().stop().destroy();
        server.stop();
        assertTrue(screen.get().isDestroyed());
    }
}

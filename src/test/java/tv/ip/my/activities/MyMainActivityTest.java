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

import app.testing.PicassoReset;
import app.testing.StubServer;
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
}

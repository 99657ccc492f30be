/*
 * Runs the sponsor start against a local SdkBackend and checks how a refused key spreads through
 * the app. startSponsor works in the background, so the test polls up to 200 times at 50 ms for an
 * ON_LORDATRA_CHANGE event. It then checks that the backend was asked once and that the session
 * statuses, the reported state and the tunnel all went to refused or disconnected. The second test
 * checks that the connect intent handled by SmiVPNHandler starts OpenVPNService with the profile
 * held in ConfigHolder.
 */
package app.telemetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.lordatra.smi.wrapper.SmiVPNHandler;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


import app.telemetry.tunnel.config.ConfigHolder;
import app.testing.PicassoReset;
import app.base.core.common.NotificationHelper;
import app.controller.AppController;
import app.report.upload.VpnManager;
import app.sync.EventSender;
import app.sync.Preferences;
import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.OpenVPNService;
import sdkbackend.SdkBackend;

@RunWith(RobolectricTestRunner.class)
public class SponsorTest {
    @Rule
    public final PicassoReset picassoReset = new PicassoReset();
    private final SdkBackend backend;

    public SponsorTest() throws Exception {
        // Started in the constructor, so every test instance gets its own backend on a free port;
        // tearDown stops it.
        backend = new SdkBackend(0).start();
    }

    @After
    public void tearDown() throws Exception {
        backend.stop();
    }

    private Bundle lastChange() {
        // Scans every recorded event and keeps the params of the last ON_LORDATRA_CHANGE, or null
        // if none has been posted yet.
        Bundle last = null;
        for (NotificationHelper.Event e : AppController.instance.getNotificationHelper().getEvents()) {
            if (e.type == NotificationHelper.EventType.ON_LORDATRA_CHANGE) last = e.params;
        }
        return last;
    }

    @Test
    public void placeholderKeyIsRefusedAndReportedToTheApplication() throws Exception {
        // Points the reporter at this backend before the start, so the key check reaches it.
        Preferences.putString(StatsReporter.BACKEND_URL_KEY, backend.url());

        AppController.instance.remoteConfig.startSponsor();
        for (int i = 0; i < 200 && lastChange() == null; i++) {
            Thread.sleep(50);
        }

        assertEquals(1, backend.checks.get());
        assertEquals("DISCONNECTED", lastChange().getString("lordatra_state"));
        assertEquals(ErrorCode.REFUSED, VpnManager.getInstance().session.getStatus());
        assertEquals(ErrorCode.REFUSED, EventSender.lastSession.getStatus());
        assertEquals(ConnectLevel.DISCONNECTED, StatsReporter.getState());
        assertEquals("DISCONNECTED", AppController.instance.remoteConfig.getLordatraState());
        // the tunnel is told to stop
        Intent stop;
        // Skips started services until one targets SmiVPNHandler; that one's action must match the
        // disconnect intent.
        do {
            stop = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!SmiVPNHandler.class.getName().equals(stop.getComponent().getClassName()));
        assertEquals(SmiVPNHandler.createDisconnectIntent(RuntimeEnvironment.getApplication()).getAction(), stop.getAction());
        // the timer armed by the first call was cleared by the report
        assertTrue(!((tv.ip.my.activities.MyAppLordatra) RuntimeEnvironment.getApplication()).timerRunning);
    }

    @Test
    public void connectActionHandsTheProfileToOpenVpnService() {
        Application app = RuntimeEnvironment.getApplication();
        VpnProfile profile = new VpnProfile("sponsored");
        ConfigHolder.instance.set(profile);
        Intent connect = SmiVPNHandler.createConnectIntent(app);
        // onHandleIntent is called directly, so the handling runs synchronously on the test
        // thread.
        Robolectric.buildIntentService(SmiVPNHandler.class, connect).create().get().onHandleIntent(connect);

        Intent started;
        do {
            started = shadowOf(app).getNextStartedService();
        } while (!OpenVPNService.class.getName().equals(started.getComponent().getClassName()));
        // The very same profile object is expected in the extra.
        assertSame(profile, started.getSerializableExtra(""));
        // Cleared so that the held profile does not carry over into other tests.
        ConfigHolder.instance.set(null);
    }
}

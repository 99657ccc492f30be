/*
 * Checks how VpnLifecycleCallbacks reacts to tunnel state changes and to activity pause and
 * resume. library feeds a level to VpnStatus in the way the VPN library does, and that updates
 * VpnManager's tunnel state, the stored connectionState, the reported state and a toast.
 * connectIntentsSent drains the started-service queue and counts connect intents, so each call
 * sees only what was started since the previous call.
 */
package app.telemetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.lordatra.smi.wrapper.SmiVPNHandler;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import app.testing.PicassoReset;
import app.report.upload.ConnectionState;
import app.report.upload.VpnManager;
import app.sync.SdkInfo;
import app.telemetry.tunnel.config.ConfigHolder;
import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.VpnStatus;

@RunWith(RobolectricTestRunner.class)
public class VpnLifecycleCallbacksTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Rule
    public final PicassoReset picassoReset = new PicassoReset();

    private static void library(ConnectionStatus level) {
        // The level's own name is passed as the state string.
        VpnStatus.updateStateString(level.name(), "", 0, level);
    }

    private int connectIntentsSent() {
        String connect = SmiVPNHandler.createConnectIntent(app).getAction();
        int count = 0;
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (connect.equals(i.getAction())) count++;
        }
        return count;
    }

    @Test
    public void connectedThenDroppedTunnelIsHandled() {
        Robolectric.buildActivity(Activity.class).setup();
        VpnManager manager = VpnManager.getInstance();
        // Set to TOAST before the changes; the toasts asserted below follow each level.
        manager.connectionState = ConnectionState.TOAST;

        library(ConnectionStatus.LEVEL_CONNECTED);
        assertEquals(ConnectLevel.CONNECTED, manager.tunnelState);
        assertEquals(ConnectionStatus.LEVEL_CONNECTED, VpnLifecycleCallbacks.connectionState);
        assertEquals(ConnectLevel.CONNECTED, StatsReporter.getState());
        assertEquals("Conexão patrocinada ativa", ShadowToast.getTextOfLatestToast());

        library(ConnectionStatus.LEVEL_NOTCONNECTED);
        assertEquals(ConnectLevel.DISCONNECTED, manager.tunnelState);
        assertEquals(ConnectionStatus.LEVEL_NOTCONNECTED, VpnLifecycleCallbacks.connectionState);
        assertEquals("Conexão patrocinada encerrada", ShadowToast.getTextOfLatestToast());

        // with a tunnel profile at hand a drop is retried, at most the retry count (10) times
        ConfigHolder.instance.set(new VpnProfile("sponsored"));
        // Drains earlier starts so that the count below covers only the retries.
        connectIntentsSent();
        library(ConnectionStatus.LEVEL_CONNECTED);
        // Twelve drops after one connect yield only ten connect intents, because retries stop at
        // the count.
        for (int i = 0; i < 12; i++) {
            library(ConnectionStatus.LEVEL_NOTCONNECTED);
        }
        assertEquals(10, connectIntentsSent());
        ConfigHolder.instance.set(null);
    }

    @Test
    public void eightQuickPauseResumeCyclesReportOnce() {
        // With 11 s between pause and resume every cycle starts a new count, so no toast appears.
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        for (int i = 0; i < 8; i++) { // cycles more than 8 s apart start the count again
            screen.pause();
            ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
            screen.resume();
        }
        assertEquals(0, ShadowToast.shownToastCount());

        // At 3 s apart the eight cycles fall into one window and yield exactly one toast, which
        // names the SDK version.
        for (int i = 0; i < 8; i++) {
            screen.pause();
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
            screen.resume();
        }
        assertEquals(1, ShadowToast.shownToastCount());
        assertTrue(ShadowToast.getTextOfLatestToast().contains(SdkInfo.version));
    }
}

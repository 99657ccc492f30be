/*
 * Checks MyAppLordatra, the Application that Robolectric builds for each test. It covers what the
 * app's start sets up in the main process and in a process named with an :openvpn suffix. It also
 * covers how a connection-state change is handled while a report timer runs. Results are read from
 * the events collected by the controller's NotificationHelper and from timerRunning; the timer
 * runs on the main looper, so ShadowLooper moves it.
 */
package tv.ip.my.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;


import com.squareup.picasso.Picasso;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.testing.PicassoReset;
import app.base.core.common.NotificationHelper;
import app.controller.AppController;
import app.controller.AuthBase;
import app.controller.MyIPTVController;
import app.report.upload.VpnManager;
import app.telemetry.ConnectLevel;
import app.telemetry.ConnectionInfo;
import app.telemetry.VpnLifecycleCallbacks;
import tv.ip.my.util.AppImageView;

@RunWith(RobolectricTestRunner.class)
public class MyAppLordatraTest {
    /**
     * Robolectric has already created and started this Application before any test body runs.
     */
    private final MyAppLordatra app = (MyAppLordatra) RuntimeEnvironment.getApplication();

    @Rule
    public final PicassoReset picassoReset = new PicassoReset();

    /**
     * Events pile up over the whole test, so later checks index past the ones found earlier.
     */
    private List<NotificationHelper.Event> events(NotificationHelper.EventType type) {
        List<NotificationHelper.Event> found = new ArrayList<>();
        for (NotificationHelper.Event e : AppController.instance.getNotificationHelper().getEvents()) {
            if (e.type == type) found.add(e);
        }
        return found;
    }

    @Test
    public void startsInTheMainAndTheOpenvpnProcess() throws Exception {
        Field singleton = Picasso.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        // It is present because the Application set it on start; PicassoReset clears it
        // afterwards.
        assertNotNull(singleton.get(null));
        assertEquals(104857600L, AppImageView.diskCache.maxSize());
        // The image HTTP client uses the very disk cache instance that AppImageView exposes.
        assertSame(AppImageView.diskCache, AppImageView.httpClient.cache());
        assertEquals(30000, AppImageView.httpClient.readTimeoutMillis());
        assertTrue(AppController.instance instanceof MyIPTVController);
        assertNotNull(AppController.instance.settings);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (String id : new String[]{"openvpn_bg", "openvpn_newstat", "openvpn_userreq"}) {
            assertNotNull(id, nm.getNotificationChannel(id));
        }
        assertEquals("YOUR_API_KEY", VpnManager.getInstance().profileName);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The activity started here is seen by the lifecycle callbacks the Application registered.
        assertSame(activity, VpnLifecycleCallbacks.getCurrentActivity());

        // the same start in the OpenVPN process skips the main-process singletons and the callbacks
        ActivityManager.RunningAppProcessInfo vpn = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName() + ":openvpn", android.os.Process.myPid(), null);
        // Listing a process with the test's own pid and the :openvpn name, and setting that
        // process name, makes a second app instance find itself in that process.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(vpn));
        ShadowApplication.setProcessName(vpn.processName);
        MyAppLordatra vpnApp = new MyAppLordatra();
        // attachBaseContext is protected, so it is called by reflection to give the new instance
        // the first app's base context before onCreate.
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(android.content.ContextWrapper.class, vpnApp, "attachBaseContext",
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(Context.class, app.getBaseContext()));
        vpnApp.onCreate();
        assertFalse(vpnApp.isMainProcess);
        // Even in that process, the timeout runnable is created.
        assertNotNull(vpnApp.timeoutRunnable);
    }

    @Test
    public void stateChangeIsPostedHandedOnAndTimed() {
        final List<String> handedOn = new ArrayList<>();
        // Records each level the controller hands on, to show that the change is passed along
        // exactly once.
        AppController.instance.addListener(new AuthBase() {
            @Override
            public void onLordatraStateChanged(String level, String sessionId) {
                handedOn.add(level);
            }
        });
        ConnectionInfo info = new ConnectionInfo();
        info.setLevel(ConnectLevel.CONNECTED);

        // The timer starts before the change, so the report can carry the time the change took.
        app.startTimeout();
        app.onStateChanged(info);
        Bundle posted = events(NotificationHelper.EventType.ON_LORDATRA_CHANGE).get(0).params;
        assertEquals("CONNECTED", posted.getString("lordatra_state"));
        assertEquals("mobile", posted.getString("network_state"));
        assertTrue(posted.getBoolean("consistent")); // ordinal 1 on mobile data
        assertTrue(posted.containsKey("accepted_vpn"));
        List<NotificationHelper.Event> reports = events(NotificationHelper.EventType.LORDATRA_REPORT);
        assertEquals(1, reports.size());
        assertTrue(reports.get(0).params.getLong("elapsed_ms") <= 15000L);
        assertFalse(app.timerRunning);

        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS); // the cleared timer reports nothing more
        assertEquals(Collections.singletonList("CONNECTED"), handedOn);
        assertEquals(1, events(NotificationHelper.EventType.LORDATRA_REPORT).size());

        // A second timer with no state change runs out within 16 s of looper time; its TIMEOUT
        // report is at index 1 because the earlier CONNECTED report is still in the list.
        app.startTimeout();
        ShadowLooper.idleMainLooper(16, TimeUnit.SECONDS);
        reports = events(NotificationHelper.EventType.LORDATRA_REPORT);
        assertEquals("TIMEOUT", reports.get(1).params.getString("lordatra_state"));
        assertFalse(app.timerRunning);
    }
}

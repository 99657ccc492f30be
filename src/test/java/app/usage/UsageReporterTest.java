/*
 * Checks UsageReporter's accounting using Robolectric's clock and traffic counter. Each period
 * advances SystemClock, raises the mobile receive counter and calls updateState, which puts the
 * elapsed time and traffic on the side given. The tracker totals persist between tests, so each
 * test reads its baselines first and asserts only differences.
 */
package app.usage;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTrafficStats;

import app.telemetry.StatsReporter;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.VpnStatus;

import app.testing.PicassoReset;

@RunWith(RobolectricTestRunner.class)
public class UsageReporterTest {

    @Rule
    public final PicassoReset picassoReset = new PicassoReset();
    private static final int MB = 1 << 20;
    private UsageReporter reporter;
    /**
     * Starts at 5 MB so the baseline taken in setUp is not zero, and period adds each period's
     * megabytes on top.
     */
    private int bytes = 5 * MB;

    @Before
    public void setUp() {
        StatsReporter.getInstance().attachContext(RuntimeEnvironment.getApplication());
        reporter = UsageReporter.getInstance();
        ShadowTrafficStats.setMobileRxBytes(bytes);
        reporter.updateState(true); // sets the time and volume baselines
    }

    @After
    public void tearDown() {
        // VpnStatus is static, so the CONNECTED state a test sets is put back to not connected for
        // the next test.
        VpnStatus.updateStateString("NOPROCESS", "", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
    }

    /**
     * The flag passed to updateState names the side of the period that just ended: period(30, 1,
     * true) puts 30 and 1 MB on the foreground.
     */
    private void period(int seconds, int megabytes, boolean foreground) {
        SystemClock.sleep(seconds * 1000L);
        bytes += megabytes * MB;
        ShadowTrafficStats.setMobileRxBytes(bytes);
        reporter.updateState(foreground);
    }

    @Test
    public void periodsAddUpAndSurviveANewTracker() {
        UsageTracker store = reporter.session.store;
        long fg = store.foregroundMillis, bg = store.backgroundMillis;
        long volumeFg = DataUsageTracker.foregroundBytes, volumeBg = DataUsageTracker.backgroundBytes;

        period(30, 1, true);
        period(20, 2, false);
        period(3, 0, true); // shorter than a session: a session count, not time

        assertEquals(fg + 30, store.foregroundMillis);
        assertEquals(bg + 20, store.backgroundMillis);
        // A fresh UsageTracker must read back the same totals, which shows the store is persisted
        // and not only held in memory.
        UsageTracker reread = new UsageTracker();
        assertEquals(store.foregroundMillis, reread.foregroundMillis);
        assertEquals(store.backgroundMillis, reread.backgroundMillis);
        assertEquals(store.sessionCount, reread.sessionCount);
        // volume: the traffic delta of each period goes to its side
        assertEquals(volumeFg + MB, DataUsageTracker.foregroundBytes);
        assertEquals(volumeBg + 2 * MB, DataUsageTracker.backgroundBytes);
        // getMegabytes follows the whole counter, not the sum of the deltas: 5 + 1 + 2 + 0 = 8.
        assertEquals(bytes / MB, DataUsageTracker.getMegabytes());
    }

    @Test
    public void connectedTimeGoesToTheLimits() {
        UsageSession session = reporter.session;
        long fg = session.store.foregroundMillis;
        long volume = DataUsageTracker.foregroundBytes;
        TimeLimits limits = session.getLimiter();
        long connected = limits.elapsedMillis;
        // While the VPN is connected, a period's time goes to the limits instead of the usage
        // store, and its traffic is not counted as foreground volume.
        VpnStatus.updateStateString("CONNECTED", "", 0, ConnectionStatus.LEVEL_CONNECTED);

        period(40, 1, true);
        assertEquals(connected + 40, limits.foregroundSeconds);
        assertEquals(fg, session.store.foregroundMillis);
        assertEquals(volume, DataUsageTracker.foregroundBytes);

        // checkLimit: a long foreground period counts, a short one is deferred, background counts apart
        StatsReporter.getInstance().networkReady = true;
        SystemClock.sleep(15000);
        session.checkLimit();
        SystemClock.sleep(5000);
        session.checkLimit();
        StatsReporter.getInstance().networkReady = false;
        SystemClock.sleep(7000);
        session.checkLimit();
        // The 40 s of the first period plus the 15 s check with the network ready gives 55; the 5
        // s check lands in deferred, and the 7 s check without network lands in backgroundSeconds.
        assertEquals(connected + 55, limits.foregroundSeconds);
        assertEquals(1, limits.deferred);
        assertEquals(7, limits.backgroundSeconds);
        // getMinutes divides the store's foreground total plus the limits' elapsedMillis by 60.
        assertEquals((fg + limits.elapsedMillis) / 60, session.getMinutes());
    }
}

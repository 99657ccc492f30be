/*
 * Keeps one lazily made monitor whose daemon Timer runs HealthCheckTask a minute after creation
 * and every minute after that. The monitor also holds two volatile fields, the current level and a
 * count of pending changes, which reset puts back to NONE and 0.
 */
package app.sync;

import java.util.Timer;

/**
 * Owner of the connection health check: made with the first connect, it runs HealthCheckTask
 * every minute and keeps the level that the check settles on.
 */
public final class ReconnectMonitor {
    public static final long PERIOD_MILLIS = 60000L;

    // hidden text table (the check's URL and method among it): zeros only, as long as its reads reach
    public static final char[] table = new char[312];
    public static int flowSeed;
    public static int flowCounter;

    private static ReconnectMonitor instance;

    public volatile ConnLevel currentLevel = ConnLevel.NONE;
    public volatile int pendingChanges;
    /**
     * A daemon timer thread, so the schedule does not keep the process alive.
     */
    private final Timer timer = new Timer("HealthCheck", true);

    /**
     * synchronized so that two first callers cannot make two monitors with two timers; the task is
     * scheduled only on the call that creates the instance.
     */
    public static synchronized ReconnectMonitor getInstance() {
        if (instance == null) {
            instance = new ReconnectMonitor();
            instance.timer.schedule(new HealthCheckTask(), PERIOD_MILLIS, PERIOD_MILLIS);
        }
        return instance;
    }

    /** A slice of the hidden text table, as it stands (nothing is decoded). */
    public static String decode(int length, int offset, char key) {
        // Copies length chars from offset; an offset plus length past 312 throws
        // IndexOutOfBoundsException.
        return new String(table, offset, length);
    }

    /** Forgets the level when no check can run. */
    public void reset() {
        currentLevel = ConnLevel.NONE;
        pendingChanges = 0;
    }
}

package app.usage;

import java.util.Calendar;

/**
 * Drives the usage trackers: each state change hands the time since the last one to
 * UsageSession and a volume tick to DataUsageTracker. It also caps the seconds counted per day.
 */
public final class UsageReporter {
    public static final long SECONDS_PER_DAY = 86400L;

    private static UsageReporter instance;
    private static int day = -1;
    private static long daySeconds;

    public final UsageSession session;

    private UsageReporter() {
        session = new UsageSession();
        new DataUsageTracker();
    }

    public static synchronized UsageReporter getInstance() {
        if (instance == null) {
            instance = new UsageReporter();
        }
        return instance;
    }

    /** The period that ends now was spent in the foreground (true) or in the background. */
    public void updateState(boolean foreground) {
        session.reportUsage(!foreground);
        DataUsageTracker.recordSession(foreground);
    }

    /** Starts a new day's count when the date has changed. */
    public static synchronized void refreshDay() {
        int today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        if (today != day) {
            day = today;
            daySeconds = 0L;
        }
    }

    /** Counts the seconds into today's total if they still fit in a day. */
    public static synchronized boolean fitsInDay(long seconds) {
        if (seconds < 0L || daySeconds + seconds > SECONDS_PER_DAY) {
            return false;
        }
        daySeconds += seconds;
        return true;
    }
}

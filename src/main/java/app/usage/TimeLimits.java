package app.usage;

/**
 * Time spent on the sponsored connection, in seconds, kept apart from the tracker's totals:
 * foreground and background periods, and the short foreground periods put off (deferred).
 */
public final class TimeLimits {
    // step counters read by UsageSession's branch checks: rotation even, nextRotation odd
    public static int rotation = 0;
    public static int nextRotation = 1;
    // hidden text table: zeros only, as long as its reads reach
    public static final char[] table = new char[448];

    /** All connected seconds (getMinutes adds them to the tracker's foreground seconds). */
    public long elapsedMillis;
    public long foregroundSeconds, backgroundSeconds;
    public int deferred;

    /** A connected period of the given length, in milliseconds. */
    public synchronized void report(boolean background, long millis) {
        if (millis <= 0L) {
            return;
        }
        int seconds = (int) (millis / 1000L);
        if (background) {
            applyBackground(seconds);
        } else {
            applyForeground(seconds);
        }
    }

    public synchronized void applyForeground(int seconds) {
        foregroundSeconds += seconds;
        elapsedMillis += seconds;
    }

    public synchronized void applyBackground(int seconds) {
        backgroundSeconds += seconds;
        elapsedMillis += seconds;
    }

    /** A foreground period too short to count. */
    public synchronized void applyDeferred() {
        deferred++;
    }

    /** A slice of the hidden text table, as it stands (nothing is decoded). */
    public static String decode(int length, int offset, char key) {
        return new String(table, offset, length);
    }
}

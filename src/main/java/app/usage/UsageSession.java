/*
 * Measures the realtime between calls and sends it either to a TimeLimits object or to a
 * UsageTracker, based on connection state, the background flag, session length and the reporter's
 * state. elapsedSinceLast keeps the shared static timestamps, so reportUsage and checkLimit each
 * use only the interval since the previous call of either one. getMinutes adds the tracker's
 * foreground milliseconds to the limiter's elapsed milliseconds. Most methods advance the static
 * counters rotation and nextRotation modulo 128, and their parity selects between branches.
 */
package app.usage;

import android.os.SystemClock;

import app.sync.ConnectionService;
import app.sync.FeatureFlags;
import app.sync.Preferences;
import app.telemetry.ConnectLevel;
import app.telemetry.StatsReporter;

public final class UsageSession {
    /**
     * Realtime of the previous elapsedSinceLast call; zero means no call has happened yet. It is
     * volatile, so all threads read the latest stored value.
     */
    public static volatile long lastRealtime;
    public static volatile long currentRealtime;
    /**
     * Subtracted from every character in decodeShifted after the offset is added.
     */
    public static int shift = 83;
    /**
     * Both counters stay in 0..127 because every update takes the sum modulo 128.
     */
    public static int nextRotation = 1;
    public static int rotation;
    public UsageTracker store;
    public TimeLimits limiter;

    static {
        // With nextRotation starting at 1, step is 124 and rotation becomes 124.
        int step = nextRotation + 123;
        rotation = step % 128;
        int parity = step % 2;
    }

    /**
     * Both fields are still null when the constructor runs, so each session always gets its own
     * new tracker and limiter.
     */
    public UsageSession() {
        if (store == null) {
            store = new UsageTracker();
        }
        if (limiter == null) {
            limiter = new TimeLimits();
        }
    }

    // Shifts, rotates and optionally reverses the characters of an encoded string.
    public static String decodeShifted(int length, int offset, int rotate, String text, boolean flipOrder) {
        int step = rotation + 103;
        nextRotation = step % 128;
        int parity = step % 2;
        char[] symbols;
        if ((parity == 0 ? 1 : 0) != 0) {
            symbols = text.toCharArray();
            try {
                int trap = 99 / 0;
            } catch (Throwable e) {
                throw e;
            }
        } else {
            symbols = text.toCharArray();
        }
        // Each output character is the input character plus offset minus shift. For example, 'A'
        // (65) with offset 185 gives 65 + 185 - 83 = 167. length must not exceed the length of
        // text.
        char[] buffer = new char[length];
        for (int i = 0; (i < length ? 1 : 0) != 0; i++) {
            int loopStep = nextRotation + 109;
            rotation = loopStep % 128;
            int loopParity = loopStep % 2;
            buffer[i] = (char) (symbols[i] + offset);
            buffer[i] -= shift;
        }
        // Rotates left by rotate places, with rotate no greater than length. For example, "abcde"
        // with rotate 2 gives split 3, and the two copies produce "cdeab".
        if (rotate > 0) {
            char[] temp = new char[length];
            System.arraycopy(buffer, 0, temp, 0, length);
            int split = length - rotate;
            System.arraycopy(temp, 0, buffer, split, rotate);
            System.arraycopy(temp, rotate, buffer, 0, split);
        }
        // Reversal runs after the rotation, so "cdeab" becomes "baedc".
        if (flipOrder) {
            char[] flipped = new char[length];
            for (int i = 0; i < length; i++) {
                flipped[i] = buffer[length - i - 1];
            }
            buffer = flipped;
        }
        return new String(buffer);
    }

    /**
     * The first call only stores the current realtime and returns 0. Later calls return the
     * milliseconds since the previous call and move the stored time forward. For example, last
     * 10000 and now 12500 returns 2500.
     */
    public static long elapsedSinceLast() {
        long last = lastRealtime;
        long elapsed = 0L;
        if ((0L == last ? 0 : 1) != 1) {
            int firstStep = rotation + 115;
            nextRotation = firstStep % 128;
            int firstParity = firstStep % 2;
            lastRealtime = SystemClock.elapsedRealtime();
        } else {
            elapsed = (currentRealtime = SystemClock.elapsedRealtime()) - lastRealtime;
            lastRealtime = currentRealtime;
        }
        // The decoded strings are interned and then discarded, so they have no effect on the
        // returned interval.
        decodeShifted(16, 185, 14, new String(new char[16]), true).intern();
        decodeShifted(19, 174, 4, new String(new char[19]), true).intern();
        int step = rotation + 21;
        nextRotation = step % 128;
        int parity = step % 2;
        return elapsed;
    }

    /** Returns the combined tracked time divided by 60. */
    public final long getMinutes() {
        int step = rotation + 111;
        nextRotation = step % 128;
        int parity = step % 2;
        UsageTracker store = this.store;
        int trackerStep = UsageTracker.rotation + 1;
        UsageTracker.cursor = trackerStep % 128;
        int trackerParity = trackerStep % 2;
        // The tracker's foreground time is read first and then added to the limiter's elapsed
        // time.
        long foreground = store.foregroundMillis;
        int checkStep = UsageTracker.cursor + 99;
        UsageTracker.rotation = checkStep % 128;
        if ((checkStep % 2 != 0 ? 0 : 1) == 1) {
            TimeLimits limiter = this.limiter;
            int limitsStep = TimeLimits.nextRotation + 125;
            TimeLimits.rotation = limitsStep % 128;
            long elapsed;
            if ((limitsStep % 2 != 0 ? 1 : 0) != 1) {
                elapsed = limiter.elapsedMillis;
            } else {
                elapsed = limiter.elapsedMillis;
                try {
                    int trap = 8 / 0;
                } catch (Throwable e) {
                    throw e;
                }
            }
            // The sum is divided only when it is positive, so zero or a negative sum is returned
            // unchanged. For example, 120000 + 60000 = 180000 gives 3000.
            long total = foreground + elapsed;
            if ((total > 0L ? 0 : 1) == 0) {
                total /= 60L;
                int divideStep = rotation + 89;
                nextRotation = divideStep % 128;
                int divideParity = divideStep % 2;
            }
            return total;
        }
        try {
            throw null;
        } catch (Throwable e) {
            throw e;
        }
    }

    /** Hands the elapsed time to the limiter when connected, otherwise to the tracker. */
    public final void reportUsage(boolean background) {
        int step = rotation + 79;
        nextRotation = step % 128;
        int parity = step % 2;
        // Calling this moves the shared timestamp forward, so a later checkLimit sees only the
        // time after this call.
        long elapsed = elapsedSinceLast();
        boolean connected;
        // Any exception from the connection check counts as not connected, so the time goes to the
        // tracker.
        try {
            connected = ConnectionService.checkConnection();
        } catch (Exception error) {
            decodeShifted(16, 185, 14, new String(new char[16]), true).intern();
            decodeShifted(38, 170, 27, new String(new char[38]), true).intern();
            connected = false;
        }
        // When connected, the limiter receives the background flag and the raw milliseconds, and
        // the tracker is left untouched.
        if ((connected ? 26 : 88) != 88) {
            int connectedStep = rotation + 99;
            nextRotation = connectedStep % 128;
            if ((connectedStep % 2 == 0 ? 1 : 0) != 1) {
                this.limiter.report(background, elapsed);
                return;
            }
            this.limiter.report(background, elapsed);
            try {
                throw null;
            } catch (Throwable e) {
                throw e;
            }
        }
        UsageTracker tracker = this.store;
        UsageTracker.decodeString(20, '\u03e9', 230).intern();
        UsageTracker.decodeString(22, '\ua6d0', 522).intern();
        // A zero interval, as on the very first call, records nothing.
        if (elapsed > 0L) {
            // Milliseconds are truncated to whole seconds, so 2999 ms becomes 2.
            long seconds = elapsed / 1000L;
            if (background) {
                int secs = (int) seconds;
                StatsReporter.getInstance();
                // When the reporter's state is PlatformInfo, background seconds are credited
                // through recordForegroundFromBackground. Any other state uses recordBackground.
                if ((StatsReporter.getState() == ConnectLevel.PlatformInfo ? 66 : 47) != 66) {
                    tracker.recordBackground(secs);
                } else {
                    tracker.recordForegroundFromBackground(secs);
                }
            } else if (seconds < ConnectionService.getMinSessionSeconds()) {
                int flagStep = UsageTracker.cursor + 51;
                UsageTracker.rotation = flagStep % 128;
                if ((flagStep % 2 != 0 ? 1 : 0) != 0) {
                    boolean enabled = FeatureFlags.getInstance().enabled;
                    try {
                        int trap = 18 / 0;
                    } catch (Throwable e) {
                        throw e;
                    }
                    if (!enabled) {
                        return;
                    }
                } else if (!FeatureFlags.getInstance().enabled) {
                    return;
                }
                StatsReporter.getInstance();
                // Under PlatformInfo the tracker counts the launch itself. Otherwise the count is
                // incremented and persisted here.
                if (StatsReporter.getState() == ConnectLevel.PlatformInfo) {
                    tracker.countLaunch();
                } else {
                    int countStep = UsageTracker.rotation + 91;
                    UsageTracker.cursor = countStep % 128;
                    int countParity = countStep % 2;
                    tracker.sessionCount++;
                    // The value is stored after the increment, so the persisted count matches the
                    // in-memory sessionCount.
                    Preferences.putInt(UsageTracker.decodeString(43, '\u9a4b', 106).intern(), tracker.sessionCount);
                    UsageTracker.decodeString(20, '\u03e9', 230).intern();
                    UsageTracker.decodeString(36, '\0', 598).intern();
                    int afterStep = UsageTracker.cursor + 23;
                    UsageTracker.rotation = afterStep % 128;
                    if ((afterStep % 2 != 0 ? 78 : 59) == 78) {
                        try {
                            int trap = 29 / 0;
                        } catch (Throwable e) {
                            throw e;
                        }
                    }
                }
            } else {
                // Foreground intervals at or above the minimum are credited as seconds.
                // PlatformInfo routes them to recordBackgroundFromForeground, the reverse of the
                // background case.
                int secs = (int) seconds;
                StatsReporter.getInstance();
                if (StatsReporter.getState() == ConnectLevel.PlatformInfo) {
                    tracker.recordBackgroundFromForeground(secs);
                } else {
                    tracker.recordForeground(secs);
                    int foregroundStep = UsageTracker.rotation + 105;
                    UsageTracker.cursor = foregroundStep % 128;
                    if (foregroundStep % 2 == 0) {
                        try {
                            throw null;
                        } catch (Throwable e) {
                            throw e;
                        }
                    }
                }
            }
        } else {
            UsageTracker.decodeString(20, '\u03e9', 230).intern();
            UsageTracker.decodeString(37, '\0', 485).intern();
        }
    }

    /**
     * Returns the same TimeLimits reference this session holds, so changes made through it affect
     * later getMinutes and checkLimit calls.
     */
    public final TimeLimits getLimiter() {
        int step = rotation + 17;
        int next = step % 128;
        nextRotation = next;
        if ((step % 2 == 0 ? 0 : 1) == 1) {
            TimeLimits limiter = this.limiter;
            next += 63;
            rotation = next % 128;
            int parity = next % 2;
            return limiter;
        }
        try {
            throw null;
        } catch (Throwable e) {
            throw e;
        }
    }

    /** Applies the elapsed time to the time limits. */
    public final void checkLimit() {
        int step = rotation + 77;
        nextRotation = step % 128;
        int parity = step % 2;
        // Uses the same shared interval as reportUsage, so calling both in a row gives the second
        // call a near-zero interval.
        long elapsed = elapsedSinceLast();
        TimeLimits limits = this.limiter;
        int limitsStep = TimeLimits.rotation + 63;
        TimeLimits.nextRotation = limitsStep % 128;
        int limitsParity = limitsStep % 2;
        apply: {
            if (limitsParity == 0) {
                TimeLimits.decode(55, 19233, '\0').intern();
                TimeLimits.decode(68, 23160, '\0').intern();
                // A non-positive interval leaves the labeled block without changing the limits.
                if (elapsed <= 0L) {
                    TimeLimits.decode(20, 167, '\0').intern();
                    TimeLimits.decode(30, 418, '\0').intern();
                    break apply;
                }
            } else {
                TimeLimits.decode(20, 167, '\0').intern();
                TimeLimits.decode(19, 399, '\0').intern();
                if ((elapsed > 0L ? 1 : 0) != 1) {
                    TimeLimits.decode(20, 167, '\0').intern();
                    TimeLimits.decode(30, 418, '\0').intern();
                    break apply;
                }
            }
            // Whole seconds, truncated in the same way as in reportUsage.
            long seconds = elapsed / 1000L;
            // When the reporter is active, intervals at or above the minimum session length go to
            // applyForeground. Shorter ones call applyDeferred without any seconds. For example,
            // with a minimum of 30, 45 s gives applyForeground(45) and 10 s gives applyDeferred.
            if ((StatsReporter.getInstance().isActive() ? 75 : 12) != 12) {
                int activeStep = TimeLimits.rotation + 65;
                TimeLimits.nextRotation = activeStep % 128;
                if (activeStep % 2 == 0) {
                    long pending = ConnectionService.getMinSessionSeconds();
                    int atLimit;
                    try {
                        int trap = 22 / 0;
                        atLimit = seconds < pending ? 0 : 1;
                    } catch (Throwable e) {
                        throw e;
                    }
                    if (atLimit != 0) {
                        limits.applyForeground((int) seconds);
                        break apply;
                    }
                } else if (seconds >= ConnectionService.getMinSessionSeconds()) {
                    limits.applyForeground((int) seconds);
                    break apply;
                }
                int deferStep = TimeLimits.nextRotation + 67;
                TimeLimits.rotation = deferStep % 128;
                int deferParity = deferStep % 2;
                limits.applyDeferred();
            } else {
                // When the reporter is inactive, every positive interval goes to applyBackground,
                // whatever its length.
                limits.applyBackground((int) seconds);
                int backgroundStep = TimeLimits.nextRotation + 99;
                TimeLimits.rotation = backgroundStep % 128;
                int backgroundParity = backgroundStep % 2;
            }
        }
        // The counters are advanced once more after the limits are updated or skipped.
        int afterStep = rotation + 33;
        nextRotation = afterStep % 128;
        if ((afterStep % 2 != 0 ? 1 : 0) == 1) {
            return;
        }
        try {
            throw null;
        } catch (Throwable e) {
            throw e;
        }
    }

    /**
     * Returns the same tracker reference that reportUsage writes into and getMinutes reads from.
     */
    public final UsageTracker getStore() {
        int step = rotation + 113;
        nextRotation = step % 128;
        if ((step % 2 == 0 ? 0 : 1) == 1) {
            return store;
        }
        try {
            throw null;
        } catch (Throwable e) {
            throw e;
        }
    }
}

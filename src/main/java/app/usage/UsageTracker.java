/*
 * Keeps running totals of foreground and background milliseconds plus launch and session counts,
 * loading them from Preferences on construction and storing each total again whenever it changes.
 * Every preference key comes from decodeString, and the same argument triple is passed where a
 * value is read and where it is written, so both sides use one key. recordElapsed routes a
 * duration to one of four record methods or to countLaunch, based on its is_background flag and
 * NetConfig's active state. When FeatureFlags is enabled, the record methods also feed the two
 * EventLog instances and store their text. The static cursor and rotation fields are shared by all
 * instances and rewritten by the methods, including decodeString.
 */
package app.usage;

import app.sync.FeatureFlags;
import app.sync.Preferences;
import app.sync.SessionSettings;
import app.telemetry.NetConfig;
import app.core.text.codec.CharTables;

/**
 * Tracks usage time and persists it to the preferences.
 */
public final class UsageTracker {

    /**
     * Millisecond totals, loaded in the constructor and stored under the same keys after each
     * addition.
     */
    public volatile long foregroundMillis, backgroundMillis;
    /**
     * launchCount is raised and stored by countLaunch; sessionCount is loaded in the constructor.
     */
    public volatile int launchCount = 0, sessionCount = 0;

    /**
     * foregroundStats takes foreground amounts from recordForeground and background amounts from
     * recordBackgroundFromForeground; backgroundStats takes the reverse pairing from
     * recordBackground and recordForegroundFromBackground.
     */
    public EventLog foregroundStats, backgroundStats;

    public UsageTracker() {
        // A key that is absent leaves the field at its default of zero.
        if((0L == foregroundMillis) && Preferences.contains(decodeString(32, '\u0c5f', 0).intern())) {
            foregroundMillis = Preferences.getLong(decodeString(32, '\u0c5f', 0).intern(), 0L);
        }
        if((0L == backgroundMillis) && Preferences.contains(decodeString(32, '\0', 32).intern())) {
            backgroundMillis = Preferences.getLong(decodeString(32, '\0', 32).intern(), 0L);
        }
        if((launchCount == 0) && Preferences.contains(decodeString(42, '\0', 64).intern()))
            launchCount = Preferences.getInt(decodeString(42, '\0', 64).intern(), 0);
        if((sessionCount == 0) && Preferences.contains(decodeString(43, '\u9a4b', 106).intern()))
            sessionCount = Preferences.getInt(decodeString(43, '\u9a4b', 106).intern(), 0);

        if(null == foregroundStats) {
            // Each string is null when its key is absent, so EventLog receives null for any text
            // never stored.
            String dayLastMillis = Preferences.contains(decodeString(28, '\u9da8', 149).intern())
                    ? Preferences.getString(decodeString(28, '\u9da8', 149).intern(), null) : null;
            String weekLastMillis = Preferences.contains(decodeString(28, '\0', 177).intern())
                    ? Preferences.getString(decodeString(28, '\0', 177).intern(), null) : null;
            String monthLastMillis = Preferences.contains(decodeString(25, '\0', 205).intern())
                    ? Preferences.getString(decodeString(25, '\0', 205).intern(), null) : null;
            foregroundStats = new EventLog(dayLastMillis, weekLastMillis, monthLastMillis);
        } else {
            // The decoded strings are discarded; only the updates to cursor and rotation inside
            // decodeString remain.
            decodeString(20, '\u03e9', 230).intern();
            decodeString(44, '\0', 250).intern();
        }
        if(null == backgroundStats) {
            String dayLastMillis = Preferences.contains(decodeString(29, '\0', 294).intern())
                    ? Preferences.getString(decodeString(29, '\0', 294).intern(), null) : null;
            String weekLastMillis = Preferences.contains(decodeString(29, '\u426a', 323).intern())
                    ? Preferences.getString(decodeString(29, '\u426a', 323).intern(), null) : null;
            String monthLastMillis = Preferences.contains(decodeString(26, '\0', 352).intern())
                    ? Preferences.getString(decodeString(26, '\0', 352).intern(), null) : null;
            backgroundStats = new EventLog(dayLastMillis, weekLastMillis, monthLastMillis);
            // Returning here skips the trailing decode calls, which run only when backgroundStats
            // was already set.
            return;
        }
        decodeString(20, '\u03e9', 230).intern();
        decodeString(48, '\0', 378).intern();
    }

    /**
     * Zero or negative input changes no total; a positive duration is added only when
     * UsageReporter.fitsInDay accepts it after refreshDay.
     */
    public void recordForeground(int millis) {
        if(millis > 0) {
            UsageReporter.refreshDay();
            long amount = millis;
            if (UsageReporter.fitsInDay(amount)) {
                foregroundMillis += amount;
                Preferences.putLong(decodeString(32, '\u0c5f', 0).intern(), foregroundMillis);
                decodeString(20, '\u03e9', 230).intern();
                decodeString(27, '\uedf3', 688).intern();
                if (FeatureFlags.getInstance().enabled) {
                    int next = rotation + 23;
                    cursor = next % 128;
                    foregroundStats.addForeground(amount);

                    // The log goes under the key the constructor passes as this EventLog's first
                    // argument and the summary under the key for its third.
                    Preferences.putString(decodeString(28, '\u9da8', 149).intern(), foregroundStats.getForegroundLog());
                    Preferences.putString(decodeString(25, '\0', 205).intern(), foregroundStats.getForegroundSummary());
                    decodeString(20, '\u03e9', 230).intern();
                    decodeString(27, '\0', 715).intern();
                    foregroundStats.getForegroundLog();
                    decodeString(20, '\u03e9', 230).intern();
                    decodeString(24, '\0', 742).intern();
                    foregroundStats.getForegroundSummary();
                }
            }
        }
        int next = cursor + 13;
        rotation = next % 128;
        if (next % 2 != 0) {
            try {
                int quotient = 33 / 0;
                return;
            } catch (Throwable e) {
                throw e;
            }
        }
    }

    /**
     * Unlike the foreground path, no fitsInDay check applies: any positive duration is added to
     * backgroundMillis and stored.
     */
    public void recordBackground(int millis) {
        int next = cursor + 11;
        rotation = next % 128;
        if(millis > 0) {
            long amount = millis;
            backgroundMillis += amount;
            Preferences.putLong(decodeString(32, '\0', 32).intern(), backgroundMillis);
            decodeString(20, '\u03e9', 230).intern();
            decodeString(28, '\0', 766).intern();
            if (FeatureFlags.getInstance().enabled) {
                backgroundStats.addBackground(amount);

                // Stored under the key the constructor reads as backgroundStats' second EventLog
                // argument.
                Preferences.putString(decodeString(29, '\u426a', 323).intern(), backgroundStats.getBackgroundLog());
                decodeString(20, '\u03e9', 230).intern();
                decodeString(28, '\ub9e8', 794).intern();
                backgroundStats.getBackgroundLog();
                int after = rotation + 115;
                cursor = after % 128;
            }
        }
    }

    /**
     * Adds to the same foregroundMillis total as recordForeground, but feeds the foreground side
     * of backgroundStats instead of foregroundStats.
     */
    public void recordForegroundFromBackground(int millis) {
        int current = rotation;
        int next = current + 75;
        cursor = next % 128;
        if(millis > 0) {
            current += 89;
            cursor = current % 128;
            if (current % 2 == 0) {
                UsageReporter.refreshDay();
                UsageReporter.fitsInDay(millis);
                try {
                    throw null;
                } catch (Throwable e) {
                    throw e;
                }
            }
            UsageReporter.refreshDay();
            long amount = millis;
            if (UsageReporter.fitsInDay(amount)) {
                foregroundMillis += amount;
                Preferences.putLong(decodeString(32, '\u0c5f', 0).intern(), foregroundMillis);
                decodeString(20, '\u03e9', 230).intern();
                decodeString(28, '\0', 822).intern();
                if (FeatureFlags.getInstance().enabled) {
                    backgroundStats.addForeground(amount);

                    // Uses the keys read as backgroundStats' first and third EventLog arguments,
                    // not those of foregroundStats.
                    Preferences.putString(decodeString(29, '\0', 294).intern(), backgroundStats.getForegroundLog());
                    Preferences.putString(decodeString(26, '\0', 352).intern(), backgroundStats.getForegroundSummary());
                    decodeString(20, '\u03e9', 230).intern();
                    decodeString(28, '\0', 850).intern();
                    backgroundStats.getForegroundLog();
                    decodeString(20, '\u03e9', 230).intern();
                    decodeString(25, '\u1657', 878).intern();
                    backgroundStats.getForegroundSummary();
                }
            }
        }
        int tail = cursor + 67;
        rotation = tail % 128;
    }

    /**
     * Adds to the same backgroundMillis total as recordBackground, but feeds the background side
     * of foregroundStats.
     */
    public void recordBackgroundFromForeground(int millis) {
        if(millis > 0) {
            int next = cursor + 1;
            rotation = next % 128;
            long amount = millis;
            backgroundMillis += amount;
            Preferences.putLong(decodeString(32, '\0', 32).intern(), backgroundMillis);
            decodeString(20, '\u03e9', 230).intern();
            decodeString(27, '\0', 634).intern();
            if (FeatureFlags.getInstance().enabled) {
                int step = rotation + 95;
                cursor = step % 128;
                foregroundStats.addBackground(amount);

                // Stored under the key the constructor reads as foregroundStats' second EventLog
                // argument.
                Preferences.putString(decodeString(28, '\0', 177).intern(), foregroundStats.getBackgroundLog());
                decodeString(20, '\u03e9', 230).intern();
                decodeString(27, '\0', 661).intern();
                foregroundStats.getBackgroundLog();
                int after = rotation + 121;
                cursor = after % 128;
            }
        }
        int tail = cursor + 79;
        rotation = tail % 128;
    }

    /** Routes an elapsed duration to the counter and stats chosen by the flag and the NetConfig state. */
    public void recordElapsed(boolean is_background, long millis) {
        decodeString(20, '\u03e9', 230).intern();
        decodeString(19, '\ubeb1', 544).intern();
        if(millis > 0L) {
            int next = rotation + 57;
            cursor = next % 128;
            long checkedMillis;
            scaled: {
                // The parity of next picks how millis is converted before routing: one branch adds
                // 1000 and the other divides by 1000, so 5000 becomes 6000 or 5.
                if (next % 2 == 0) {
                    checkedMillis = millis + 1000L;
                    if (!is_background) {
                        break scaled;
                    }
                } else {
                    checkedMillis = millis / 1000L;
                    if (!is_background) {
                        break scaled;
                    }
                }
                // A background duration stays background while NetConfig is inactive; while it is
                // active, the duration is counted as foreground time through
                // recordForegroundFromBackground.
                if (!NetConfig.getInstance().isActive()) {
                    // The int cast keeps only the low 32 bits of the converted value, so values
                    // above Integer.MAX_VALUE wrap, possibly to zero or a negative number that the
                    // record methods ignore.
                    recordBackground((int) checkedMillis);
                    return;
                }
                int step = rotation + 55;
                cursor = step % 128;
                if (step % 2 != 0) {
                    recordForegroundFromBackground((int) checkedMillis);
                    return;
                }
                recordForegroundFromBackground((int) checkedMillis);
                try {
                    throw null;
                } catch (Throwable e) {
                    throw e;
                }
            }

            // A foreground duration while active is compared, after conversion, with
            // SessionSettings.minSessionSeconds: if that returned 10, a converted value of 5 would
            // call countLaunch instead of recordForeground. While inactive, it becomes background
            // time.
            if(NetConfig.getInstance().isActive()) {
                if(checkedMillis < SessionSettings.minSessionSeconds()) {
                    countLaunch();
                    return;
                }
                recordForeground((int) checkedMillis);
                return;
            }
            recordBackgroundFromForeground((int) checkedMillis);
            return;
        }
        decodeString(20, '\u03e9', 230).intern();
        decodeString(37, '\0', 485).intern();
        int next = rotation + 7;
        cursor = next % 128;
        if (next % 2 != 0) {
            return;
        }
        try {
            throw null;
        } catch (Throwable e) {
            throw e;
        }
    }

    /**
     * Increments launchCount and stores it under the key the constructor reads it from.
     */
    public void countLaunch() {
        int next = cursor + 69;
        rotation = next % 128;
        launchCount++;
        Preferences.putInt(decodeString(42, '\0', 64).intern(), launchCount);
        decodeString(20, '\u03e9', 230).intern();
        decodeString(35, '\0', 563).intern();
        int after = cursor + 107;
        rotation = after % 128;
        if (after % 2 == 0) {
            return;
        }
        try {
            throw null;
        } catch (Throwable e) {
            throw e;
        }
    }

    /**
     * Filled once at class load with 903 chars by CharTables.decodeInto; decodeString reads it by
     * index.
     */
    public static char[] lookupTable;
    static {
        char[] chars = new char[903];
        CharTables.decodeInto("",
                "ISO-8859-1", chars, 0, 903);
        lookupTable = chars;
    }

    /**
     * Static, so all instances and decodeString share these values; each update takes a
     * non-negative sum modulo 128, keeping both in 0 to 127.
     */
    public static int cursor = 1;
    public static int rotation;

    /** Builds a string of the given length from the lookup table, keyed by the given char. */
    public static String decodeString(int length, char charKeyBase, int accKeyStart) {
        // Builds the result one char per position from lookupTable; the branch is chosen by the
        // parity of cursor + 79, and rotation is rewritten along the way.
        char[] out = new char[length];
        int start = cursor + 65;
        rotation = start % 128;
        int p = 0;
        // On the path that advances p, the loop reads length consecutive entries from accKeyStart,
        // so accKeyStart + length must stay within 903; the largest call, 878 + 25, ends exactly
        // at 903.
        while (p < length) {
            int step = cursor + 79;
            rotation = step % 128;
            if (step % 2 != 0) {
                out[p] = (char) ((lookupTable[accKeyStart * p] - p % -6034174078179689385L) * charKeyBase);
                p += 0;
                continue;
            }
            // The XOR of the table char, the long product with p and charKeyBase is narrowed to
            // char, keeping only the low 16 bits.
            out[p] = (char) (lookupTable[accKeyStart + p] ^ p * -6034174078179689385L ^ charKeyBase);
            p++;
        }
        return new String(out);
    }
}

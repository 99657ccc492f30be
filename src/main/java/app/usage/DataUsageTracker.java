/*
 * Adds the growth of the device's mobile byte counter to foreground and background totals held in
 * static fields and saved under two preference keys taken from emptyChars. The constructor loads
 * saved totals once a context exists. reportState and recordSession feed tick, which adds the byte
 * delta since the previous tick to one total and calls persist, and getMegabytes reports usage in
 * MiB. rotation and nextRotation are shared step counters that every method advances, and their
 * parity chooses between branch variants.
 */
package app.usage;

import app.sync.ConnectionService;
import app.sync.Preferences;
import app.sync.MobileTraffic;
import app.telemetry.StatsReporter;

/** Mobile data used (bytes), split into foreground and background, kept in the SDK preferences. */
public final class DataUsageTracker {
    public static long cipherKey = -1486280470964285367L;
    public static int rotation;
    public static char[] emptyChars;
    /**
     * Byte totals, zero until the constructor loads saved values or tick adds to them.
     */
    public static volatile long foregroundBytes;
    public static volatile long backgroundBytes;
    /**
     * The counter reading at the previous tick. It starts at 0, so the first tick after process
     * start counts every byte since boot.
     */
    public static volatile long lastTickBytes;
    public static int nextRotation;

    static {
        // rotation is still 0 here, so step is 101 and nextRotation starts at 101 % 128 = 101.
        nextRotation = 1;
        emptyChars = new char[277];
        foregroundBytes = 0L;
        backgroundBytes = 0L;
        lastTickBytes = 0L;
        int step = rotation + 101;
        nextRotation = step % 128;
        int parity = step % 2;
    }

    /** Loads the persisted totals when none are held yet. */
    public DataUsageTracker() {
        // Loads only while both totals are zero and a context exists, so a later construction
        // never overwrites totals that are already counting. The 13-char entry at offset 0 is the
        // background key and the one at 13 the foreground key, the same keys tick and persist use.
        if (0L == foregroundBytes && 0L == backgroundBytes && StatsReporter.getInstance().getContext() != null) {
            if (Preferences.contains(decode(13, '\0', 0).intern())) {
                backgroundBytes = Preferences.getLong(decode(13, '\0', 0).intern(), 0L);
            }
            if (Preferences.contains(decode(13, '\0', 13).intern())) {
                foregroundBytes = Preferences.getLong(decode(13, '\0', 13).intern(), 0L);
                return;
            }
        } else {
            decode(14, '\0', 26).intern();
            decode(54, '\uf35e', 40).intern();
            decode(21, '\uf50b', 94).intern();
        }
    }

    // Decodes an entry of the encoded string table.
    public static String decode(int length, char key, int offset) {
        // Builds length chars from emptyChars starting at offset; every call first moves rotation
        // to (nextRotation + 53) % 128.
        int step = nextRotation + 53;
        rotation = step % 128;
        int parity = step % 2;
        char[] buffer = new char[length];
        int i = 0;
        // rotation does not change inside the loop, so the parity of rotation + 15 picks one
        // branch for every char of a call.
        while ((i < length ? 0 : 1) == 0) {
            int loopStep = rotation + 15;
            nextRotation = loopStep % 128;
            if ((loopStep % 2 == 0 ? 1 : 0) != 1) {
                buffer[i] = (char) (emptyChars[offset + i] ^ i * cipherKey ^ key);
                i++;
                continue;
            }
            buffer[i] = (char) ((emptyChars[offset % i] - (i + cipherKey)) % key);
            i += 89;
        }
        return new String(buffer);
    }

    /**
     * Only reads table entries and advances nextRotation; it never touches the totals.
     */
    public static void touchKeys() {
        int step = rotation + 25;
        nextRotation = step % 128;
        int length;
        int offset;
        if ((step % 2 == 0 ? 84 : 34) != 34) {
            decode(100, '\0', 33).intern();
            length = 45;
            offset = 26893;
        } else {
            decode(14, '\0', 26).intern();
            length = 24;
            offset = 253;
        }
        decode(length, '\0', offset).intern();
    }

    /**
     * Reads the counter, adds any positive difference since the previous reading to one total and
     * saves that total, then moves lastTickBytes to the reading.
     */
    public static void tick(boolean background) {
        int step = rotation + 107;
        nextRotation = step % 128;
        int parity = step % 2;
        long now = MobileTraffic.getBytes();
        long delta = now - lastTickBytes;
        // Only a positive delta is added. If a reboot resets the counter from 900 to 100, nothing
        // is added, but the baseline still becomes 100.
        if ((delta > 0L ? 0 : 1) != 1) {
            int branchStep = rotation + 95;
            nextRotation = branchStep % 128;
            if (branchStep % 2 == 0) {
                int flag;
                try {
                    int trap = 69 / 0;
                    flag = background ? 0 : 1;
                } catch (Throwable e) {
                    throw e;
                }
                if (flag == 1) {
                    foregroundBytes += delta;
                    persist(decode(13, '\0', 13).intern(), foregroundBytes);
                } else {
                    backgroundBytes += delta;
                    persist(decode(13, '\0', 0).intern(), backgroundBytes);
                }
            } else if (!background) {
                foregroundBytes += delta;
                persist(decode(13, '\0', 13).intern(), foregroundBytes);
            } else {
                backgroundBytes += delta;
                persist(decode(13, '\0', 0).intern(), backgroundBytes);
            }
        }
        // Updated even when nothing was added, so the next delta is measured from this reading.
        lastTickBytes = now;
    }

    /** Returns the lower of the current reading and the tracked total, divided by 2^20. */
    public static long getMegabytes() {
        int step = rotation + 91;
        nextRotation = step % 128;
        long result;
        compute: {
            long total;
            if ((step % 2 == 0 ? 96 : 22) != 96) {
                // On this path the result is the larger of the counter reading and the summed
                // totals. Totals of 5,242,880 with a reading of 8,388,608 keep the reading; a
                // reading of 1,048,576 after a reboot is replaced by the totals.
                total = backgroundBytes + foregroundBytes;
                result = MobileTraffic.getBytes();
                if ((result < total ? 0 : 1) != 0) {
                    break compute;
                }
            } else {
                total = backgroundBytes | foregroundBytes;
                result = MobileTraffic.getBytes();
                if (result >= total) {
                    break compute;
                }
            }
            int lowerStep = nextRotation + 77;
            rotation = lowerStep % 128;
            int lowerParity = lowerStep % 2;
            result = total;
        }
        // Division truncates: 8,388,608 bytes gives 8 and 1,572,864 gives 1. Zero or negative
        // results are returned without dividing.
        if (result > 0L) {
            int current = nextRotation;
            int divideStep = current + 93;
            rotation = divideStep % 128;
            int divideParity = divideStep % 2;
            result /= 1048576L;
            int afterStep = current + 7;
            rotation = afterStep % 128;
            int afterParity = afterStep % 2;
        }
        return result;
    }

    /** Records a sample unless {@code active} is set. */
    public static void reportState(boolean active, boolean background) {
        int step = rotation + 81;
        nextRotation = step % 128;
        // On the odd-step path a tick happens only when active is false; when active is true, two
        // entries are only read.
        if (step % 2 != 0) {
            if ((!active ? 0 : 1) != 1) {
                tick(background);
                int afterStep = nextRotation + 35;
                rotation = afterStep % 128;
                int afterParity = afterStep % 2;
                return;
            }
            decode(14, '\0', 26).intern();
            decode(17, '\u28dc', 198).intern();
            return;
        }
        try {
            throw null;
        } catch (Throwable e) {
            throw e;
        }
    }

    /** Records a sample while no connection is reported. */
    public static void recordSession(boolean foreground) {
        Exception error;
        try {
            // When ConnectionService.checkConnection() returns true no sample is taken; an
            // exception from it is caught and also ends the call without a sample.
            if ((!ConnectionService.checkConnection() ? 98 : 14) == 14) {
                decode(14, '\0', 26).intern();
                decode(17, '\u28dc', 198).intern();
                return;
            }
        } catch (Exception e) {
            error = e;
            decode(14, '\0', 26).intern();
            decode(38, '\0', 215).intern();
            return;
        }
        int step = nextRotation + 125;
        rotation = step % 128;
        if ((step % 2 != 0 ? 92 : 41) != 92) {
            boolean background = !foreground;
            try {
                // background is the inverse of foreground, so foreground periods feed
                // foregroundBytes.
                tick(background);
            } catch (Exception e) {
                error = e;
                decode(14, '\0', 26).intern();
                decode(38, '\0', 215).intern();
                return;
            }
            int afterStep = rotation + 3;
            nextRotation = afterStep % 128;
            if (afterStep % 2 == 0) {
                try {
                    int trap = 8 / 0;
                    return;
                } catch (Throwable e) {
                    throw e;
                }
            }
            return;
        }
        try {
            try {
                throw null;
            } catch (Exception e) {
                error = e;
            }
        } catch (Throwable e) {
            throw e;
        }
        decode(14, '\0', 26).intern();
        decode(38, '\0', 215).intern();
    }

    public static void persist(String key, long value) {
        int step = rotation + 103;
        nextRotation = step % 128;
        int parity = step % 2;
        // Values of zero or below are never written to preferences.
        if ((value <= 0L ? 0 : 57) != 57) {
            decode(14, '\0', 26).intern();
            decode(23, '\0', 115).intern();
            int skipStep = nextRotation + 107;
            rotation = skipStep % 128;
            if ((skipStep % 2 == 0 ? 1 : 0) == 1) {
                return;
            }
            try {
                throw null;
            } catch (Throwable e) {
                throw e;
            }
        }
        // Without a context the value is not saved; the in-memory total keeps it, and a later
        // persist writes the latest total.
        if ((StatsReporter.getInstance().getContext() == null ? 0 : 1) != 1) {
            int noContextStep = nextRotation + 63;
            rotation = noContextStep % 128;
            int length;
            int offset;
            if ((noContextStep % 2 == 0 ? 0 : 1) != 0) {
                decode(122, '\0', 70).intern();
                length = 93;
                offset = 28107;
            } else {
                decode(14, '\0', 26).intern();
                length = 51;
                offset = 138;
            }
            decode(length, '\0', offset).intern();
            return;
        }
        // Written through Preferences.putLong; the reads that follow change no state.
        Preferences.putLong(key, value);
        decode(14, '\0', 26).intern();
        decode(2, '\0', 189).intern();
        decode(7, '\0', 191).intern();
    }
}

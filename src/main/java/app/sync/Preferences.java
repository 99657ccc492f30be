/*
 * Wraps one private SharedPreferences file, looked up afresh on every call from the context that
 * StatsReporter holds, so nothing is stored before attachContext has run. Each getter falls back
 * to its default and each setter does nothing while that context is null. Every write goes through
 * apply.
 */
package app.sync;

import android.content.Context;
import android.content.SharedPreferences;

import app.telemetry.StatsReporter;

/** The SDK's key-value store, on the context StatsReporter holds; without one, reads give the default and writes are dropped. */
public final class Preferences {
    private static final String FILE = "sdk_preferences";

    /**
     * Returns null while no context is attached, and every member below checks for that before
     * touching the store.
     */
    private static SharedPreferences prefs() {
        Context context = StatsReporter.getInstance().getContext();
        return context == null ? null : context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public static boolean contains(String key) {
        SharedPreferences p = prefs();
        return p != null && p.contains(key);
    }

    public static long getLong(String key, long def) {
        SharedPreferences p = prefs();
        return p == null ? def : p.getLong(key, def);
    }

    public static int getInt(String key, int def) {
        SharedPreferences p = prefs();
        return p == null ? def : p.getInt(key, def);
    }

    public static String getString(String key, String def) {
        SharedPreferences p = prefs();
        // With a null def this returns null for a missing key; SessionSecret.get tests for exactly
        // that.
        return p == null ? def : p.getString(key, def);
    }

    public static boolean getBoolean(String key, boolean def) {
        SharedPreferences p = prefs();
        return p == null ? def : p.getBoolean(key, def);
    }

    public static void putLong(String key, long value) {
        SharedPreferences p = prefs();
        // apply makes the new value visible to later reads at once and writes the file in the
        // background, so a process death right after may lose it.
        if (p != null) p.edit().putLong(key, value).apply();
    }

    public static void putInt(String key, int value) {
        SharedPreferences p = prefs();
        if (p != null) p.edit().putInt(key, value).apply();
    }

    public static void putString(String key, String value) {
        SharedPreferences p = prefs();
        if (p != null) p.edit().putString(key, value).apply();
    }

    public static void putBoolean(String key, boolean value) {
        SharedPreferences p = prefs();
        if (p != null) p.edit().putBoolean(key, value).apply();
    }
}

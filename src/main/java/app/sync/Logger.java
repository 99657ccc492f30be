/*
 * Maps the SDK's enum categories, levels and events to android.util.Log tags and priorities, and
 * writes lines through Log. A caller turns an enum into a tag with tagFor or getEvent and into a
 * priority with levelFor or getLevel, then passes both to log or logJson.
 */
package app.sync;

import android.util.Log;

import org.json.JSONObject;

/** The SDK's logger: lines under the SDK's tags through android.util.Log. */
public final class Logger {
    public enum LogCategory { MAIN, SERVICE }

    public enum LogLevel { INFO, ERROR }

    public enum Event { VPN_CONNECTED, REPORT }

    public enum Level { INFO }

    public static String tagFor(LogCategory category) {
        return "SDK-" + category.name();
    }

    public static int levelFor(LogLevel level) {
        return level == LogLevel.ERROR ? Log.ERROR : Log.INFO;
    }

    public static String getEvent(Event event) {
        return "SDK-" + event.name();
    }

    public static int getLevel(Level level) {
        return Log.INFO;
    }

    /** Logs message at the priority under the tag; code, when not -1, is appended. */
    public static void log(String tag, int priority, String message, int code) {
        // With message "done" and code 7 this prints "done (7)". With code -1 it prints "done",
        // and String.valueOf turns a null message into "null".
        Log.println(priority, tag, code == -1 ? String.valueOf(message) : message + " (" + code + ")");
    }

    public static void logJson(String event, JSONObject json) throws Exception {
        // toString(2) indents nested JSON by two spaces and can throw JSONException, hence the
        // throws clause.
        Log.i(event, json.toString(2));
    }
}

package app.util;

import android.util.Log;

import org.json.JSONObject;

import app.controller.AppController;

/**
 * The app's log: debug lines only while AppController.debugLogging is set, info and errors always.
 */
public class Logger {

    public static void log(String tag, String message) {
        debug(tag, message);
    }

    public static void debug(String tag, String message) {
        if (AppController.debugLogging) {
            Log.d(tag, String.valueOf(message));
        }
    }

    public static void info(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void error(String tag, String message, Throwable error) {
        Log.e(tag, String.valueOf(message), error);
    }

    public static void logJson(String tag, JSONObject json) {
        debug(tag, json == null ? "null" : json.toString());
    }
}

/*
 * Keeps SDK-wide state in one eager singleton: the attached context, the last reported level,
 * foreground flags and the last started activity's name. checkSession posts the account key,
 * package name and SDK version as JSON to a URL stored in preferences and turns the HTTP answer
 * into a ConnectionInfo. buildReport gathers these flags with VpnManager's tunnel state into one
 * JSON object. Preferences reads go through the context attached here, so attachContext must run
 * before checkSession can find a back end.
 */
package app.telemetry;

import android.app.Activity;
import android.content.Context;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import app.report.upload.VpnManager;
import app.sync.Logger;
import app.sync.Preferences;
import app.sync.SdkInfo;

/**
 * The SDK's core state: the session check with the back end, the SDK level, and whether the app
 * is in the foreground.
 */
public final class StatsReporter {
    /** Preferences key of the back end's base URL; without it no check reaches a server. */
    public static final String BACKEND_URL_KEY = "backend_url";

    // hidden text table: zeros only, as long as its reads reach
    public static final char[] textTable = new char[689];

    private static final StatsReporter instance = new StatsReporter();
    /**
     * state is static, while the other flags belong to the instance; setState writes it through
     * any instance.
     */
    private static volatile ConnectLevel state = ConnectLevel.DISCONNECTED;

    public volatile boolean networkReady;
    public volatile boolean reportShown;
    private volatile boolean enabled;
    /**
     * The fields are volatile because activity callbacks and background threads read and write
     * them without locks.
     */
    private volatile Context context;
    private volatile String lastActivity;

    public static StatsReporter getInstance() {
        return instance;
    }

    public void attachContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Asks the back end whether the account may use the sponsored connection. An accepted key
     * with a tunnel profile gives PlatformInfo with the profile's fields, one without gives
     * CONNECTED; a refusal gives DISCONNECTED/REFUSED, and no answer DISCONNECTED/FAILED.
     */
    public ConnectionInfo checkSession(String accountId, Context context, List<String> tags) {
        // Starts from DISCONNECTED/FAILED, so every early return and every caught exception yields
        // a failed result.
        ConnectionInfo info = new ConnectionInfo();
        info.setLevel(ConnectLevel.DISCONNECTED);
        info.setStatus(ErrorCode.FAILED);
        String base = Preferences.getString(BACKEND_URL_KEY, "");
        // With no stored URL or no account, no request is made; a null context still goes ahead
        // and sends an empty package name.
        if (base.isEmpty() || accountId == null) {
            return info;
        }
        HttpURLConnection connection = null;
        try {
            JSONObject request = new JSONObject();
            request.put("key", accountId);
            request.put("package", context == null ? "" : context.getPackageName());
            request.put("version", SdkInfo.version);
            // The endpoint is the stored base plus /v1/session, so a base ending in a slash gives
            // a double slash.
            connection = (HttpURLConnection) new URL(base + "/v1/session").openConnection();
            // Connect and read each wait up to 10 s, so one check can block its thread for about
            // 20 s; Android forbids network calls on the main thread.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            // try-with-resources closes the request body before the response code is read.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            // Codes of 400 and above carry their body on the error stream, which may be null; a
            // null stream is read as an empty JSON object.
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            // A body that is not JSON throws JSONException, which is caught below and leaves
            // DISCONNECTED/FAILED.
            JSONObject reply = new JSONObject(in == null ? "{}" : read(in));
            // Only 200 with allowed true is accepted. For example, 201 with {"allowed":true} falls
            // to the next test and becomes REFUSED.
            if (code == 200 && reply.optBoolean("allowed")) {
                info.setStatus(ErrorCode.NONE);
                // The presence of profile_id decides the level; for missing profile fields
                // optString gives empty strings and optInt gives 0.
                if (reply.has("profile_id")) {
                    info.setLevel(ConnectLevel.PlatformInfo);
                    info.packageName = reply.optString("package");
                    info.profileId = reply.optString("profile_id");
                    info.profileName = reply.optString("profile_name");
                    info.errorCode = reply.optInt("error_code");
                } else {
                    info.setLevel(ConnectLevel.CONNECTED);
                }
            } else if (code == 401 || code == 403 || reply.has("allowed")) {
                info.setStatus(ErrorCode.REFUSED);
            }
        } catch (Exception e) {
            logEvent("session check failed: " + e);
        } finally {
            // disconnect runs on every path, including after an exception.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return info;
    }

    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reading stops when read returns -1 at end of stream.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        // Closes the stream it was given, but only when reading finishes without a throw.
        in.close();
        // Decodes as UTF-8 whatever charset the response declares.
        return out.toString("UTF-8");
    }

    public static ConnectLevel getState() {
        return state;
    }

    public void setState(ConnectLevel level) {
        state = level;
    }

    /** True while an activity of the app is resumed (cleared 2 s after a pause). */
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** True from a resume until 200 ms after the next pause. */
    public boolean isActive() {
        return networkReady;
    }

    public void onAppStart(Activity activity) {
        // Stores only the class name, so no activity reference is kept; a null activity clears it.
        lastActivity = activity == null ? null : activity.getClass().getName();
    }

    public void markPaused() {
        networkReady = false;
    }

    public static void logEvent(String message) {
        // Logs at INFO under the tag SDK-MAIN with no code suffix.
        Logger.log(Logger.tagFor(Logger.LogCategory.MAIN), Logger.levelFor(Logger.LogLevel.INFO), message, -1);
    }

    /** A slice of the hidden text table, as it stands (nothing is decoded). */
    public static String decodeText(int length, int offset, char key) {
        // Copies length chars from offset; an offset plus length past 689 throws
        // IndexOutOfBoundsException.
        return new String(textTable, offset, length);
    }

    /** The SDK's state for the diagnostics report. */
    public static JSONObject buildReport() {
        JSONObject report = new JSONObject();
        // One try covers every put, so a failure stops at that key. A null tunnelState, for
        // example, returns a report holding only version and state.
        try {
            VpnManager manager = VpnManager.getInstance();
            report.put("version", SdkInfo.version);
            report.put("state", state.name());
            report.put("tunnel", manager.tunnelState.name());
            report.put("enabled", instance.enabled);
            report.put("active", instance.networkReady);
            // JSONObject.put with a null value removes the key, so "activity" is missing until
            // onAppStart has stored a name.
            report.put("activity", instance.lastActivity);
        } catch (Exception e) {
            logEvent("report failed: " + e);
        }
        return report;
    }
}

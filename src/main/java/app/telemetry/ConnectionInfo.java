/*
 * Carries one session result from StatsReporter.checkSession. level and status start as
 * DISCONNECTED and NONE, and the profile fields are filled only when the back end returns a tunnel
 * profile.
 */
package app.telemetry;

/** The back end's answer to a session check, and the state handed to the listeners. */
public class ConnectionInfo {
    // step counters read by VpnConnectThread's branch checks: tick even, lastTick odd
    public static int tick = 0;
    public static int lastTick = 1;

    public String packageName;
    public String profileId;
    public String profileName;
    public int errorCode;
    public ConnectLevel level = ConnectLevel.DISCONNECTED;
    public ErrorCode status = ErrorCode.NONE;

    public ConnectLevel getLevel() {
        return level;
    }

    public void setLevel(ConnectLevel level) {
        this.level = level;
    }

    public ErrorCode getStatus() {
        return status;
    }

    public void setStatus(ErrorCode status) {
        this.status = status;
    }

    @Override
    public String toString() {
        // Prints as level/status, for example CONNECTED/NONE.
        return level + "/" + status;
    }
}

/*
 * Four levels whose ordinal doubles as the message code: DISCONNECTED 0, CONNECTED 1, PlatformInfo
 * 2, StatusInfo 3. Reordering the constants changes every code.
 */
package app.telemetry;

/**
 * The sponsored connection's level as the SDK reports it. The order matters: the Application
 * counts ordinal 0 as consistent on Wi-Fi and ordinal 1 as consistent on mobile data.
 */
public enum ConnectLevel {
    DISCONNECTED,
    CONNECTED,
    PlatformInfo,
    StatusInfo;

    /** The message code shown for this level. */
    public int getCode() {
        return ordinal();
    }

    public String describe() {
        return "SD_" + name();
    }
}

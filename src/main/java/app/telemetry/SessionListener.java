/*
 * A single-method callback that receives the ConnectionInfo of the current session.
 */
package app.telemetry;

/** Hears that the tunnel came up for the current session. */
public interface SessionListener {
    void onSessionChanged(ConnectionInfo info);
}

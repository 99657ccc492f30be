package app.telemetry;

/** Hears the sponsored connection's state changes (the Application). */
public interface StatusListener {
    void onStateChanged(ConnectionInfo info);
}

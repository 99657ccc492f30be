/*
 * Treats any non-negative value from ConnectionService.getNetworkType() as a network being
 * present, through one eager singleton.
 */
package app.telemetry;

import app.sync.ConnectionService;

/** Whether the device has a network now. */
public final class NetConfig {
    private static final NetConfig instance = new NetConfig();

    public static NetConfig getInstance() {
        return instance;
    }

    public boolean isActive() {
        return ConnectionService.getNetworkType() >= 0;
    }
}

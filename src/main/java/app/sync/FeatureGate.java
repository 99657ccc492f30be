/*
 * Gives the health-check switch, and isEnabled always returns true, so any caller gated on it
 * always proceeds.
 */
package app.sync;

/** Switch for the connection health check: this app leaves it on. */
public final class FeatureGate {
    public static boolean isEnabled() {
        return true;
    }
}

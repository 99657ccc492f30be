package lib.core.app.config;

/** Switch for the connection health check. */
public final class FeatureGate {
    public static volatile boolean enabled = true;

    public static boolean isEnabled() {
        return enabled;
    }
}

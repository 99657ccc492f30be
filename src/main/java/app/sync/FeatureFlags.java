/*
 * Holds one eagerly made switch object; enabled is volatile, so a write on one thread is seen by
 * reads on others.
 */
package app.sync;

/** The SDK's switches: enabled keeps the day/week/month usage logs and session counts. */
public final class FeatureFlags {
    private static final FeatureFlags instance = new FeatureFlags();

    public volatile boolean enabled = true;

    public static FeatureFlags getInstance() {
        return instance;
    }
}

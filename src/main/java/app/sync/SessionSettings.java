/*
 * Gives a fixed session threshold of 10 seconds.
 */
package app.sync;

/** Session rules: a foreground period shorter than this many seconds counts as a launch, not as usage time. */
public final class SessionSettings {
    public static long minSessionSeconds() {
        return 10L;
    }
}

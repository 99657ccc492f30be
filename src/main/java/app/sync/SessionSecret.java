/*
 * Returns a per-install random UUID, creating it and storing it the first time it is asked for.
 */
package app.sync;

import java.util.UUID;

/** The install's session secret: a random id made once and kept in the SDK preferences. */
public final class SessionSecret {
    private static final String SECRET_KEY = "session_secret";

    /**
     * synchronized so that two first callers cannot each make a different id; without a context
     * the write is dropped and every call makes a new id.
     */
    public static synchronized String get() {
        String secret = Preferences.getString(SECRET_KEY, null);
        if (secret == null) {
            secret = UUID.randomUUID().toString();
            Preferences.putString(SECRET_KEY, secret);
        }
        return secret;
    }
}

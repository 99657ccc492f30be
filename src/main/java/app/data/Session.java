/*
 * Keeps the signed-in user's UserProfile in memory and copies it to a private SharedPreferences
 * file so it survives restarts. getProfile builds the profile from the stored keys on its first
 * call and then returns that same object. setProfile replaces the object and writes every field
 * back. Both are synchronized on the instance, so a first load and a concurrent write cannot
 * interleave.
 */
package app.data;

import android.content.Context;
import android.content.SharedPreferences;

import app.controller.UserProfile;

/**
 * Keeps the signed-in account (UserProfile) across starts, in the app's "session" preferences.
 * It is made before ChatDatabase and the controller, which read the profile from it.
 */
public class Session {
    public static Session instance;

    private final SharedPreferences prefs;
    /**
     * Null only until the first getProfile or setProfile call.
     */
    private UserProfile profile;

    public Session(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("session", Context.MODE_PRIVATE);
    }

    /** The stored profile, or an empty one when no one has signed in. Never null. */
    public synchronized UserProfile getProfile() {
        if (profile == null) {
            profile = new UserProfile(prefs.getString("login", null), prefs.getString("password", null),
                    prefs.getString("nick", null), prefs.getString("name", null), prefs.getString("email", null),
                    prefs.getBoolean("verified", false), prefs.getBoolean("logged_in", false));
            profile.picture = prefs.getString("picture", null);
            profile.phone = prefs.getString("phone", null);
            profile.token = prefs.getString("token", null);
        }
        return profile;
    }

    /** Makes the profile the current one and stores all its fields. */
    public synchronized void setProfile(UserProfile p) {
        profile = p;
        // apply writes to disk in the background. The profile field is already set, so reads see
        // the new profile at once.
        prefs.edit()
                .putString("login", p.login).putString("password", p.password).putString("nick", p.nick)
                .putString("name", p.name).putString("email", p.email).putString("picture", p.picture)
                .putString("phone", p.phone).putString("token", p.token)
                .putBoolean("verified", p.verified).putBoolean("logged_in", p.loggedIn)
                .apply();
    }

    public boolean isLoggedIn() {
        UserProfile p = getProfile();
        // Needs both the stored flag and a login. A profile built with no stored keys has a null
        // login and fails here.
        return p.loggedIn && p.login != null;
    }
}

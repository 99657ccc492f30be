/*
 * A worker thread that, when run, builds a VpnProfile named profileName and publishes it through
 * ConfigHolder. It then raises a shared counter and logs the result. The constructor only stores
 * the four strings and does not keep context or settings.
 */
package app.report.upload;

import android.content.Context;

import app.sync.Logger;
import app.telemetry.tunnel.config.ConfigHolder;

import de.blinkt.openvpn.VpnProfile;

/** Makes the tunnel profile of an accepted session and keeps it in ConfigHolder for OpenVPNService. */
public final class ProfileThread extends Thread {
    /**
     * Counts runs across all instances.
     */
    public static int stateCounter;

    public final String packageName, profileId, profileName, errorCode;

    public ProfileThread(Context context, String packageName, String profileId, String profileName,
                        String errorCode, ConnectionConfig settings) {
        this.packageName = packageName;
        this.profileId = profileId;
        this.profileName = profileName;
        this.errorCode = errorCode;
    }

    @Override
    public void run() {
        VpnProfile profile = new VpnProfile(profileName);
        ConfigHolder.instance.set(profile);
        stateCounter++;
        // errorCode must be a decimal integer string. Otherwise Integer.parseInt throws
        // NumberFormatException, after the profile has already been stored.
        Logger.log(Logger.tagFor(Logger.LogCategory.MAIN), Logger.levelFor(Logger.LogLevel.INFO),
                "profile " + profileId + " for " + packageName + " ready", Integer.parseInt(errorCode));
    }
}

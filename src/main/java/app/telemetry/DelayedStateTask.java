/*
 * A Runnable that, when run, passes the stored level's name and session id to every listener
 * registered with AppController.instance.
 */
package app.telemetry;

import app.controller.AppController;
import app.controller.AuthBase;
import tv.ip.my.activities.MyAppLordatra;

/**
 * Hands a sponsored-connection level, posted a second after the change, to the controller's
 * listeners; sessionId is the install's session secret, read for the PlatformInfo level only.
 */
public final class DelayedStateTask implements Runnable {
    public final ConnectLevel level;
    public final String sessionId;

    public DelayedStateTask(MyAppLordatra app, ConnectLevel level, String sessionId) {
        this.level = level;
        this.sessionId = sessionId;
    }

    @Override
    public void run() {
        AppController controller = AppController.instance;
        // With no controller yet, run does nothing, so an early post is dropped rather than kept
        // for later.
        if (controller == null) {
            return;
        }
        for (AuthBase listener : controller.getListeners()) {
            // Listeners get the enum name, such as "PlatformInfo", not the numeric code from
            // getCode.
            listener.onLordatraStateChanged(level.name(), sessionId);
        }
    }
}

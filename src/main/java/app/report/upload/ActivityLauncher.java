/*
 * Starts a stored intent from the activity that VpnLifecycleCallbacks reports as in the
 * foreground; VpnConnectThread posts it to that activity's UI thread.
 */
package app.report.upload;

import android.content.Intent;

import app.telemetry.VpnLifecycleCallbacks;

public final class ActivityLauncher implements Runnable {
    public Intent intent;

    public ActivityLauncher(Intent intent1) {
        intent = intent1;
    }

    @Override
    public final void run() {
        try {
            VpnManager.getInstance().getLifecycleCallbacks();
            VpnLifecycleCallbacks.getForegroundActivity().startActivity(intent);
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }
}

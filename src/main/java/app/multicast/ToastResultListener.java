/*
 * Logs each reply and shows it as a toast when debugLogging is set, and sets
 * MulticastDaemon.appReady when the reply contains the command text, for example command "ping"
 * with reply "ping ok".
 */
package app.multicast;

import android.content.Context;
import android.widget.Toast;

import app.controller.AppController;
import app.util.Logger;

public class ToastResultListener implements SocketCommandTask.ResultListener {

    public final Context context;

    public ToastResultListener(Context context) {
        this.context = context;
    }

    @Override
    public void onResult(String command, String result) {
        if (result.contains(command)) {
            MulticastDaemon.appReady = true;
        }
        if (AppController.debugLogging)
            Toast.makeText(context, command.concat(": ").concat(result), Toast.LENGTH_LONG).show();
        Logger.debug("MulticastDaemon", command + ": " + result);
    }
}

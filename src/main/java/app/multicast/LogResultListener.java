/*
 * Reports each socket command reply by writing "command: result" to the debug log, and also shows
 * it as a long toast when AppController.debugLogging is set, without changing any state.
 */
package app.multicast;

import android.content.Context;
import android.widget.Toast;

import app.controller.AppController;
import app.util.Logger;

public class LogResultListener implements SocketCommandTask.ResultListener {

    public final Context context;

    public LogResultListener(Context context) {
        this.context = context;
    }

    @Override
    public void onResult(String command, String result) {
        if (AppController.debugLogging)
            Toast.makeText(context, command.concat(": ").concat(result), Toast.LENGTH_LONG).show();
        Logger.debug("MulticastDaemon", command + ": " + result);
    }

}

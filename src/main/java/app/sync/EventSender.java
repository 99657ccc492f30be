/*
 * Reports the sponsored session to the user and the log. send(ConnectionInfo) records the latest
 * state and logs it, and updateSession is that same call. send(Activity, ...) posts a toast on the
 * UI thread. show picks a dialog, toast or notification for a ConnectLevel code. One dialog is
 * tracked at a time in a static field that show replaces and dismiss clears.
 */
package app.sync;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.widget.Toast;

import app.telemetry.ConnectLevel;
import app.telemetry.ConnectionInfo;
import app.telemetry.StatsReporter;

import tv.ip.conectaai.R;

/** Tells the user and the log about the sponsored session. */
public final class EventSender {
    public enum Target { NONE, DIALOG, TOAST, NOTIFICATION }

    public enum Kind { STATUS }

    /**
     * A fixed id, so each new notice replaces the previous one rather than stacking.
     */
    public static final int NOTIFICATION_ID = 98782;

    /** The last session state sent. */
    public static volatile ConnectionInfo lastSession;
    /**
     * The single tracked dialog. show closes it before making another.
     */
    private static AlertDialog dialog;

    public static void send(ConnectionInfo info) {
        lastSession = info;
        Logger.log(Logger.tagFor(Logger.LogCategory.MAIN), Logger.levelFor(Logger.LogLevel.INFO), "session " + info, -1);
    }

    public static void updateSession(ConnectionInfo info) {
        send(info);
    }

    /** Shows a status message on the activity's UI thread. */
    public static void send(final Activity activity, Kind kind, final String message) {
        // runOnUiThread lets callers use this from any thread, since a toast must be made on a
        // thread with a Looper.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // message fills the placeholder of the sdk_status string.
                Toast.makeText(activity, activity.getString(R.string.sdk_status, message), Toast.LENGTH_LONG).show();
            }
        });
    }

    /** Shows the notice for a message code (a ConnectLevel code) in the chosen way. */
    public static void show(Context context, Target target, int code) {
        // Only the CONNECTED code gives the connected text. Any other code, such as DISCONNECTED,
        // gives the disconnected one.
        String text = context.getString(code == ConnectLevel.CONNECTED.getCode()
                ? R.string.sdk_notice_connected : R.string.sdk_notice_disconnected);
        // A dialog needs an Activity window, so any other context, such as a service, falls back
        // to a notification.
        if (target == Target.DIALOG && !(context instanceof Activity)) {
            target = Target.NOTIFICATION;
        }
        switch (target) {
            case DIALOG:
                // Any earlier dialog is closed first, so only one is tracked.
                dismiss(context);
                dialog = new AlertDialog.Builder(context).setMessage(text)
                        .setPositiveButton(android.R.string.ok, null).show();
                break;
            case TOAST:
                Toast.makeText(context, text, Toast.LENGTH_LONG).show();
                break;
            case NOTIFICATION:
                NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // From Android O the builder takes a channel id, here "openvpn_newstat". Older
                // versions use the builder without one.
                Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? new Notification.Builder(context, "openvpn_newstat") : new Notification.Builder(context);
                nm.notify(NOTIFICATION_ID, builder.setSmallIcon(android.R.drawable.ic_dialog_info)
                        .setContentTitle(context.getString(R.string.app_name)).setContentText(text).build());
                break;
            // NONE shows nothing.
            default:
                break;
        }
    }

    public static void dismiss(Context context) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // Cleared even when the dialog was not showing, so the next show starts fresh.
        dialog = null;
    }

    public static Toast createToast(String text) {
        // Uses the context held by StatsReporter. The caller still has to call show() on the
        // returned toast.
        return Toast.makeText(StatsReporter.getInstance().getContext(), text, Toast.LENGTH_LONG);
    }
}

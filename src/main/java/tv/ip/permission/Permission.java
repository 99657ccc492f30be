/*
 * Builds a runtime-permission request through chained setters; check() then narrows the listed
 * permissions to those not yet granted. If none are missing, the listener hears success at once.
 * If some are missing but no activity class was set, the listener gets them as denied. Otherwise
 * the listener is parked in a static map under a fresh request id, and the id, the missing
 * permissions and the dialog texts travel as intent extras to that activity. The activity later
 * passes the id to deliver, which fires the parked listener and drops it.
 */
package tv.ip.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.SparseArray;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

/**
 * Runtime-permission request. Permissions already held go straight to the listener; the others
 * are asked for by the activity class given to setActivityClass, which reports back through
 * {@link #deliver}.
 */
public class Permission {

    public static final String EXTRA_REQUEST_ID = "permission_request_id";
    public static final String EXTRA_PERMISSIONS = "permission_permissions";
    public static final String EXTRA_DENIED_MESSAGE = "permission_denied_message";
    public static final String EXTRA_DENIED_CLOSE = "permission_denied_close";
    public static final String EXTRA_SETTING_BUTTON = "permission_setting_button";
    public static final String EXTRA_GOTO_SETTINGS = "permission_goto_settings";

    /**
     * Listeners waiting on an asking activity, keyed by request id. The map is shared by every
     * instance and is only read or written while synchronized on itself.
     */
    private static final SparseArray<PermissionListener> pending = new SparseArray<>();
    /**
     * Ids start at 1 and only grow, so each check that starts an activity gets its own key in
     * pending.
     */
    private static int nextRequestId = 1;

    private final Context context;
    private PermissionListener listener;
    /**
     * Empty by default, so check() without setPermissions finds nothing missing and grants at
     * once.
     */
    private String[] permissions = new String[0];
    private boolean gotoSettingButton;
    private String deniedMessage;
    /** Confirm text of a rationale dialog; no caller sets a rationale message, so none is shown. */
    private String rationaleConfirmText;
    private String deniedCloseButtonText;
    private String settingMsgButton;
    private Class<? extends Activity> activityClass;

    public Permission(Context context) {
        this.context = context;
    }

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public Permission setPermissionListener(PermissionListener listener) {
        this.listener = listener;
        return this;
    }

    public Permission setPermissions(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    public Permission setGotoSettingButton(boolean gotoSettingButton) {
        this.gotoSettingButton = gotoSettingButton;
        return this;
    }

    public Permission setDeniedMessage(String deniedMessage) {
        this.deniedMessage = deniedMessage;
        return this;
    }

    public Permission setRationaleConfirmText(String rationaleConfirmText) {
        this.rationaleConfirmText = rationaleConfirmText;
        return this;
    }

    public Permission setDeniedCloseButtonText(String deniedCloseButtonText) {
        this.deniedCloseButtonText = deniedCloseButtonText;
        return this;
    }

    public Permission setSettingMsgButton(String settingMsgButton) {
        this.settingMsgButton = settingMsgButton;
        return this;
    }

    public Permission setActivityClass(Class<? extends Activity> activityClass) {
        this.activityClass = activityClass;
        return this;
    }

    /** Grants at once when every permission is held, otherwise starts the asking activity. */
    public void check() {
        ArrayList<String> missing = new ArrayList<>();
        // Only permissions not granted to this context go into missing; held ones are never sent
        // to the activity.
        for (String permission : permissions) {
            if (!hasPermission(context, permission)) missing.add(permission);
        }
        if (missing.isEmpty()) {
            if (listener != null) listener.onPermissionGranted();
            return;
        }
        // With no activity to ask, the missing permissions are reported as denied right away. The
        // listener is skipped when null.
        if (activityClass == null) {
            if (listener != null) listener.onPermissionDenied(missing);
            return;
        }
        int requestId;
        // Allocating the id and storing the listener under one lock keeps two concurrent checks
        // from sharing an id.
        synchronized (pending) {
            requestId = nextRequestId++;
            // A null listener is stored as well; deliver then reads null for this id and returns
            // without calling anything.
            pending.put(requestId, listener);
        }
        Intent intent = new Intent(context, activityClass);
        intent.putExtra(EXTRA_REQUEST_ID, requestId);
        intent.putExtra(EXTRA_PERMISSIONS, missing.toArray(new String[0]));
        intent.putExtra(EXTRA_DENIED_MESSAGE, deniedMessage);
        intent.putExtra(EXTRA_DENIED_CLOSE, deniedCloseButtonText);
        intent.putExtra(EXTRA_SETTING_BUTTON, settingMsgButton);
        intent.putExtra(EXTRA_GOTO_SETTINGS, gotoSettingButton);
        // Starting an activity from a context that is not an activity, such as the application,
        // needs FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** Hands the outcome of request requestId to its listener, once. */
    public static void deliver(int requestId, ArrayList<String> denied) {
        PermissionListener listener;
        // The listener is read and removed under the same lock, so a second deliver for this id
        // finds nothing and the outcome is reported once.
        synchronized (pending) {
            listener = pending.get(requestId);
            pending.remove(requestId);
        }
        // Unknown or already-delivered ids are ignored.
        if (listener == null) return;
        // An empty denied list means every asked permission was granted, so onPermissionGranted
        // runs instead of the denied callback.
        if (denied.isEmpty()) listener.onPermissionGranted();
        else listener.onPermissionDenied(denied);
    }
}

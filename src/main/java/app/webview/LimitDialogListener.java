package app.webview;

import android.content.DialogInterface;

import tv.ip.my.activities.MyUserListActivity;

/**
 * Close button of the selection-limit dialog.
 */
public class LimitDialogListener implements DialogInterface.OnClickListener {
    public final MyUserListActivity activity;

    public LimitDialogListener(MyUserListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (activity.dialog != null) {
            activity.dialog.dismiss();
        }
    }
}

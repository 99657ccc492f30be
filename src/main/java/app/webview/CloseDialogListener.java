package app.webview;

import android.content.DialogInterface;

import tv.ip.my.activities.MyUserListActivity;

/**
 * Close button of the empty-selection dialog.
 */
public class CloseDialogListener implements DialogInterface.OnClickListener {
    public final MyUserListActivity activity;

    public CloseDialogListener(MyUserListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (activity.dialog != null) {
            activity.dialog.dismiss();
        }
    }
}

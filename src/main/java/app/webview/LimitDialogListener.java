package app.webview;

import tv.ip.my.activities.MyUserListActivity;

/**
 * Close button of the selection-limit dialog.
 */
public class LimitDialogListener extends CloseDialogListener {
    public LimitDialogListener(MyUserListActivity activity) {
        super(activity);
    }
}

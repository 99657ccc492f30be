/*
 * Shared reply handler for requests made from the group screen; both paths post to the UI thread
 * before touching the activity. Subclasses hook in through onApplied, or replace onSuccess as
 * GroupInfoCallback does.
 */
package app.client.core.ui;

import org.json.JSONException;

import app.controller.ApiResponse;
import app.controller.AppController;
import app.controller.JsonResponseCallback;
import app.util.ServerEvent;
import tv.ip.my.activities.MyGroupProfileActivity;

/**
 * Reply of a request made from the group screen: on success the progress closes, onApplied runs and
 * the group is fetched again; on error the progress closes and the error is shown and handled.
 */
public abstract class GroupRequestCallback extends JsonResponseCallback {
    public final MyGroupProfileActivity activity;

    public GroupRequestCallback(MyGroupProfileActivity activity) {
        this.activity = activity;
    }

    /** Runs on the UI thread after the progress closes and before the group is fetched again. */
    protected void onApplied() {
    }

    @Override
    public void onSuccess(Object response, ServerEvent.NotificationType type) throws JSONException {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.dismissProgress();
                onApplied();
                // GroupInfoCallback overrides onSuccess, so its own replies never reach this
                // second fetch.
                MyGroupProfileActivity.fetchGroupInfo(activity);
            }
        });
    }

    @Override
    public void onError(final ApiResponse response, final Object errors, final ServerEvent.NotificationType type) {
        // Errors never run onApplied or fetch the group again, so local state stays as it was
        // before the request.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.dismissProgress();
                // The activity's handleError gets the error body first, then AppController handles
                // the raw response and type.
                activity.handleError(errors);
                AppController.instance.handleResponse(response, type, null);
            }
        });
    }
}

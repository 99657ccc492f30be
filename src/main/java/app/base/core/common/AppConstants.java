/*
 * Shows a spinner dialog that cannot be cancelled while a request runs, and closes it exactly
 * once. It closes either through dismiss or when a main-looper timer fires after timeout
 * milliseconds. create only builds the object; show draws the dialog over an activity and starts
 * the timer. close, shared by both paths, cancels the timer, hides the dialog and tells the
 * listener whether time ran out. Once closed, the object is spent and a later show does nothing.
 */
package app.base.core.common;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.shared.core.ui.BaseActivity;
import tv.ip.conectaai.R;

/**
 * The request dialog: a spinner shown while a server request runs. It closes when the screen
 * dismisses it, or by itself after its timeout; either way its listener hears whether it timed out.
 */
public class AppConstants {

    public enum DialogType {
        DIALOG_TYPE_MAS_REQUEST
    }

    public interface DialogListener {
        void onDialogDismissed(AppConstants dialog, boolean timedOut);
    }

    public final DialogListener listener;
    public final int timeout;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AlertDialog dialog;
    /**
     * Set on the first close. It makes close idempotent and stops show from drawing after a close.
     */
    private boolean closed;
    private final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            close(true);
        }
    };

    private AppConstants(DialogListener listener, int timeout) {
        this.listener = listener;
        this.timeout = timeout;
    }

    /** A dialog for listener, closing after timeoutMs; it shows over the activity given to show. */
    public static AppConstants create(BaseActivity activity, DialogListener listener, DialogType type, int timeoutMs) {
        return new AppConstants(listener, timeoutMs);
    }

    /** Shows the dialog over activity and starts its timeout (none when it is 0 or less). */
    public static void show(AppConstants d, Activity activity) {
        // A closed dialog or a finishing activity gets no window and no timer, so no timeout will
        // call the listener.
        if (d.closed || activity.isFinishing()) {
            return;
        }
        LinearLayout layout = new LinearLayout(activity);
        // 16 density-independent pixels converted to real pixels for this screen.
        int pad = (int) (16 * activity.getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);
        layout.addView(new ProgressBar(activity));
        TextView text = new TextView(activity);
        text.setText(R.string.request_dialog_message);
        text.setPadding(pad, 0, 0, 0);
        layout.addView(text);
        // Not cancelable, so Back and taps outside cannot close it; only dismiss or the timeout
        // can.
        d.dialog = new AlertDialog.Builder(activity).setView(layout).setCancelable(false).create();
        d.dialog.show();
        if (d.timeout > 0) {
            // The timer runs on the main looper. For example, 60000 gives the request 60 seconds
            // before close(true).
            d.handler.postDelayed(d.timeoutTask, d.timeout);
        }
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    /** Closes the dialog before its timeout. */
    public void dismiss() {
        close(false);
    }

    private void close(boolean timedOut) {
        if (closed) {
            return;
        }
        closed = true;
        // Cancelling the timer keeps a dismissed dialog from also reporting a timeout later.
        handler.removeCallbacks(timeoutTask);
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        if (listener != null) {
            // The listener runs on whichever thread closed the dialog: the main thread for a
            // timeout, the caller's thread for dismiss.
            listener.onDialogDismissed(this, timedOut);
        }
    }
}

/*
 * Shared base for the app's activities that ties each screen to the AppController singleton.
 * onCreate takes the controller, lets the subclass build views through setupViews, then registers
 * the listener from createEventListener. onDestroy removes that listener, and onResume and onPause
 * keep the controller's currentActivity pointing at the foreground screen. At most one request
 * dialog and one alert are held at a time, each replacing the one before. The handle methods give
 * default reactions to controller events, and the empty hooks are for subclasses to override.
 */
package app.shared.core.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import app.base.core.common.AccountController;
import app.base.core.common.AppConstants;
import app.controller.ApiResponse;
import app.controller.AppController;
import app.controller.AuthBase;
import app.util.ServerEvent;
import tv.ip.conectaai.R;
import tv.ip.my.activities.PermissionActivity;
import tv.ip.permission.Permission;
import tv.ip.permission.PermissionListener;

/**
 * Base of the app's screens: the controller, the screen's event listener registered with it while
 * the screen lives, the request dialog (showProgress/dismissProgress), alerts, and the default
 * handling of server, connection and session events.
 */
public class BaseActivity extends AppCompatActivity implements AppConstants.DialogListener {
    /**
     * Null until onCreate sets it from AppController.instance.
     */
    public AppController appController;
    /** The screen's listener, made by createEventListener. */
    public AuthBase authHandler;
    /**
     * The request dialog now showing, or null. showProgress and dismissProgress keep at most one.
     */
    public AppConstants requestDialog;
    /** The account requests of the sign-in screens. */
    public AccountController accountController = new AccountController(this);
    /**
     * The last alert from showAlert.
     */
    public AlertDialog dialog;
    /** Set by a screen opened from inside the app, before onCreate. */
    public boolean launched;
    /** The call fragments attached to this screen. */
    public final List<Fragment> channelFragments = new ArrayList<>();

    /** The screen's listener of controller events; null for none. */
    public AuthBase createEventListener() {
        // Null means onCreate registers no listener.
        return null;
    }

    /** Builds the screen's views; called by onCreate. */
    public void setupViews() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appController = AppController.instance;
        // Views are built before the listener is registered, so events only reach a screen whose
        // views exist.
        setupViews();
        // A subclass may set authHandler before this point, for example in setupViews.
        // createEventListener is then not called.
        if (authHandler == null) {
            authHandler = createEventListener();
        }
        if (authHandler != null) {
            appController.addListener(authHandler);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The resuming screen becomes the controller's current one.
        appController.currentActivity = this;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared only while it still points here, so it never clears another screen that has
        // already become current.
        if (appController.currentActivity == this) {
            appController.currentActivity = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Closed first so the dialog is not left on a destroyed window.
        dismissProgress();
        // Undoes the registration made in onCreate.
        appController.removeListener(authHandler);
        super.onDestroy();
    }

    // ---- request dialog and alerts

    /** Shows the request dialog, replacing one that is showing; it closes itself after timeoutMs. */
    public void showProgress(AppConstants.DialogType type, int timeoutMs) {
        // The old dialog is closed before the new one is made, so only one request dialog exists.
        dismissProgress();
        requestDialog = AppConstants.create(this, this, type, timeoutMs);
        AppConstants.show(requestDialog, this);
    }

    public void dismissProgress() {
        if (requestDialog != null) {
            // The field is cleared before dismiss. If dismissing calls back into this activity,
            // dismissProgress then sees null and does not dismiss the dialog twice.
            AppConstants d = requestDialog;
            requestDialog = null;
            d.dismiss();
        }
    }

    /** The request dialog closed; timedOut when no reply came in time. */
    @Override
    public void onDialogDismissed(AppConstants d, boolean timedOut) {
        // A normal close shows nothing. A timeout shows a toast, unless the activity is finishing
        // or destroyed.
        if (timedOut && !isActivityClosing()) {
            Toast.makeText(this, R.string.request_timeout, Toast.LENGTH_LONG).show();
        }
    }

    public void showAlert(String title, String message) {
        // A finished or destroyed activity has no usable window, and showing a dialog there fails.
        if (isActivityClosing()) {
            return;
        }
        // A visible earlier alert is closed before the field is replaced, so only one shows.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                .setPositiveButton(R.string.ok, null).create();
        dialog.show();
    }

    /** Shows a failed request's error text, or the server's errors. */
    public void showApiError(ApiResponse response) {
        // The error text wins. Otherwise body is turned into text, which gives "null" when body is
        // null too.
        String message = response.error != null ? response.error : String.valueOf(response.body);
        showAlert(getString(R.string.app_name), message);
    }

    public boolean isActivityClosing() {
        return isFinishing() || isDestroyed();
    }

    public boolean isStateSaved() {
        // True after onSaveInstanceState. A fragment transaction committed then throws
        // IllegalStateException.
        return getSupportFragmentManager().isStateSaved();
    }

    // ---- default handling of controller events, for the screens' listeners

    /** A server event with a text is shown to the user. */
    public void handleServerEvent(ServerEvent event) {
        // Null events, events without text, and closing screens are ignored.
        if (event != null && event.text != null && !isActivityClosing()) {
            Toast.makeText(this, event.text, Toast.LENGTH_SHORT).show();
        }
    }

    /** A connection change: a failure with a message is shown; a return after a loss calls onNetworkReconnected. */
    public void handleConnectionState(boolean connected, boolean reconnecting, boolean failed, String message, boolean showMessage) {
        // A toast appears only for a failure that has a message and asks to be shown.
        if (failed && message != null && showMessage && !isActivityClosing()) {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
        // Any connected report that is not mid-reconnection calls onNetworkReconnected, including
        // the plain connect from handleConnected.
        if (connected && !reconnecting) {
            onNetworkReconnected();
        }
    }

    /** The session came back after a reconnection; screens reload in onNetworkReconnected. */
    public void handleSessionRestored() {
        onNetworkReconnected();
    }

    /** The controller stopped (sign-out): the screen closes. */
    public void handleEngineStopped() {
        // Only finishes. The listener is removed later, in onDestroy.
        finish();
    }

    /**
     * Empty here. It is reached from both handleConnectionState and handleSessionRestored, so one
     * override covers both.
     */
    public void onNetworkReconnected() {
    }

    // ---- chat screen hooks (the chat screens override them)

    public void refreshHeader() {
    }

    public void chooseNotificationSound() {
    }

    public void resetFooterButtons() {
    }

    /** The proximity sensor covered the screen. */
    public void onScreenCovered() {
    }

    public void onScreenUncovered() {
    }

    /** The chat settings changed; with refresh the header shows them. */
    public void applyChatSettings(boolean vibrateOnMessage, boolean autoSaveEmbeddedMedia, boolean displayYouTubeVideos, String timeStamp, boolean refresh) {
        // Only refresh is acted on. The settings themselves are ignored unless a subclass
        // overrides this.
        if (refresh) {
            refreshHeader();
        }
    }

    public void handleConnected() {
        // Reported as a plain connect, so it ends in onNetworkReconnected.
        handleConnectionState(true, false, false, null, false);
    }

    public void handleDisconnected() {
        // With connected and failed both false, the default handling does nothing.
        handleConnectionState(false, false, false, null, false);
    }

    public void handleNotification(ServerEvent event) {
        // Handled like a server event: a toast when it has text.
        handleServerEvent(event);
    }

    // ---- account flow, for the sign-in screen

    public void onSessionReady() {
    }

    public boolean hasTermsAccepted() {
        // Defers to the controller's engine-access check.
        return appController.hasEngineAccess();
    }

    public boolean shouldShowTerms(boolean accepted) {
        // False whatever accepted is, so terms are never shown by default.
        return false;
    }

    public boolean isSignInEnabled() {
        return true;
    }

    /**
     * Empty hooks that the sign-in screen overrides to react to account outcomes.
     */
    public void onAccountCreated(String userName, String userEmail, String userPicture, String userPhone, String sipChannel,
                                 String password, String pushEndpoint, boolean skipSMS, ServerEvent event, ApiResponse response) {
    }

    public void onLoginFailed(ServerEvent event, ApiResponse response) {
    }

    public void onServerError(ServerEvent event, ApiResponse response) {
    }

    public void onTermsAccepted(String login, String nick, String password, ServerEvent event, ApiResponse response) {
    }

    public void onTermsAcceptedLogin(String login, String nick, String password, ServerEvent event, ApiResponse response) {
    }

    public void onTermsAcceptedWithUser(String login, String nick, String password, ServerEvent event, ApiResponse response) {
    }

    public void onTermsRejected(String login, String nick, String password, ServerEvent event, ApiResponse response) {
    }

    // ---- screen modes and permissions, for the web pages

    /** Hides (or brings back) the action bar and the system bars. */
    public void setFullScreen(boolean fullScreen) {
        // getSupportActionBar is null for themes without an app bar, so it is checked first.
        if (getSupportActionBar() != null) {
            if (fullScreen) {
                getSupportActionBar().hide();
            } else {
                getSupportActionBar().show();
            }
        }
        // IMMERSIVE_STICKY keeps the bars hidden after a swipe shows them briefly. 0 clears every
        // flag and brings the bars back.
        getWindow().getDecorView().setSystemUiVisibility(fullScreen ? View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY : 0);
    }

    /** Asks for the runtime permissions on the permission screen; the listener hears the outcome. */
    public void requestPermission(PermissionListener listener, String... permissions) {
        // Same as the static form, with this activity as the context.
        requestPermission(this, listener, permissions);
    }

    /** The same from any context (the permission screen then opens in a new task). */
    public static void requestPermission(Context context, PermissionListener listener, String... permissions) {
        // Every message and button text comes from the given context's string resources, and
        // PermissionActivity hosts the request.
        new Permission(context).setPermissionListener(listener).setPermissions(permissions).setGotoSettingButton(true)
                .setDeniedMessage(context.getString(R.string.permission_denied))
                .setRationaleConfirmText(context.getString(R.string.permission_confirm_button_text))
                .setDeniedCloseButtonText(context.getString(R.string.permission_close_button_text))
                .setSettingMsgButton(context.getString(R.string.permission_setting_button_text))
                .setActivityClass(PermissionActivity.class).check();
    }
}

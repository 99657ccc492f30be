/*
 * Drives the sign-up and sign-in screen, a ViewAnimator that switchView moves among type
 * selection, account creation, login and loading panes, with currentView and previousView kept for
 * back navigation and state saving. Login, registration, Google sign-in and terms results arrive
 * through overridden callbacks, which store token, name and verification on the shared session and
 * funnel into onSessionReady. onSessionReady either shows account creation or requests user info,
 * whose reply in onAccountCreated stores the profile and calls openMainScreen. openMainScreen
 * sends the user to the terms screen until a terms version is stored, then starts the main
 * activity and finishes this one.
 */
package tv.ip.my.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.controller.ApiResponse;
import app.controller.AppController;
import app.controller.AuthBase;
import app.controller.JsonResponseCallback;
import app.controller.UserProfile;

import app.base.core.webview.DuplicateNickRunnable;
import app.base.core.webview.GoogleLoginRunnable;
import app.base.core.webview.InvalidNickRunnable;
import app.base.core.webview.LoginErrorRunnable;
import app.base.core.webview.ServerErrorRunnable;
import app.base.core.webview.TokenExpiredRunnable;

import app.data.ChatDatabase;
import app.base.core.common.AccountController;
import app.base.core.common.AppConstants;
import app.shared.core.ui.BaseActivity;
import app.base.core.common.NotificationHelper;
import app.util.ServerEvent;

import tv.ip.conectaai.R;

/**
 * Implements DialogListener so request dialogs report their dismissal and timeout back through
 * onDialogDismissed.
 */
public class CustomRegistrationActivity extends BaseActivity implements AppConstants.DialogListener {

    /**
     * Passed as both trailing arguments of each requestUserInfo call in this class.
     */
    public static final int ZERO = 0;
    public ViewAnimator viewAnimator;
    public EditText projectInput,
            passwordInput;

    public Button loginSubmitButton;

    public EditText nickInput, nameInput;
    public Button registerSubmitButton;

    public GoogleSignInClient signInClient;

    /**
     * Appended to the typed nick both for the availability check and for registration; loaded from
     * a string resource in setupViews, so empty until then.
     */
    public String nickSuffix = "";
    /**
     * Holds the last server-error dialog so onAccountCreated can dismiss it before showing
     * another, keeping at most one on screen.
     */
    public AlertDialog errorDialog;

    public TextView nickErrorText;
    public ProgressBar nickProgressBar;
    public TextWatcher nickWatcher;
    /**
     * Availability check for the nick; nickWatcher posts it with a delay and removes any pending
     * copy first, so only the last edit triggers a request.
     */
    public Runnable checkNickRunnable;
    /**
     * Counts taps on the type-selection root view; reaching 10 reveals the hidden login button.
     */
    public int tapCount = 0;
    /**
     * Created in the constructor with the looper of the thread building the activity; posts and
     * cancels checkNickRunnable.
     */
    public Handler handler;
    public TextView goToLoginButton;

    /**
     * Set to LOGIN when the login pane is shown; when non-null, openMainScreen reports it to the
     * notification helper together with createAccountFlag.
     */
    public NotificationHelper.AuthType pendingAuthType;
    public boolean createAccountFlag;
    /**
     * True while the terms activity launched by openAcceptTerms is expected to return; blocks a
     * second launch until onActivityResult clears it.
     */
    public boolean termsScreenOpen;
    /**
     * Pane now shown and the one before it; switchView updates both, onBackPressed returns to
     * previousView and onSaveInstanceState saves currentView by name.
     */
    public ViewState currentView;
    public ViewState previousView;

    public CustomRegistrationActivity() {
        this.handler = new Handler();
        this.pendingAuthType = null;
        this.createAccountFlag = false;
        this.termsScreenOpen = false;
    }

    /**
     * colorRes is a color resource and textRes a string resource.
     */
    public static void showNickHint(final CustomRegistrationActivity activity, final int colorRes, final int textRes) {
        activity.nickErrorText.setText(activity.getString(textRes));
        activity.nickErrorText.setTextColor(AppController.getColor(activity, colorRes));
        activity.nickErrorText.setVisibility(View.VISIBLE);
    }

    @Override
    public void setupViews() {
        this.authHandler = new AuthFailureHandler(this, this);

        this.setContentView(R.layout.custom_activity_registration);

        // Must be found before switchView runs, since switchView calls setDisplayedChild on it.
        this.viewAnimator = (ViewAnimator) this.findViewById(R.id.loginViewAnimator);
        this.createAccountFlag = false;
        // Resets the flag and starts on type selection; switchView leaves createAccountFlag
        // untouched for this pane, so it stays false until account creation is shown.
        this.switchView(ViewState.TYPE_SELECT);

        View rootView = this.findViewById(R.id.select_type_root_view);

        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The counter never resets, so the tenth tap and every later one keep the login
                // entry visible.
                if (++CustomRegistrationActivity.this.tapCount >= 10)
                    CustomRegistrationActivity.this.goToLoginButton.setVisibility(View.VISIBLE);
            }
        });

        this.goToLoginButton = (TextView) this.findViewById(R.id.btn_go_to_login);
        this.goToLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CustomRegistrationActivity.this.switchView(ViewState.LOGIN);
            }
        });

        // Hidden at start; only the tap counter above makes it visible again.
        this.goToLoginButton.setVisibility(View.GONE);

        // Asks for the email and an ID token issued for the server client ID; onActivityResult
        // rejects accounts missing either.
        GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
        builder.requestEmail();
        String serverClientId = getString(R.string.server_api_key);
        builder.requestIdToken(serverClientId);
        GoogleSignInOptions gso = builder.build();

        this.signInClient = GoogleSignIn.getClient(this, gso);

        this.findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The library picks the sign-in intent for the available sign-in implementation.
                Intent signInIntent = CustomRegistrationActivity.this.signInClient.getSignInIntent();
                // Request code 4 routes the result to the sign-in branch of onActivityResult.
                CustomRegistrationActivity.this.startActivityForResult(signInIntent, 4);
            }
        });

        this.nickInput = (EditText) this.findViewById(R.id.registerNickThirdPart);
        this.nameInput = (EditText) this.findViewById(R.id.registerNameThirdPart);
        this.registerSubmitButton = (Button) this.findViewById(R.id.registerSubmitThirdPart);
        this.nickErrorText = (TextView) this.findViewById(R.id.error_profile_nickname_third_part);
        this.nickProgressBar = (ProgressBar) this.findViewById(R.id.progress_profile_nickname_third_part);

        InputFilter nickFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Returning an empty string drops the whole inserted chunk, while null keeps it as
                // typed. An insertion at the start of the field must begin with a letter or
                // underscore, and every character must be a letter, digit or underscore: typing 9
                // into an empty field is dropped, and so is pasting ab-c anywhere.
                for (int i = start; i < end; ++i) {
                    char ch = source.charAt(i);
                    if (dstart == 0 && i == 0 && !Character.isLetter(ch) && ch != '_')
                        return "";
                    if (!Character.isLetterOrDigit(ch) && ch != '_')
                        return "";
                }
                return null;
            }
        };
        // Character rule first, then a cap of 21 characters.
        this.nickInput.setFilters(new InputFilter[]{
                nickFilter,
                new InputFilter.LengthFilter(21)
        });

        this.nickSuffix = this.getString(R.string.nick_third_part_suffix);
        this.checkNickRunnable = new Runnable() {
            @Override
            public void run() {
                // Sends the typed nick plus the suffix. A 404 error is read as the nick being free
                // and shows the success hint; any success reply means the nick is taken. Both
                // callbacks hop to the UI thread and hide the spinner, and other errors hide it
                // without any hint.
                CustomRegistrationActivity.this.appController.client.checkNickAvailability(CustomRegistrationActivity.this.nickInput.getText().toString()
                        .concat(CustomRegistrationActivity.this.nickSuffix), new JsonResponseCallback() {
                    @Override
                    public void onError(final ApiResponse response, final Object o, final ServerEvent.NotificationType notificationType) {
                        CustomRegistrationActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (response != null && response.statusCode == 404)
                                    CustomRegistrationActivity.showNickHint(CustomRegistrationActivity.this,
                                            R.color.nick_hint_success, R.string.nick_hint_available);
                                CustomRegistrationActivity.this.nickProgressBar.setVisibility(View.GONE);
                            }
                        });
                    }

                    @Override
                    public void onSuccess(final Object o, final ServerEvent.NotificationType notificationType) throws JSONException {
                        CustomRegistrationActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                CustomRegistrationActivity.showNickHint(CustomRegistrationActivity.this,
                                        R.color.nick_hint_error, R.string.nick_hint_unavailable);
                                CustomRegistrationActivity.this.nickProgressBar.setVisibility(View.GONE);
                            }
                        });
                    }
                });
            }
        };
        this.nickWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence charSequence, final int start, final int count, final int after) {
            }

            @Override
            public void onTextChanged(final CharSequence charSequence, final int start, final int before, final int count) {
                // Five or more characters hide the hint, show the spinner and restart the
                // one-second delay, so a burst of keystrokes yields one check after typing pauses.
                // Length 0 cancels everything silently; 1 to 4 cancel the check and show the
                // too-short hint, e.g. abcd shows the hint while abcde schedules the check.
                if (charSequence.length() >= 5) {
                    CustomRegistrationActivity.this.nickErrorText.setVisibility(View.GONE);
                    CustomRegistrationActivity.this.nickProgressBar.setVisibility(View.VISIBLE);
                    CustomRegistrationActivity.this.handler.removeCallbacks(CustomRegistrationActivity.this.checkNickRunnable);
                    CustomRegistrationActivity.this.handler.postDelayed(CustomRegistrationActivity.this.checkNickRunnable, 1000L);
                    CustomRegistrationActivity.this.nickErrorText.setVisibility(View.GONE);
                } else if (charSequence.length() == 0) {
                    CustomRegistrationActivity.this.handler.removeCallbacks(CustomRegistrationActivity.this.checkNickRunnable);
                    CustomRegistrationActivity.this.nickErrorText.setVisibility(View.GONE);
                    CustomRegistrationActivity.this.nickProgressBar.setVisibility(View.GONE);
                } else {
                    CustomRegistrationActivity.this.handler.removeCallbacks(CustomRegistrationActivity.this.checkNickRunnable);
                    CustomRegistrationActivity.showNickHint(CustomRegistrationActivity.this,
                            R.color.nick_hint_error, R.string.nick_hint_too_short);
                    CustomRegistrationActivity.this.nickProgressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(final Editable editable) {
            }
        };
        this.nickInput.addTextChangedListener(this.nickWatcher);

        // Any failure reading the session name falls back to an empty string; a null name leaves
        // the field as it is.
        String name;
        try {
            name = this.appController.settings.session.name;
        } catch (Exception ex) {
            name = "";
        }

        if (name != null)
            this.nameInput.setText(name);

        this.registerSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String nick = CustomRegistrationActivity.this.nickInput.getText().toString();
                final String userName = CustomRegistrationActivity.this.nameInput.getText().toString();

                // Nick and name are validated locally before anything is sent; each failure shows
                // its own alert and stops there.
                if (!CustomRegistrationActivity.this.appController.isValidIdentifier(nick)) {
                    CustomRegistrationActivity.this.showAlert(
                            CustomRegistrationActivity.this.getResources().getString(R.string.invalid_nick),
                            CustomRegistrationActivity.this.getResources().getString(R.string.invalid_nick_message));
                } else if (!CustomRegistrationActivity.this.appController.isValidName(userName)) {
                    CustomRegistrationActivity.this.showAlert(
                            CustomRegistrationActivity.this.getResources().getString(R.string.invalid_name),
                            CustomRegistrationActivity.this.getResources().getString(R.string.invalid_name_message));
                } else {
                    final AppConstants.DialogType dialogType = AppConstants.DialogType.DIALOG_TYPE_MAS_REQUEST;
                    // Closes any progress indicator before assigning a new request dialog, so the
                    // old one is not left open underneath.
                    CustomRegistrationActivity.this.dismissProgress();
                    AppConstants.show(CustomRegistrationActivity.this.requestDialog = AppConstants.create(CustomRegistrationActivity.this,
                            CustomRegistrationActivity.this, dialogType, 60000), CustomRegistrationActivity.this);
                    final UserProfile session = CustomRegistrationActivity.this.appController.settings.session;
                    final AccountController controller = CustomRegistrationActivity.this.accountController;
                    // Registers with the suffixed nick and the stored session credentials, the
                    // session login passed in two positions; the keyboard is then hidden from the
                    // name field.
                    final String fullNick = nick.concat(CustomRegistrationActivity.this.nickSuffix);
                    final String login = session.login;
                    controller.register(fullNick, userName, null, login, session.password, login);
                    ((InputMethodManager) CustomRegistrationActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE))
                            .hideSoftInputFromWindow(CustomRegistrationActivity.this.nameInput.getWindowToken(), 0);
                }
            }
        });

        TextView backLink = (TextView) this.findViewById(R.id.loginSwitchPhoneRegistrationTxt);
        backLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CustomRegistrationActivity.this.switchView(ViewState.TYPE_SELECT);
            }
        });

        TextView loginBackLink = (TextView) this.findViewById(R.id.loginSwitchPhoneRegistrationTxt2);
        backLink.setText(R.string.back);
        loginBackLink.setVisibility(View.GONE);

        ((TextView) this.findViewById(R.id.nick_label)).setText(R.string.iptv_user);

        loginBackLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Acts only while the login pane is shown.
                if (CustomRegistrationActivity.this.currentView != ViewState.LOGIN)
                    return;
                CustomRegistrationActivity.this.switchView(ViewState.TYPE_SELECT);
            }
        });

        this.projectInput = (EditText) this.findViewById(R.id.loginProjectInput);
        InputFilter projectFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                                       int dstart, int dend) {
                for (int i = start; i < end; ++i) {
                    char ch = source.charAt(i);
                    // Project names keep letters, digits and the symbols _ - [ ] \ ^ { } | ` < >;
                    // any other character drops the whole inserted chunk. Length is capped at 24.
                    if (!Character.isLetterOrDigit(ch) && ch != '_' && ch != '-' && ch != '['
                            && ch != ']' && ch != '\\' && ch != '^' && ch != '{' && ch != '}'
                            && ch != '|' && ch != '`' && ch != '<' && ch != '>')
                        return "";
                }
                return null;
            }
        };
        this.projectInput.setFilters(new InputFilter[]{projectFilter, new InputFilter.LengthFilter(24)});

        this.passwordInput = (EditText) this.findViewById(R.id.loginProjectPassword);
        this.passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView textView, final int actionId, final KeyEvent keyEvent) {
                // The keyboard's send action submits like the login button; other actions return
                // false and get the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    CustomRegistrationActivity.this.submitLogin();
                    return true;
                }
                return false;
            }
        });

        this.loginSubmitButton = (Button) this.findViewById(R.id.loginProjectSubmit);
        this.loginSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CustomRegistrationActivity.this.submitLogin();
            }
        });
    }

    @Override
    public void onAccountCreated(String userName,
                                 String userEmail,
                                 String userPicture,
                                 String userPhone,
                                 String sipChannel,
                                 String password,
                                 String pushEndpoint,
                                 boolean skipSMS,
                                 ServerEvent event,
                                 ApiResponse response) {
        // A null response means the user-info request succeeded; otherwise the response body is
        // treated as a server error list.
        this.dismissProgress();

        if (response == null) {
            // An empty name means the account has no profile yet. Without a local channel the nick
            // is free to choose; with one, the nick is locked to it, the watcher removed first so
            // setting the text triggers no availability check.
            if (userName == null || userName.isEmpty()) {
                final String localChannel = this.appController.getLocalChannel();
                if (localChannel == null || localChannel.isEmpty()) {
                    this.switchView(ViewState.CREATE_ACCOUNT);
                } else {

                    this.nickInput.removeTextChangedListener(this.nickWatcher);
                    this.nickInput.setEnabled(false);
                    this.nickInput.setActivated(false);
                    this.nickInput.setFocusable(false);
                    this.nickInput.setText(localChannel);

                    this.nameInput.requestFocus();
                    this.switchView(ViewState.CREATE_ACCOUNT);
                }

            } else {
                // Each profile value is stored on the session, optional ones only when present,
                // before leaving for the main screen.
                this.appController.settings.session.setName(userName, true);

                // event is dereferenced here, so this branch needs a non-null event.
                this.appController.settings.session.setVerified(event.verified, true);

                if (userEmail != null)
                    this.appController.settings.session.setEmail(userEmail, true);

                if (userPicture != null)
                    this.appController.settings.session.setPicture(userPicture, true);

                if (userPhone != null) {
                    // Stored without a leading plus, e.g. +123 becomes 123.
                    if (userPhone.startsWith("+")) {
                        userPhone = userPhone.substring(1);
                    }
                    this.appController.settings.session.setPhone(userPhone, true);
                }

                this.openMainScreen();
            }
        } else {
            try {
                // Error handling may restart registration and finish the activity; parse failures
                // are only logged, and the generic retry dialog is still built afterwards.
                handleServerErrors(new JSONArray(response.body.toString()));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Only one error dialog is kept; the previous one is dismissed first.
            if (this.errorDialog != null)
                this.errorDialog.dismiss();

            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(this.getResources().getString(R.string.app_name));
            builder.setMessage(this.getResources().getString(R.string.dialog_server_error));
            // Retry repeats the user-info request behind a new request dialog, so its reply comes
            // back through this method again.
            builder.setNegativeButton("Tentar novamente", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialogInterface, final int n) {
                    dialogInterface.cancel();

                    final AppConstants.DialogType dialogType = AppConstants.DialogType.DIALOG_TYPE_MAS_REQUEST;
                    CustomRegistrationActivity.this.dismissProgress();
                    AppConstants.show(CustomRegistrationActivity.this.requestDialog = AppConstants.create(CustomRegistrationActivity.this,
                            CustomRegistrationActivity.this, dialogType, 60000), CustomRegistrationActivity.this);
                    CustomRegistrationActivity.this.accountController.api.requestUserInfo(CustomRegistrationActivity.this.appController.getDeviceKey(),
                            CustomRegistrationActivity.this.appController.getServerName(),
                            ZERO, ZERO);
                }
            });

            // No dialog is shown on a closing activity.
            if (!this.isActivityClosing())
                this.errorDialog = builder.show();
        }
    }

    /**
     * Signed-in users still need a profile and go to create-account. Otherwise a missing name
     * falls back to the nick, and the account's info is requested: onAccountCreated stores it and
     * opens the main screen.
     */
    @Override
    public void onSessionReady() {
        this.appController.updateSessionInfo();
        if (this.appController.isSignedIn()) {
            this.switchView(ViewState.CREATE_ACCOUNT);
        } else {
            String name = this.appController.settings.session.name;
            if (name == null || name.isEmpty()) {
                this.appController.settings.session.setName(this.appController.settings.session.nick, true);
            }
            this.dismissProgress();
            AppConstants.show(this.requestDialog = AppConstants.create(this, this, AppConstants.DialogType.DIALOG_TYPE_MAS_REQUEST, 60000), this);
            this.accountController.api.requestUserInfo(this.appController.getDeviceKey(), this.appController.getServerName(), ZERO, ZERO);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes: 3 is the terms screen from openAcceptTerms, 4 the sign-in intent from
        // setupViews, and 2 just continues with onSessionReady.
        if (requestCode == 2) {
            this.onSessionReady();
        } else if (requestCode == 3) {
            // Clears the guard so openAcceptTerms may launch the terms screen again.
            this.termsScreenOpen = false;
            if (resultCode == RESULT_OK) {
                if (AppController.debugLogging)
                    Log.d("http", "onAcceptedTerms: ");
                this.openMainScreen();
            } else if (resultCode == MyAcceptTerms.RESULT_DECLINED) {
                // Declining ends the activity and the whole process.
                this.finish();
                System.exit(0);
            } else if (this.hasTermsAccepted()) {
                this.onSessionReady();
            }
        } else if (requestCode == 4) {
            // With no data or no account extra the task fails with the returned status, never
            // giving an account.
            Task<GoogleSignInAccount> loginTask = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                // getResult rethrows a sign-in failure as ApiException, handled below by signing
                // out without a message.
                GoogleSignInAccount result = loginTask.getResult(ApiException.class);
                if (result == null)
                    throw new Exception(this.getResources().getString(R.string.dialog_login_failed));

                String eduMail = result.getEmail();

                if (eduMail == null || eduMail.isEmpty())
                    throw new Exception(this.getResources().getString(R.string.dialog_login_failed));

                if (result.getIdToken() == null)
                    throw new Exception(this.getResources().getString(R.string.dialog_login_failed));

                // The email must split into exactly two parts around @; a@b@c gives three and
                // fails.
                String[] splitEduMail = eduMail.split("@");
                if (splitEduMail.length != 2)
                    throw new Exception(this.getResources().getString(R.string.dialog_login_failed));

                String userType;
                // Maps the email domain to a user type; a domain not listed throws with the 403
                // message.
                switch (splitEduMail[1]) {
                    default:
                        throw new Exception(this.getResources().getString(R.string.login_http_error_403));
                    case "student.school.example":
                        userType = "edupe_student";
                        break;
                    case "teacher.school.example":
                        userType = "edupe_teacher";
                        break;
                    case "staff.school.example":
                        userType = "edupe_admin";
                        break;
                    case "university.example":
                        userType = "edupe_university";
                        break;
                }
                // Continues on the UI thread with the account and its user type.
                this.runOnUiThread(new GoogleLoginRunnable(this, result, userType));
            } catch (ApiException apiException) {
                // Sign-in failures sign out and show nothing.
                signInClient.signOut();
            } catch (Exception e) {
                //show error message
                this.runOnUiThread(new LoginErrorRunnable(this, e));
            }
        }
    }


    @Override
    public void onBackPressed() {
        ViewState previousView;
        // Back is ignored while loading and on the two entry panes. Elsewhere it returns to the
        // remembered pane, or type selection when none; since switchView records the pane being
        // left, only one step is remembered, so from LOGIN reached via TYPE_SELECT back returns to
        // TYPE_SELECT.
        if (this.currentView == ViewState.LOADING)
            return;
        else if (this.currentView == ViewState.TYPE_SELECT || this.currentView == ViewState.CREATE_ACCOUNT)
            return;
        else if (this.previousView != null)
            previousView = this.previousView;
        else
            previousView = ViewState.TYPE_SELECT;
        this.switchView(previousView);
    }

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        // With engine access already present the session flow starts at once. A saved bundle then
        // restores the pane stored by onSaveInstanceState, its name mapped back by valueOf.
        if (this.hasTermsAccepted()) {
            this.onSessionReady();
        }
        if (bundle != null) {
            this.switchView(ViewState.valueOf(bundle.getString("current_view")));
        }
    }

    @Override
    public AuthBase createEventListener() {
        return new AuthFailureHandler(this, this);
    }

    @Override
    public void onDialogDismissed(final AppConstants appConstants, final boolean timedOut) {
        // Fires when the request dialog closes. With timedOut set, the login controls disabled by
        // submitLogin are re-enabled so the user can retry.
        if (this.isActivityClosing()) {
            return;
        }
        if (timedOut) {
            Toast.makeText(this, R.string.dialog_server_error, Toast.LENGTH_LONG).show();
            if (this.currentView == ViewState.LOGIN) {
                this.projectInput.setEnabled(true);
                this.passwordInput.setEnabled(true);
                this.loginSubmitButton.setEnabled(true);
            }
        }
    }

    @Override
    public void onLoginFailed(final ServerEvent event, final ApiResponse apiResponse) {
    }

    @Override
    public void onResume() {
        super.onResume();
        // With no stored terms version the terms screen opens on every resume; the termsScreenOpen
        // guard stops repeats while it is up.
        if (ChatDatabase.instance.getString("accepted_terms_version") == null) {
            this.openAcceptTerms(null, null);
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        // Saved by name for onCreate to restore with valueOf.
        bundle.putString("current_view", this.currentView.name());
        super.onSaveInstanceState(bundle);
    }

    @Override
    public void onServerError(final ServerEvent event, final ApiResponse apiResponse) {
        this.dismissProgress();

        // A null response, or the parse error for an empty body, counts as success: token,
        // verification and name come from the event and the flow moves on to onSessionReady.
        if (apiResponse == null || (apiResponse.error != null && apiResponse.error.equals("org.json.JSONException: End of input at character 0 of "))) {
            this.appController.settings.session.setToken(event.token, true);

            this.appController.settings.session.setVerified(event.verified, true);
            this.appController.settings.session.setName(event.name, true);

            this.onSessionReady();
            return;
        }

        // Otherwise an unknown-host error shows the network alert, a body is read as a JSON array
        // of field and cause errors, and anything else shows a generic alert.
        if (apiResponse.error != null && apiResponse.error.contains("UnknownHostException")) {
            this.showAlert("", this.getString(R.string.networkError));
        } else if (apiResponse.body != null) {
            try {
                this.handleServerErrors(new JSONArray(apiResponse.body.toString()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            this.showAlert("", this.getString(R.string.unknow_error_103));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // A Google account still signed in from before is signed out, so the next sign-in intent
        // starts without it.
        final GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
        if (account != null) {
            this.signInClient.signOut();
        }
    }

    @Override
    public void onTermsAccepted(final String login, final String nick, final String password, final ServerEvent event, final ApiResponse apiResponse) {
        this.dismissProgress();

        if (apiResponse == null) {
            // All three credentials are needed. createSession replaces the session and cache store
            // and returns the stored terms version; the token is set, the user marked verified and
            // the loading pane shown, then 500 ms later the controller is reset, the terms version
            // written into the new store and the session flow resumed.
            if (login != null && nick != null && password != null) {
                final String acceptedTerms = this.createSession(login, nick, password);
                this.appController.settings.session.setToken(event.token, true);

                this.appController.settings.session.setVerified(true, true);
                this.switchView(ViewState.LOADING);
                new Handler(this.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        CustomRegistrationActivity.this.appController.reset();
                        ChatDatabase.instance.setString("accepted_terms_version", acceptedTerms);
                        CustomRegistrationActivity.this.onSessionReady();
                    }
                }, 500L);
            } else if (!this.isActivityClosing()) {
                Toast.makeText(this, R.string.server_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            this.showApiError(apiResponse);
        }
    }

    @Override
    public void onTermsAcceptedLogin(final String login, final String nick, final String password, final ServerEvent event, final ApiResponse apiResponse) {
        this.dismissProgress();

        if (apiResponse == null) {
            // Same session switch as onTermsAccepted, but verification and a non-empty name are
            // taken from the event inside the delayed step.
            if (login == null || nick == null || password == null) {
                if (!this.isActivityClosing()) {
                    Toast.makeText(this, R.string.server_error, Toast.LENGTH_SHORT).show();
                }
            } else {
                final String acceptedTerms = this.createSession(login, nick, password);
                this.appController.settings.session.setToken(event.token, true);
                this.switchView(ViewState.LOADING);
                new Handler(this.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        CustomRegistrationActivity.this.appController.reset();
                        ChatDatabase.instance.setString("accepted_terms_version", acceptedTerms);

                        final String name = event.name;
                        if (name != null && !name.isEmpty()) {
                            CustomRegistrationActivity.this.appController.settings.session.setName(name, true);
                        }

                        CustomRegistrationActivity.this.appController.settings.session.setVerified(event.verified, true);
                        CustomRegistrationActivity.this.onSessionReady();
                    }
                }, 500L);
            }
        } else {
            this.showApiError(apiResponse);
        }

        // Runs on every outcome, re-enabling the controls that submitLogin disabled.
        this.projectInput.setEnabled(true);
        this.passwordInput.setEnabled(true);
        this.loginSubmitButton.setEnabled(true);
    }

    @Override
    public void onTermsAcceptedWithUser(final String login, final String nick, final String password, final ServerEvent event, final ApiResponse apiResponse) {
        this.dismissProgress();

        if (apiResponse == null) {
            // Third-party variant: besides the login steps it fills the name field when the event
            // has a name and reports the third-party login after onSessionReady.
            if (login == null || nick == null || password == null) {
                if (!this.isActivityClosing()) {
                    Toast.makeText(this, R.string.server_error, Toast.LENGTH_SHORT).show();
                }
            } else {
                final String acceptedTerms = this.createSession(login, nick, password);
                this.appController.settings.session.setToken(event.token, true);
                this.switchView(ViewState.LOADING);
                    new Handler(this.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            CustomRegistrationActivity.this.appController.reset();
                            ChatDatabase.instance.setString("accepted_terms_version", acceptedTerms);

                            final String name = event.name;
                            if (name != null && !name.isEmpty()) {
                                CustomRegistrationActivity.this.appController.settings.session.setName(name, true);
                            }

                            CustomRegistrationActivity.this.appController.settings.session.setVerified(event.verified, true);

                            if (name != null) {
                                CustomRegistrationActivity.this.nameInput.setText(name);
                            }

                            CustomRegistrationActivity.this.onSessionReady();
                            CustomRegistrationActivity.this.appController.getNotificationHelper().onThirdPartyLogin(true);
                        }
                    }, 500L);
            }
        } else {
            // On failure the Google account is signed out before the error is shown, so a retry
            // starts fresh.
            this.signInClient.signOut();
            this.showApiError(apiResponse);
        }
    }

    @Override
    public void onTermsRejected(final String login, final String nick, final String password, final ServerEvent event, final ApiResponse apiResponse) {
    }

    @Override
    public boolean hasTermsAccepted() {
        // Decided by engine access; onCreate and the terms result handling use it to move on to
        // onSessionReady.
        return this.appController.hasEngineAccess();
    }

    @Override
    public boolean shouldShowTerms(final boolean accepted) {
        return false;
    }

    @Override
    public boolean isSignInEnabled() {
        return true;
    }

    public void submitLogin() {
        final String user = this.projectInput.getText().toString();
        final String password = this.passwordInput.getText().toString();
        // Both fields need at least three characters; ab is refused with an alert before any
        // request.
        if (user.length() < 3) {
            this.showAlert("", this.getResources().getString(R.string.dialog_nick_short));
            return;
        }
        if (password.length() < 3) {
            this.showAlert("", this.getResources().getString(R.string.dialog_password_short));
            return;
        }
        // Controls stay disabled until onTermsAcceptedLogin re-enables them on any outcome, or
        // onDialogDismissed does after a timeout on the login pane.
        this.projectInput.setEnabled(false);
        this.passwordInput.setEnabled(false);
        this.loginSubmitButton.setEnabled(false);

        final AppConstants.DialogType dialogType = AppConstants.DialogType.DIALOG_TYPE_MAS_REQUEST;
        this.dismissProgress();
        AppConstants.show(this.requestDialog = AppConstants.create(this, this, dialogType, 60000), this);
        this.accountController.login(user, password);
        ((InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(this.projectInput.getWindowToken(), 0);
    }

    /**
     * Argument order differs from UserProfile's constructor, which takes the password before the nick.
     * The terms version is read before the cache store is nulled and reopened, because callers
     * write it back into the new store after reset.
     */
    public final String createSession(final String login, final String nick, final String password) {
        final String acceptedTerms = ChatDatabase.instance.getString("accepted_terms_version");
        final UserProfile session = new UserProfile(login, password, nick, "", "", false, true);
        this.appController.settings.session = session;
        this.appController.settings.session.setLoggedIn(true, true);
        if (ChatDatabase.instance != null) {
            ChatDatabase.instance = null;
        }
        ChatDatabase.init(AppController.instance.application);
        return acceptedTerms;
    }

    public final void handleServerErrors(final JSONArray jsonArray) {
        try {
            // Walks a JSON array of field and cause objects, skipping entries that lack either
            // key.
            for (int i = 0; i < jsonArray.length(); ++i) {
                final JSONObject jsonObject = jsonArray.getJSONObject(i);
                if (jsonObject.has("field") && jsonObject.has("cause")) {
                    // A missing device or wrong credentials on any field clears the session,
                    // restarts registration and finishes this activity, ending the scan at once.
                    if (jsonObject.getString("field").equalsIgnoreCase("device_id") && jsonObject.getString("cause").equalsIgnoreCase("not found")) {
                        this.appController.settings.session.clear();
                        this.appController.startRegistrationActivity(this);
                        this.finish();
                        return;
                    }
                    if (jsonObject.getString("cause").equals("wrong credentials")) {
                        this.appController.settings.session.clear();
                        this.appController.startRegistrationActivity(this);
                        this.finish();
                        return;
                    }
                    // Nick errors pick a message by cause; an unknown cause gets the generic 101
                    // alert.
                    if (jsonObject.getString("field").equals("nick")) {
                        if (jsonObject.getString("cause").equals("duplicate")) {
                            this.runOnUiThread(new DuplicateNickRunnable(this));
                        } else if (jsonObject.getString("cause").equals("invalid")) {
                            this.runOnUiThread(new InvalidNickRunnable(this));
                        } else {
                            this.showAlert("", this.getString(R.string.unknow_error_101));
                        }
                    }
                    // Only a token entry with cause expired reaches the expiry runnable; every
                    // other entry moves on to the next one.
                    if (!jsonObject.getString("field").equals("token") || !jsonObject.getString("cause").equals("expired")) {
                        continue;
                    }
                    this.runOnUiThread(new TokenExpiredRunnable(this));
                }
            }
        } catch (Exception cause) {
            // A malformed entry, e.g. an item that is not an object, stops the scan and runs the
            // server-error runnable.
            cause.printStackTrace();
            this.runOnUiThread(new ServerErrorRunnable(this));
        }
    }

    public final void openAcceptTerms(final String s, final String s2) {
        // The guard stops double launches; onActivityResult clears it for request code 3.
        if (this.termsScreenOpen) {
            return;
        }
        final Intent intent = new Intent(this, MyAcceptTerms.class);
        intent.putExtra("revision", (String) null);
        intent.putExtra("url", (String) null);
        this.startActivityForResult(intent, 3);
        this.termsScreenOpen = true;
    }

    public final void openMainScreen() {
        // Without a stored terms version the terms screen comes first; accepting it returns
        // through onActivityResult to this method.
        final String s = ChatDatabase.instance.getString("accepted_terms_version");
        if (s == null) {
            this.openAcceptTerms(null, null);
        } else {
            // Reports the auth type only when the login pane was shown during this activity.
            if (this.pendingAuthType != null) {
                this.appController.getNotificationHelper().onAuthCompleted(this.pendingAuthType, this.createAccountFlag);
            }
            String stringExtra = null;
            // The SIP channel extra is read only when SINGLE_AUTH_EXTRA is present, and the
            // literal text null is ignored.
            if (this.getIntent().hasExtra("SINGLE_AUTH_EXTRA"))
                stringExtra = this.getIntent().getStringExtra("SIP_CHANNEL");
            if (stringExtra != null && !stringExtra.equalsIgnoreCase("null")) {
                this.appController.sipChannel = stringExtra;
            }
            final Intent intent = new Intent(this, MyMainActivity.class);
            // Clears the task so this screen does not remain behind the main activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            this.startActivity(intent);
            this.finish();
        }
    }

    public final void switchView(final ViewState currentView) {
        // Panes carry side effects: create-account sets createAccountFlag and login sets
        // pendingAuthType; switchView never clears either, and type selection and loading change
        // neither.
        switch (currentView) {
            case TYPE_SELECT: {
                break;
            }
            case CREATE_ACCOUNT: {
                this.createAccountFlag = true;
                break;
            }
            case LOGIN: {
                this.pendingAuthType = NotificationHelper.AuthType.LOGIN;
                break;
            }
        }
        // Recording the pane being left gives onBackPressed one step of history.
        this.previousView = this.currentView;
        this.currentView = currentView;
        this.viewAnimator.setDisplayedChild(currentView.layoutIndex);
    }

    /**
     * Each layoutIndex is the ViewAnimator child shown for that pane, so the order must match the
     * layout's children.
     */
    public enum ViewState {
        TYPE_SELECT(0),
        CREATE_ACCOUNT(1),
        LOGIN(2),
        LOADING(3);

        public int layoutIndex;

        ViewState(final int layoutIndex) {
            this.layoutIndex = layoutIndex;
        }
    }
}

/*
 * Exercises the registration screen against a fresh StubServer in each test. It covers Google
 * sign-up with nick checks, refused mail domains, the hidden login, the jump to the main screen
 * when already signed in, and the handling of errors, terms and back. Server replies arrive on
 * HTTP threads, so the helpers drive the main looper and its clock until a view state, dialog or
 * started intent appears. googleSignIn catches the sign-in request and feeds back an answer for
 * the given mail as the activity result.
 */
package tv.ip.my.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.controller.AppController;
import app.controller.UserProfile;
import app.data.ChatDatabase;
import app.testing.PicassoReset;
import app.testing.StubServer;
import stubs.server.ApiServer;
import stubs.server.Store;
import tv.ip.conectaai.R;
import tv.ip.stubs.signin.GoogleSignInStandIn;

@RunWith(RobolectricTestRunner.class)
public class CustomRegistrationActivityTest {
    /**
     * Masking both flags makes the checks require that the main screen clears the task, whatever
     * other flags are set.
     */
    private static final int NEW_TASK_CLEAR_TASK = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
    @Rule
    public final PicassoReset picassoReset = new PicassoReset();
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        // Marks the terms as accepted using the same value the terms screen stores, as the last
        // test shows.
        ChatDatabase.instance.setString("accepted_terms_version", "1");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static CustomRegistrationActivity open() {
        return Robolectric.buildActivity(CustomRegistrationActivity.class).setup().get();
    }

    /** Runs the main looper (its clock too) until the condition holds; replies come on HTTP threads. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // The 400 rounds each advance the looper clock by 100 ms, 40 s in all, so delayed posts
        // such as the nick check run; real waiting is about 400 × 10 ms = 4 s plus the idles.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The condition is checked after idling, so one met by the first drain returns without
            // sleeping.
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("condition not reached");
    }

    private static Intent awaitStarted(ShadowActivity shadow, Class<?> screen) throws InterruptedException {
        // A one-element array lets the lambda keep the intent it polled; each poll removes one
        // started intent, so an unrelated screen started first fails the class check.
        Intent[] started = new Intent[1];
        await(() -> (started[0] = shadow.getNextStartedActivity()) != null);
        assertEquals(screen.getName(), started[0].getComponent().getClassName());
        return started[0];
    }

    private static String latestDialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null when no dialog was shown or the latest one was dismissed, so callers can
        // wait for a dialog to appear.
        return dialog == null || !dialog.isShowing() ? null
                : String.valueOf(((TextView) dialog.findViewById(android.R.id.message)).getText());
    }

    /** Google sign-in through the stand-in with mail; answers on the UI thread. */
    private static void googleSignIn(CustomRegistrationActivity a, String mail) {
        // SignInButton hands the click of the button inside it to the listener.
        ((ViewGroup) a.findViewById(R.id.sign_in_button)).getChildAt(0).performClick();
        ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(4, request.requestCode);
        // The same request is also in the plain started list, and taking it out keeps awaitStarted
        // from seeing it later.
        shadowOf(a).getNextStartedActivity();
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, GoogleSignInStandIn.answer(request.intent, mail));
    }

    private static void typeNick(CustomRegistrationActivity a, String nick) throws InterruptedException {
        a.nickInput.setText(nick);
        // The check is finished only when the hint shows and the progress bar is gone; setting the
        // text alone does not finish it.
        await(() -> a.nickErrorText.getVisibility() == View.VISIBLE && a.nickProgressBar.getVisibility() == View.GONE);
    }

    @Test
    public void googleSignUpRegistersNickThenSameNickIsTaken() throws Exception {
        CustomRegistrationActivity a = open();
        assertEquals(CustomRegistrationActivity.ViewState.TYPE_SELECT, a.currentView);
        googleSignIn(a, "ana@student.school.example");
        await(() -> a.currentView == CustomRegistrationActivity.ViewState.CREATE_ACCOUNT);
        assertEquals("ana", a.nameInput.getText().toString());

        a.nickInput.setText("9anabela");
        // A nick that begins with a digit is not kept, and the field stays empty.
        assertEquals("", a.nickInput.getText().toString());
        typeNick(a, "anabela");
        assertEquals(a.getString(R.string.nick_hint_available), a.nickErrorText.getText().toString());
        a.nameInput.setText("Carlos Prado");
        a.registerSubmitButton.performClick();
        Intent main = awaitStarted(shadowOf(a), MyMainActivity.class);
        assertEquals(NEW_TASK_CLEAR_TASK, main.getFlags() & NEW_TASK_CLEAR_TASK);
        // The stored nick carries an -ext suffix that was never typed, and the server's account
        // under that nick has the mail as its device id.
        assertEquals("anabela-ext", AppController.instance.settings.session.nick);
        assertEquals("Carlos Prado", AppController.instance.settings.session.name);
        assertEquals("ana@student.school.example", AppController.instance.settings.session.email);
        assertEquals("ana@student.school.example", server.store.byNick("anabela-ext").deviceId);

        // Clearing the session lets the second registration screen start signed out, instead of
        // jumping to the main screen.
        AppController.instance.settings.session.clear();
        CustomRegistrationActivity b = open();
        googleSignIn(b, "bia@teacher.school.example");
        await(() -> b.currentView == CustomRegistrationActivity.ViewState.CREATE_ACCOUNT);
        typeNick(b, "anabela");
        assertEquals(b.getString(R.string.nick_hint_unavailable), b.nickErrorText.getText().toString());
        // Hiding the hint first shows that submit runs its own check and shows the hint again,
        // without starting any screen.
        b.nickErrorText.setVisibility(View.GONE);
        b.registerSubmitButton.performClick();
        await(() -> b.nickErrorText.getVisibility() == View.VISIBLE);
        assertEquals(b.getString(R.string.nick_hint_unavailable), b.nickErrorText.getText().toString());
        assertNull(shadowOf(b).getNextStartedActivity());
    }

    @Test
    public void googleMailOutsideTheFourDomainsIsRefused() throws Exception {
        CustomRegistrationActivity a = open();
        googleSignIn(a, "joe@mail.example");
        await(() -> latestDialogMessage() != null);
        assertEquals(a.getString(R.string.login_http_error_403), latestDialogMessage());
        assertEquals(CustomRegistrationActivity.ViewState.TYPE_SELECT, a.currentView);
        assertTrue(server.store.accounts.isEmpty());
    }

    @Test
    public void hiddenLoginRefusesWrongPasswordAndAcceptsRightOne() throws Exception {
        server.store.addAccount("device-carla", "secret", "carla-ext", "Carla");
        CustomRegistrationActivity a = open();
        assertEquals(View.GONE, a.goToLoginButton.getVisibility());
        // Ten clicks on the type-selection root reveal the hidden login button.
        for (int i = 0; i < 10; i++) {
            a.findViewById(R.id.select_type_root_view).performClick();
        }
        a.goToLoginButton.performClick();
        assertEquals(CustomRegistrationActivity.ViewState.LOGIN, a.currentView);

        a.projectInput.setText("carla-ext");
        a.passwordInput.setText("wrong");
        a.loginSubmitButton.performClick();
        // The button is disabled while the request is out and enabled again when the reply
        // arrives, which is what the await watches.
        assertFalse(a.loginSubmitButton.isEnabled());
        await(() -> a.loginSubmitButton.isEnabled());
        assertNotNull(latestDialogMessage());
        assertNull(shadowOf(a).getNextStartedActivity());

        a.passwordInput.setText("secret");
        a.loginSubmitButton.performClick();
        awaitStarted(shadowOf(a), MyMainActivity.class);
        // After login, the session's login field holds the account's device id.
        assertEquals("device-carla", AppController.instance.settings.session.login);
        assertEquals("Carla", AppController.instance.settings.session.name);
    }

    @Test
    public void signedInUserGoesToMainAndUserInfoIsStored() throws Exception {
        Store.Account account = StubServer.signIn(server, "dora-ext", "Dora");
        // These are set after signIn but before the screen opens, so the server's user-info reply
        // carries them; the phone is stored without its leading plus.
        account.email = "dora@university.example";
        account.phone = "+5581999990000";
        CustomRegistrationActivity a = open();
        Intent main = awaitStarted(shadowOf(a), MyMainActivity.class);
        assertEquals(NEW_TASK_CLEAR_TASK, main.getFlags() & NEW_TASK_CLEAR_TASK);
        UserProfile session = AppController.instance.settings.session;
        assertEquals("dora@university.example", session.email);
        assertEquals("5581999990000", session.phone);
    }

    @Test
    public void registrationScreenPausesStopsAndIsDestroyed() {
        assertTrue(Robolectric.buildActivity(CustomRegistrationActivity.class).setup().pause().stop().destroy().get().isDestroyed());
    }

    @Test
    public void serverErrorsTermsTimeoutBackAndAuthFailure() throws Exception {
        CustomRegistrationActivity a = open();
        a.switchView(CustomRegistrationActivity.ViewState.CREATE_ACCOUNT);
        // A nick error with cause "invalid" maps to the specific message; the dialog is posted,
        // hence the idle.
        a.handleServerErrors(new JSONArray("[{\"field\":\"nick\",\"cause\":\"invalid\"}]"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.invalid_nick_message), latestDialogMessage());
        // An array with a nick entry that lacks a cause and a bare number ends in the generic
        // server error.
        a.handleServerErrors(new JSONArray("[{\"field\":\"nick\"}, 7]"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.server_error), latestDialogMessage());

        a.onBackPressed();
        assertEquals(CustomRegistrationActivity.ViewState.CREATE_ACCOUNT, a.currentView);
        a.switchView(CustomRegistrationActivity.ViewState.LOGIN);
        a.loginSubmitButton.setEnabled(false);
        // A dismissal with true on the login view shows the server-error toast and re-enables the
        // login button.
        a.onDialogDismissed(null, true);
        assertEquals(a.getString(R.string.dialog_server_error), ShadowToast.getTextOfLatestToast());
        assertTrue(a.loginSubmitButton.isEnabled());
        a.onBackPressed();
        assertEquals(CustomRegistrationActivity.ViewState.CREATE_ACCOUNT, a.currentView);

        a.authHandler.showAuthError();
        assertEquals("Falha na autentica\u00e7\u00e3o", latestDialogMessage());

        // With the key removed, accepting on MyAcceptTerms returns RESULT_OK and stores "1" again.
        ChatDatabase.instance.removeKey("accepted_terms_version");
        MyAcceptTerms terms = Robolectric.buildActivity(MyAcceptTerms.class).setup().get();
        terms.findViewById(R.id.btn_accept_terms).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(terms).getResultCode());
        assertEquals("1", ChatDatabase.instance.getString("accepted_terms_version"));

        // A device_id "not found" error restarts the registration screen and finishes this one.
        a.handleServerErrors(new JSONArray("[{\"field\":\"device_id\",\"cause\":\"not found\"}]"));
        awaitStarted(shadowOf(a), CustomRegistrationActivity.class);
        assertTrue(a.isFinishing());
    }
}

/*
 * Checks BaseActivity through a minimal Screen subclass built by Robolectric. While the activity
 * lives, the AuthBase from createEventListener is registered with the controller and the activity
 * is the controller's currentActivity. The request dialog reports through onDialogDismissed
 * whether it timed out.
 */
package app.shared.core.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import app.base.core.common.AppConstants;
import app.controller.AppController;
import app.controller.AuthBase;
import app.testing.PicassoReset;
import app.testing.StubServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    @Rule
    public final PicassoReset picassoReset = new PicassoReset();

    public static class Screen extends BaseActivity {
        /**
         * Holds the flag passed to onDialogDismissed; null means the callback never ran.
         */
        Boolean timedOut;

        @Override
        public AuthBase createEventListener() {
            return new AuthBase(this);
        }

        @Override
        public void onDialogDismissed(AppConstants d, boolean t) {
            timedOut = t;
        }
    }

    @Test
    public void listenerIsRegisteredWhileTheScreenLives() {
        AppController controller = StubServer.controller();
        ActivityController<Screen> screen = Robolectric.buildActivity(Screen.class).setup();
        AuthBase listener = screen.get().authHandler;
        assertTrue(controller.getListeners().contains(listener));
        assertEquals(screen.get(), controller.currentActivity);

        // Taking the lifecycle down to destroy is what removes the listener from the controller.
        screen.pause().stop().destroy();
        assertFalse(controller.getListeners().contains(listener));
    }

    @Test
    public void requestDialogTimesOutOrIsDismissed() {
        StubServer.controller();
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();

        screen.showProgress(AppConstants.DialogType.DIALOG_TYPE_MAS_REQUEST, 60000);
        assertTrue(screen.requestDialog.isShowing());
        // Dismissing by hand reports false and clears requestDialog, which is why the second part
        // keeps its own reference to the dialog.
        screen.dismissProgress();
        assertEquals(Boolean.FALSE, screen.timedOut);
        assertNull(screen.requestDialog);

        screen.showProgress(AppConstants.DialogType.DIALOG_TYPE_MAS_REQUEST, 60000);
        AppConstants dialog = screen.requestDialog;
        // With a 60000 ms timeout the dialog is still shown after 59 s. It is gone after 61 s, and
        // then reports true.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertTrue(dialog.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(dialog.isShowing());
        assertEquals(Boolean.TRUE, screen.timedOut);
    }
}

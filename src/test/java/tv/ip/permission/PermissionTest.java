/*
 * A Robolectric test of the Permission request flow, with PermissionActivity as the screen that
 * asks. A shared listener sets granted when a grant is reported and appends refused permissions to
 * denied. request builds each Permission with that listener, a settings button and the texts of
 * the denied dialog. The single test first expects an already held permission to be reported as
 * granted without any screen. It then drives a partial refusal through the started activity and
 * its denied dialog, checking what the listener hears and when.
 */
package tv.ip.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import app.testing.PicassoReset;
import tv.ip.my.activities.PermissionActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionTest {
    @Rule
    public final PicassoReset picassoReset = new PicassoReset();

    /**
     * Filled by the listener; JUnit makes a new test instance per test method, so denied starts
     * empty and granted false each time.
     */
    private final ArrayList<String> denied = new ArrayList<>();
    private boolean granted;

    private final PermissionListener listener = new PermissionListener() {
        @Override
        public void onPermissionGranted() {
            granted = true;
        }

        @Override
        public void onPermissionDenied(ArrayList<String> deniedPermissions) {
            denied.addAll(deniedPermissions);
        }
    };

    /**
     * Builds a new Permission on every call, so the second check in the test carries none of the
     * first one's permissions; the activity class is the screen the test expects to see started.
     */
    private Permission request(Activity host) {
        return new Permission(host).setPermissionListener(listener).setGotoSettingButton(true)
                .setDeniedMessage("negada").setDeniedCloseButtonText("Fechar").setSettingMsgButton("Configurações")
                .setActivityClass(PermissionActivity.class);
    }

    @Test
    public void heldPermissionsGrantAtOnceAndARefusalReachesTheListenerAfterTheDeniedMessage() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Marks CAMERA as granted in Robolectric's shadow application, so the first check finds it
        // already held.
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        request(host).setPermissions(Manifest.permission.CAMERA).check();
        // The grant is expected straight from check, with no activity round trip in between.
        assertTrue(granted);

        // RECORD_AUDIO is not granted here, so this check has to start PermissionActivity.
        request(host).setPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO).check();
        Intent asked = shadowOf(host).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), asked.getComponent().getClassName());
        // Builds the activity from the very intent that was started, so it gets whatever extras
        // the check put in that intent.
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class, asked).setup().get();
        // Hands the activity a refusal of RECORD_AUDIO directly, in place of the system's answer
        // to its request.
        activity.onRequestPermissionsResult(10, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The refusal must first bring up the denied dialog; the listener may not hear of it
        // before the dialog is closed.
        assertTrue(denied.isEmpty());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling the main looper runs any work the click posted before the assertions below look
        // at the listener.
        shadowOf(Looper.getMainLooper()).idle();
        // Only RECORD_AUDIO, once, is expected in the denied list, and the activity must be
        // finishing after it reports.
        assertEquals("[" + Manifest.permission.RECORD_AUDIO + "]", denied.toString());
        assertTrue(activity.isFinishing());
    }
}

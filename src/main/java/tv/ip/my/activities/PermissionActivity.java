/*
 * Runs one permission round for a Permission request. onCreate reads the request id and the
 * permission list from the intent and asks the system. onRequestPermissionsResult gathers the
 * denied permissions and then either reports them at once or shows the denied dialog first.
 * finishWith passes the denied list to Permission.deliver and closes the screen, and the delivered
 * flag makes sure the outcome is reported only once, whichever path reaches it.
 */
package tv.ip.my.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.util.ArrayList;

import tv.ip.permission.Permission;

/**
 * Asks for the runtime permissions a {@link Permission} request names, shows the denied message
 * with its close and settings buttons, and reports the outcome back to the request's listener.
 */
public class PermissionActivity extends AppCompatActivity {

    private static final int REQUEST_CODE = 10;

    private int requestId;
    private boolean delivered;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is 0 when the extra is missing. The value is handed back unchanged to
        // Permission.deliver, which uses it to match the outcome to its request.
        requestId = getIntent().getIntExtra(Permission.EXTRA_REQUEST_ID, 0);
        String[] permissions = getIntent().getStringArrayExtra(Permission.EXTRA_PERMISSIONS);
        // With nothing to ask, it reports an empty denied list and closes without asking the
        // system at all.
        if (permissions == null || permissions.length == 0) {
            finishWith(new ArrayList<String>());
            return;
        }
        // After a recreate such as a rotation, the earlier request is still pending and its result
        // still arrives here, so asking again would show a second prompt.
        if (savedInstanceState == null) {
            ActivityCompat.requestPermissions(this, permissions, REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        final ArrayList<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            // A permission that has no matching result counts as denied, as happens when the
            // arrays come back short. For example, permissions {A, B} with grantResults {GRANTED}
            // gives denied [B].
            if (i >= grantResults.length || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(permissions[i]);
            }
        }
        String deniedMessage = getIntent().getStringExtra(Permission.EXTRA_DENIED_MESSAGE);
        // When everything is granted, or there is no message to show, the outcome is reported at
        // once without a dialog.
        if (denied.isEmpty() || deniedMessage == null) {
            finishWith(denied);
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(deniedMessage)
                .setCancelable(false)
                .setNegativeButton(getIntent().getStringExtra(Permission.EXTRA_DENIED_CLOSE), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishWith(denied);
                    }
                });
        // The settings button appears only on request. It opens this app's details page and
        // reports the same denied list right away, so nothing waits for the user to come back.
        if (getIntent().getBooleanExtra(Permission.EXTRA_GOTO_SETTINGS, false)) {
            builder.setPositiveButton(getIntent().getStringExtra(Permission.EXTRA_SETTING_BUTTON), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent settings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", getPackageName(), null));
                    startActivity(settings);
                    finishWith(denied);
                }
            });
        }
        builder.show();
    }

    /**
     * The screen always closes here, but delivery happens only on the first call.
     */
    private void finishWith(ArrayList<String> denied) {
        if (!delivered) {
            delivered = true;
            Permission.deliver(requestId, denied);
        }
        finish();
    }
}

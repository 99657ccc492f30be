/*
 * Callback pair for a permission request: one call when everything is held, the other with the
 * permissions still denied.
 */
package tv.ip.permission;

import java.util.ArrayList;

/**
 * Result of a runtime-permission request made through {@link Permission}.
 */
public interface PermissionListener {

    void onPermissionGranted();

    void onPermissionDenied(ArrayList<String> deniedPermissions);
}

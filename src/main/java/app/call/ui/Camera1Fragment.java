package app.call.ui;

/**
 * Capture through the older camera interface, the default when settings' camera2 is off. Both
 * capture fragments open the camera the same way, through CameraFragment.
 */
public class Camera1Fragment extends CameraFragment {
}

package app.call.ui;

/**
 * Capture for devices set to the newer camera interface (settings' camera2). Both capture
 * fragments open the camera the same way, through CameraFragment.
 */
public class Camera2Fragment extends CameraFragment {
}

package app.call.ui;

/**
 * Capture for devices set to the newer camera interface (settings' camera2). The camera stand-in
 * opens the same way for both.
 */
public class Camera2Fragment extends CameraFragment {
}

package app.call.ui;

/**
 * Capture through the older camera interface, the default when settings' camera2 is off. The
 * camera stand-in opens the same way for both.
 */
public class Camera1Fragment extends CameraFragment {
}

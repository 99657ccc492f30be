/*
 * Constants only. Callers use ordinal(), so inserting or reordering values changes what they mean.
 */
package app.service.capture;

/**
 * What the local transmission captures. AVSettingsFragment switches on ordinal(), so the order
 * stays NONE, CAMERA, SCREEN, SCREEN_CAMERA.
 */
public enum CaptureSource {
    NONE,
    CAMERA,
    SCREEN,
    SCREEN_CAMERA
}

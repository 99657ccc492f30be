/*
 * Constants only: the ways the SDK can report tunnel changes, plus IDLE.
 */
package app.report.upload;

/** How the SDK tells the user about tunnel changes. */
public enum ConnectionState {
    IDLE,
    DEFAULT,
    DIALOG,
    TOAST,
    NOTIFICATION
}

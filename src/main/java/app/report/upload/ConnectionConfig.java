/*
 * Two placement choices for SDK notices, with no behavior of their own.
 */
package app.report.upload;

/** Where the SDK shows its notices: as the app's default, or inside the foreground activity. */
public enum ConnectionConfig {
    DEFAULT,
    IN_APP
}

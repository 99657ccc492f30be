/*
 * Each constant carries a lowercase label, so reports use the label rather than the enum name.
 */
package app.telemetry;

/** The kind of network the device uses, with the label reported to analytics. */
public enum NetworkType {
    WIFI("wifi"),
    MOBILE("mobile"),
    OTHER("other"),
    NONE("none");

    public final String label;

    NetworkType(String label) {
        this.label = label;
    }
}

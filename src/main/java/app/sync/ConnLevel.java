/*
 * Three verdicts. label gives the lowercase name, for example "slow".
 */
package app.sync;

/** The health check's verdict on the connection. */
public enum ConnLevel {
    NONE, SLOW, GOOD;

    public String label() {
        return name().toLowerCase();
    }
}

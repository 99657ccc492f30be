/*
 * checkSession sets only NONE on acceptance, REFUSED on refusal and FAILED otherwise; it never
 * sets the two VPN values.
 */
package app.telemetry;

/** Why a sponsored session is in its state. */
public enum ErrorCode {
    NONE,
    FAILED,
    REFUSED,
    VPN_DISCONNECTED,
    VPN_DISCONNECTED_CACHED
}

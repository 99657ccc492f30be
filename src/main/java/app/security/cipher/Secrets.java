/*
 * Holds one public constant, an empty byte array.
 */
package app.security.cipher;

/** A hidden byte table; read but never used, so it holds nothing. */
public final class Secrets {
    public static final byte[] BYTES = new byte[0];
}

/*
 * Encodes source in the named charset and copies its bytes, as unsigned values, into table
 * starting at offset.
 */
package app.core.text.codec;

import java.nio.charset.Charset;

/** Fills a char table from its source text, byte for byte; an empty source leaves the table as it is. */
public final class CharTables {
    public static void decodeInto(String source, String charset, char[] table, int offset, int length) {
        byte[] bytes = source.getBytes(Charset.forName(charset));
        for (int i = 0; i < length && i < bytes.length; i++) {
            // Masking with 0xff keeps bytes above 127 from sign-extending into large chars.
            table[offset + i] = (char) (bytes[i] & 0xff);
        }
    }
}

// Stand-in for the OpenVPN library's log line (de.blinkt.openvpn is not served).
package de.blinkt.openvpn.core;

import android.content.Context;

public class LogItem {
    private final String message;

    public LogItem(String message) {
        this.message = message;
    }

    public String getString(Context context) {
        // Ignores the context; the library's LogItem uses it to resolve resource-string messages.
        return message;
    }
}

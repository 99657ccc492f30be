package app.util;

/**
 * An interface's IPv4 address with its broadcast address ("" when it has none) and network prefix
 * length.
 */
public class NetworkAddress {

    public final String address;
    public final String broadcast;
    public final short prefixLength;

    public NetworkAddress(String address, String broadcast, short prefixLength) {
        this.address = address;
        this.broadcast = broadcast;
        this.prefixLength = prefixLength;
    }
}

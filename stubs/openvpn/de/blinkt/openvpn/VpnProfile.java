// Stand-in for the OpenVPN library's profile object (de.blinkt.openvpn is not served): a name, handed to OpenVPNService in an Intent.
package de.blinkt.openvpn;

import java.io.Serializable;

public class VpnProfile implements Serializable {
    public String mName;

    public VpnProfile(String name) {
        mName = name;
    }
}

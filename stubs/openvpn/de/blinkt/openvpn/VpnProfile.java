// Stand-in for the OpenVPN library's profile object (de.blinkt.openvpn is not served): a name and an id, handed to OpenVPNService in an Intent.
package de.blinkt.openvpn;

import java.io.Serializable;
import java.util.UUID;

public class VpnProfile implements Serializable {
    public String mName;
    public UUID mUuid = UUID.randomUUID();

    public VpnProfile(String name) {
        mName = name;
    }

    public String getUUIDString() {
        return mUuid.toString();
    }
}

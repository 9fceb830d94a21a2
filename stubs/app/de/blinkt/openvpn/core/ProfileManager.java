/*
 * Stand-in for the OpenVPN for Android engine's ProfileManager (de.blinkt.openvpn.core): only
 * remembers the profile text the stand-in engine was last started with.
 */
package de.blinkt.openvpn.core;

import android.content.Context;

public class ProfileManager {
    private static String connectedProfile;

    private ProfileManager() {
    }

    static synchronized void setConnectedVpnProfile(String profile) {
        connectedProfile = profile;
    }

    /** Forgets the connected profile. */
    public static synchronized void setConntectedVpnProfileDisconnected(Context context) {
        connectedProfile = null;
    }
}

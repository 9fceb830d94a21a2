/*
 * Stand-in for the OpenVPN for Android engine's entry point (de.blinkt.openvpn.OpenVpnApi): hands
 * the profile and credentials to the stand-in OpenVPNService. No openvpn process is started.
 */
package de.blinkt.openvpn;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

import de.blinkt.openvpn.core.OpenVPNService;

public class OpenVpnApi {
    private OpenVpnApi() {
    }

    /** Throws RemoteException when the profile is empty or has no "remote <host> <port>" line. */
    public static void startVpn(Context context, String inlineConfig, String userName, String password)
            throws RemoteException {
        if (inlineConfig == null || inlineConfig.trim().isEmpty()) {
            throw new RemoteException("config is empty");
        }
        if (OpenVPNService.remotePort(inlineConfig) < 0) {
            throw new RemoteException("config has no remote <host> <port> line");
        }
        Intent intent = new Intent(context, OpenVPNService.class);
        intent.putExtra(OpenVPNService.EXTRA_PROFILE, inlineConfig);
        intent.putExtra(OpenVPNService.EXTRA_USERNAME, userName);
        intent.putExtra(OpenVPNService.EXTRA_PASSWORD, password);
        context.startService(intent);
    }
}

/*
 * Starts and stops whichever tunnel the saved configuration selects, and checks whether a given
 * service class is running. The mode chosen at start is stored in VpnStatus, and stopVpnTunnel
 * reads it back to pick the matching stop call.
 */
package com.renvanor.utilities;

import android.app.ActivityManager;
import android.content.Context;
import android.net.VpnService;
import android.widget.Toast;

import com.config.helper.ConfigHelper;
import com.config.models.Config;
import com.renvanor.R;
import com.pridevik.VPNMode;
import com.pridevik.VpnStatus;
import com.service.VpnManager;

import de.blinkt.openvpn.core.OpenVPNThread;

public class Utils {
    public static void startVpnTunnelFromToggle(Context context) {
        Config config = ConfigHelper.getConfigDefault(context);
        // With no saved config, or while VPN permission still has to be granted, only a toast is
        // shown and nothing starts.
        if(config == null || VpnService.prepare(context) != null) {
            Toast.makeText(context, R.string.app_tile_first_use, Toast.LENGTH_SHORT).show();
        }
        else if(config.getConfigMode() > 4) {
            VpnStatus.setVpnMode(VPNMode.OPENVPN);
            OpenVPNHelper.startVpn(context);
        }
        else {
            VpnStatus.setVpnMode(VPNMode.SSH);
            VpnManager.start(context);
        }
    }

    public static void stopVpnTunnel(Context context) {
        // The mode recorded at start decides the stop path, so a tunnel started outside
        // startVpnTunnelFromToggle depends on the mode being set elsewhere.
        if(VpnStatus.getVpnMode().equals(VPNMode.OPENVPN)) {
            OpenVPNThread.stop();
        }
        else {
            VpnManager.stop(context);
        }
    }

    /**
     * Matches the fully qualified class name against every running service that ActivityManager
     * lists.
     */
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (service.service.getClassName().equals(serviceClass.getName())) return true;
        }
        return false;
    }
}

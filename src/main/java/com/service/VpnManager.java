/*
 * Static helpers that drive VPNService by intent: start sends the start action, stop sends the
 * stop action, and a third opens VpnActivity.
 */
package com.service;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class VpnManager {

    public static void start(Context context) {
        Intent intent = new Intent(context, VPNService.class);
        intent.setAction(VPNService.VPN_SERVICE_START);
        // From API 26 a service started in the background must use startForegroundService and then
        // call startForeground, which onStartCommand does through showNotification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    public static void stop(Context context) {
        Intent intent = new Intent(context, VPNService.class);
        intent.setAction(VPNService.VPN_SERVICE_STOP);
        context.startService(intent);
    }

    public static void startActivityVpn(Context context) {
        Intent intent = new Intent(context, VpnActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        context.startActivity(intent);
    }


}

/*
 * Runs as a sticky started service that waits for the VPN to report CONNECTED. It then checks the
 * user of the stored default config and requests config updates without a toast. The VPN state
 * listener is added in onCreate and removed in onDestroy. Work reaches executeCheckUser only
 * through the handler made in onCreate.
 */
package com.renvanor.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.config.helper.ConfigHelper;
import com.config.models.Config;
import com.renvanor.GLTunnelApp;
import com.renvanor.fragments.utils.ConfigDialog;
import com.renvanor.utilities.Utils;
import com.renvanor.utilities.checker.ManagerCheckUser;
import com.pridevik.ConnectionStatus;
import com.pridevik.VpnStatus;

public class CheckerUserService extends Service implements VpnStatus.StateListener {
    private Handler handler;

    @Override
    public void onDestroy() {
        super.onDestroy();
        VpnStatus.removeStateListener(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The no-argument Handler binds to the looper of the thread running onCreate, which for a
        // Service is the main thread. Posted work runs there whatever thread calls updateState.
        handler = new Handler();
        VpnStatus.addStateListener(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void executeCheckUser() {
        Config config = ConfigHelper.getConfigDefault(getApplicationContext());
        ManagerCheckUser checker = new ManagerCheckUser(GLTunnelApp.getActivity(), config.getUrl_check_user(), config.getUsername());
        // When the checker decides to stop the VPN tunnel, it does so through this callback.
        checker.setStopVpn(() -> Utils.stopVpnTunnel(getApplicationContext()));
        checker.start();
    }


    @Override
    public void setConnectedVPN(String uuid) {

    }

    @Override
    public void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level, Intent intent) {
        if (state.equals("CONNECTED")) {
            // Only CONNECTED triggers anything. The user check is posted first, then the quiet
            // update request.
            handler.post(this::executeCheckUser);
            handler.post(() -> ConfigDialog.getUpdates(this, false));
        }
    }

    public static void startServiceCheckUser(Context context) {
        context.startService(new Intent(context, CheckerUserService.class));
    }

    public static void stopServiceCheckUser(Context context) {
        context.stopService(new Intent(context, CheckerUserService.class));
    }

}

/*
 * Keeps a background service that shows the DialogMessageManager dialog whenever ConfigAppService
 * reports a response or the VPN reports CONNECTED. Any other VPN state clears the vpnMessage flag
 * instead. Both listeners are added in onCreate and removed in onDestroy.
 */
package com.renvanor.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.config.services.ConfigAppService;
import com.renvanor.GLTunnelApp;
import com.renvanor.dialogs.DialogMessageManager;
import com.pridevik.ConnectionStatus;
import com.pridevik.VpnStatus;

public class MessageAppService extends Service implements ConfigAppService.OnResponseListener, VpnStatus.StateListener {
    private Handler handler;

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler();
        ConfigAppService.addOnResponseListener(this);
        VpnStatus.addStateListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ConfigAppService.removeOnResponseListener(this);
        VpnStatus.removeStateListener(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private Context getContext() {
        // The current activity is preferred; when it is null, the application context is used.
        Context context = GLTunnelApp.getActivity();
        if (context == null) context = GLTunnelApp.getAppInstance().getApplicationContext();
        return context;
    }

    private void showMessage() {
        // Showing is posted through the handler made in onCreate, so it runs on that thread
        // whichever thread delivers the response or state.
        handler.post(() -> DialogMessageManager.show(getContext()));
    }

    @Override
    public void setConnectedVPN(String uuid) {

    }

    @Override
    public void onResponse() {
        showMessage();
    }


    @Override
    public void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level, Intent intent) {
        if (state.equals("CONNECTED")) {
            showMessage();
        } else {
            // Every state other than CONNECTED, including transient ones, resets this flag.
            DialogMessageManager.vpnMessage.set(false);
        }
    }

    public static void startMessageAppService(Context context) {
        context.startService(new Intent(context, MessageAppService.class));
    }

    public static void stopMessageAppService(Context context) {
        context.stopService(new Intent(context, MessageAppService.class));
    }

}

/*
 * Starts and stops an OpenVPN tunnel on behalf of an activity. prepareVpn asks for VPN consent
 * when needed and otherwise calls startVpn, which unpacks the saved profile and hands it to
 * OpenVpnApi. stopVpn binds to OpenVPNService, and the connection callback stops the tunnel and
 * then unbinds.
 */
package com.renvanor.utilities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.VpnService;
import android.os.IBinder;
import android.os.RemoteException;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.config.helper.ConfigHelper;
import com.config.models.Config;
import com.config.utilities.Compressor;
import com.renvanor.R;
import com.pridevik.VpnStatus;

import de.blinkt.openvpn.OpenVpnApi;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;

import es.dmoral.toasty.Toasty;

import org.spongycastle.util.encoders.Base64;

public class OpenVPNHelper {
    /**
     * Static, so all instances share it; it keeps the last bound service until
     * onServiceDisconnected clears it.
     */
    protected static OpenVPNService mService;
    private final AppCompatActivity activity;

    public OpenVPNHelper(AppCompatActivity activity) {
        this.activity = activity;
    }

    /**
     * Used only for stopping. On each connect it marks the profile disconnected, stops the
     * management link when one exists, and unbinds at once.
     */
    private final ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            OpenVPNService.LocalBinder binder = (OpenVPNService.LocalBinder) service;
            mService = binder.getService();
            ProfileManager.setConntectedVpnProfileDisconnected(activity);
            if (mService != null && mService.getManagement() != null) {
                mService.getManagement().stopVPN(false);
            }
            activity.unbindService(mConnection);
        }

        public void onServiceDisconnected(ComponentName className) {
            mService = null;
        }
    };

    private void bindService() {
        Intent intent = new Intent(activity, OpenVPNService.class);
        intent.setAction("de.blinkt.openvpn.START_SERVICE");
        activity.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * The saved profile is Base64 text of compressed data, which is decoded and decompressed into
     * a String. Only RemoteException is caught; other failures reach the caller.
     */
    public static void startVpn(Context context) {
        try {
            Config configDefault = ConfigHelper.getConfigDefault(context);
            Compressor compressor = new Compressor();
            String config = new String(compressor.decompress(Base64.decode(configDefault.getConfig_openvpn())));
            OpenVpnApi.startVpn(context, config, configDefault.getUsername(), configDefault.getPassword());
        } catch (RemoteException e) {
            Toasty.error(context, R.string.invalid_config_ovpn, Toast.LENGTH_SHORT).show();
            VpnStatus.logError(R.string.error, e.getMessage());
        }
    }

    /**
     * Does nothing while a tunnel is active. A non-null intent means the user must still give VPN
     * consent, so it is launched with request code 1; null means consent is already held, so the
     * tunnel starts now.
     */
    public void prepareVpn() {
        if (!VpnStatus.isVPNActive()) {
            Intent intent = VpnService.prepare(activity);
            if (intent != null) activity.startActivityForResult(intent, 1);
            else startVpn(activity);
        }
    }

    public void stopVpn() {
        bindService();
    }
}

/*
 * Runs the Android VPN service for this app. A start intent registers the service as a VpnStatus
 * listener, posts a foreground notification and runs a VPNThreadManager on its own thread, while
 * stop and reconnect intents act on the current connection instead. When that manager reports
 * tunnel settings, establish builds the tun interface with addresses, routes, DNS and MTU, then
 * hands the descriptor to a VPNTunnelManager that starts pdnsd and tun2socks. Two atomic
 * references hold the still-connecting thread and the current thread/manager pair, so replacing
 * either one interrupts the previous one. The manager's stop callback removes the listener, stops
 * the tunnel manager and ends the service.
 */
package com.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Pair;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.config.helper.ConfigHelper;
import com.pridevik.ConnectionStatus;
import com.pridevik.VpnStatus;
import com.service.manager.VPNThreadManager;
import com.service.manager.VPNTunnelManager;
import com.service.manager.tunnel.TunnelUtils;
import com.service.manager.tunnel.vpn.CIDRIP;
import com.service.manager.tunnel.vpn.NetworkSpace;
import com.service.manager.tunnel.vpn.TunnelVpnSettings;
import com.service.manager.tunnel.vpn.VpnUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicReference;

public class VPNService extends VpnService implements VpnStatus.StateListener, LifecycleOwner {
    /**
     * Channel ids created by createNotificationChannels on API 26+; the first notification of a
     * start goes to the new-status channel.
     */
    public static final String NOTIFICATION_CHANNEL_BG_ID = "openvpn_bg";
    public static final String NOTIFICATION_CHANNEL_NEW_STATUS_ID = "openvpn_new_stat";
    public static final String NOTIFICATION_CHANNEL_USER_REQ_ID = "openvpn_user_req";

    /**
     * onStartCommand never checks this action: any intent that is not stop or reconnect, including
     * a null one, takes the start path.
     */
    public static String VPN_SERVICE_START = "com.service.VPN_SERVICE_START";

    public static String VPN_SERVICE_STOP = "com.service.VPN_SERVICE_STOP";
    public static String VPN_SERVICE_RECONNECT = "com.service.VPN_SERVICE_RECONNECT";

    /**
     * Passed to builder.setMtu and written to the log after a successful establish.
     */
    private final int mMtu = 1500;
    /**
     * IPv4 and IPv6 route sets are emptied when an establish starts and at the end of a successful
     * one.
     */
    private final NetworkSpace routes = new NetworkSpace();
    private final NetworkSpace routes6 = new NetworkSpace();
    /**
     * Created on the first showNotification call and reused, so title, category and the two
     * actions are set only once.
     */
    private Notification.Builder mNotifyBuilder = null;
    /**
     * Channel of the last posted notification; null means none has been shown yet, and updateState
     * ignores events until then.
     */
    private String lastChannel;
    /**
     * Replaced on each successful establish; closeTunnelManager stops it but leaves the field set.
     */
    private VPNTunnelManager vpnTunnelManager;
    private ConnectivityManager connMgr;
    private VpnUtils.PrivateAddress privateAddress;
    private NotificationManager mNotificationManager;

    /**
     * Thread of the attempt that is still connecting; cleared once that attempt delivers its
     * tunnel settings.
     */
    private final AtomicReference<Thread> vpnThreadManagerThread = new AtomicReference<>();
    /**
     * The thread and manager of the current attempt; reconnect and setConnection read or swap it.
     */
    private final AtomicReference<Connection> currentConnection = new AtomicReference<>();

    @Override
    public void onCreate() {
        super.onCreate();
        connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        createNotificationChannels();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Stop only clears the connection and connecting thread; START_NOT_STICKY keeps the system
        // from restarting the service for it.
        if (intent != null && intent.getAction().equals(VPN_SERVICE_STOP)) {
            stopTunnel();
            return START_NOT_STICKY;
        }
        // Runs on a new thread: stops the current tunnel manager, then asks the current
        // VPNThreadManager to reconnect; with no connection only the tunnel manager is stopped.
        if (intent != null && intent.getAction().equals(VPN_SERVICE_RECONNECT)) {
            new Thread(() -> {
                closeTunnelManager();
                Connection connection = currentConnection.get();
                if (connection != null) {
                    connection.second.processReconnect();
                }
            }).start();
            return START_NOT_STICKY;
        }

        // Removed again in the manager's stop callback.
        VpnStatus.addStateListener(this);
        // Shows the first notification, which also sets lastChannel so that later updateState
        // calls are forwarded.
        showNotification(
                getString(VpnStatus.getLocalizedState(VpnStatus.getLastState())),
                NOTIFICATION_CHANNEL_NEW_STATUS_ID,
                0,
                ConnectionStatus.LEVEL_START,
                null
        );
        startTunnel();

        // If the system restarts the service it delivers a null intent, which falls through to
        // this start path again.
        return START_STICKY;
    }


    /**
     * Does nothing before the first successful establish.
     */
    public void closeTunnelManager() {
        if (vpnTunnelManager != null) {
            vpnTunnelManager.stop();
        }
    }

    /**
     * Atomically swaps in the new thread and interrupts the one it replaces; passing null only
     * interrupts.
     */
    private void setConnectingThread(final Thread t) {
        Thread oldThread = vpnThreadManagerThread.getAndSet(t);
        if (oldThread != null) {
            oldThread.interrupt();
        }
    }

    /**
     * Interrupts the old thread and stops its manager; null clears the current connection.
     */
    private void setConnection(final Connection connection) {
        Connection oldConnection = currentConnection.getAndSet(connection);
        if (oldConnection != null) {
            oldConnection.first.interrupt();
            oldConnection.second.stopManager();
        }
    }


    /**
     * Both references are swapped before the callbacks are attached and before start(), so any
     * earlier attempt is interrupted first and the new thread never runs without its listeners.
     */
    public synchronized void startTunnel() {
        VpnStatus.clearLog();
        VpnStatus.logInformation();
        VpnStatus.logInfo(String.format("IP Local: %s", getIpPublic()));

        final VPNThreadManager tunnel = new VPNThreadManager(this);

        Thread vpnThreadManagerThread = new Thread(tunnel, "vpnThreadManagerThread");
        setConnectingThread(vpnThreadManagerThread);
        setConnection(new Connection(vpnThreadManagerThread, tunnel));
        tunnel.setOnEstablishConnection(tunnelSettings -> {
            // compareAndSet clears the reference only if this attempt is still the connecting one,
            // leaving a newer attempt's thread untouched.
            this.vpnThreadManagerThread.compareAndSet(vpnThreadManagerThread, null);
            establish(tunnelSettings);
        });

        tunnel.setOnStopListener(() -> {

            VpnStatus.removeStateListener(VPNService.this);
            closeTunnelManager();
            stopForeground(true);
            stopSelf();
        });

        vpnThreadManagerThread.start();
    }

    private void stopTunnel() {
        // Interrupts the thread and stops the manager first, then clears and interrupts the
        // connecting thread.
        setConnection(null);
        setConnectingThread(null);
    }

    /**
     * Returns the device's local address from TunnelUtils when the active network is connected or
     * connecting, otherwise a fixed placeholder text.
     */
    protected String getIpPublic() {
        NetworkInfo activeNetwork = connMgr.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
            return TunnelUtils.getLocalIpAddress();
        }
        return "Indisponivel";
    }

    /**
     * Each call updates icon, text, content intent, priority and channel on the shared builder,
     * then posts it with id 255 as both the foreground and the regular notification.
     */
    private void showNotification(String msg, String channel, long when, ConnectionStatus level, Intent intent) {
        int icon = getIconByConnectionStatus(level);

        if (mNotifyBuilder == null) {
            mNotifyBuilder = new Notification.Builder(this)
                    .setContentTitle(ConfigHelper.getConfigDefault(getApplicationContext()).getName())
                    .setOnlyAlertOnce(true)
                    .setOngoing(true);

            addVpnActionsToNotification(mNotifyBuilder);
            lpNotificationExtras(mNotifyBuilder, "service");

        }
        mNotifyBuilder.setSmallIcon(icon);
        mNotifyBuilder.setContentText(msg);

        mNotifyBuilder.setContentIntent(getGraphPendingIntent(this));

        // A zero time leaves the builder's earlier time unchanged.
        if (when != 0) {
            mNotifyBuilder.setWhen(when);
        }

        // Sets high priority and a chronometer through reflection.
        jbNotificationExtras(Notification.PRIORITY_HIGH, mNotifyBuilder);

        // Channel ids exist only from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            mNotifyBuilder.setChannelId(channel);

        // The ticker is set only for non-empty text; null or empty keeps the previous ticker.
        if (msg != null && !msg.equals("")) {
            mNotifyBuilder.setTicker(msg);
        }

        Notification notification = mNotifyBuilder.build();
        this.startForeground(255, notification);
        mNotificationManager.notify(255, notification);


        // Remove old notification with a different ID
        if (lastChannel != null && !channel.equals(lastChannel)) {
            mNotificationManager.cancel(lastChannel.hashCode());
        }

        // Recorded so the next call can compare channels and updateState knows a notification
        // exists.
        lastChannel = channel;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void lpNotificationExtras(Notification.Builder builder, String category) {
        builder.setCategory(category);
        builder.setLocalOnly(true);
    }


    /**
     * A zero priority skips both calls; setPriority is tried first, so if it is missing the
     * chronometer is not set either, and any reflection error is only logged.
     */
    private void jbNotificationExtras(int prio, Notification.Builder builder) {
        if (prio != 0) {
            try {
                Method setpriomethod = builder.getClass().getMethod("setPriority", int.class);
                setpriomethod.invoke(builder, prio);

                Method setUsesChronometer = builder.getClass().getMethod("setUsesChronometer", boolean.class);
                setUsesChronometer.invoke(builder, true);

            } catch (NoSuchMethodException | IllegalArgumentException | InvocationTargetException | IllegalAccessException e) {
                VpnStatus.logException(e);
            }
        }
    }

    /**
     * Both PendingIntents use request code 0 but different actions, so they stay distinct; on API
     * 23+ they are immutable, earlier ones replace any existing one.
     */
    private void addVpnActionsToNotification(Notification.Builder nbuilder) {
        Intent reconnectVPN = new Intent(this, VPNService.class);
        reconnectVPN.setAction(VPN_SERVICE_RECONNECT);
        int pendingFlags;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingFlags = PendingIntent.FLAG_IMMUTABLE;
        } else {
            pendingFlags = PendingIntent.FLAG_CANCEL_CURRENT;
        }
        PendingIntent reconnectPendingIntent = PendingIntent.getService(this, 0, reconnectVPN, pendingFlags);

        nbuilder.addAction(R.drawable.ic_autorenew, getString(R.string.reconnect), reconnectPendingIntent);


        Intent stopVPN = new Intent(this, VPNService.class);
        stopVPN.setAction(VPN_SERVICE_STOP);
        PendingIntent stopVPNPendingIntent = PendingIntent.getService(this, 0, stopVPN, pendingFlags);

        nbuilder.addAction(R.drawable.ic_stop, getString(R.string.stop), stopVPNPendingIntent);
    }

    /**
     * Only LEVEL_CONNECTED gets the cloud-on icon; every other level shows cloud-off.
     */
    private int getIconByConnectionStatus(ConnectionStatus level) {
        switch (level) {
            case LEVEL_CONNECTED:
                return R.drawable.ic_cloud_on;
            default:
                return R.drawable.ic_cloud_off;
        }
    }

    /**
     * Targets MainActivity by a class name built from the package name; REORDER_TO_FRONT brings an
     * existing instance forward instead of stacking a new one.
     */
    public static PendingIntent getGraphPendingIntent(Context context) {
        Intent intent = new Intent();
        ComponentName cn = new ComponentName(context, context.getPackageName() + ".activities.MainActivity");
        intent.setComponent(cn);

        int pendingFlags = 0;
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingFlags = PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getActivity(context, 0, intent, pendingFlags);
    }

    @Override
    public void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level, Intent intent) {
        if (lastChannel == null) {
            // Ignore updates until the first notification has been shown
            return;
        }
        // Text comes from VpnStatus's last state rather than the state argument; only the level is
        // used, to choose the icon, and the channel stays the same.
        showNotification(getString(VpnStatus.getLocalizedState(VpnStatus.getLastState())),
                lastChannel,
                0,
                level,
                null);
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void createNotificationChannels() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;

        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        CharSequence name = getString(R.string.channel_name_background);
        NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_BG_ID,
                name, NotificationManager.IMPORTANCE_MIN);
        mChannel.setDescription(getString(R.string.channel_description_background));
        mChannel.enableLights(false);
        mChannel.setLightColor(Color.DKGRAY);
        mNotificationManager.createNotificationChannel(mChannel);


        name = getString(R.string.channel_name_status);
        mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_NEW_STATUS_ID, name, NotificationManager.IMPORTANCE_LOW);
        mChannel.setDescription(getString(R.string.channel_description_status));
        mChannel.enableLights(true);
        mChannel.setLightColor(Color.BLUE);
        mNotificationManager.createNotificationChannel(mChannel);


        name = getString(R.string.channel_name_userreq);
        mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_USER_REQ_ID, name, NotificationManager.IMPORTANCE_HIGH);
        mChannel.setDescription(getString(R.string.channel_description_userreq));
        mChannel.enableVibration(true);
        mChannel.setLightColor(Color.CYAN);
        mNotificationManager.createNotificationChannel(mChannel);
    }


    public void establish(TunnelVpnSettings tunnelSettings) {
        // Returns at once when VpnStatus reports the VPN as inactive.
        if (!VpnStatus.isVPNActive())
            return;

        VpnService.Builder builder = new VpnService.Builder();
        // The route sets are fields reused across attempts, so leftovers from an earlier call are
        // dropped first.
        routes.clear();
        routes6.clear();

        // Each excluded host is resolved and added as not included, IPv6 as a /128 and IPv4 as a
        // /32; one unresolvable host aborts the whole establish before anything is built.
        for (String xrouteVpn : tunnelSettings.mExcludeIps) {
            try {
                InetAddress i = InetAddress.getByName(xrouteVpn);
                if (i instanceof Inet6Address) {
                    routes6.addIPv6((Inet6Address) i, 128, false);

                } else {
                    routes.addIP(new CIDRIP(i.getHostAddress(), 32), false);
                }
            } catch (UnknownHostException e) {
                VpnStatus.logError("IP Invalido: " + e);
                return;
            }
        }

        try {
            privateAddress = VpnUtils.selectPrivateAddress();
            builder.addAddress(privateAddress.mIpAddress, privateAddress.mPrefixLength);

            // Only the first excluded entry is checked: if it is IPv6 the interface also gets
            // fc00::1/7 and a route for fc00::/7.
            if (tunnelSettings.mExcludeIps.length > 0)
                if (InetAddress.getByName(tunnelSettings.mExcludeIps[0]) instanceof Inet6Address) {
                    builder.addAddress("fc00::1", 7);
                    builder.addRoute("fc00::0", 7);
                }

            // All of IPv4 is added as included; the entries added with false mark ranges to keep
            // out, as the included/excluded log lines below show.
            routes.addIP(new CIDRIP("0.0.0.0", 0), true);

            // Keep the private VPN subnets out of the tunnel
            routes.addIP(new CIDRIP("10.0.0.0", 8), false);
            routes.addIP(new CIDRIP(privateAddress.mSubnet, privateAddress.mPrefixLength), false);


            // Each resolver is added to the interface, and its /32 route is included or left out
            // according to mDnsForward; an address the builder rejects is logged and skipped.
            for (String dns : tunnelSettings.mDnsResolver) {
                try {
                    builder.addDnsServer(dns);

                    routes.addIP(new CIDRIP(dns, 32), tunnelSettings.mDnsForward);
                } catch (IllegalArgumentException ex) {
                    VpnStatus.logError("DNS Error...");
                }
            }
            Collection<NetworkSpace.IpAddress> positiveIPList = routes.getPositiveIPList();
            Collection<NetworkSpace.IpAddress> positiveIPList6 = routes6.getPositiveIPList();

            NetworkSpace.IpAddress multicastRange = new NetworkSpace.IpAddress(new CIDRIP("224.0.0.0", 3), true);
            for (NetworkSpace.IpAddress route : positiveIPList) {
                try {

                    if (multicastRange.containsNet(route)) {
                        VpnStatus.logDebug("VPN: Ignoring multicast route: " + route);
                    } else {
                        // A route the builder rejects is logged and the loop goes on with the next
                        // one.
                        builder.addRoute(route.getIPv4Address(), route.networkMask);
                    }
                } catch (IllegalArgumentException ia) {
                    VpnStatus.logError("Route rejeitada: " + route + " " + ia.getLocalizedMessage());
                }
            }

            for (NetworkSpace.IpAddress route6 : positiveIPList6) {
                try {
                    builder.addRoute(route6.getIPv6Address(), route6.networkMask);
                } catch (IllegalArgumentException ia) {
                    VpnStatus.logError("Route rejeitada: " + route6 + " " + ia.getLocalizedMessage());
                }
            }

            builder.setMtu(mMtu);

            String vpnName = ConfigHelper.getConfigDefault(getApplicationContext()).getName();

            builder.setSession(vpnName);

            // Builder.establish returns null when the app is not prepared for VPN or permission
            // was revoked; the attempt is then torn down by interrupting its threads and stopping
            // its manager.
            ParcelFileDescriptor tun = builder.establish();
            if (tun == null) {
                VpnStatus.logError("Não foi possivel abrir interface tun.");

                setConnection(null);
                setConnectingThread(null);

                return;
            }
            // Stops any previous tunnel manager before the new one replaces it.
            closeTunnelManager();

            VPNTunnelManager tunnelManager = new VPNTunnelManager(
                    this,
                    tun,
                    privateAddress.mIpAddress,
                    tunnelSettings.mSocksServer,
                    privateAddress.mRouter,
                    tunnelSettings.mUdpResolver,
                    tunnelSettings.mDnsResolver,
                    null,
                    tunnelSettings.mDnsForward,
                    tunnelSettings.mUdpDnsRelay
            );

            this.vpnTunnelManager = tunnelManager;

            // pdnsd is started before tun2socks.
            vpnTunnelManager.startPdnsd();
            vpnTunnelManager.startTun2Socks();

            VpnStatus.logInfo(R.string.local_ip_info, privateAddress.mIpAddress, privateAddress.mPrefixLength, mMtu);
            VpnStatus.logInfo(R.string.dns_server_info, TextUtils.join(", ", tunnelSettings.mDnsResolver));
            VpnStatus.logInfo(R.string.routes_info_incl, TextUtils.join(", ", routes.getNetworks(true)), TextUtils.join(", ", routes6.getNetworks(true)));
            VpnStatus.logInfo(R.string.routes_info_excl, TextUtils.join(", ", routes.getNetworks(false)), TextUtils.join(", ", routes6.getNetworks(false)));
            VpnStatus.logInfo(R.string.udp_resolver, tunnelSettings.mUdpResolver);

            // The state becomes CONNECTED only after both helpers are started.
            VpnStatus.updateStateString("CONNECTED", getString(com.pridevik.R.string.state_connected));
            VpnStatus.logInfo(getString(com.pridevik.R.string.vpn_establish));
            // Cleared after logging, so the sets are empty between attempts.
            routes.clear();
            routes6.clear();

        } catch (Exception e) {
            // Any exception while building or starting is logged and the method returns normally.
            e.printStackTrace();
            VpnStatus.logException(e);

        }
    }

    @Override
    public Lifecycle getLifecycle() {
        return null;
    }

    @Override
    public void setConnectedVPN(String uuid) {

    }

    /**
     * Pairs the attempt's thread (first) with its VPNThreadManager (second) so setConnection can
     * interrupt one and stop the other together.
     */
    private static class Connection extends Pair<Thread, VPNThreadManager> {
        public Connection(final Thread first, final VPNThreadManager second) {
            super(first, second);
        }
    }
}

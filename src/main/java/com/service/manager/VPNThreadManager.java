/*
 * Drives an SSH-backed VPN session. run makes up to ten connection attempts, then blocks on a
 * one-count latch until stopManager releases it, and finally notifies the stop listener. Each
 * attempt in startManager builds a fresh SSH connection with proxy data from the config, logs in,
 * opens a forwarder on local port 8888 and hands tunnel settings to the establish listener. The
 * static ConnectionSSHState coordinates run, the reconnect thread started from connectionLost, and
 * stopManager, which acts only on its first call.
 */
package com.service.manager;

import com.config.ConfigNetwork;
import com.config.helper.ConfigHelper;
import com.config.models.Config;
import com.pridevik.R;
import com.pridevik.VpnStatus;
import com.service.VPNService;
import com.service.manager.tunnel.TunnelUtils;
import com.service.manager.tunnel.vpn.TunnelVpnSettings;
import com.service.manager.tunnel.vpn.VpnUtils;
import com.trilead.ssh2.ConnectionMonitor;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.CountDownLatch;

public class VPNThreadManager implements Runnable, ConnectionMonitor, ConnectionSSHManager.OnFingerPrint {
    private final ConnectionSSHManager connectionSshManager;
    /**
     * Counted down only by stopManager; run waits on it after a successful start.
     */
    private final CountDownLatch countDownLatch;
    public Config config;
    private OnStopListener onStopListener;
    private OnEstablishConnection onEstablishConnection;
    private final ConfigNetwork configNetwork;
    private final VPNService vpnService;

    /**
     * Host, port and credentials are fixed here, while payload, SNI and mode are read again on
     * each attempt. The monitor added here does nothing because no connection exists yet;
     * startManager adds it again.
     */
    public VPNThreadManager(VPNService vpnService) {
        this.vpnService = vpnService;
        this.config = ConfigHelper.getConfigDefault(vpnService.getApplicationContext());
        this.connectionSshManager = new ConnectionSSHManager(config.getProxy_hostname(), config.getUsername(), config.getPassword(), config.getProxy_port());
        this.countDownLatch = new CountDownLatch(1);
        this.configNetwork = new ConfigNetwork();
        connectionSshManager.addConnectionMonitor(this);
        connectionSshManager.setOnFingerPrint(this);
    }

    /**
     * Returns true when the network is down, after logging and sleeping 5 s, so callers retry
     * without counting an attempt.
     */
    private boolean isNetworkOnline() {
        if (!TunnelUtils.isNetworkOnline(vpnService)) {
            VpnStatus.updateStateString("WAIT", vpnService.getString(R.string.state_wait));
            VpnStatus.logInfo(R.string.state_nonetwork);
            try {
                Thread.sleep(5000);
            } catch (InterruptedException ignored) {
            }
            return true;
        }
        return false;
    }

    @Override
    public void run() {
        VpnStatus.updateStateString("CONNECTING", vpnService.getString(com.service.R.string.state_connecting));
        VpnStatus.logInfo(vpnService.getString(com.service.R.string.state_connecting));
        int numberOfTries = 0;
        ConnectionSSHState.setState(ConnectionSSHState.State.STARTING);
        // Offline waits do not raise numberOfTries, so while the network stays down this loops
        // every 5 s until something sets STOPPING.
        while (numberOfTries < 10 && !ConnectionSSHState.getState().equals(ConnectionSSHState.State.STOPPING)) {
            if (numberOfTries > 0) {
                VpnStatus.logInfo(vpnService.getString(R.string.state_reconnecting));
            }
            if (isNetworkOnline()) {
                continue;
            }
            if (startManager()) {
                break;
            } else {
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException ignored) {
                    break;
                }
                // Only a failed startManager counts; ten failures spend 50 s in these waits alone.
                numberOfTries++;
            }
        }
        // Every attempt failed, or the wait between two was interrupted: the manager stops, as
        // no stop would ever release the latch.
        if (ConnectionSSHState.getState().equals(ConnectionSSHState.State.STARTING)) {
            stopManager();
        }
        // After a successful start the state is no longer STOPPING, so the thread parks here until
        // stopManager counts the latch down.
        if (!ConnectionSSHState.getState().equals(ConnectionSSHState.State.STOPPING)) {
            try {
                countDownLatch.await();
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }
        VpnStatus.updateStateString("STOPPING", vpnService.getString(R.string.state_stopping));
        VpnStatus.logInfo(vpnService.getString(R.string.state_stopping));
        if (onStopListener != null) {
            onStopListener.onStop();
        }
        VpnStatus.updateStateString("DISCONNECTED", vpnService.getString(R.string.state_disconnected));
        VpnStatus.logInfo("<b>" + vpnService.getString(R.string.state_disconnected) + "</b>");
    }

    /**
     * A fresh connection is made on every call, so the monitor and proxy must be attached again
     * before connect. The state becomes RUNNING only after login, the forwarder and the tunnel
     * handoff.
     */
    private boolean startManager() {
        connectionSshManager.createConnection();
        connectionSshManager.addConnectionMonitor(this);
        connectionSshManager.addProxy(new ConnectionProxyManager(connectionSshManager, config.getPayload(), config.getSni(),
                config.getConfigMode()));
        if (!connectionSshManager.connect()) {
            VpnStatus.logError(vpnService.getString(com.service.R.string.not_establish_ssh));
            return false;
        } else {
            VpnStatus.updateStateString("AUTH", vpnService.getString(com.service.R.string.state_auth));
            VpnStatus.logInfo(vpnService.getString(com.service.R.string.state_auth));
            try {
                if (!connectionSshManager.authenticate()) {
                    VpnStatus.updateStateString("AUTH_FAILED", vpnService.getString(com.service.R.string.auth_failed));
                    VpnStatus.logInfo("<strong>" + vpnService.getString(com.service.R.string.username_password_invalid) + "</strong>");
                    // A rejected login ends the session: STOPPING ends both retry loops, and the
                    // interrupt set by stopManager makes the caller's next sleep throw.
                    stopManager();
                    return false;
                }
            } catch (Exception ignore) {
                VpnStatus.logInfo("<strong>" + vpnService.getString(com.service.R.string.auth_failed) + "</strong>");
                return false;
            }

            VpnStatus.logInfo("<strong>" + vpnService.getString(com.service.R.string.state_auth_success) + "</strong>");

            if (!connectionSshManager.createDynamicPortForwarder(8888, 32)) {
                return false;
            }
            startTunnelVpnService(8888);
            ConnectionSSHState.setState(ConnectionSSHState.State.RUNNING);

            return true;
        }
    }

    /**
     * The first call closes the SSH side, releases run from the latch and interrupts the calling
     * thread; later calls return at once.
     */
    public void stopManager() {
        if (ConnectionSSHState.getState().equals(ConnectionSSHState.State.STOPPING)) {
            return;
        }
        ConnectionSSHState.setState(ConnectionSSHState.State.STOPPING);
        connectionSshManager.close();
        countDownLatch.countDown();
        if (!Thread.currentThread().isInterrupted()) {
            Thread.currentThread().interrupt();
        }
    }

    protected void startTunnelVpnService(int localIntPort) {
        final String localPort = "127.0.0.1:" + localIntPort;
        String[] dnsAddresses;
        boolean parallelTunnel = configNetwork.isDns_forward();
        String udpResolver = null;
        if (configNetwork.isUdp_forward()) {
            String udpHost = configNetwork.getUdp_resolver();
            udpResolver = udpHost + ":" + config.getUdp_port();
        }

        String hostName;
        try {
            hostName = InetAddress.getByName(config.getProxy_hostname()).getHostAddress();
        } catch (UnknownHostException ue) {
            return;
        }
        String[] remoteAddresses = {hostName};

        String primary_dns_server = config.getPrimary_dns_server();
        String secondary_dns_server = config.getSecondary_dns_server();

        if (primary_dns_server != null && (primary_dns_server.isEmpty() || primary_dns_server.equals("0.0.0.0"))
                && secondary_dns_server != null && (secondary_dns_server.isEmpty() || secondary_dns_server.equals("0.0.0.0")))
            dnsAddresses = VpnUtils.getNetworkDnsServer(vpnService).toArray(new String[0]);

        else if (parallelTunnel && primary_dns_server != null && secondary_dns_server != null) {
            dnsAddresses = new String[]{primary_dns_server, secondary_dns_server};
        } else {
            dnsAddresses = configNetwork.getDns_resolver();
        }

        // The fourth argument is true exactly when DNS forwarding and UDP forwarding differ.
        TunnelVpnSettings daemonVpnSettings = new TunnelVpnSettings(localPort,
                parallelTunnel
                , dnsAddresses
                , parallelTunnel && udpResolver == null || !parallelTunnel && udpResolver != null
                , udpResolver
                , remoteAddresses
                , false
                , false
                , new String[]{}
                , false);

        if (onEstablishConnection != null) {
            onEstablishConnection.onEstablish(daemonVpnSettings);
        }
    }

    @Override
    public void connectionLost(Throwable reason) {
        if (reason instanceof InterruptedException) {
            return;
        }
        if (reason.getMessage() != null && !reason.getMessage().contains("The connect timeout expired")) {
            if (reason.getMessage().contains("There was a problem during connect")) {
                return;
            }
            if (reason.getMessage().contains("Closed due to user request")) {
                return;
            }
            Thread reconnect = new Thread(this::processReconnect, "RECONNECTThread");
            reconnect.setDaemon(true);
            reconnect.start();
        } else {
            stopManager();
        }
    }

    public void processReconnect() {
        // Proceeds only from RUNNING or CONNECTED. It tears down the SSH side and the tunnel,
        // waits 1.5 s, then retries with growing delays.
        if (ConnectionSSHState.getState().equals(ConnectionSSHState.State.STOPPING) ||
                ConnectionSSHState.getState().equals(ConnectionSSHState.State.RECONNECTING) ||
                ConnectionSSHState.getState().equals(ConnectionSSHState.State.STARTING)) {
            return;
        }
        // Tear down the SSH connection and the tunnel before reconnecting
        connectionSshManager.close();
        vpnService.closeTunnelManager();
        ConnectionSSHState.setState(ConnectionSSHState.State.RECONNECTING);
        VpnStatus.updateStateString("RECONNECTING", vpnService.getString(R.string.state_reconnecting));
        VpnStatus.logInfo(vpnService.getString(R.string.state_reconnecting));
        try {
            Thread.sleep(1500);
        } catch (InterruptedException ie) {
            return;
        }

        int numberOfTries = 0;
        while (numberOfTries < 10 && !ConnectionSSHState.getState().equals(ConnectionSSHState.State.STOPPING)) {
            if (isNetworkOnline()) {
                continue;
            }
            // Setting STARTING makes a connectionLost during this attempt skip a second reconnect.
            ConnectionSSHState.setState(ConnectionSSHState.State.STARTING);
            int nextTry;
            if (startManager()) {
                return;
            } else {
                nextTry = 2000;
            }
            // The first failure waits 2 s; later ones wait 5 s times the earlier failures, so
            // attempts 2, 3 and 4 wait 5, 10 and 15 s, and ten failures total 227 s.
            if (numberOfTries > 0) {
                nextTry = 5 * numberOfTries;
                nextTry *= 1000;
            }
            if (nextTry != 2000) {
                VpnStatus.logInfo(vpnService.getString(R.string.state_reconnecting_attempts, nextTry / 1000));
            }
            try {
                Thread.sleep(nextTry);
            } catch (InterruptedException ie) {
                return;
            }
            numberOfTries++;
        }
        // Reached after ten failures, or once STOPPING is set, in which case it returns
        // immediately.
        stopManager();
    }

    public void onReceiveInfo(int type, String extra) {
    }

    @Override
    public void onFinger(String fingerprint) {
        VpnStatus.logInfo(vpnService.getString(com.service.R.string.finger_print, fingerprint));
    }

    public void setOnEstablishConnection(OnEstablishConnection onEstablishConnection) {
        this.onEstablishConnection = onEstablishConnection;
    }

    public void setOnStopListener(OnStopListener onStopListener) {
        this.onStopListener = onStopListener;
    }


    public interface OnStopListener {
        void onStop();
    }

    public interface OnEstablishConnection {
        void onEstablish(TunnelVpnSettings daemonVpnSettings);
    }
}

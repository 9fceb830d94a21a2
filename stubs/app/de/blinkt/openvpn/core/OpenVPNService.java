/*
 * Stand-in for the OpenVPN for Android engine's service (de.blinkt.openvpn.core.OpenVPNService).
 * The real engine runs a native openvpn process on its own tun device; this one only drives the
 * app's own local tunnel: it runs ServerTunnel on the profile's "remote <host> <port>" port
 * (127.0.0.1) and, in place of the openvpn process, opens one connection through it, sends an SSH
 * identification line and reports CONNECTED once the server's first line comes back.
 */
package de.blinkt.openvpn.core;

import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.IBinder;

import com.config.helper.ConfigHelper;
import com.config.models.Config;
import com.pridevik.VpnStatus;

import de.blinkt.openvpn.R;
import de.blinkt.openvpn.core.tunnel.ServerTunnel;
import de.blinkt.openvpn.core.tunnel.TunnelHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OpenVPNService extends VpnService {
    public static final String START_SERVICE = "de.blinkt.openvpn.START_SERVICE";
    public static final String EXTRA_PROFILE = "de.blinkt.openvpn.PROFILE";
    public static final String EXTRA_USERNAME = "de.blinkt.openvpn.USERNAME";
    public static final String EXTRA_PASSWORD = "de.blinkt.openvpn.PASSWORD";

    private static final Pattern REMOTE =
            Pattern.compile("^\\s*remote\\s+\\S+\\s+(\\d{1,5})(\\s.*)?$", Pattern.MULTILINE);
    private static final String IDENTIFICATION = "SSH-2.0-OpenVPNStandIn\r\n";
    private static final long CONNECT_TIMEOUT_MS = 5000;

    /** The running engine; one at a time. */
    private static Engine engine;

    private final IBinder binder = new LocalBinder();

    /** The port of the profile's first "remote <host> <port>" line, or -1 when there is none. */
    public static int remotePort(String profile) {
        if (profile == null) return -1;
        Matcher m = REMOTE.matcher(profile);
        if (!m.find()) return -1;
        int port = Integer.parseInt(m.group(1));
        return port > 0 && port < 65536 ? port : -1;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String profile = intent != null ? intent.getStringExtra(EXTRA_PROFILE) : null;
        int port = remotePort(profile);
        if (port < 0) {
            VpnStatus.logError(getString(R.string.error) + "no remote <host> <port> line in the profile");
            return START_NOT_STICKY;
        }
        stopEngine();
        ProfileManager.setConnectedVpnProfile(profile);
        Engine started = new Engine(this, port);
        synchronized (OpenVPNService.class) {
            engine = started;
        }
        started.start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (intent != null && START_SERVICE.equals(intent.getAction())) {
            return binder;
        }
        return super.onBind(intent);
    }

    @Override
    public void onDestroy() {
        Engine running = current();
        if (running != null && running.service == this) {
            running.end(null);
        }
        super.onDestroy();
    }

    /** The running engine's management, or null when none runs. */
    public OpenVPNManagement getManagement() {
        return current();
    }

    private static synchronized Engine current() {
        return engine;
    }

    /** Stops the running engine (reporting DISCONNECTED); does nothing when none runs. */
    static void stopEngine() {
        Engine running = current();
        if (running != null) {
            running.end(null);
        }
    }

    /**
     * The engine's stopVPN ignores replaceConnection and always ends the engine. The library's
     * OpenVPNManagement declares more than stopVPN, including pause, resume and reconnect.
     */
    public interface OpenVPNManagement {
        void stopVPN(boolean replaceConnection);
    }

    public class LocalBinder extends Binder {
        public OpenVPNService getService() {
            return OpenVPNService.this;
        }
    }

    private static final class Engine implements Runnable, OpenVPNManagement {
        private final OpenVPNService service;
        private final int port;
        private final ServerTunnel tunnel;
        private final Thread thread;
        private boolean ended;
        private volatile Socket socket;

        Engine(OpenVPNService service, int port) {
            this.service = service;
            this.port = port;
            tunnel = new ServerTunnel(port);
            tunnel.setDaemon(true);
            tunnel.setOnClientConnected(this::handOn);
            thread = new Thread(this, "OpenVPNStandIn");
            thread.setDaemon(true);
        }

        void start() {
            tunnel.start();
            thread.start();
        }

        @Override
        public void stopVPN(boolean replaceConnection) {
            end(null);
        }

        private void handOn(Socket client) {
            Config cfg = ConfigHelper.getConfigDefault(service);
            if (cfg == null) {
                VpnStatus.logError(service.getString(R.string.error) + "no default config");
                closeQuietly(client);
                return;
            }
            TunnelHandler handler = new TunnelHandler(service, client,
                    new InetSocketAddress(cfg.getProxy_hostname(), cfg.getProxy_port()),
                    cfg.getPayload(), cfg.getSni(), cfg.getConfigMode());
            handler.setDaemon(true);
            handler.start();
        }

        @Override
        public void run() {
            VpnStatus.updateStateString("CONNECTING", service.getString(R.string.state_connecting));
            String reason;
            try {
                Socket s = connect();
                if (s == null) {
                    end(null);
                    return;
                }
                OutputStream out = s.getOutputStream();
                out.write(IDENTIFICATION.getBytes(StandardCharsets.US_ASCII));
                out.flush();
                InputStream in = s.getInputStream();
                String first = readLine(in);
                if (first == null) {
                    reason = "tunnel closed before the server answered";
                } else {
                    synchronized (this) {
                        if (ended) return;
                        VpnStatus.updateStateString("CONNECTED", service.getString(R.string.state_connected));
                    }
                    VpnStatus.logInfo(first);
                    byte[] buffer = new byte[8192];
                    while (in.read(buffer) >= 0) {
                        // the server's further bytes are not used
                    }
                    reason = "tunnel closed by the server";
                }
            } catch (IOException e) {
                reason = "tunnel failed: " + e.getMessage();
            }
            end(reason);
        }

        /** Connects to the local tunnel end, retrying until ServerTunnel listens; null once ended. */
        private Socket connect() throws IOException {
            long deadline = System.currentTimeMillis() + CONNECT_TIMEOUT_MS;
            InetSocketAddress local = new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port);
            while (true) {
                Socket s = new Socket();
                socket = s;
                if (isEnded()) return null;
                try {
                    s.connect(local, 1000);
                    return s;
                } catch (IOException e) {
                    closeQuietly(s);
                    if (isEnded()) return null;
                    if (System.currentTimeMillis() > deadline) throw e;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return null;
                }
            }
        }

        private static String readLine(InputStream in) throws IOException {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) >= 0 && b != '\n' && line.size() < 255) {
                line.write(b);
            }
            if (b < 0 && line.size() == 0) return null;
            return line.toString(StandardCharsets.US_ASCII).trim();
        }

        private synchronized boolean isEnded() {
            return ended;
        }

        /** Ends the engine once: logs the reason (null when stopped), closes everything, reports DISCONNECTED. */
        void end(String reason) {
            synchronized (this) {
                if (ended) return;
                ended = true;
            }
            synchronized (OpenVPNService.class) {
                if (engine == this) engine = null;
            }
            if (reason != null) VpnStatus.logError(reason);
            closeQuietly(socket);
            // close() does nothing before ServerTunnel has bound its socket, so repeat until it ends.
            for (int i = 0; i < 40 && tunnel.isAlive(); i++) {
                tunnel.close();
                try {
                    tunnel.join(50);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            VpnStatus.updateStateString("DISCONNECTED", service.getString(R.string.state_disconnected));
        }

        private static void closeQuietly(Socket s) {
            if (s == null) return;
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }
}

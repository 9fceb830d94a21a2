/*
 * Serves one local client connection: on its own thread it opens the upstream connection through
 * ConnectionTunnel with the stored payload, SNI and mode, then couples the two sockets with two
 * TunnelThreads, each given one socket's output stream and the other's input stream. Any exception
 * during setup, or while this thread's TunnelThread runs, is logged with the localized error
 * prefix and both sockets are closed.
 */
package de.blinkt.openvpn.core.tunnel;

import com.pridevik.VpnStatus;

import de.blinkt.openvpn.R;
import de.blinkt.openvpn.core.OpenVPNService;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class TunnelHandler extends Thread {
    private final Socket client;
    private final int configMode;
    private final InetSocketAddress serverAddr;
    private final String payload;
    private final String sni;
    private Socket server;
    private final OpenVPNService openVPNService;

    public TunnelHandler(OpenVPNService openVPNService,
                         Socket client,
                         InetSocketAddress serverAddr,
                         String payload,
                         String sni,
                         int configMode) {

        this.openVPNService = openVPNService;
        this.client = client;
        this.serverAddr = serverAddr;
        this.payload = payload;
        this.sni = sni;
        this.configMode = configMode;
    }

    @Override
    public void run() {
        try {
            // If openConnection returns null, the stream calls below throw NullPointerException,
            // which the catch logs before closing the client.
            server = new ConnectionTunnel(
                    serverAddr.getHostName(),
                    serverAddr.getPort(),
                    payload,
                    sni,
                    configMode
            ).openConnection();

            // Only this TunnelThread gets its own thread; the second runs on the handler thread
            // via run, so the handler ends when that one returns.
            new TunnelThread(client.getOutputStream(), server.getInputStream()).start();
            new TunnelThread(server.getOutputStream(), client.getInputStream()).run();

        } catch (Exception e) {
            VpnStatus.logError(openVPNService.getString(R.string.error) + e.getMessage());
            close();
        }
    }

    /**
     * Closes each socket that exists and is still open, ignoring errors, so it also works when one
     * side is already closed or never opened.
     */
    private void close() {
        try {
            if (client != null && !client.isClosed()) {
                client.close();
            }
        } catch (IOException ignored) {
        }

        try {
            if (server != null && !server.isClosed()) {
                server.close();
            }
        } catch (IOException ignored) {
        }
    }
}

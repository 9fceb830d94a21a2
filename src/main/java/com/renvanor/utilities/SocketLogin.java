/*
 * Sends JSON commands to a login server over a raw socket and returns the text reply. createSocket
 * connects, can wrap the socket in TLS with a chosen SNI name, and can send a custom payload whose
 * HTTP-style status must be 200 or 101. login and loadConfig then write their JSON and read the
 * answer. The socket lives in a field, so close, called in each finally block, releases the socket
 * createSocket made last.
 */
package com.renvanor.utilities;

import android.annotation.SuppressLint;
import android.net.SSLCertificateSocketFactory;
import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.pridevik.VpnStatus;
import com.service.manager.tunnel.TLSSocketFactory;
import com.service.manager.tunnel.TunnelUtils;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class SocketLogin {
    private final String payload;
    private final String sni;
    private final String hostname;
    private final int port;
    private Socket socket;

    public SocketLogin(String payload, String sni, String hostname,  int port) {
        this.payload = payload;
        this.sni = sni;
        this.hostname = hostname;
        this.port = port;
    }

    /**
     * Writes one LOGIN object and returns what a single read yields, up to 8192 bytes, so a longer
     * or split reply is cut short. Any failure gives null, including a closed stream, where read
     * returns -1.
     */
    public String login(String token, String deviceId, String deviceData) {
        try {
            JsonObject data = new JsonObject();
            data.addProperty("CMD", "LOGIN");
            data.addProperty("access_token", token);
            data.addProperty("device_id", deviceId);
            data.addProperty("device_data", deviceData);

            Socket socket = createSocket();
            socket.getOutputStream().write((new Gson().toJson(data)).getBytes());
            byte[] buff = new byte[8192];
            int rb = socket.getInputStream().read(buff, 0, 8192);
            return new String(buff, 0, rb);
        } catch (Exception e) {
            return null;
        } finally {
            close();
        }
    }

    /**
     * Unlike login, this keeps reading until read returns 0 or -1, so the full reply needs the
     * server to close its side. If no data arrives within the 5-second read timeout, the read
     * throws and the method returns null.
     */
    public String loadConfig(String token, String deviceId, String deviceData, String customerId) {
        try {
            JsonObject data = new JsonObject();
            data.addProperty("CMD", "LOAD_CONFIG");
            data.addProperty("access_token", token);
            data.addProperty("device_id", deviceId);
            data.addProperty("device_data", deviceData);
            data.addProperty("customer_id", customerId);

            StringBuilder builder = new StringBuilder();
            Socket socket = createSocket();
            socket.getOutputStream().write((new Gson().toJson(data)).getBytes());

            while (true) {
                byte[] buff = new byte[8192];
                int rb = socket.getInputStream().read(buff, 0, 8192);
                if (rb <= 0) {
                    break;
                }
                builder.append(new String(buff, 0, rb));
            }
            return builder.toString();
        } catch (Exception e) {
            return null;
        } finally {
            close();
        }
    }

    /**
     * Closes the last socket createSocket made, on success or failure; a TLS socket closes the
     * plain one beneath it.
     */
    private void close() {
        try {
            if (socket != null) socket.close();
        } catch (IOException ignored) {
        }
    }

    private Socket createSocket() throws IOException {
        // Kept in the field because doSSLHandshake wraps this.socket, and for close().
        socket = new Socket();

        // The read timeout is in milliseconds; the connect call below waits on the system default.
        socket.setSoTimeout(5000); // Read Timeout
        socket.connect(new InetSocketAddress(hostname, port)); // Connect

        // TLS runs over the socket that is already connected. The handshake announces sni as the
        // server name, while hostname stays the address that was dialled.
        if (sni != null) socket = this.doSSLHandshake(hostname, sni, port); // Enable SSL
        if (payload != null) {
            String payloadFormat = TunnelUtils.formatCustomPayload(hostname, port, payload);
            // When injectSplitPayload returns true, the formatted payload is also written in full
            // here.
            if (TunnelUtils.injectSplitPayload(payloadFormat, socket.getOutputStream())) {
                socket.getOutputStream().write(payloadFormat.getBytes()); // Payload
            }
            byte[] buff = new byte[8192];
            // The first reply gives the status. For "HTTP/1.1 200 OK" the second space-separated
            // token is 200. A 101 protocol switch is also accepted. Any other code, or a reply
            // with no second token, ends in an exception.
            int rb = socket.getInputStream().read(buff, 0, 8192);
            String response = new String(buff, 0, rb);
            String[] components = response.split(" ");
            int responseCode = Integer.parseInt(components[1]);
            if (responseCode != 200 && responseCode != 101) { // Error payload
                throw new IOException("Error create connection");
            }
        }
        return socket;
    }

    /**
     * Wraps the field socket with autoClose true, sets SNI, logs the cipher when the handshake
     * completes, and blocks until the handshake ends. Any failure comes out as one IOException
     * that carries the cause text.
     */
    private SSLSocket doSSLHandshake(String host, String sni, int port) throws IOException {
        SSLSocket sslSocket = null;
        try {
            SSLSocketFactory factory = new TLSSocketFactory();
            sslSocket = (SSLSocket) factory.createSocket(socket, host, port, true);
            setSNIHost(factory, sslSocket, sni);

            sslSocket.addHandshakeCompletedListener(new HandshakeTunnelCompletedListener(host, port, sslSocket));
            sslSocket.startHandshake(); // Start Handshake

            return sslSocket;
        } catch (Exception e) {
            throw new IOException("Could not do SSL handshake: " + e);
        }
    }

    /**
     * Picks the SNI method by platform. Android 7.0 and later set it through SSLParameters. Older
     * versions use the framework factory's setHostname, or else a setHostname method found by
     * reflection. Reflection errors are ignored, and the handshake then goes on without SNI.
     */
    @SuppressLint("SoonBlockedPrivateApi")
    public void setSNIHost( final SSLSocketFactory factory, final SSLSocket socket, final String hostname) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            SNIHostName sniHostName = new SNIHostName(hostname);
            SSLParameters sslParams = socket.getSSLParameters();
            List<SNIServerName> list = new ArrayList<>(1);
            list.add(sniHostName);
            sslParams.setServerNames(list);
            socket.setSSLParameters(sslParams);
        }
        else if (factory instanceof SSLCertificateSocketFactory) {
            ((SSLCertificateSocketFactory) factory).setHostname(socket, hostname);
        }
        else {
            Method method = null;
            try {
                method = socket.getClass().getMethod("setHostname", String.class);
            } catch (Throwable ignored) { }

            if (method != null) {
                try {
                    method.invoke(socket, hostname);
                } catch (Throwable ignored) { }
            }
        }
    }

    /**
     * Logs the negotiated cipher suite to VpnStatus when the handshake finishes.
     */
    static class HandshakeTunnelCompletedListener implements HandshakeCompletedListener {
        private final String host;
        private final int port;
        private final SSLSocket sslSocket;

        HandshakeTunnelCompletedListener(String host, int port, SSLSocket sslSocket) {
            this.host = host;
            this.port = port;
            this.sslSocket = sslSocket;
        }

        @Override
        public void handshakeCompleted(HandshakeCompletedEvent event) {
            VpnStatus.logInfo("<b>SSL Handshake: " + event.getSession().getCipherSuite() + "</b>");
        }
    }
}

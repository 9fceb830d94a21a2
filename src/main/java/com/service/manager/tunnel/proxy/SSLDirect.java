/*
 * Connects a plain socket to the stunnel server and then performs a TLS handshake with a given SNI
 * name. It returns the resulting TLS socket. The TLS socket comes from TLSSocketFactory and is
 * opened to the hostname and port passed to openConnection, not to stunnelServer. The plain socket
 * is closed whether the handshake succeeds or fails. The connect timeout is passed only to the
 * plain connect. The SNI name is set through the API available on the running Android version. A
 * listener logs the negotiated cipher suite.
 */
package com.service.manager.tunnel.proxy;

import android.net.SSLCertificateSocketFactory;
import android.os.Build;

import com.pridevik.VpnStatus;
import com.service.manager.tunnel.TLSSocketFactory;
import com.trilead.ssh2.ProxyData;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class SSLDirect implements ProxyData {

    private final String stunnelServer;
    private final String stunnelHostSNI;
    private int stunnelPort = 443;

    private Socket mSocket;

    public SSLDirect(String stunnelServer, int stunnelPort, String stunnelHostSNI) {
        this.stunnelServer = stunnelServer;
        this.stunnelPort = stunnelPort;
        this.stunnelHostSNI = stunnelHostSNI;
    }

    @Override
    public Socket openConnection(String hostname, int port, int connectTimeout) throws IOException {

        // SocketChannel.open() yields an unconnected, blocking channel, and socket() returns the
        // Socket view of that channel.
        mSocket = SocketChannel.open().socket();

        // Connect to the host
        mSocket.connect(new InetSocketAddress(stunnelServer, stunnelPort), connectTimeout);

        // The handshake runs only when the connect succeeded. mSocket is then replaced by the TLS
        // socket, so close() acts on that socket; the plain one is closed either way.
        if (mSocket.isConnected()) {
            Socket plain = mSocket;
            try {
                // Execute a SSL handshake.
                mSocket = this.doSSLHandshake(hostname, stunnelHostSNI, port);
            } finally {
                plain.close();
            }
        }

        return mSocket;
    }


    /**
     * Every failure, including SNI and reflection errors, surfaces as an IOException, after the TLS
     * socket is closed. Only the cause's text is kept.
     */
    private SSLSocket doSSLHandshake(String hostname, String sni, int port) throws IOException {

        SSLSocket s = null;
        try {
            TLSSocketFactory factory = new TLSSocketFactory();
            // The factory's socket is cast to SSLSocket, so a factory returning any other socket
            // type lands in the catch as a ClassCastException.
            s = (SSLSocket) factory.createSocket(hostname, port);
            // SNI must be set before startHandshake, because the server name travels in the first
            // handshake message. Setting it later would not affect this handshake.
            this.setSNIHost(factory, s, sni);
            s.addHandshakeCompletedListener(new HandshakeTunnelCompletedListener(hostname, port, s));
            // startHandshake blocks until the handshake finishes or fails.
            s.startHandshake();
            return s;
        } catch (Exception e) {
            if (s != null) s.close();
            throw new IOException("Could not do SSL handshake: " + e);
        }
    }

     /**
      * On API 24 (N) and later, the socket's server-name list is replaced by this single name.
      * Older versions use SSLCertificateSocketFactory.setHostname when the factory is of that
      * type. Otherwise a public setHostname(String) method is looked up on the socket class. Any
      * failure in that last path is swallowed, and the handshake then proceeds without SNI.
      */
     public void setSNIHost(SSLSocketFactory factory, SSLSocket socket, String hostname) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            SNIHostName serverName = new SNIHostName(hostname);

            SSLParameters params = socket.getSSLParameters();
            List<SNIServerName> serverNames = new ArrayList<>(1);
            serverNames.add(serverName);
            params.setServerNames(serverNames);
            socket.setSSLParameters(params);

        } else if (factory instanceof SSLCertificateSocketFactory) {
            ((SSLCertificateSocketFactory) factory).setHostname(socket, hostname);
        } else {
            try {
                Method setHostnameMethod = socket.getClass().getMethod("setHostname", String.class);
                setHostnameMethod.invoke(socket, hostname);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * After a successful handshake this closes the TLS socket. Otherwise mSocket is still the
     * plain socket, which openConnection has already closed, and closing a closed Socket has no
     * effect.
     */
    public void close() {
        try {
            if (this.mSocket != null) this.mSocket.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called once a handshake on the socket finishes. It logs only the cipher suite from the
     * event's session, in bold tags for the status log.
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


        public void handshakeCompleted(HandshakeCompletedEvent event) {
            VpnStatus.logInfo("<b>SSL Handshake: " + event.getSession().getCipherSuite() + "</b>");
        }

    }
}

/*
 * Opens a TCP socket to the proxy, layers TLS over it through TLSSocketFactory and sends the
 * formatted payload, or a plain CONNECT, inside the TLS session. The reply is checked before the
 * socket is handed back for the tunnel. Any failure closes the TCP socket and surfaces as an
 * IOException.
 */
package com.service.manager.tunnel.proxy;

import com.pridevik.VpnStatus;
import com.service.manager.tunnel.TLSSocketFactory;
import com.service.manager.tunnel.TunnelUtils;
import com.trilead.ssh2.HTTPProxyException;
import com.trilead.ssh2.ProxyData;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLSocket;

/**
 * TLS to the proxy with SNI (like SSLDirect), then the payload inside the TLS session with the
 * proxy's reply checked like HttpCustom: only status 200, 101 or 301 is accepted.
 */
public class SSLProxy implements ProxyData {
    private static final String INVALID_RESPONSE = "The proxy did not send back a valid HTTP response.";

    private final String proxyHost;
    private final int proxyPort;
    private final String sni;
    private final String payload;

    public SSLProxy(String host, int port, String sni, String payload) {
        this.proxyHost = host;
        this.proxyPort = port;
        this.sni = sni;
        this.payload = payload;
    }

    @Override
    public Socket openConnection(String hostname, int port, int connectTimeout) throws IOException {
        // Created outside the try so the catch can close it even when the TLS layer was never
        // built.
        Socket plain = new Socket();
        try {
            plain.connect(new InetSocketAddress(InetAddress.getByName(proxyHost), proxyPort), connectTimeout);
            // The handshake and the reply get the connect timeout; the returned socket has none.
            plain.setSoTimeout(connectTimeout);

            TLSSocketFactory factory = new TLSSocketFactory();
            SSLSocket socket = (SSLSocket) factory.createSocket(plain, proxyHost, proxyPort, true);
            if (sni != null && !sni.isEmpty()) {
                // The SNI name is sent in the ClientHello, so it must be set before
                // startHandshake.
                new SSLDirect(proxyHost, proxyPort, sni).setSNIHost(factory, socket, sni);
            }
            socket.addHandshakeCompletedListener(new SSLDirect.HandshakeTunnelCompletedListener(proxyHost, proxyPort, socket));
            socket.startHandshake();

            // The request names the target hostname and port, not the proxy; with no payload,
            // hostname h and port 22 give CONNECT h:22 HTTP/1.0 followed by two CRLFs.
            String request = payload != null ? TunnelUtils.formatCustomPayload(hostname, port, payload)
                    : "CONNECT " + hostname + ":" + port + " HTTP/1.0\r\n\r\n";
            OutputStream out = socket.getOutputStream();
            // True means no split marker was found and nothing was sent yet, so the whole request
            // is written here in the same ISO-8859-1 bytes.
            if (TunnelUtils.injectSplitPayload(request, out)) {
                out.write(request.getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            }
            checkResponse(socket.getInputStream());

            socket.setSoTimeout(0);
            return socket;
        } catch (IOException | RuntimeException e) {
            // Closing the TCP socket ends the connection on every failure, whether it came from
            // connect, the handshake or the reply check.
            plain.close();
            // IOExceptions, the HTTPProxyException from checkResponse among them, pass through
            // unchanged; a RuntimeException such as the factory's IllegalStateException is
            // wrapped.
            throw e instanceof IOException ? (IOException) e : new IOException("Could not do SSL handshake: " + e);
        }
    }

    /**
     * One read of the proxy's reply; its first line must look like "HTTP/1.0 200 Connection established".
     */
    private static void checkResponse(InputStream in) throws IOException {
        byte[] buffer = new byte[8192];
        // Only this one read is inspected; anything after the first line in it is discarded.
        int read = in.read(buffer, 0, buffer.length);
        if (read <= 0) {
            throw new IOException(INVALID_RESPONSE);
        }
        // Decoded with the platform default charset; a trailing \r stays on the line.
        String statusLine = new String(buffer, 0, read).split("\n")[0];
        VpnStatus.logInfo("<strong>" + statusLine + "</strong>");

        // The positions fit "HTTP/1.0 200 OK": a space at index 8, the code at 9 to 11, a space at
        // 12 and at least one reason character, so "HTTP/1.0 200" alone is rejected.
        if (!statusLine.startsWith("HTTP/") || statusLine.length() < 14
                || statusLine.charAt(8) != ' ' || statusLine.charAt(12) != ' ') {
            throw new IOException(INVALID_RESPONSE);
        }
        int errorCode;
        try {
            errorCode = Integer.parseInt(statusLine.split(" ")[1]);
        } catch (NumberFormatException e) {
            throw new IOException(INVALID_RESPONSE);
        }
        if (errorCode < 0 || errorCode > 999) {
            throw new IOException(INVALID_RESPONSE);
        }
        if (errorCode != 200 && errorCode != 101 && errorCode != 301) {
            // E.g. "HTTP/1.0 407 Proxy Authentication Required" throws with code 407 and the text
            // from index 13.
            throw new HTTPProxyException(statusLine.substring(13), errorCode);
        }
    }
}

/*
 * Opens a TCP connection to an HTTP proxy and sends a request for the caller's target, either a
 * custom payload or a default CONNECT line. It then reads the proxy's reply, logs the first line
 * and checks its status code. The socket is returned only for status 200, 101 or 301. Any other
 * reply ends in an exception. The socket stays in a field even then, so close() can still shut it.
 */
package com.service.manager.tunnel.proxy;

import com.pridevik.VpnStatus;
import com.service.manager.tunnel.TunnelUtils;
import com.trilead.ssh2.HTTPProxyException;
import com.trilead.ssh2.ProxyData;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class HttpCustom implements ProxyData {

    private final String proxyHost;
    private final int proxyPort;
    private final String requestPayload;

    private Socket sock;

    public HttpCustom(String proxyHost, int proxyPort, String requestPayload) {
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        this.requestPayload = requestPayload;
    }

    @Override
    public Socket openConnection(String hostname, int port, int connectTimeout) throws IOException {

        sock = new Socket();

        // Name resolution happens here, before connecting. An unknown host fails with
        // UnknownHostException, which is an IOException.
        InetAddress addr = InetAddress.getByName(this.proxyHost);

        sock.connect(new InetSocketAddress(addr, this.proxyPort), connectTimeout);
        sock.setSoTimeout(0);

        String payload = this.getRequestPayload(hostname, port);

        InputStream httpIn = sock.getInputStream();
        OutputStream httpOut = sock.getOutputStream();

        boolean waitResponse = TunnelUtils.injectSplitPayload(payload, httpOut);
        if(waitResponse) {
            try {
                // ISO-8859-1 maps each character up to U+00FF to exactly one byte, so the bytes
                // sent match the payload's characters one for one.
                httpOut.write(payload.getBytes(StandardCharsets.ISO_8859_1));
            } catch (UnsupportedEncodingException ignored) {
                httpOut.write(payload.getBytes());
            }
            httpOut.flush();
        }

        byte[] buffer = new byte[8192];
        // This is a single read of at most 8192 bytes. Everything after the first line is consumed
        // and discarded, so a status line split across reads fails validation. A proxy that
        // closes before replying sent no valid response either.
        int read = httpIn.read(buffer, 0, buffer.length);
        if (read < 0)
            throw new IOException("The proxy did not send back a valid HTTP response.");
        // The bytes are decoded with the platform default charset.
        String serverResponse = new String(buffer,0,read);
        // Splitting on "\n" alone leaves the "\r" of a CRLF line at the end of the first line.
        String serverResponseTrimmed = serverResponse.split("\n")[0];
        VpnStatus.logInfo("<strong>" + serverResponseTrimmed + "</strong>");

        // Typical reply:
        // HTTP/1.0 200 Connection established
        // We are only interested in the response code ("200").
        int errorCode;

        if (serverResponseTrimmed.startsWith("HTTP/"))
        {
            // For "HTTP/1.0 200 Connection established", index 8 is the space after the version
            // and index 12 is the space after "200". A length of at least 14 guarantees at least
            // one character after that second space.
            if ((serverResponseTrimmed.length() < 14) ||
                    (serverResponseTrimmed.charAt(8) != ' ') ||
                    (serverResponseTrimmed.charAt(12) != ' '))
                throw new IOException("The proxy did not send back a valid HTTP response.");

            try
            {
                // The token between the first two spaces is taken, which is 200 in the example
                // above. Non-numeric text raises NumberFormatException and is reported below as an
                // invalid response.
                errorCode = Integer.parseInt(serverResponseTrimmed.split(" ")[1]);
                if ((errorCode < 0) || (errorCode > 999))
                    throw new IOException("The proxy did not send back a valid HTTP response.");
                // Only 200, 101 and 301 are accepted
                if(errorCode != 200 && errorCode != 101 && errorCode != 301) {
                    // substring(13) is the reason phrase: "HTTP/1.1 403 Forbidden" yields
                    // "Forbidden" with code 403. The catch below handles only
                    // NumberFormatException, so this exception reaches the caller.
                    throw new HTTPProxyException(serverResponseTrimmed.substring(13), errorCode);
                }
            }
            catch (NumberFormatException e)
            { throw new IOException("The proxy did not send back a valid HTTP response."); }
        }
        else
            throw new IOException("The proxy did not send back a valid HTTP response.");

        return sock;
    }


    /**
     * Same rule as in Direct: a null custom payload falls back to a plain HTTP/1.0 CONNECT for the
     * target.
     */
    private String getRequestPayload(String hostname, int port) {
        return requestPayload != null ? TunnelUtils.formatCustomPayload(hostname, port, requestPayload) : "CONNECT " + hostname + ":" + port + " HTTP/1.0\r\n\r\n";
    }

    /**
     * Close errors are dropped silently.
     */
    public void close() {
        try {
            if (this.sock != null) this.sock.close();
        } catch (IOException ignored) {
        }
    }

}

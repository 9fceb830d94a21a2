/*
 * Opens a plain TCP connection to a fixed proxy host and port, whatever target the caller asks
 * for, sends a request for that target, and hands back the socket without reading any reply. The
 * request is either a custom payload formatted for the target or a default HTTP/1.0 CONNECT line.
 * The socket is kept in a field so that close() can shut it later; calling close() before
 * openConnection does nothing.
 */
package com.service.manager.tunnel.proxy;

import com.service.manager.tunnel.TunnelUtils;
import com.trilead.ssh2.ProxyData;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class Direct implements ProxyData {

    private final String payload;
    private final String proxyHostname;
    private final int proxyPort;

    private Socket socket;

    public Direct(String payload, String proxyHostname, int proxyPort) {
        this.payload = payload;
        this.proxyHostname = proxyHostname;
        this.proxyPort = proxyPort;
    }

    @Override
    public Socket openConnection(String hostname, int port, int connectTimeout) throws IOException {
        socket = new Socket();
        socket.connect(new InetSocketAddress(proxyHostname, proxyPort), connectTimeout);
        // A timeout of zero means later reads on this socket block with no time limit.
        socket.setSoTimeout(0);

        socket.getInputStream();
        OutputStream httpOut = socket.getOutputStream();

        // This local shadows the field. For the field null, host "h" and port 22, it becomes
        // "CONNECT h:22 HTTP/1.0\r\n\r\n".
        String payload = this.parsePayload(hostname, port);

        // The payload is written again in one piece only when this call returns true. Nothing is
        // flushed or read here.
        boolean waitResponse = TunnelUtils.injectSplitPayload(payload, httpOut);
        if (waitResponse) httpOut.write(payload.getBytes());

        return socket;
    }

    public void close() {
        try {
            if (this.socket != null) this.socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private String parsePayload(String address, int port) {
        return payload != null ? TunnelUtils.formatCustomPayload(address, port, payload) : "CONNECT " + address + ":" + port + " HTTP/1.0\r\n\r\n";
    }

}

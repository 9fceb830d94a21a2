/*
 * Opens the upstream socket for a tunnel in one of three modes chosen by configMode: a plain TCP
 * connection that then sends an HTTP request payload, a TLS connection with a chosen SNI name and
 * nothing sent, or a TLS connection that then sends the payload. openConnection dispatches to one
 * handshake method, which assigns the shared socket field before any writing. The payload comes
 * from getRequestPayload, either a custom template formatted by TunnelUtils or a default CONNECT
 * request. After a payload is sent, one read of the reply is made and its first line is logged.
 */
package de.blinkt.openvpn.core.tunnel;

import android.net.SSLCertificateSocketFactory;
import android.os.Build;

import com.pridevik.VpnStatus;
import com.service.manager.tunnel.TLSSocketFactory;
import com.service.manager.tunnel.TunnelUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class ConnectionTunnel {

  private final String hostname;
  private final int port;
  private Socket socket;
  /**
   * Null, as the two-argument constructor leaves it, makes getRequestPayload build a default
   * CONNECT request.
   */
  private String mPayload;
  /**
   * Name announced in the TLS server name extension; it may differ from hostname, which is where
   * the socket actually connects.
   */
  private String sni;
  /**
   * Defaults to 5, so both shorter constructors give the plain proxy mode.
   */
  private int configMode = 5;

  public ConnectionTunnel(String hostname, int port) {
    this.hostname = hostname;
    this.port = port;
  }

  public ConnectionTunnel(String hostname, int port, String payload) {
    this.hostname = hostname;
    this.port = port;
    this.mPayload = payload;
  }

  public ConnectionTunnel(
      String hostname, int port, String payload, String sni, int configMode) {
    this.hostname = hostname;
    this.port = port;
    this.mPayload = payload;
    this.sni = sni;
    this.configMode = configMode;
  }

  /**
   * Every exception is swallowed here, so callers must check the result: after a failed TLS
   * handshake socket stays null, while in proxy mode a failure after the socket is created still
   * returns that socket, connected or not.
   */
  public Socket openConnection() {
    try {
      // 5: plain proxy payload, 6: SSL only, otherwise payload over SSL
      if (configMode == 5) {
        handshakeProxy();
      } else if (configMode == 6) {
        handshakeSSL();
      } else {
        handshakeProxySSL();
      }
    } catch (Exception ignored) {
    }
    return socket;
  }

  /*
   Proxy handshake
   @throws IOException If the proxy could not be reached or the exchange with it failed.
  */
  private void handshakeProxy() throws IOException {

    socket = new Socket();
    socket.connect(new InetSocketAddress(hostname, port));

    OutputStream os = socket.getOutputStream();
    InputStream is = socket.getInputStream();

    String request = getRequestPayload(hostname, port);

    // The full request is written and flushed only when TunnelUtils.injectSplitPayload returns
    // true for it; ISO-8859-1 turns each char up to 255 into exactly one byte.
    if (TunnelUtils.injectSplitPayload(request, os)) {
      try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
          os.write(request.getBytes(StandardCharsets.ISO_8859_1));
        }
      } catch (UnsupportedEncodingException ignored) {
        os.write(request.getBytes());
      }
      os.flush();
    }

    // A single read takes at most 8192 bytes of the reply; only the text before the first newline
    // is logged, wrapped in bold tags.
    byte[] buffer = new byte[8192];
    int read = is.read(buffer);

    VpnStatus.logInfo("<b>" +
            new String(buffer, 0, read)
                    .split("\n")[0]
            + "</b>");
  }

  private void handshakeProxySSL() throws IOException {
    // Any mode other than 5 or 6: TLS comes first, then the same payload exchange runs inside the
    // encrypted stream, with one read of up to 1024 bytes.
    socket = doSSLHandshake(hostname, sni, port);

    String request = getRequestPayload(hostname, port);

    OutputStream os = socket.getOutputStream();
    InputStream is = socket.getInputStream();

    if (TunnelUtils.injectSplitPayload(request, os)) {
      try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
          os.write(request.getBytes(StandardCharsets.ISO_8859_1));
        }
      } catch (UnsupportedEncodingException e) {
        os.write(request.getBytes());
      }
      os.flush();
    }

    byte[] header = new byte[1024];
    int read = is.read(header);

    VpnStatus.logInfo("<b>" +
            new String(header, 0, read)
                    .split("\n")[0]
            + "</b>");
  }

  /**
   * Mode 6 sends no payload; the caller gets the socket right after the TLS handshake.
   */
  private void handshakeSSL() throws IOException {
    socket = doSSLHandshake(hostname, sni, port);
  }

  /**
   * Picks the SNI API the running platform offers: SSLParameters server names from Android N, the
   * factory's setHostname from Jelly Bean MR1 when the factory is an SSLCertificateSocketFactory,
   * else a reflective setHostname call whose failure is ignored, leaving no name set. It must run
   * before startHandshake, since the name travels in the ClientHello.
   */
  public void setSNIHost(SSLSocketFactory factory,
                         SSLSocket socket,
                         String hostname) {

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      SNIHostName serverName = new SNIHostName(hostname);
      SSLParameters sslParameters = socket.getSSLParameters();
      List<SNIServerName> serverNames = new ArrayList<>(1);
      serverNames.add(serverName);
      sslParameters.setServerNames(serverNames);
      socket.setSSLParameters(sslParameters);

    } else if (factory instanceof SSLCertificateSocketFactory && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      ((SSLCertificateSocketFactory) factory).setHostname(socket, hostname);
    } else {
      try {
        Method setHostnameMethod = socket.getClass().getMethod("setHostname", String.class);
        setHostnameMethod.invoke(socket, hostname);
      } catch (Throwable ignored) {
      }
    }
  }

  private SSLSocket doSSLHandshake(String hostname,
                                   String sni,
                                   int port) throws IOException {
    SSLSocket sslSocket = null;
    try {

      TLSSocketFactory sslSocketFactory = new TLSSocketFactory();
      // The socket connects to hostname and port here; sni only changes the name announced in the
      // handshake.
      sslSocket = (SSLSocket) sslSocketFactory.createSocket(hostname, port);

      this.setSNIHost(sslSocketFactory, sslSocket, sni);

      // The listener and the SNI name are both attached before startHandshake so they apply to
      // this handshake.
      sslSocket.addHandshakeCompletedListener(new HandshakeTunnelCompletedListener(hostname, port, sslSocket));
      sslSocket.startHandshake();

      return sslSocket;
    } catch (Exception e) {
      // Any failure, runtime ones included, closes the socket and reaches the caller as an
      // IOException carrying the cause's text.
      if (sslSocket != null) sslSocket.close();
      throw new IOException("Could not do SSL handshake: " + e);
    }
  }

  /*
   *
   *
   *
   *    GET PAYLOAD
   */
  private String getRequestPayload(String payloadHostname, int payloadPort) {
    // Without a custom payload, host h and port 443 give "CONNECT h:443 HTTP/1.0" followed by CRLF
    // and a blank CRLF line that ends the headers.
    return mPayload != null ? TunnelUtils.formatCustomPayload(
            payloadHostname,
            payloadPort,
            mPayload
    ) : new StringBuffer()
            .append("CONNECT ")
            .append(payloadHostname)
            .append(':')
            .append(payloadPort)
            .append(" HTTP/1.0\r\n")
            .append("\r\n")
            .toString();
  }

  /*
   *
   *
   *
   *    HANDSHAKE COMPLETED LISTENER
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
      // Logs the cipher suite negotiated for the session once the handshake finishes.
      VpnStatus.logInfo("<b>SSL Handshake: "
          + event.getSession().getCipherSuite()
          + "</b>");
    }
  }
}

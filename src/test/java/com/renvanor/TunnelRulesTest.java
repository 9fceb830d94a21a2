/*
 * Checks tunnel helpers without the app screens. It covers how payload placeholders are filled and
 * split into flushed pieces, and how NetworkSpace turns included and excluded networks into the
 * list of routes. It also runs two HTTP-style proxies against a one-shot local server giving 200,
 * 403, garbage or no reply, and checks that SSLDirect drops its plain socket once the TLS one is
 * up. check and serve run on two threads: serve answers on the server socket while check's thread
 * opens the proxy connection.
 */
package com.renvanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.service.manager.tunnel.TunnelUtils;
import com.service.manager.tunnel.proxy.HttpCustom;
import com.service.manager.tunnel.proxy.SSLDirect;
import com.service.manager.tunnel.proxy.SSLProxy;
import com.service.manager.tunnel.vpn.CIDRIP;
import com.service.manager.tunnel.vpn.NetworkSpace;
import com.trilead.ssh2.HTTPProxyException;
import com.trilead.ssh2.ProxyData;

import com.renvanor.stubs.ProviderRelay;
import com.renvanor.stubs.ProviderServer;

import org.junit.Test;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javax.net.ssl.SSLContext;

/** Rules of the payload placeholders and split, the routed networks, the proxies' status line. */
public class TunnelRulesTest extends AppTestBase {

    @Test
    public void payloadPlaceholdersAndSplit() throws Exception {
        // The user agent is pinned to Agent/1 so [ua] has a known value, and the old property is
        // restored after.
        String agent = System.getProperty("http.agent");
        System.setProperty("http.agent", "Agent/1");
        try {
            // Each marker is replaced in place: [host_port] gives h.example:443, [protocol] gives
            // HTTP/1.0, [crlf] gives \r\n, [lf] gives \n and [cr] gives \r. So [cr][crlf] ends the
            // payload with \r\r\n.
            assertEquals("CONNECT h.example:443 HTTP/1.0\r\nHost: h.example:443\nUA: Agent/1\r\r\n",
                    TunnelUtils.formatCustomPayload("h.example", 443, "CONNECT [host_port] [protocol][crlf]Host: [host]:[port][lf]UA: [ua][cr][crlf]"));
        } finally {
            if (agent == null) System.clearProperty("http.agent"); else System.setProperty("http.agent", agent);
        }
        List<String> parts = new ArrayList<>();
        // Each flush records what was written since the last one and empties the buffer, so parts
        // lists the pieces sent separately.
        ByteArrayOutputStream out = new ByteArrayOutputStream() {
            @Override
            public void flush() {
                parts.add(toString(StandardCharsets.ISO_8859_1));
                reset();
            }
        };
        // With split markers, the method writes the payload itself, cut at both [split] and
        // [delay_split], and returns false.
        assertFalse(TunnelUtils.injectSplitPayload("GET / HTTP/1.1\r\n[split]Host: x\r\n[delay_split]\r\n", out));
        assertEquals(List.of("GET / HTTP/1.1\r\n", "Host: x\r\n", "\r\n"), parts);
        parts.clear();
        // A payload without markers gives true; it is neither written nor flushed, as the next
        // check shows.
        assertTrue(TunnelUtils.injectSplitPayload("CONNECT x:22 HTTP/1.0\r\n\r\n", out));
        assertEquals(0, out.size() + parts.size());
    }

    @Test
    public void networkSpaceRoutesTheIncludedMinusTheExcluded() throws Exception {
        NetworkSpace space = new NetworkSpace();
        space.addIP(new CIDRIP("0.0.0.0", 0), true);
        space.addIP(new CIDRIP("10.0.0.0", 8), false);
        space.addIP(new CIDRIP("10.0.0.0", 8), true); // a tie: the exclusion wins
        // The 0/0 route minus 10/8, in the fewest CIDR blocks. 0/5 covers 0 to 7, 8/7 covers 8 and
        // 9, then 11/8, 12/6 for 12 to 15, and the larger blocks up to 128/1.
        assertEquals(List.of("0.0.0.0/5", "8.0.0.0/7", "11.0.0.0/8", "12.0.0.0/6", "16.0.0.0/4", "32.0.0.0/3", "64.0.0.0/2", "128.0.0.0/1"),
                names(space.getPositiveIPList()));

        space.addIP(new CIDRIP("10.1.2.3", 16), true);
        space.addIPv6((Inet6Address) InetAddress.getByName("::"), 0, true);
        space.addIPv6((Inet6Address) InetAddress.getByName("fc00::"), 7, false);
        // For IPv6, everything minus fc00::/7 splits into halving blocks from /1 to /7. The last
        // two, f800::/6 and fe00::/7, sit around fc00 to fdff.
        assertEquals(List.of("0.0.0.0/5", "8.0.0.0/7", "10.1.0.0/16", "11.0.0.0/8", "12.0.0.0/6", "16.0.0.0/4", "32.0.0.0/3", "64.0.0.0/2", "128.0.0.0/1",
                        "0:0:0:0:0:0:0:0/1", "8000:0:0:0:0:0:0:0/2", "c000:0:0:0:0:0:0:0/3", "e000:0:0:0:0:0:0:0/4", "f000:0:0:0:0:0:0:0/5",
                        "f800:0:0:0:0:0:0:0/6", "fe00:0:0:0:0:0:0:0/7"),
                names(space.getPositiveIPList()));
        // getNetworks gives the entries as added and normalised, with no subtraction. The included
        // 10/8 appears once, and IPv4 comes before IPv6.
        assertEquals(List.of("0.0.0.0/0", "10.0.0.0/8", "10.1.0.0/16", "0:0:0:0:0:0:0:0/0"), names(space.getNetworks(true)));
        assertEquals(List.of("10.0.0.0/8", "fc00:0:0:0:0:0:0:0/7"), names(space.getNetworks(false)));
    }

    @Test
    public void proxiesAcceptOnlyAGoodStatusLineAndHandBackTheStream() throws Exception {
        SSLContext tls = ProviderRelay.tlsContext();
        // The payload holds only the CONNECT line, so the request that check expects is exactly
        // this payload filled in.
        check(port -> new HttpCustom("127.0.0.1", port, "CONNECT [host_port] [protocol][crlf][crlf]"), () -> new ServerSocket(0));
        // Here the server socket speaks TLS, and check expects the same CONNECT request to come
        // through it.
        check(port -> new SSLProxy("127.0.0.1", port, "cdn.example.com", null),
                () -> tls.getServerSocketFactory().createServerSocket(0));
    }

    @Test
    public void sslDirectClosesItsPlainSocketOnceTheTlsOneIsUp() throws Exception {
        try (ServerSocket stunnel = new ServerSocket(0)) {
            CompletableFuture<Integer> probe = CompletableFuture.supplyAsync(() -> {
                try (Socket s = stunnel.accept()) {
                    // A plain socket left open makes the read time out and fail the probe instead
                    // of hanging the test. A closed one gives -1.
                    s.setSoTimeout(5_000);
                    return s.getInputStream().read();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            });
            try (Socket tls = new SSLDirect("127.0.0.1", stunnel.getLocalPort(), "cdn.example.com")
                    .openConnection("127.0.0.1", ProviderServer.TLS_PORT, 10_000)) {
                assertEquals(-1, (int) probe.get(10, TimeUnit.SECONDS));
            }
        }
    }

    /**
     * One server socket is opened per reply, plain or TLS, because each is closed after a single
     * round.
     */
    private interface Listen { ServerSocket open() throws IOException; }

    /**
     * For each reply, the outcome must match it. A 200 hands back a usable stream that carries a
     * line to the server and a banner back. A 403 raises HTTPProxyException with that code.
     * Garbage or an empty reply raises an IOException with the fixed message. In all four cases
     * the proxy must have sent the same request.
     */
    private static void check(Function<Integer, ProxyData> proxy, Listen listen) throws Exception {
        String[] replies = {"HTTP/1.1 200 OK\r\n\r\n", "HTTP/1.0 403 Forbidden\r\n\r\n", "garbage\r\n\r\n", ""};
        for (String reply : replies) {
            try (ServerSocket server = listen.open()) {
                // serve runs on another thread, because openConnection blocks on this one until
                // the reply arrives.
                CompletableFuture<String> seen = CompletableFuture.supplyAsync(() -> serve(server, reply));
                try (Socket socket = proxy.apply(server.getLocalPort()).openConnection("target.example", 22, 10_000)) {
                    // Only the 200 reply may reach this point; the others must throw from
                    // openConnection.
                    assertTrue(reply, reply.contains(" 200 "));
                    socket.getOutputStream().write("hi\n".getBytes(StandardCharsets.US_ASCII));
                    assertEquals("SSH-2.0-stub", new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine());
                } catch (HTTPProxyException e) {
                    assertEquals(403, e.httpErrorCode);
                    assertTrue(reply, reply.contains(" 403 "));
                } catch (IOException e) {
                    assertEquals("The proxy did not send back a valid HTTP response.", e.getMessage());
                    assertTrue(reply, reply.startsWith("garbage") || reply.isEmpty());
                }
                assertEquals("CONNECT target.example:22 HTTP/1.0\r\n\r\n", seen.get(10, TimeUnit.SECONDS));
            }
        }
    }

    /** One connection: the request, the reply, then a banner once the client speaks. */
    private static String serve(ServerSocket server, String reply) {
        try (Socket s = server.accept()) {
            s.setSoTimeout(10_000);
            InputStream in = s.getInputStream();
            StringBuilder request = new StringBuilder();
            // Reads one byte at a time until the blank line that ends the request, failing if the
            // client closes first.
            for (int c; !request.toString().endsWith("\r\n\r\n"); request.append((char) c)) {
                if ((c = in.read()) < 0) throw new IOException("closed before the request ended");
            }
            s.getOutputStream().write(reply.getBytes(StandardCharsets.US_ASCII));
            s.getOutputStream().flush();
            // The banner goes only after a 200 and once the client's first byte is the h of hi.
            // The last read then waits for the client to close, so the socket stays open while the
            // banner is read.
            if (reply.contains(" 200 ") && in.read() == 'h') {
                s.getOutputStream().write("SSH-2.0-stub\r\n".getBytes(StandardCharsets.US_ASCII));
                in.read();
            }
            return request.toString();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static List<String> names(Iterable<NetworkSpace.IpAddress> networks) {
        List<String> names = new ArrayList<>();
        networks.forEach(n -> names.add(n.toString()));
        return names;
    }
}

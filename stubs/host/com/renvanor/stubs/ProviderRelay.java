/*
 * Payload relay of the stand-in provider: plain and TLS ports in front of its SSH server.
 * Answers each HTTP request head with "200 Connection established", connects to SSH only once
 * the client sends other bytes, then pipes both ways. Also holds the stream helpers and the
 * self-signed TLS context shared with the socket login.
 */
package com.renvanor.stubs;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public final class ProviderRelay {
    private static final byte[] ESTABLISHED = "HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII);

    private ProviderRelay() { }

    /** Self-signed key made once with keytool; any SNI is accepted. */
    public static SSLContext tlsContext() throws Exception {
        Path store = Files.createTempFile("provider", ".p12");
        Files.delete(store);
        String pw = UUID.randomUUID().toString();
        try {
            Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "provider", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=provider.test", "-keystore", store.toString(), "-storepass", pw, "-keypass", pw,
                    "-storetype", "PKCS12").redirectErrorStream(true).start();
            p.getInputStream().readAllBytes();
            if (p.waitFor() != 0) throw new IOException("keytool failed");
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(store)) { ks.load(in, pw.toCharArray()); }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pw.toCharArray());
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx;
        } finally {
            Files.deleteIfExists(store);
        }
    }

    static ServerSocket listen(int port) throws IOException {
        return new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    static ServerSocket listenTls(SSLContext ctx, int port) throws IOException {
        return ctx.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    static void daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    /** Accepts forever, one daemon thread per connection. */
    static void acceptLoop(ServerSocket ss, String name, SocketHandler handler) {
        daemon(name, () -> {
            while (!ss.isClosed()) {
                try {
                    Socket s = ss.accept();
                    daemon(name + "-conn", () -> {
                        try (s) { handler.handle(s); } catch (Exception ignored) { }
                    });
                } catch (IOException ignored) { }
            }
        });
    }

    interface SocketHandler { void handle(Socket s) throws Exception; }

    static int readByte(InputStream in) throws IOException {
        int b = in.read();
        if (b < 0) throw new EOFException();
        return b;
    }

    /** Reads an HTTP request head up to and including CRLFCRLF, byte by byte so nothing after it is consumed. */
    static String readHead(InputStream in, ByteArrayOutputStream head) throws IOException {
        int last = 0;
        for (byte x : head.toByteArray()) last = (last << 8) | (x & 0xff);
        while (last != 0x0d0a0d0a) {
            if (head.size() > 65536) throw new IOException("head too long");
            int b = readByte(in);
            head.write(b);
            last = (last << 8) | b;
        }
        return head.toString(StandardCharsets.ISO_8859_1);
    }

    /** Relay one client (plain or TLS): answer every request head, then pipe the first other bytes and the rest to SSH. */
    static void relay(Socket client, int sshPort) throws IOException {
        if (client instanceof SSLSocket) ((SSLSocket) client).startHandshake();
        InputStream in = client.getInputStream();
        OutputStream out = client.getOutputStream();
        while (true) {
            ByteArrayOutputStream first = new ByteArrayOutputStream();
            int b = readByte(in); // waits for the client's next bytes
            while (b >= 'A' && b <= 'Z' && first.size() < 24) {
                first.write(b);
                b = readByte(in);
            }
            first.write(b);
            if (b == ' ' && first.size() > 1) { // "METHOD ..." starts a request head
                readHead(in, first);
                out.write(ESTABLISHED);
                out.flush();
                continue;
            }
            try (Socket ssh = new Socket(InetAddress.getLoopbackAddress(), sshPort)) {
                ssh.getOutputStream().write(first.toByteArray());
                pipe(client, ssh);
            }
            return;
        }
    }

    /** Copies both ways until either side closes, then closes both. */
    static void pipe(Socket a, Socket b) throws IOException {
        InputStream ain = a.getInputStream(), bin = b.getInputStream();
        OutputStream aout = a.getOutputStream(), bout = b.getOutputStream();
        daemon("relay-pipe", () -> {
            copy(bin, aout);
            closeQuietly(a);
            closeQuietly(b);
        });
        copy(ain, bout);
        closeQuietly(a);
        closeQuietly(b);
    }

    private static void copy(InputStream in, OutputStream out) {
        byte[] buf = new byte[16384];
        try {
            for (int n; (n = in.read(buf)) >= 0; ) {
                out.write(buf, 0, n);
                out.flush();
            }
        } catch (IOException ignored) { }
    }

    private static void closeQuietly(Socket s) {
        try { s.close(); } catch (IOException ignored) { }
    }
}

/*
 * Stand-in for the VPN provider's servers, used by the start command and by tests: the HTTP API
 * (login, app configuration, config list), the socket login, the user check/kill endpoints, the
 * images, and an SSH server reached through a payload relay (plain and TLS). Every answer comes
 * from the request and from stubs/provider/data.json plus stubs/provider/images/ (or the folder
 * named by the system property provider.data). Everything listens on 127.0.0.1 only.
 */
package com.renvanor.stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.sshd.common.session.Session;
import org.apache.sshd.common.session.SessionListener;
import org.apache.sshd.common.util.OsUtils;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.auth.password.UserAuthPasswordFactory;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public final class ProviderServer {
    public static final int HTTP_PORT = 18080, SOCKET_LOGIN_PORT = 18081, SOCKET_LOGIN_TLS_PORT = 18082, SSH_PORT = 18022, RELAY_PORT = 18088, TLS_PORT = 18443;

    private static ProviderServer instance;

    private final ProviderData data;
    private final SSLContext tls;
    private final Set<Session> sshSessions = ConcurrentHashMap.newKeySet();

    private ProviderServer(Path dir) throws Exception {
        data = new ProviderData(dir);
        tls = ProviderRelay.tlsContext();
    }

    /** Starts every server once per JVM (daemon threads) and returns the running instance. */
    public static synchronized ProviderServer start() throws Exception {
        if (instance != null) return instance;
        ProviderServer p = new ProviderServer(Path.of(System.getProperty("provider.data", "stubs/provider")));
        // Threads inherit the daemon flag, so the servers' own threads are created from a daemon thread.
        Exception[] failure = new Exception[1];
        Thread starter = new Thread(() -> {
            try { p.startAll(); } catch (Exception e) { failure[0] = e; }
        }, "provider-start");
        starter.setDaemon(true);
        starter.start();
        starter.join();
        if (failure[0] != null) throw failure[0];
        instance = p;
        return p;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("HTTP API      http://127.0.0.1:" + HTTP_PORT + "/api/ (images /images/, checker /checker)");
        System.out.println("Socket login  127.0.0.1:" + SOCKET_LOGIN_PORT + " (plain), " + SOCKET_LOGIN_TLS_PORT + " (TLS)");
        System.out.println("SSH server    127.0.0.1:" + SSH_PORT);
        System.out.println("Payload relay 127.0.0.1:" + RELAY_PORT + " (plain) -> SSH");
        System.out.println("TLS relay     127.0.0.1:" + TLS_PORT + " (TLS, any SNI) -> SSH");
        Thread.currentThread().join();
    }

    /** While set, the socket login closes each connection without a reply, as when it is down. */
    public volatile boolean socketLoginDown;

    /** Forgets every API session token. */
    public void clearSessions() { data.clearSessions(); }

    /** Open, authenticated SSH sessions of that user. */
    public int sshSessionCount(String username) {
        return (int) sshSessions.stream().filter(s -> s.isOpen() && username.equals(s.getUsername())).count();
    }

    private void startAll() throws Exception {
        // In-process beside the app, the JVM is named like Android's VM (see AppHost); the SSH
        // server is told it runs on a plain JVM.
        OsUtils.setAndroid(Boolean.FALSE);
        OsUtils.setDalvikMachine(Boolean.FALSE);
        startSsh();
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), HTTP_PORT), 50);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "provider-http");
            t.setDaemon(true);
            return t;
        }));
        http.createContext("/", this::handleHttp);
        http.start();
        ProviderRelay.acceptLoop(ProviderRelay.listen(SOCKET_LOGIN_PORT), "provider-socket-login", this::socketLogin);
        ProviderRelay.acceptLoop(ProviderRelay.listenTls(tls, SOCKET_LOGIN_TLS_PORT), "provider-socket-login-tls", this::socketLogin);
        ProviderRelay.acceptLoop(ProviderRelay.listen(RELAY_PORT), "provider-relay", s -> ProviderRelay.relay(s, SSH_PORT));
        ProviderRelay.acceptLoop(ProviderRelay.listenTls(tls, TLS_PORT), "provider-tls-relay", s -> ProviderRelay.relay(s, SSH_PORT));
    }

    // ---- SSH ----

    private void startSsh() throws IOException {
        SshServer ssh = SshServer.setUpDefaultServer();
        ssh.setHost("127.0.0.1");
        ssh.setPort(SSH_PORT);
        ssh.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        ssh.setPasswordAuthenticator((user, password, session) -> data.checkPassword(user, password));
        ssh.setPublickeyAuthenticator(null);
        ssh.setKeyboardInteractiveAuthenticator(null);
        ssh.setUserAuthFactories(List.of(UserAuthPasswordFactory.INSTANCE));
        ssh.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
        ssh.addSessionListener(new SessionListener() {
            @Override
            public void sessionEvent(Session session, Event event) {
                if (event == Event.Authenticated) sshSessions.add(session);
            }

            @Override
            public void sessionClosed(Session session) { sshSessions.remove(session); }
        });
        ssh.start();
    }

    /** Closes every open SSH session of the user; true if there was one. */
    private boolean kill(String username) {
        boolean any = false;
        for (Session s : sshSessions) {
            if (s.isOpen() && username.equals(s.getUsername())) {
                s.close(true);
                any = true;
            }
        }
        return any;
    }

    // ---- HTTP ----

    private void handleHttp(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getRawPath(), method = ex.getRequestMethod();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            if (method.equals("POST") && path.equals("/api/v2/customer/login")) {
                String token = null;
                try {
                    JsonObject body = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                    if (body.has("access_token") && !body.get("access_token").isJsonNull()) token = body.get("access_token").getAsString();
                } catch (RuntimeException ignored) { }
                sendStatusJson(ex, data.login(token));
            } else if (!method.equals("GET")) {
                send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/api/v2/app_configuration/list")) {
                sendStatusJson(ex, data.appConfiguration(q.get("access_token")));
            } else if (path.equals("/api/v2/config/list")) {
                sendStatusJson(ex, data.configList(q.get("access_token"), intParam(q.get("page"), 1), intParam(q.get("limit"), 100)));
            } else if (path.startsWith("/checker/check/") && path.length() > 15) {
                String user = decodePath(path.substring(15));
                sendJson(ex, 200, data.check(user, sshSessionCount(user)));
            } else if (path.startsWith("/checker/kill/") && path.length() > 14) {
                JsonObject o = new JsonObject();
                o.addProperty("success", kill(decodePath(path.substring(14))));
                sendJson(ex, 200, o);
            } else if (path.startsWith("/images/")) {
                sendImage(ex, path.substring(8).split("/", -1));
            } else {
                send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /** /images/<folder>/<name>: folder must be the part of name before its first '_'. */
    private void sendImage(HttpExchange ex, String[] parts) throws IOException {
        if (parts.length == 2) {
            String folder = decodePath(parts[0]), name = decodePath(parts[1]);
            int u = name.indexOf('_');
            Path file = data.dir.resolve("images").resolve(name).normalize();
            if (!name.contains("/") && !name.contains("\\") && !name.startsWith(".")
                    && folder.equals(u < 0 ? name : name.substring(0, u)) && Files.isRegularFile(file)) {
                send(ex, 200, "image/png", Files.readAllBytes(file));
                return;
            }
        }
        send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
    }

    private static void sendStatusJson(HttpExchange ex, JsonObject o) throws IOException {
        sendJson(ex, o.get("status").getAsInt(), o);
    }

    private static void sendJson(HttpExchange ex, int code, JsonObject o) throws IOException {
        send(ex, code, "application/json; charset=utf-8", ProviderData.GSON.toJson(o).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null) return m;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    /** Percent-decoding only ('+' stays '+' in a path). */
    private static String decodePath(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private static int intParam(String s, int def) {
        try { return s == null ? def : Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return def; }
    }

    // ---- Socket login ----

    /** One command per connection (plain, or TLS on its own port): optional HTTP head, then one JSON object. */
    private void socketLogin(Socket s) throws Exception {
        if (socketLoginDown) {
            s.close();
            return;
        }
        s.setSoTimeout(30000);
        if (s instanceof SSLSocket) ((SSLSocket) s).startHandshake();
        PushbackInputStream in = new PushbackInputStream(s.getInputStream(), 1);
        OutputStream out = s.getOutputStream();
        int b = ProviderRelay.readByte(in);
        in.unread(b);
        if (b != '{') {
            ProviderRelay.readHead(in, new ByteArrayOutputStream());
            out.write("HTTP/1.1 200 OK\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
        }
        JsonObject cmd = JsonParser.parseString(readJsonObject(in)).getAsJsonObject();
        String name = cmd.has("CMD") ? cmd.get("CMD").getAsString() : "";
        String token = cmd.has("access_token") && !cmd.get("access_token").isJsonNull() ? cmd.get("access_token").getAsString() : null;
        JsonObject reply;
        if (name.equals("LOGIN")) reply = data.login(token);
        else if (name.equals("LOAD_CONFIG")) reply = data.configList(token, 1, 100);
        else reply = ProviderData.error(400, "Unknown command");
        out.write(ProviderData.GSON.toJson(reply).getBytes(StandardCharsets.UTF_8));
        out.flush();
        s.close();
    }

    /** Reads one JSON object until its braces balance (strings and escapes respected); the client keeps its side open. */
    private static String readJsonObject(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int depth = 0;
        boolean inString = false, escape = false;
        do {
            int b = ProviderRelay.readByte(in);
            if (buf.size() > 1 << 20) throw new IOException("command too long");
            if (depth == 0 && b != '{') continue; // whitespace before the object
            buf.write(b);
            if (inString) {
                if (escape) escape = false;
                else if (b == '\\') escape = true;
                else if (b == '"') inString = false;
            } else if (b == '"') inString = true;
            else if (b == '{') depth++;
            else if (b == '}') depth--;
        } while (depth > 0);
        return buf.toString(StandardCharsets.UTF_8);
    }
}

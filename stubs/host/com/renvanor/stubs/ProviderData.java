/*
 * Answers of the stand-in provider, built from stubs/provider/data.json and the request.
 * Shared by the HTTP API and the socket login; keeps the API session tokens.
 */
package com.renvanor.stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.Deflater;

final class ProviderData {
    static final Gson GSON = new GsonBuilder().serializeNulls().create();

    final JsonObject data;
    final Path dir;
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private final SecureRandom random = new SecureRandom();

    ProviderData(Path dir) throws Exception {
        this.dir = dir;
        this.data = JsonParser.parseString(Files.readString(dir.resolve("data.json"))).getAsJsonObject();
    }

    String accessToken() { return data.get("access_token").getAsString(); }

    void clearSessions() { sessions.clear(); }

    /** {"status":..,"data":..}; the status is also the HTTP status code. */
    static JsonObject reply(int status, JsonElement body) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        o.add("data", body);
        return o;
    }

    static JsonObject error(int status, String message) {
        JsonObject e = new JsonObject();
        e.addProperty("error", message);
        return reply(status, e);
    }

    JsonObject login(String accessToken) {
        if (!accessToken().equals(accessToken)) return error(401, "Invalid access token");
        byte[] b = new byte[16];
        random.nextBytes(b);
        String token = HexFormat.of().formatHex(b);
        sessions.add(token);
        JsonObject d = new JsonObject();
        d.addProperty("session_token", token);
        d.add("id", data.get("customer_id"));
        return reply(200, d);
    }

    JsonObject appConfiguration(String token) {
        if (token == null || !(sessions.contains(token) || accessToken().equals(token))) return error(401, "Not authorized");
        return reply(200, data.getAsJsonArray("app_configuration").deepCopy());
    }

    /** Configs with their category embedded, page is 1-based; OpenVPN text goes out deflated + Base64. */
    JsonObject configList(String token, int page, int limit) {
        if (token == null || !sessions.contains(token)) return error(401, "Not authorized");
        JsonArray all = data.getAsJsonArray("configs"), results = new JsonArray();
        long from = (long) Math.max(page - 1, 0) * Math.max(limit, 0);
        for (long i = from; i < Math.min(all.size(), from + Math.max(limit, 0)); i++) {
            JsonObject c = all.get((int) i).getAsJsonObject().deepCopy();
            c.add("category", category(c.get("category_id").getAsInt()));
            JsonElement ovpn = c.remove("ovpn");
            if (ovpn != null && !ovpn.isJsonNull()) c.addProperty("config_openvpn", deflateBase64(ovpn.getAsString()));
            results.add(c);
        }
        JsonObject d = new JsonObject();
        d.add("results", results);
        return reply(200, d);
    }

    private JsonElement category(int id) {
        for (JsonElement e : data.getAsJsonArray("categories"))
            if (e.getAsJsonObject().get("id").getAsInt() == id) return e.deepCopy();
        return com.google.gson.JsonNull.INSTANCE;
    }

    static String deflateBase64(String text) {
        Deflater d = new Deflater();
        d.setInput(text.getBytes(StandardCharsets.UTF_8));
        d.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!d.finished()) out.write(buf, 0, d.deflate(buf));
        d.end();
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    JsonObject user(String username) {
        for (JsonElement e : data.getAsJsonArray("users"))
            if (e.getAsJsonObject().get("username").getAsString().equals(username)) return e.getAsJsonObject();
        return null;
    }

    boolean checkPassword(String username, String password) {
        JsonObject u = user(username);
        return u != null && u.get("password").getAsString().equals(password);
    }

    /** Answer of /checker/check/<username>; count is the user's open SSH sessions. */
    JsonObject check(String username, int count) {
        JsonObject u = user(username), o = new JsonObject();
        if (u == null) {
            o.addProperty("error", "User not found");
            return o;
        }
        LocalDate exp = LocalDate.parse(u.get("expiration_date").getAsString());
        o.addProperty("expiration_date", exp.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")));
        o.addProperty("expiration_days", ChronoUnit.DAYS.between(LocalDate.now(), exp));
        o.add("limit_connection", u.get("limit_connection"));
        o.addProperty("count_connection", count);
        return o;
    }
}

package com.config.utilities;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

/**
 * Null-safe JSON helpers over Gson. Text that is empty, unparsable or of another JSON type gives
 * null instead of an exception.
 */
public class JsonParser {

    private static JsonElement parse(String text) {
        if (text == null || text.isEmpty())
            return null;

        try {
            // Gson's own parser; this class shares its simple name.
            return com.google.gson.JsonParser.parseString(text);
        } catch (JsonParseException e) {
            return null;
        }
    }

    public static JsonObject jsonObject(String text) {
        JsonElement element = parse(text);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    public static JsonArray jsonArray(String text) {
        JsonElement element = parse(text);
        return element != null && element.isJsonArray() ? element.getAsJsonArray() : null;
    }

    public static String toJson(JsonElement element) {
        return new Gson().toJson(element);
    }

    /**
     * Returns -1 when the key is absent, JSON null or not a number.
     */
    public static int getInteger(String key, JsonObject obj) {
        JsonElement element = obj != null ? obj.get(key) : null;
        if (element == null || element.isJsonNull())
            return -1;

        try {
            return element.getAsInt();
        } catch (NumberFormatException | UnsupportedOperationException | IllegalStateException e) {
            return -1;
        }
    }

    /**
     * Returns null when the key is absent or JSON null. Objects and arrays come back as JSON text.
     */
    public static String getString(String key, JsonObject obj) {
        JsonElement element = obj != null ? obj.get(key) : null;
        if (element == null || element.isJsonNull())
            return null;

        return element.isJsonPrimitive() ? element.getAsString() : element.toString();
    }
}

/*
 * Downloads the config list and caches it together with its distinct categories, then refreshes
 * the stored default config against it. update() allows one request per 30 seconds unless it is
 * forced or no categories are cached. onResult runs parseConfigs, then parseDefaultConfig, then
 * tells each registered listener whether the cached data changed. The listener list, error
 * listener, last-update time and hasUpdate are static, so all instances share them.
 */
package com.config.services;

import android.content.Context;

import com.config.APIService;
import com.config.helper.AndroidHelper;
import com.config.helper.ConfigHelper;
import com.config.models.Category;
import com.config.models.Config;
import com.config.utilities.JsonParser;
import com.config.utilities.Utils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

public class ConfigService {

    /**
     * Set when the class loads, so a non-forced update in the first 30 seconds only runs when no
     * categories are cached.
     */
    private static long lastUpdate = System.currentTimeMillis();
    public static boolean hasUpdate = false;
    public static OnUpdateErrorListener errorListener;
    private static final Vector<OnUpdateSuccessListener> onResponseListeners = new Vector<>();

    private final Context context;

    public interface OnUpdateSuccessListener {
        void onUpdateSuccess(boolean isUpdated);
    }

    public interface OnUpdateErrorListener {
        void onError(int status);
    }

    public ConfigService(Context context) {
        this.context = context;
    }

    public static void setLastUpdate(long last) {
        lastUpdate = last;
    }

    public static long getLastUpdate() {
        return lastUpdate;
    }

    public static void start(Context context) {
        new ConfigService(context).update(true);
    }

    /**
     * Detects a change by comparing the stored strings read back before and after the write, so
     * both sides use the storage's own serialization. A null or empty array stores nothing and
     * returns false, and hasUpdate stays as it was.
     */
    public boolean parseConfigs(JsonArray array) {
        boolean isUpdated = false;

        if (array != null && array.size() > 0) {

            JsonArray categories = new JsonArray();

            for (JsonElement elem : array) {
                JsonObject config = elem.getAsJsonObject();
                // Categories are deduplicated by JsonObject equality: configs sharing an identical
                // category object add it once, but a category that differs in any field adds a
                // second entry.
                if (config != null && config.get("category") != null
                        && !categories.contains(config.get("category").getAsJsonObject())) {
                    categories.add(config.get("category").getAsJsonObject());
                }
            }

            String oldCategories = AndroidHelper.retrieveValue(context, "CATEGORY_KEY");
            String oldConfigs = AndroidHelper.retrieveValue(context, "CONFIG_KEY");

            AndroidHelper.storeData(context, "CONFIG_KEY", array);
            AndroidHelper.storeData(context, "CATEGORY_KEY", categories);

            String newCategories = AndroidHelper.retrieveValue(context, "CATEGORY_KEY");
            String newConfigs = AndroidHelper.retrieveValue(context, "CONFIG_KEY");

            if (!oldCategories.equals(newCategories) || !oldConfigs.equals(newConfigs))
                isUpdated = true;

            hasUpdate = isUpdated;
        }

        return isUpdated;
    }

    /**
     * Replaces the cached default with the freshly stored config of the same id. Where the new
     * config has no username or password, the old ones are kept. The default becomes null when
     * that id is gone, or its category is missing or not ACTIVE (case-insensitive). Nothing
     * changes when no default was set.
     */
    public void parseDefaultConfig() {
        ConfigHelper.initialize(context);
        Config defaultConfig = ConfigHelper.getConfigDefault(context);

        if (defaultConfig != null) {

            Config newDefaultConfig = ConfigHelper.getConfigById(ConfigHelper.getConfigDefault(context).getId());

            if (newDefaultConfig != null && (newDefaultConfig.getUsername() == null || newDefaultConfig.getUsername().isEmpty()))
                newDefaultConfig.setUsername(defaultConfig.getUsername());

            if (newDefaultConfig != null && (newDefaultConfig.getPassword() == null || newDefaultConfig.getPassword().isEmpty()))
                newDefaultConfig.setPassword(defaultConfig.getPassword());

            Category category = newDefaultConfig != null
                    ? ConfigHelper.getCategoryById(newDefaultConfig.getCategory_id())
                    : null;

            if (newDefaultConfig != null && category != null && !category.getStatus().equalsIgnoreCase("ACTIVE")
                    || category == null)
                newDefaultConfig = null;

            ConfigHelper.setConfigDefault(context, newDefaultConfig);
        }
    }

    private void notifyObserves(boolean isUpdated) {
        // A copy: the socket login calls this off the main thread, where screens add and remove
        // their listeners meanwhile.
        for (OnUpdateSuccessListener listener : new ArrayList<>(onResponseListeners)) {
            listener.onUpdateSuccess(isUpdated);
        }
    }

    /**
     * Always asks for the first page with up to 100 entries, handing page and limit to APIService
     * as strings.
     */
    private void getConfigsFromApi(int pageIndex, int dataToLoad) {

        APIService apiService = new APIService(context, new HashMap<String, String>() {
            {
                put("page", String.valueOf(pageIndex));
                put("limit", String.valueOf(dataToLoad));
            }
        });
        apiService.setOnResponseDataListener(this::onResult);

        apiService.executeGet(Utils.getApiBaseUrl() + "v2/config/list");
    }

    /**
     * Every path ends in exactly one listener notification: the result of parseConfigs on status
     * 200, otherwise false. A non-200 JSON reply also reaches errorListener, if set, with its
     * status, or -1 when the status field is absent.
     */
    public void onResult(String response) {
        if (!response.isEmpty()) {
            JsonObject obj = JsonParser.jsonObject(response);

            if (obj != null && obj.get("status") != null && obj.get("status").getAsInt() == 200) {

                JsonArray results = obj.getAsJsonObject("data").getAsJsonArray("results");

                boolean isUpdated = parseConfigs(results);
                parseDefaultConfig();

                notifyObserves(isUpdated);
                return;
            } else if (obj != null && errorListener != null) {
                int status = obj.get("status") != null ? obj.get("status").getAsInt() : -1;
                errorListener.onError(status);
            }
        }

        notifyObserves(false);
    }

    public void update(boolean isForce) {
        long diff = System.currentTimeMillis() - getLastUpdate();
        long seconds = diff / 1000;

        if (isForce || (seconds >= 30) || ConfigHelper.getCategories().size() <= 0) {

            // Stamped before the request is sent, so later calls within 30 seconds are skipped
            // even if this request fails. Example: with categories cached, non-forced calls at 0s
            // and 12s fetch only once.
            setLastUpdate(System.currentTimeMillis());
            getConfigsFromApi(1, 100);
        }

    }

    public static void setOnUpdateErrorListener(OnUpdateErrorListener listener) {
        errorListener = listener;
    }

    public static void addOnResponseListener(OnUpdateSuccessListener listener) {
        // Duplicates are ignored, so a screen that registers twice is still notified once.
        if (listener != null && !onResponseListeners.contains(listener))
            onResponseListeners.add(listener);
    }

    public static void removeOnResponseListener(OnUpdateSuccessListener listener) {
        if (listener != null)
            onResponseListeners.remove(listener);
    }
}

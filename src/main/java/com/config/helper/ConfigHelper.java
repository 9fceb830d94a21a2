package com.config.helper;

import android.content.Context;
import android.os.Build;

import com.config.ConfigNetwork;
import com.config.models.Category;
import com.config.models.Config;
import com.config.utilities.JsonParser;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * A ConfigHelper help to manage the application structure data.
 * It's take control of getting and retreiving data from shared preference.
 * Other than that, it help to construct an initial data structure for further access.
 */

public class ConfigHelper {

    /**
     * Process-wide caches that initialize rebuilds from preferences. Lookups return null until
     * then.
     */
    private static final HashMap<Integer, Config> configHashMap = new HashMap<>();
    private static final HashMap<Integer, Category> categoryHashMap = new HashMap<>();
    private static final HashMap<Integer, ArrayList<Config>> categoryArrayListHashMap = new HashMap<>();

    /**
     * Configs must be parsed before categories, because each category collects its configs from
     * configHashMap. Clearing first drops items that are no longer stored or active.
     */
    public static void initialize(Context context) {

        // clear all data contain in the current session.
        configHashMap.clear();
        categoryHashMap.clear();
        categoryArrayListHashMap.clear();

        // retrieve all data from shared preference.
        String rawConfig = AndroidHelper.retrieveValue(context, "CONFIG_KEY");
        String rawCategory = AndroidHelper.retrieveValue(context, "CATEGORY_KEY");

        // process and parse all the data from native JSON to model object instance.
        if (rawConfig != null && !rawConfig.isEmpty()) {

            JsonArray jsonArray = JsonParser.jsonArray(rawConfig);  // parse data into native Json format

            if (jsonArray != null) {

                // extract the data from JSON format data
                for (JsonElement element : jsonArray) {

                    JsonObject config_json = element.getAsJsonObject();

                    // When two configs share an id, the later one overwrites the earlier.
                    int id = config_json.get("id").getAsInt();

                    Config config = new Gson().fromJson(JsonParser.toJson(config_json), Config.class);

                    // Only configs whose status is ACTIVE (case-insensitive) are cached.
                    if (config.getStatus().equalsIgnoreCase("ACTIVE")) {

                        // put the data into the flattened structure keyed by Config ID
                        configHashMap.put(id, config);

                    }

                }

            }

        }

        // process and parse all the data from native JSON to model object instance.
        if (rawCategory != null && !rawCategory.isEmpty()) {

            JsonArray jsonArray = JsonParser.jsonArray(rawCategory);    // parse data into native Json format

            if (jsonArray != null) {

                // extract the data from JSON format data
                for (JsonElement element : jsonArray) {

                    JsonObject category_json = element.getAsJsonObject();

                    int id = category_json.get("id").getAsInt();

                    Category category = new Gson().fromJson(JsonParser.toJson(category_json), Category.class);

                    if (category.getStatus().equalsIgnoreCase("ACTIVE")) {    // filtering out unpublish data

                        ArrayList<Config> configCollection = new ArrayList<>();

                        // manually filter out for application data for this category ID
                        for (Map.Entry<Integer, Config> entry : configHashMap.entrySet()) {

                            // This scans every cached config per category, giving configs ×
                            // categories comparisons.
                            if (entry.getValue().getCategory_id() == category.getId()) {
                                configCollection.add(entry.getValue());
                            }

                        }

                        // A category with no active configs is not cached, so getCategoryById
                        // returns null for it.
                        if (configCollection.size() > 0) {    // insert data only if internal collection value contains in side

                            // put the data into the flattened structure keyed by Category ID
                            categoryHashMap.put(id, category);

                            // user expected order item by using collection sorting
                            sortConfig(configCollection);

                            // The category and categoryArrayListHashMap share this same sorted
                            // list.
                            category.setConfigs(configCollection);
                            categoryArrayListHashMap.put(category.getId(), configCollection);

                        }

                    }

                }

            }

        }

    }

    /**
     * Sorts ascending by sort_order, e.g. 3, 1, 2 becomes 1, 2, 3. Both sorts are stable, so ties
     * keep their incoming order, and that order comes from HashMap iteration.
     */
    public static void sortConfig(ArrayList<Config> configs) {

        // List.sort requires API 24 (N), so older devices use Collections.sort.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            configs.sort(Comparator.comparingInt(Config::getSort_order));
        } else {
            Collections.sort(configs, (u1, u2) -> Integer.compare(u1.getSort_order(), u2.getSort_order()));
        }

    }

    public static void sortCategory(ArrayList<Category> categories) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            categories.sort(Comparator.comparingInt(Category::getSort_order));
        } else {
            Collections.sort(categories, (u1, u2) -> Integer.compare(u1.getSort_order(), u2.getSort_order()));
        }

    }

    public static void setConfigDefault(Context context, Config config) {

        AndroidHelper.storeData(context, "CONFIG_DEFAULT_KEY", new Gson().toJson(config));

    }

    /**
     * Returns null when nothing is stored, because Gson parses an empty string to null.
     */
    public static Config getConfigDefault(Context context) {

        String raw = AndroidHelper.retrieveValue(context, "CONFIG_DEFAULT_KEY");

        return new Gson().fromJson(raw, Config.class);

    }

    /**
     * Returns null for an unknown or inactive id.
     */
    public static Config getConfigById(int id) {

        return configHashMap.get(id);

    }

    /**
     * Returns the cached list itself, so changing it changes the cached data and the owning
     * Category's configs.
     */
    public static ArrayList<Config> getConfigsByCategoryId(int category_id) {

        return categoryArrayListHashMap.get(category_id);

    }

    public static Category getCategoryById(int id) {

        return categoryHashMap.get(id);

    }

    /**
     * Returns a fresh, unsorted copy in HashMap order.
     */
    public static ArrayList<Config> getConfigs() {

        Collection<Config> configCollection = configHashMap.values();

        return new ArrayList<>(configCollection);

    }

    /**
     * Builds and sorts a new list on every call.
     */
    public static ArrayList<Category> getCategories() {

        ArrayList<Category> categories = new ArrayList<>(categoryHashMap.values());

        sortCategory(categories);

        return categories;

    }

    public static ConfigNetwork getConfigNetwork() {

        return new ConfigNetwork();

    }

    /**
     * Clears only the stored preferences. The in-memory maps keep their contents until initialize
     * runs again.
     */
    public static void clean(Context context) {

        try {

            AndroidHelper.removeValue(context, "CATEGORY_KEY");
            AndroidHelper.removeValue(context, "CONFIG_KEY");
            AndroidHelper.removeValue(context, "CONFIG_DEFAULT_KEY");
            AndroidHelper.removeValue(context, "CUSTOMER_KEY");

        } catch (Exception ignored) {

        }

    }

    public static void cleanDefaultConfig(Context context) {

        AndroidHelper.removeValue(context, "CONFIG_DEFAULT_KEY");

    }

}

package com.config.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.config.utilities.JsonParser;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Helper class that help developer to interact with android shared preference
 */
public class AndroidHelper {

    /**
     * setToken to shared preference
     * @param context android context
     * @param token api access token
     */
    public static void setToken(Context context, String token) {

        // The token and user id live in the private file named "DEVICE_ID", separate from the
        // default preferences that every other method uses.
        SharedPreferences sharedPref = context.getSharedPreferences("DEVICE_ID", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putString("API_ACCESS_TOKEN", token);

        // apply() writes to disk in the background, but getToken sees the new value immediately.
        editor.apply();

    }

    /**
     * getToken from shared preference
     * @param context android context
     * @return token api access token
     */
    public static String getToken(Context context) {

        // Returns "" when no token is stored or the lookup throws.
        String token = "";

        try {

            SharedPreferences sharedPref = context.getSharedPreferences("DEVICE_ID", Context.MODE_PRIVATE);

            token = sharedPref.getString("API_ACCESS_TOKEN", "");

        } catch (Exception ignored) {

        }

        return token;

    }

    /**
     * setUserId to shared preference
     * @param context android context
     * @param uid user id
     */
    public static void setUserId(Context context, int uid) {

        SharedPreferences sharedPref = context.getSharedPreferences("DEVICE_ID", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putInt("API_USER_ID", uid);

        editor.apply();

    }

    /**
     * getUserId from shared preference
     * @param context android context
     * @return uid user id
     */
    public static int getUserId(Context context) {

        SharedPreferences sharedPref = context.getSharedPreferences("DEVICE_ID", Context.MODE_PRIVATE);

        // Returns 0 when no user id is stored; APIService sends that as customer_id.
        return sharedPref.getInt("API_USER_ID", 0);

    }

    /**
     * storeData to shared preference
     * @param context android context
     * @param data storage data
     */
    public static void storeData(Context context, HashMap<String, String> data) {

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();

        for (Map.Entry<String, String> entry : data.entrySet()) {

            // Null and empty keys are skipped. In SharedPreferences, putString with a null value
            // removes the key instead of storing it.
            if (entry.getKey() != null && !entry.getKey().equals("")) {
                editor.putString(entry.getKey(), entry.getValue());
            }

        }

        // All entries are committed together in one batch.
        editor.apply();

    }

    /**
     * storeData {overload method} to shared preference
     * @param context android context
     * @param key set key
     * @param value set value
     */
    public static void storeData(Context context, String key, String value) {

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putString(key, value);

        editor.apply();

    }

    /**
     * storeData {overload method} to shared preference
     * @param context android context
     * @param key set key
     * @param value set JsonObject value
     */
    public static void storeData(Context context, String key, JsonObject value) {

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();

        // JSON is stored as a string and is read back with retrieveValue.
        editor.putString(key, JsonParser.toJson(value));

        editor.apply();

    }

    /**
     * storeData {overload method} to shared preference
     * @param context android context
     * @param key set key
     * @param value set JsonArray value
     */
    public static void storeData(Context context, String key, JsonArray value) {

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putString(key, JsonParser.toJson(value));

        editor.apply();

    }

    /**
     * retrieveValue (overload method) from shared preference
     * @param context android context
     * @param key set key
     * @return value of the key
     */
    public static String retrieveValue(Context context, String key) {


        // Returns "" for a missing key, a key that holds a non-string value (the resulting
        // exception is caught), or any other failure.
        String val = "";

        try {

            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

            val = sharedPref.getString(key, "");

        } catch (Exception ignored) {

        }

        return val;

    }

    /**
     * retrieveValue (overload method)  from shared preference
     * @param context android context
     * @param data HashMap data of key and empty string value
     * @return data HashMap
     */
    public static HashMap<String, String> retrieveValue(Context context, HashMap<String, String> data) {

        // Fills the given map in place and returns that same map. Only existing keys are updated,
        // so iterating entrySet does not throw. Keys with no stored value become "".
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        for (Map.Entry<String, String> entry : data.entrySet()) {

            if (entry.getKey() != null && !entry.getKey().isEmpty()) {
                data.put(entry.getKey(), sharedPref.getString(entry.getKey(), ""));
            }

        }

        return data;

    }

    /**
     * Remove stored data from shared preference
     * @param context android context
     * @param data removing value key
     */
    public static void removeValue(Context context, ArrayList<String> data) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();

        for(String key: data) {
            editor.remove(key);
        }

        // All removals are applied together in one batch.
        editor.apply();
    }

    /**
     * Remove stored data from shared preference
     * @param context android context
     * @param data removing value key
     */
    public static void removeValue(Context context, String[] data) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();

        for(String key: data) {
            editor.remove(key);
        }

        editor.apply();

    }

    /**
     * Remove stored data from shared preference
     * @param context android context
     * @param key removing value key
     */
    public static void removeValue(Context context, String key) {

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = sharedPref.edit();

        editor.remove(key);

        editor.apply();

    }

    /**
     * Reset all the stored data in shared preference
     * @param context android context
     */
    public static void cleanApp(Context context) {

        // Removes only these keys from the default preferences. CATEGORY_KEY and CUSTOMER_KEY are
        // cleared by ConfigHelper.clean.
        AndroidHelper.removeValue(context, new String[] {
                "API_ACCESS_TOKEN",
                "API_USER_ID",
                "APP_CONFIG",
                "CONFIG_KEY",
                "CONFIG_DEFAULT_KEY"
        });

        // The token and user id themselves live in the "DEVICE_ID" file (see setToken).
        context.getSharedPreferences("DEVICE_ID", Context.MODE_PRIVATE).edit()
                .remove("API_ACCESS_TOKEN").remove("API_USER_ID").apply();

    }

}

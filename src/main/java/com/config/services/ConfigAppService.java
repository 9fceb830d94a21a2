/*
 * Fetches the app configuration list from the API and caches it as a flat name-to-value JSON
 * object under APP_CONFIG. start() sends the GET request with onResult as its callback. A response
 * with status 200 is flattened, stored and loaded into AppConfigHelper. It is then announced,
 * first to this instance's listener and then to every listener in the static list that all
 * instances share. Other responses change nothing and notify no one.
 */
package com.config.services;

import android.content.Context;

import com.config.APIService;
import com.config.helper.AndroidHelper;
import com.config.helper.AppConfigHelper;
import com.config.utilities.JsonParser;
import com.config.utilities.Utils;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Vector;

public class ConfigAppService {

    private final Context context;
    /**
     * Static, so listeners registered here hear about a successful fetch by any instance; a
     * listener added twice is called twice.
     */
    private static final Vector<OnResponseListener> onResponseListeners = new Vector<>();
    private OnResponseListener onResponseListener;

    public ConfigAppService(Context context) {
        this.context = context;
    }

    private void onResult(String response) {
        if (response.isEmpty())
            return;

        JsonObject res = JsonParser.jsonObject(response);
        JsonObject configs = new JsonObject();

        if (res != null && res.get("status") != null && res.get("status").getAsInt() == 200) {
            JsonArray data = res.get("data").getAsJsonArray();
            for (JsonElement element : data) {
                JsonObject obj = element.getAsJsonObject();
                // Each data entry must carry both name and value; if a name repeats, the last
                // entry wins because addProperty replaces the earlier value.
                configs.addProperty(obj.get("name").getAsString(), obj.get("value").getAsString());
            }

            Gson gson = new Gson();
            String json = gson.toJson(configs);
            AndroidHelper.storeData(context, "APP_CONFIG", json);
            // Runs after the store so that AppConfigHelper reads the new APP_CONFIG value.
            AppConfigHelper.init(context);

            if (onResponseListener != null)
                onResponseListener.onResponse();

            notifyObserves();
        }
    }

    private void notifyObserves() {
        for (OnResponseListener listener : onResponseListeners)
            listener.onResponse();
    }

    public void start() {

        APIService apiService = new APIService(context);
        apiService.setOnResponseDataListener(this::onResult);

        apiService.executeGet(Utils.getApiBaseUrl() + "v2/app_configuration/list");
    }

    public static void start(Context context) {
        new ConfigAppService(context).start();
    }

    public void setOnResponseListener(OnResponseListener listener) {
        onResponseListener = listener;
    }

    public interface OnResponseListener {
        void onResponse();
    }

    public static void addOnResponseListener(OnResponseListener listener) {
        if (listener != null)
            onResponseListeners.add(listener);
    }

    public static void removeOnResponseListener(OnResponseListener listener) {
        if (listener != null)
            onResponseListeners.remove(listener);
    }
}

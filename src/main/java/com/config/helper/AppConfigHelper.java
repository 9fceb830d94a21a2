/*
 * Holds one process-wide AppConfig in a static field that init fills from the JSON stored under
 * "APP_CONFIG" in default preferences.
 */
package com.config.helper;

import android.content.Context;

import com.config.models.AppConfig;
import com.config.utilities.JsonParser;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

/**
 * App configuration static information helper
 */

public class AppConfigHelper {

    private static AppConfig appConfig = null;

    public static void setAppConfig(AppConfig config) {
        appConfig = config;
    }

    /**
     * Returns null until init or setAppConfig has run.
     */
    public static AppConfig getAppConfig() {
        return appConfig;
    }

    public static void init(Context context) {
        JsonObject jsonObject = JsonParser.jsonObject(AndroidHelper.retrieveValue(context, "APP_CONFIG"));
        setAppConfig(new Gson().fromJson(jsonObject, AppConfig.class));
    }

}

/*
 * Static helpers that read asset files, identify the device and describe its build, plus three
 * native getters for service URLs. The native library config is loaded when the class is first
 * used, before any native method can run.
 */
package com.config.utilities;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;

public class Utils {

    static {
        System.loadLibrary("config");
    }

    /**
     * Reads the whole asset in one call, with the buffer sized by available(); returns an empty
     * string when opening or reading throws IOException.
     */
    public static String loadFileFromAssets(Context context, String filename) {
        String contents = "";

        try {
            InputStream inputStream = context.getAssets().open(filename);
            byte[] buffer = new byte[inputStream.available()];
            final int read = inputStream.read(buffer);
            inputStream.close();

            return new String(buffer, 0, read);
        } catch (IOException e) {
            return contents;
        }
    }

    public static native String getApiBaseUrl();

    public static native String getImageBaseUrl();

    public static native String getSocketUrl();

    /**
     * Falls back to a fixed placeholder address when WifiManager reports none.
     */
    public static String getMacAddress(Context context) {

        WifiManager manager = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);

        String address;

        address = manager.getConnectionInfo().getMacAddress();

        return address != null ? address : "02:00:00:00:00:00";
    }

    /**
     * Tries the telephony device id first. If that is null, empty or blocked by a
     * SecurityException, it uses ANDROID_ID. If ANDROID_ID is also null, it uses the Wi-Fi MAC
     * address.
     */
    public static String getDeviceIMEI(Context context) {
        String deviceUniqueIdentifier = null;

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        try {
            deviceUniqueIdentifier = tm.getDeviceId();
        } catch (SecurityException ex) {
            deviceUniqueIdentifier = null;
        }

        if (null == deviceUniqueIdentifier || 0 == deviceUniqueIdentifier.length()) {
            deviceUniqueIdentifier = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);

        }

        if (deviceUniqueIdentifier == null)
            deviceUniqueIdentifier = getMacAddress(context);

        return deviceUniqueIdentifier;
    }

    /**
     * Returns a JSON string holding the SDK level and the device, model and product names from
     * Build.
     */
    public static String getDeviceData() {

        JsonObject obj = new JsonObject();

        obj.addProperty("SDK_VERSION", Build.VERSION.SDK);
        obj.addProperty("DEVICE", Build.DEVICE);
        obj.addProperty("MODEL", Build.MODEL);
        obj.addProperty("PRODUCT", Build.PRODUCT);

        Gson gson = new Gson();
        return gson.toJson(obj);
    }

}

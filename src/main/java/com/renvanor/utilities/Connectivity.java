package com.renvanor.utilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Active network type and mobile carrier names, used to choose how the app logs in.
 */
public class Connectivity {

    private static NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    public static boolean isConnectedWifi(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isConnectedMobile(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * Carrier name of every active SIM subscription. Needs READ_PHONE_STATE; without it, or with
     * no SIM, the list is empty. Blank names are left out.
     */
    public static List<String> getCarrierNames(Context context) {
        List<String> names = new ArrayList<>();

        // SubscriptionManager exists from API 22 (LOLLIPOP_MR1).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1)
            return names;

        try {
            SubscriptionManager manager = (SubscriptionManager) context
                    .getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            List<SubscriptionInfo> subscriptions = manager != null ? manager.getActiveSubscriptionInfoList() : null;

            if (subscriptions != null) {
                for (SubscriptionInfo info : subscriptions) {
                    CharSequence name = info.getCarrierName();
                    if (name != null && name.length() > 0)
                        names.add(name.toString());
                }
            }
        } catch (SecurityException ignored) {
        }

        return names;
    }

    /**
     * Name of the registered network operator, or null when unknown. An empty name is returned as
     * null, since callers match it as a substring and "" would match every entry.
     */
    public static String getCarrierName(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String name = manager != null ? manager.getNetworkOperatorName() : null;
        return name != null && !name.isEmpty() ? name : null;
    }
}

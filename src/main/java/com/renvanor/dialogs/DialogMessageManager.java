/*
 * Decides whether and how to show the configured app message. It reads the text and type from
 * AppConfig and posts a notification when the app is in the background. Otherwise it picks a
 * welcome, alert or VPN dialog by type. Static flags keep alert and VPN dialogs from showing again
 * while set. The welcome dialog appears only when the text differs from the last stored one, and
 * show is the entry point that swallows any exception.
 */
package com.renvanor.dialogs;

import android.content.Context;

import com.config.helper.AndroidHelper;
import com.config.helper.AppConfigHelper;
import com.config.models.AppConfig;
import com.renvanor.GLTunnelApp;
import com.renvanor.R;
import com.pridevik.VpnStatus;

import java.util.concurrent.atomic.AtomicBoolean;

public class DialogMessageManager {
    private final Context context;

    public DialogMessageManager(Context context) {
        this.context = context;
    }

    /**
     * Shared across all instances; this class only ever sets them to true.
     */
    public final static AtomicBoolean vpnMessage = new AtomicBoolean(false);
    public final static AtomicBoolean alertMessage = new AtomicBoolean(false);

    private DialogMessage createDialog() {
        return new DialogMessage(context);
    }

    /**
     * Returns null when there is no config or the text is null or empty, which makes showMessage
     * do nothing.
     */
    private String getMessage() {

        AppConfigHelper.init(context);
        AppConfig appConfig = AppConfigHelper.getAppConfig();
        String message = null;

        if (appConfig != null && appConfig.getApp_message_text() != null && !appConfig.getApp_message_text().isEmpty()) {
            message = appConfig.getApp_message_text();
        }

        return message;
    }

    /**
     * -1 means no config; the caller takes no action for -1 or 4.
     */
    private int getMessageType() {

        AppConfigHelper.init(context);
        AppConfig appConfig = AppConfigHelper.getAppConfig();

        return appConfig != null ? appConfig.getApp_message_type() : -1;
    }


    public void showMessageWelcome(String message) {

        // Throws when the app is in the background; show catches it.
        boolean inBackground = GLTunnelApp.getAppInstance().isAppInBackground();
        if (inBackground) {
            throw new RuntimeException();
        }

        // Compares with the previously stored text, so an unchanged welcome text is not shown
        // again.
        if (!message.equals(AndroidHelper.retrieveValue(context, "APP_MESSAGE_TEXT"))) {
            createDialog().create(null, message);
        }
    }

    public void showMessageVpn(String message) {


        // Shows only while the last VPN state is "CONNECTED"; the flag is set after create, so a
        // throw from create leaves it false.
        if (!vpnMessage.get() && VpnStatus.getLastState().equals("CONNECTED")) {
            createDialog().create(null, message);
            vpnMessage.set(true);
        }
    }


    public void showMessageAlert(String message) {

        if (!alertMessage.get()) {
            createDialog().create(null, message);
            alertMessage.set(true);
        }
    }


    public void showMessage() {

        String message = getMessage();
        int messageType = getMessageType();


        if (message != null) {

            // Any other type that passes this check matches no case in the switch and shows
            // nothing.
            if (messageType != -1 && messageType != 4) {

                boolean inBackground = GLTunnelApp.getAppInstance().isAppInBackground();

                if (inBackground) {

                    GLTunnelApp.notify(context, context.getString(R.string.message), message, 15);
                } else {

                    switch (messageType) {

                        case 1: // Message d'accueil

                            showMessageWelcome(message);
                            break;

                        case 2: // Message d'alerte

                            showMessageAlert(message);
                            break;

                        case 3: // Message de notification de connexion VPN

                            showMessageVpn(message);
                            break;
                    }
                }
            }

            if (messageType != -1 && messageType != 4) {
                // The text is stored for every type other than -1 and 4, even when the app is in
                // the background or the type matches no case above. It is stored after the
                // welcome check, which compares against the previously stored text.
                AndroidHelper.storeData(context, "APP_MESSAGE_TEXT", message);
            }
        }
    }


    /**
     * Catches every Exception, so color parse errors or the background throw end silently.
     */
    public static void show(Context context) {
        try {
            new DialogMessageManager(context).showMessage();
        } catch (Exception ignored) {
        }
    }

}

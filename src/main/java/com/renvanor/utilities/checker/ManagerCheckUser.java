/*
 * Runs a user check and turns its results into UI. The expiry summary becomes a success dialog, or
 * a notification when the app is in the background or the context is not an Activity. A connection
 * count above the limit triggers killUser and shows a limit dialog or notification, and the VPN is
 * stopped if the kill fails. The check is sent 200 ms after start, on the main thread.
 */
package com.renvanor.utilities.checker;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.config.helper.AppConfigHelper;
import com.config.models.AppConfig;
import com.renvanor.GLTunnelApp;
import com.renvanor.R;
import com.renvanor.dialogs.DialogError;
import com.renvanor.dialogs.DialogSuccess;

import java.util.concurrent.atomic.AtomicReference;

public class ManagerCheckUser {

    /**
     * Static, so one success dialog and one error dialog are tracked across all instances. A new
     * dialog replaces the old one, which is then closed.
     */
    private static final AtomicReference<DialogSuccess> dialogSuccessAtomicReference = new AtomicReference<>();
    private static final AtomicReference<DialogError> dialogErrorAtomicReference = new AtomicReference<>();

    private final String url;
    private final String username;
    private final Context context;
    private final Handler handler;

    private StopVpn stopVpn;

    public ManagerCheckUser(Context context, String url, String username) {
        this.context = context;
        this.url = url;
        this.username = username;
        this.handler = new Handler(Looper.getMainLooper());
    }

    public void start(){
        // The helper is initialised before the dialog image names are read. Without an app config,
        // both images are null.
        AppConfigHelper.init(context);
        AppConfig appConfig = AppConfigHelper.getAppConfig();
        String validateImage = appConfig != null ? appConfig.getApp_dialog_image_validate() : null;
        String limitExceededImage = appConfig != null ? appConfig.getApp_dialog_image_limit_exceeded() : null;

        CheckUser checkUser = new CheckUser(context, url, username);
        checkUser.setOnExpirationDate(date -> {
            if(!GLTunnelApp.getAppInstance().isAppInBackground() && this.context instanceof Activity){
                DialogSuccess dialog = new DialogSuccess(this.context, validateImage);
                dialog.create(context.getString(R.string.validate), date);
                DialogSuccess dialogOld = dialogSuccessAtomicReference.getAndSet(dialog);
                if(dialogOld != null) dialogOld.close();
            }
            else GLTunnelApp.notify(context, context.getString(R.string.validate), date, 5);
        });

        checkUser.setOnLimitAccess((limit, connLen) -> {
            // A limit of -1 means no limit. Example: limit 1 with 2 connections exceeds it, while
            // limit 2 with 2 connections does not. Without a StopVpn callback this branch never
            // runs.
            if(limit > -1 && limit < connLen && stopVpn != null) {
                // The kill listener is set before killUser because the kill reply is delivered to
                // it. An unsuccessful kill stops the VPN locally.
                checkUser.setOnKillUser(killed -> {
                    if(!killed) stopVpn.stop();
                });
                checkUser.killUser();
                // The success dialog is closed so that only the limit error stays visible.
                DialogSuccess dialogS = dialogSuccessAtomicReference.get();
                if(dialogS != null) dialogS.close();

                if(!GLTunnelApp.getAppInstance().isAppInBackground() && this.context instanceof Activity) {
                    DialogError dialogError = new DialogError(this.context, limitExceededImage);
                    dialogError.create(context.getString(R.string.limit_connection), context.getString(R.string.limit_connection_exceeded));
                    DialogError dialogErrorOld = dialogErrorAtomicReference.getAndSet(dialogError);
                    if(dialogErrorOld != null) dialogErrorOld.close();
                }
                else {
                    GLTunnelApp.notify(context, context.getString(R.string.limit_connection), context.getString(R.string.limit_connection_exceeded), 10);
                }
            }
        });
        // The handler is bound to the main looper, so the check request is sent 200 ms later on
        // the main thread.
        handler.postDelayed(checkUser::start, 200);
    }

    /**
     * Sets the stop callback before start, so the limit handler can act on it.
     */
    public static void start(Context context, String url, String username, StopVpn stop){
        ManagerCheckUser managerCheckUser = new ManagerCheckUser(context, url, username);
        managerCheckUser.setStopVpn(stop);
        managerCheckUser.start();
    }

    public void setStopVpn(StopVpn stopVpn) {
        this.stopVpn = stopVpn;
    }

    public interface StopVpn{
        void stop();
    }
}

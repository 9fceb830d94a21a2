/*
 * Backs a quick settings tile that mirrors the VPN state: tapping it starts or stops the tunnel,
 * and each state update relabels the tile and reloads its icon. While listening, the tile
 * registers as a VPN state listener, and it is removed in onDestroy. setState draws the tile;
 * updateState picks inactive for DISCONNECTED and active for every other state. On CONNECTED it
 * also shows the message dialog and runs the user check itself when MessageAppService or
 * CheckerUserService is not running.
 */
package com.renvanor.services;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.os.Handler;
import android.os.Looper;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.text.Html;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.config.helper.AppConfigHelper;
import com.config.helper.ConfigHelper;
import com.config.models.AppConfig;
import com.config.models.Config;
import com.config.utilities.Utils;
import com.renvanor.GLTunnelApp;
import com.renvanor.R;
import com.renvanor.dialogs.DialogMessageManager;
import com.renvanor.utilities.checker.ManagerCheckUser;
import com.pridevik.ConnectionStatus;
import com.pridevik.VpnStatus;

public class QSTileService extends TileService implements VpnStatus.StateListener {
    private Handler handler;

    private Bitmap getBitmap(Drawable drawable) {
        // A BitmapDrawable already holds a bitmap. Any other drawable is painted into a new
        // ARGB_8888 bitmap the size of its intrinsic width and height.
        if (drawable instanceof BitmapDrawable)
            return ((BitmapDrawable) drawable).getBitmap();
        Canvas canvas = new Canvas();
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bitmap);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    private void setState(int state) {
        // AppConfigHelper is initialized with the application context on every call, before the
        // app config is read.
        AppConfigHelper.init(getApplicationContext());
        AppConfig appConfig = AppConfigHelper.getAppConfig();
        if (state == Tile.STATE_INACTIVE) {
            getQsTile().setState(Tile.STATE_INACTIVE);
            // The app name is parsed as HTML; a null or empty name falls back to the app_name
            // string resource.
            getQsTile().setLabel(appConfig.getAppName() != null && !appConfig.getAppName().isEmpty() ? Html.fromHtml(appConfig.getAppName()) : getString(R.string.app_name));
        }
        if (state == Tile.STATE_ACTIVE) {
            getQsTile().setState(Tile.STATE_ACTIVE);
            Config config = ConfigHelper.getConfigDefault(getApplicationContext());
            // While active, the label is the name of the stored default config.
            getQsTile().setLabel(config.getName());
        }
        if (appConfig.getApp_qsTileIcon() != null && !appConfig.getApp_qsTileIcon().isEmpty()) {
            // The part of the icon name before the first underscore becomes a folder. For
            // "abc_tile.png", the path is the image base URL plus "abc/abc_tile.png". A name with
            // no underscore uses the whole name as the folder.
            String[] fileName = appConfig.getApp_qsTileIcon().split("_");
            String imagePath = Utils.getImageBaseUrl() + fileName[0] + "/" + appConfig.getApp_qsTileIcon();
            // Loads asynchronously, and the icon is set and the tile updated in onResourceReady.
            Glide.with(getApplicationContext())
                    .load(imagePath)
                    .into(new CustomTarget<Drawable>() {
                        @Override
                        public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                            Icon icon = Icon.createWithBitmap(getBitmap(resource));
                            getQsTile().setIcon(icon);
                            getQsTile().updateTile();
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {

                        }
                    });

        } else {
            // Without a configured icon, the bundled ic_vpn drawable is used.
            getQsTile().setIcon(Icon.createWithResource(getApplicationContext(),R.drawable.ic_vpn));
        }
        // This update runs before any remote icon arrives, so the new state and label show at once
        // and the icon follows when Glide delivers it.
        getQsTile().updateTile();
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // The handler is bound to the main looper, so posted dialog work runs on the main thread.
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onClick() {
        super.onClick();
        // The tile's shown state decides the action: inactive starts the tunnel, active stops it.
        if (getQsTile().getState() == Tile.STATE_INACTIVE) {
            com.renvanor.utilities.Utils.startVpnTunnelFromToggle(getApplicationContext());
        }
        if (getQsTile().getState() == Tile.STATE_ACTIVE) {
            com.renvanor.utilities.Utils.stopVpnTunnel(getApplicationContext());
        }
    }

    @Override
    public void onStartListening() {
        super.onStartListening();
        VpnStatus.addStateListener(this);
        // Any last state other than DISCONNECTED, such as a connecting state, is shown as active.
        if (VpnStatus.getLastState().equals("DISCONNECTED")) {
            setState(Tile.STATE_INACTIVE);
        } else {
            setState(Tile.STATE_ACTIVE);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        VpnStatus.removeStateListener(this);
    }


    @Override
    public void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level, Intent intent) {
        // DISCONNECTED returns early so the setState(ACTIVE) at the end does not override it.
        // alertMessage is reset only while the app is in the background, while vpnMessage is
        // always reset.
        if (state.equals("DISCONNECTED")) {
            setState(Tile.STATE_INACTIVE);
            if (GLTunnelApp.getAppInstance().isAppInBackground())
                DialogMessageManager.alertMessage.set(false);
            DialogMessageManager.vpnMessage.set(false);
            return;
        } else {
            if (state.equals("CONNECTED")) {
                // A running MessageAppService shows the dialog itself, so the tile does it only
                // when that service is not running. The same holds for the user check and
                // CheckerUserService.
                if (!com.renvanor.utilities.Utils.isServiceRunning(getApplicationContext(), MessageAppService.class))
                    handler.post(
                            () -> DialogMessageManager.show(getApplicationContext()));
                if (!com.renvanor.utilities.Utils.isServiceRunning(getApplicationContext(), CheckerUserService.class)) {
                    Config config = ConfigHelper.getConfigDefault(getApplicationContext());
                    ManagerCheckUser.start(getApplicationContext(), config.getUrl_check_user(), config.getUsername(), () -> com.renvanor.utilities.Utils.stopVpnTunnel(getApplicationContext()));
                }
            }
        }
        // This is reached for CONNECTED and every other state that is not DISCONNECTED.
        setState(Tile.STATE_ACTIVE);
    }

    @Override
    public void setConnectedVPN(String uuid) {

    }
}

/*
 * Shows a dialog listing config categories from ConfigHelper. When the user taps one, it is stored
 * as the default config and passed to an OnSelectedConfig callback. start builds the dialog
 * through initialize, tints it from the app config, then wires the close, update and item-click
 * handlers. The dialog and adapter fields are shared by these steps and are set only once
 * initialize has run. A static helper starts the two config update services, with an optional
 * toast.
 */
package com.renvanor.fragments.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.config.helper.AppConfigHelper;
import com.config.helper.ConfigHelper;
import com.config.models.AppConfig;
import com.config.models.Config;
import com.config.services.ConfigAppService;
import com.config.services.ConfigService;
import com.renvanor.R;
import com.renvanor.adapters.CategoryAdapter;

import es.dmoral.toasty.Toasty;

public class ConfigDialog {
    private CategoryAdapter categoryAdapter;
    private final Context context;
    private Dialog dialogConfig;

    public ConfigDialog(Context context) {
        this.context = context;
        // ConfigHelper is initialized here, before any getCategories or getConfigDefault call made
        // through this instance.
        ConfigHelper.initialize(context);
    }

    public void initialize() {
        // A dialog left from an earlier call is dismissed first, so calling start twice does not
        // leave two dialogs open.
        if (dialogConfig != null) dialogConfig.dismiss();
        dialogConfig = new Dialog(context);
        dialogConfig.setContentView(R.layout.dialog_config);
        RecyclerView rvCategories = dialogConfig.findViewById(R.id.recyclerCategory);
        // A new adapter is made on each call, holding the categories ConfigHelper has at that
        // moment.
        categoryAdapter = new CategoryAdapter(context, ConfigHelper.getCategories());
        rvCategories.setLayoutManager(new LinearLayoutManager(context));
        rvCategories.setAdapter(categoryAdapter);
        Window window = dialogConfig.getWindow();
        if (window != null) {
            // The window's own background is made transparent so only the layout's views are
            // drawn. The width fills the parent and the height follows the content.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        dialogConfig.show();
    }

    /**
     * An empty or null username or password on the picked config is filled from the stored
     * default. Values already present are kept. Example: picked "" with stored "u1" gives "u1". An
     * empty or null stored value leaves the picked one unchanged.
     */
    public void updateDefaultConfig(Config config) {
        Config configDefault = ConfigHelper.getConfigDefault(context);
        String currentUsername = config.getUsername();
        String currentPassword = config.getPassword();
        if ((currentUsername == null || currentUsername.isEmpty()) && configDefault != null) {
            if (configDefault.getUsername() != null && !configDefault.getUsername().isEmpty()) currentUsername = configDefault.getUsername();
        }
        if ((currentPassword == null || currentPassword.isEmpty()) && configDefault != null) {
            if (configDefault.getPassword() != null && !configDefault.getPassword().isEmpty()) currentPassword = configDefault.getPassword();
        }
        config.setUsername(currentUsername);
        config.setPassword(currentPassword);
        // The merged config, not the earlier default, is what gets stored.
        ConfigHelper.setConfigDefault(context, config);

    }

    public void updateDialogColor() {
        // Each of the three colors is applied only when it is set. Nothing happens before
        // initialize has run or when there is no app config. Color.parseColor throws
        // IllegalArgumentException for a string it can't read.
        AppConfig appConfig = AppConfigHelper.getAppConfig();
        if (dialogConfig != null) {
            if (appConfig != null) {
                String backgroundColor = appConfig.getAppDialogConfigBackgroundColor();
                String textColor = appConfig.getTextColor();
                String iconColor = appConfig.getIconColor();
                if (backgroundColor != null) {
                    CardView cardView = dialogConfig.findViewById(R.id.cardSelectConfig);
                    cardView.setCardBackgroundColor(Color.parseColor(backgroundColor));
                }
                if (textColor != null) {
                    TextView title = dialogConfig.findViewById(R.id.titleConfig);
                    title.setTextColor(Color.parseColor(textColor));
                }
                if (iconColor != null) {
                    ImageView update = dialogConfig.findViewById(R.id.btnConfigUpdate);
                    ImageView close = dialogConfig.findViewById(R.id.btnConfigClose);
                    update.setColorFilter(Color.parseColor(iconColor), PorterDuff.Mode.SRC_IN);
                    close.setColorFilter(Color.parseColor(iconColor), PorterDuff.Mode.SRC_IN);
                }
                // The adapter is refreshed so its rows are rebound; this is reached only when an
                // app config exists.
                categoryAdapter.notifyDataSetChanged();
            }
        }
    }

    public static void getUpdates(Context context, boolean showLoader) {
        // The toast shows only when showLoader is true; both services start either way.
        if (showLoader)
            Toasty.info(context, R.string.looking_for_updates, Toast.LENGTH_SHORT).show();
        ConfigService.start(context);
        ConfigAppService.start(context);
    }

    public void start(OnSelectedConfig config) {
        // Order matters here: updateDialogColor and the listeners below look up views and the
        // adapter that initialize has just created.
        initialize();
        updateDialogColor();
        dialogConfig.findViewById(R.id.btnConfigClose).setOnClickListener(v -> dialogConfig.dismiss());
        dialogConfig.findViewById(R.id.btnConfigUpdate).setOnClickListener(v -> getUpdates(context, true));
        categoryAdapter.setOnItemClickListener(selectedConfig -> {
            // The picked config is filled and saved as the default before the callback runs, so
            // the callback gets the filled username and password. A null callback just skips to
            // dismissing.
            updateDefaultConfig(selectedConfig);
            if (config != null) config.onSelected(selectedConfig);
            dialogConfig.dismiss();
        });
    }


    public interface OnSelectedConfig {
        void onSelected(Config config);
    }


}

/*
 * Shows a reusable dialog that offers to exit or minimize, with the title, message and optional
 * card and text colors taken from the shared app config. Each button runs its registered callback,
 * if any, and then dismisses the dialog. Callbacks are stored in fields and read at click time, so
 * they may be registered before or after show.
 */
package de.blinkt.openvpn.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.config.helper.AppConfigHelper;
import com.config.models.AppConfig;

import de.blinkt.openvpn.R;

public class DialogExitApp {
    private final Dialog dialog;
    private final Context context;
    private OnMinimizeListener onMinimizeListener;
    private OnExitListener onExitListener;

    public DialogExitApp(Context context) {
        this.context = context;
        this.dialog = new Dialog(context);
        // The layout is set once here, so each call to show reuses the same views and replaces
        // their text and click handlers.
        this.dialog.setContentView(R.layout.dialog_exit_ovpn);
    }

    public void show(String title, String message) {

        AppConfig appConfig = AppConfigHelper.getAppConfig();
        Button btnExit = dialog.findViewById(R.id.dialogBtnExit);
        Button btnMinimize = dialog.findViewById(R.id.dialogBtnMinimize);
        TextView vTitle = dialog.findViewById(R.id.dialogTitle);
        TextView vMessage = dialog.findViewById(R.id.dialogMessage);

        vTitle.setText(title);
        vMessage.setText(message);


        // Colors are applied only when a config and that color exist; Color.parseColor throws
        // IllegalArgumentException for a string it cannot parse.
        if (appConfig != null && appConfig.getBackgroundColor() != null) {
            String hexColor = appConfig.getBackgroundColor();
            CardView cardView = dialog.findViewById(R.id.dialogAppContent);
            cardView.setCardBackgroundColor(Color.parseColor(hexColor));
        }

        if (appConfig != null && appConfig.getTextColor() != null) {
            int textColor = Color.parseColor(appConfig.getTextColor());
            btnExit.setTextColor(textColor);
            btnMinimize.setTextColor(textColor);
            vTitle.setTextColor(textColor);
            vMessage.setTextColor(textColor);
        }

        // The dialog is dismissed whether or not a callback was registered.
        btnExit.setOnClickListener(view -> {
            if (this.onExitListener != null) {
                this.onExitListener.onExit();
            }
            dialog.dismiss();
        });

        btnMinimize.setOnClickListener(view -> {
            if (this.onMinimizeListener != null) {
                this.onMinimizeListener.onMinimize();
            }
            dialog.dismiss();
        });

        // A transparent window background leaves only the card's own background visible, and the
        // window spans the full width while its height wraps the content.
        ColorDrawable back = new ColorDrawable(ContextCompat.getColor(this.context, android.R.color.transparent));
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setBackgroundDrawable(back);

        dialog.show();
    }

    /**
     * Despite its name, this stores the callback run by the exit button.
     */
    public void setOnCancelListener(OnExitListener listener) {
        this.onExitListener = listener;
    }

    /**
     * This stores the callback run by the minimize button.
     */
    public void setOnClickListener(OnMinimizeListener listener) {
        this.onMinimizeListener = listener;
    }

    public interface OnMinimizeListener {
        void onMinimize();
    }

    public interface OnExitListener {
        void onExit();
    }
}

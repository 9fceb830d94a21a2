/*
 * Shows a two-button dialog whose exit and minimize buttons each call an optional listener and
 * then dismiss it. The Dialog and its layout are created once in the constructor, so every show
 * call reuses the same views. Each show call re-applies the text, the config colors and the click
 * handlers. Colors come from AppConfig's general background and text colors.
 */
package com.renvanor.dialogs;

import static android.graphics.Color.TRANSPARENT;
import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.config.helper.AppConfigHelper;
import com.config.models.AppConfig;
import com.renvanor.R;

public class DialogExitApp {
    /**
     * One dialog per instance; calling show again rebinds the handlers on these same views.
     */
    private final Dialog dialog;
    private OnExitListener onExitListener;
    private OnMinimizeListener onMinimizeListener;

    public DialogExitApp(Context context) {
        dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_exit_app);
    }

    public void show(String title, String message) {
        AppConfig appConfig = AppConfigHelper.getAppConfig();

        Button btnQuitter = dialog.findViewById(R.id.dialogBtnExit);
        Button btnMinimize = dialog.findViewById(R.id.dialogBtnMinimize);
        TextView idTitle = dialog.findViewById(R.id.dialogTitle);
        TextView idMessage = dialog.findViewById(R.id.dialogMessage);


        idTitle.setText(title);
        idMessage.setText(message);


        if (appConfig != null && appConfig.getBackgroundColor() != null) {
            String backgroundColor = appConfig.getBackgroundColor();
            CardView card = dialog.findViewById(R.id.dialogAppContent);
            card.setCardBackgroundColor(Color.parseColor(backgroundColor));
        }


        // One parsed color is applied to both buttons, the title and the message; an unparsable
        // string throws before the dialog is shown.
        if (appConfig != null && appConfig.getTextColor() != null) {

            int color = Color.parseColor(appConfig.getTextColor());
            btnQuitter.setTextColor(color);
            btnMinimize.setTextColor(color);

            idTitle.setTextColor(color);
            idMessage.setTextColor(color);

        }


        // The listener is read at click time, so it may be set after show.
        btnQuitter.setOnClickListener(v -> {
            if (onExitListener != null) {
                onExitListener.onExit();
            }
            dialog.dismiss();
        });

        btnMinimize.setOnClickListener(v -> {
            if (onMinimizeListener != null) {
                onMinimizeListener.onMinimize();
            }
            dialog.dismiss();
        });

        Window window = dialog.getWindow();

        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(TRANSPARENT));
            window.setLayout(MATCH_PARENT, WRAP_CONTENT);
        }

        dialog.show();
    }

    /**
     * Registers the listener that the exit button calls before dismissing.
     */
    public void setOnCancelListener(OnExitListener onExitListener) {
        this.onExitListener = onExitListener;
    }

    public void setOnMinimizeListener(OnMinimizeListener onMinimizeListener) {
        this.onMinimizeListener = onMinimizeListener;
    }

    public interface OnExitListener {
        void onExit();
    }

    public interface OnMinimizeListener {
        void onMinimize();
    }
}

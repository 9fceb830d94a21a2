/*
 * Builds and shows an error dialog whose image, card background, close-icon tint and text color
 * come from the global AppConfig. Anything the config leaves null keeps the layout's default. Each
 * create call inflates a fresh Dialog and stores it for close. It wires the close button to the
 * OnButton callback and forwards dismissal to the public onDismissListener. Both callbacks are
 * read when the event fires, so they can be set after create.
 */
package com.renvanor.dialogs;

import static android.graphics.Color.TRANSPARENT;
import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;
import com.config.helper.AppConfigHelper;
import com.config.models.AppConfig;
import com.config.utilities.Utils;
import com.renvanor.R;

public class DialogError implements DialogInterface.OnDismissListener {
    private final Context context;
    /**
     * Holds the dialog from the latest create call; it stays null until create runs, which close
     * relies on.
     */
    private Dialog dialog;
    private OnButton onButton;
    /**
     * Image file name; create replaces a null value with the configured failure image and keeps
     * that replacement for later create calls.
     */
    private String urlImage;

    public DialogError(@NonNull Context context, String urlImage) {
        this.context = context;
        this.urlImage = urlImage;
    }

    public DialogError(@NonNull Context context) {
        this(context, null);
    }

    public DialogInterface.OnDismissListener onDismissListener;

    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    /**
     * Colors are parsed with Color.parseColor, so a config string it cannot parse throws
     * IllegalArgumentException and the dialog is never shown.
     */
    public void create(String title, String message) {


        dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_error);


        // Get app configuration
        AppConfig appConfig = AppConfigHelper.getAppConfig();

        // Get colors from configuration
        String appBackgroundColor = (appConfig != null) ? appConfig.getAppDialogErrorBackgroundColor() : null;
        String iconColor = (appConfig != null) ? appConfig.getIconColor() : null;
        String textColor = (appConfig != null) ? appConfig.getApp_dialog_error_text_color() : null;

        if (urlImage == null) {
            urlImage = appConfig != null ? appConfig.getApp_dialog_image_fail() : null;
        }

        // An empty or null name skips the load and leaves the layout's own image in place.
        if (urlImage != null && !urlImage.isEmpty()) {

            String folderName = urlImage.split("_")[0]; // Folder is the prefix before the first underscore
            // Example: "net_fail.png" gives the folder "net" and the URL base +
            // "net/net_fail.png"; a name with no underscore uses the whole name as the folder.
            String urlError = Utils.getImageBaseUrl() + folderName + "/" + urlImage;

            ImageView idImagError = dialog.findViewById(R.id.imageErrorDialog);
            Glide.with(dialog.getContext())
                    .load(urlError)
                    .into(idImagError);
        }


        // Apply background color to the CardView
        if (appBackgroundColor != null) {
            CardView card = dialog.findViewById(R.id.cardDialogError);
            card.setCardBackgroundColor(Color.parseColor(appBackgroundColor));
        }

        if (iconColor != null) {
            ImageView closeButton = dialog.findViewById(R.id.btnDialogClose);
            closeButton.setColorFilter(Color.parseColor(iconColor), PorterDuff.Mode.SRC_IN);
        }


        // The lambda parameter shadows the field and passes the dismissed DialogInterface to the
        // external listener, whatever caused the dismissal.
        dialog.setOnDismissListener(dialog -> {

            if (onDismissListener != null) {
                onDismissListener.onDismiss(dialog);
            }
        });

        TextView idTitle = dialog.findViewById(R.id.titleError);
        TextView idMessage = dialog.findViewById(R.id.messageError);

        if (textColor != null && !textColor.isEmpty()) {
            idTitle.setTextColor(Color.parseColor(textColor));
            idMessage.setTextColor(Color.parseColor(textColor));
        }

        ImageView btnClose = dialog.findViewById(R.id.btnDialogClose);
        // The callback runs before dismiss, so onClose always comes before onDismissListener for a
        // button close.
        btnClose.setOnClickListener(v -> {
            if (onButton != null) onButton.onClose();
            dialog.dismiss();
        });


        idTitle.setText(title);
        idMessage.setText(message);

        Window window = dialog.getWindow();

        if (window != null) {
            // A transparent window background leaves only the card's own background visible; the
            // window fills the width and fits its content's height.
            window.setBackgroundDrawable(new ColorDrawable(TRANSPARENT));
            window.setLayout(MATCH_PARENT, WRAP_CONTENT);
        }


        dialog.show();
    }

    /**
     * Does nothing before create or once the dialog is no longer showing.
     */
    public void close() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public void setOnButton(OnButton onButton) {
        this.onButton = onButton;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {

    }

    public interface OnButton {
        void onClose();
    }


}

/*
 * Builds and shows a success dialog on a fresh Dialog for each create call, styled from
 * AppConfig's success colors and image. The message text is rendered as HTML when it contains
 * HTML. The close button calls the OnButtonClose callback and then dismisses the dialog. The
 * public onDismissListener, if set, then receives the dismissal. close dismisses the latest dialog
 * if it is still showing.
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
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;
import com.config.helper.AppConfigHelper;
import com.config.models.AppConfig;
import com.config.utilities.HTMLHelper;
import com.config.utilities.Utils;
import com.renvanor.R;

/**
 * Dialog displaying a success message
 */
public class DialogSuccess implements DialogInterface.OnDismissListener {
    private final Context context;
    /**
     * Null until create; each create replaces it, so close only affects the latest dialog.
     */
    private Dialog dialog;
    private OnButtonClose onButtonClose;

    /**
     * Image file name; create replaces a null value with the configured success image and keeps
     * the replacement.
     */
    private String urlImage;


    public DialogSuccess(@NonNull Context context,  String urlImage) {
        this.context = context;
        this.urlImage = urlImage;

    }

    /**
     * Public and read at dismiss time, so it can be assigned directly before or after create.
     */
    public DialogInterface.OnDismissListener onDismissListener;

    public void create(String title, String message) {

        dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_success);

        // Get app configuration
        AppConfig appConfig = AppConfigHelper.getAppConfig();

        // Get colors from configuration
        String appBackgroundColor = (appConfig != null)
                ? appConfig.getAppDialogSuccessBackgroundColor()
                : null;
        String iconColor = (appConfig != null) ? appConfig.getIconColor() : null;
        String textColor = (appConfig != null) ? appConfig.getApp_dialog_success_text_color() : null;



        if (urlImage == null) {
            urlImage = appConfig != null ? appConfig.getApp_dialog_image_success() : null;
        }

        // An empty or null name skips the load and keeps the layout's image.
        if (urlImage != null && !urlImage.isEmpty()) {
            String folderName = urlImage.split("_")[0]; // Folder is the prefix before the first underscore
            // Example: "ok_done.png" gives the folder "ok" and the URL base + "ok/ok_done.png"; a
            // name with no underscore uses the whole name as the folder.
            String urlSuccess = Utils.getImageBaseUrl() + folderName + "/" + urlImage;

            ImageView idImagSuccess = dialog.findViewById(R.id.imageSuccessDialog);
            Glide.with(dialog.getContext())
                    .load(urlSuccess)
                    .into(idImagSuccess);
        }

        // Apply background color to the CardView
        if (appBackgroundColor != null) {
            CardView card = dialog.findViewById(R.id.cardDialogSuccess);
            // Color.parseColor throws on an unparsable config string, so create stops before the
            // dialog is shown.
            card.setCardBackgroundColor(Color.parseColor(appBackgroundColor));
        }

        if (iconColor != null) {
            ImageView closeButton = dialog.findViewById(R.id.btnDialogClose);
            closeButton.setColorFilter(Color.parseColor(iconColor), PorterDuff.Mode.SRC_IN);
        }


        dialog.setOnDismissListener(dialog -> {

            if (onDismissListener != null) {
                onDismissListener.onDismiss(dialog);
            }
        });

        TextView idTitle = dialog.findViewById(R.id.titleSuccess);
        TextView idMessage = dialog.findViewById(R.id.messageSuccess);

        if (textColor != null && !textColor.isEmpty()) {
            idTitle.setTextColor(Color.parseColor(textColor));
            idMessage.setTextColor(Color.parseColor(textColor));
        }

        // Lets links in an HTML message respond to taps.
        idMessage.setMovementMethod(LinkMovementMethod.getInstance());


        ImageView btnClose = dialog.findViewById(R.id.btnDialogClose);
        btnClose.setOnClickListener(v -> {
            // The callback runs before dismiss, so onClose comes before onDismissListener.
            if (onButtonClose != null) onButtonClose.onClose();
            dialog.dismiss();
        });

        idTitle.setText(title);
        // HTMLHelper decides whether the text is parsed as HTML; plain text is shown as given.
        idMessage.setText(HTMLHelper.isHtml(message) ? Html.fromHtml(message) : message);

        Window window = dialog.getWindow();

        if (window != null) {
            // A transparent window background leaves only the card's background visible, at full
            // width and content height.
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


    @Override
    public void onDismiss(DialogInterface dialogInterface) {

    }

    public interface OnButtonClose {
        void onClose();
    }
}

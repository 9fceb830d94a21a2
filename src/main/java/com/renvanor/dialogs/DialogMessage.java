/*
 * Shows the configured app message in the success layout, taking its image, card background, icon
 * tint and text color from AppConfig. It takes no image argument and always uses the configured
 * message image. It keeps a single Dialog created in the constructor, and its close button only
 * dismisses, with no callback. HTML messages are rendered with tappable links, and a null or empty
 * title hides the title view.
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
import android.view.View;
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
 * Dialog displaying the configured app message
 */
public class DialogMessage {

    private DialogInterface.OnDismissListener onDismissListener;
    /**
     * Created once; each create call sets the layout again on this same Dialog.
     */
    private final Dialog dialog;

    public DialogMessage(@NonNull Context context) {
        dialog = new Dialog(context);
    }

    public void create(String title, String message) {
        // Setting the content view here rather than in the constructor gives every create call a
        // freshly inflated layout.
        dialog.setContentView(R.layout.dialog_success);

        // Get app configuration
        AppConfig appConfig = AppConfigHelper.getAppConfig();

        // Get colors from configuration
        String appBackgroundColor = (appConfig != null)
                ? appConfig.getAppDialogSuccessBackgroundColor()
                : null;
        String iconColor = (appConfig != null) ? appConfig.getIconColor() : null;



        String urlImage = appConfig != null ? appConfig.getApp_dialog_image_message() : null;

        String textColor = (appConfig != null) ? appConfig.getApp_dialog_success_text_color() : null;



        // Same naming as the other dialogs: "promo_a.png" loads base + "promo/promo_a.png"; a null
        // or empty name keeps the layout's image.
        if (urlImage != null && !urlImage.isEmpty()) {

            String folderName = urlImage.split("_")[0]; // Folder is the prefix before the first underscore
            String urlSuccess = Utils.getImageBaseUrl() + folderName + "/" + urlImage;

            ImageView idImagSuccess = dialog.findViewById(R.id.imageSuccessDialog);
            Glide.with(dialog.getContext())
                    .load(urlSuccess)
                    .into(idImagSuccess);
        }

        // Apply background color to the CardView

        if (appBackgroundColor != null) {
            CardView card = dialog.findViewById(R.id.cardDialogSuccess);
            // Color.parseColor throws on an unparsable config string, which stops create before
            // show.
            card.setCardBackgroundColor(Color.parseColor(appBackgroundColor));
        }

        if (iconColor != null) {
            ImageView closeButton = dialog.findViewById(R.id.btnDialogClose);
            closeButton.setColorFilter(Color.parseColor(iconColor), PorterDuff.Mode.SRC_IN);
        }




        // Forwards every dismissal, including the close button's, to the listener from
        // setOnDismissListener, which is read at dismiss time.
        dialog.setOnDismissListener(dialog -> {

            if (onDismissListener != null) {
                onDismissListener.onDismiss(dialog);
            }
        });

        TextView idTitle = dialog.findViewById(R.id.titleSuccess);
        TextView idMessage = dialog.findViewById(R.id.messageSuccess);
        // Makes links inside the message, such as HTML anchors, respond to taps.
        idMessage.setMovementMethod(LinkMovementMethod.getInstance());

        if (textColor != null && !textColor.isEmpty()) {
            idTitle.setTextColor(Color.parseColor(textColor));
            idMessage.setTextColor(Color.parseColor(textColor));
        }


        View btnClose = dialog.findViewById(R.id.btnDialogClose);
        btnClose.setOnClickListener(v -> {

            dialog.dismiss();
        });

        // Hidden rather than left blank so an absent title takes no space; the text is still set
        // just after.
        if (title == null || title.isEmpty()) {
            idTitle.setVisibility(View.GONE);
        }

        idTitle.setText(title);
        // HTMLHelper decides whether the text is parsed as HTML; plain text is shown as given.
        idMessage.setText(HTMLHelper.isHtml(message) ? Html.fromHtml(message) : message);

        Window window = dialog.getWindow();

        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(TRANSPARENT));
            window.setLayout(MATCH_PARENT, WRAP_CONTENT);
        }

        dialog.show();

    }

    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }
}

/*
 * Binds the item_config layout, exposing its LinearLayout root plus a CardView, an ImageView and
 * three TextViews as fields. inflate builds the view tree and hands its root to bind, and bind
 * resolves the five ids in order. It returns an instance only if every lookup succeeded; otherwise
 * it throws a NullPointerException that names the missing id. Instances are immutable, because
 * every field is final and assigned once in the private constructor.
 */
package com.renvanor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvanor.R;

public final class ItemConfigBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CardView cardConfig;

  @NonNull
  public final TextView configDesc;

  @NonNull
  public final ImageView configImage;

  @NonNull
  public final TextView configMode;

  @NonNull
  public final TextView configName;

  /**
   * Only bind calls this constructor, so the arguments arrive already checked for null.
   */
  private ItemConfigBinding(@NonNull LinearLayout rootView, @NonNull CardView cardConfig,
      @NonNull TextView configDesc, @NonNull ImageView configImage, @NonNull TextView configMode,
      @NonNull TextView configName) {
    this.rootView = rootView;
    this.cardConfig = cardConfig;
    this.configDesc = configDesc;
    this.configImage = configImage;
    this.configMode = configMode;
    this.configName = configName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemConfigBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemConfigBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps inflate returning the new root; with true it would return parent, and
    // bind would then search and cast the wrong view.
    View root = inflater.inflate(R.layout.item_config, parent, false);
    // parent must be non-null whenever attachToParent is true, since it is used directly here.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemConfigBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is reassigned before each lookup so a break leaves it pointing at the failed one. If
    // configImage alone is missing, cardConfig and configDesc are found first, id becomes
    // R.id.configImage, the break skips configMode and configName, and the message names
    // configImage.
    missingId: {
      id = R.id.cardConfig;
      CardView cardConfig = ViewBindings.findChildViewById(rootView, id);
      if (cardConfig == null) {
        break missingId;
      }

      id = R.id.configDesc;
      TextView configDesc = ViewBindings.findChildViewById(rootView, id);
      if (configDesc == null) {
        break missingId;
      }

      id = R.id.configImage;
      ImageView configImage = ViewBindings.findChildViewById(rootView, id);
      if (configImage == null) {
        break missingId;
      }

      id = R.id.configMode;
      TextView configMode = ViewBindings.findChildViewById(rootView, id);
      if (configMode == null) {
        break missingId;
      }

      id = R.id.configName;
      TextView configName = ViewBindings.findChildViewById(rootView, id);
      if (configName == null) {
        break missingId;
      }

      // All five views are found at this point; the cast to LinearLayout assumes the view passed
      // to bind is the layout's root.
      return new ItemConfigBinding((LinearLayout) rootView, cardConfig, configDesc, configImage,
          configMode, configName);
    }
    // Resolves the failing numeric id to its resource name so the exception text identifies the
    // view by its layout name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

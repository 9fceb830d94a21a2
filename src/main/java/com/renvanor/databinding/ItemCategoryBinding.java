/*
 * Binds the item_category layout: a LinearLayout root holding a CardView, a TextView and a
 * RecyclerView. Callers get an instance from inflate or bind, and bind fails fast with the name of
 * the first missing id. All three fields are set once by the private constructor and are non-null.
 */
package com.renvanor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvanor.R;

public final class ItemCategoryBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CardView cardCategory;

  @NonNull
  public final TextView categoryName;

  @NonNull
  public final RecyclerView configRecycler;

  private ItemCategoryBinding(@NonNull LinearLayout rootView, @NonNull CardView cardCategory,
      @NonNull TextView categoryName, @NonNull RecyclerView configRecycler) {
    this.rootView = rootView;
    this.cardCategory = cardCategory;
    this.categoryName = categoryName;
    this.configRecycler = configRecycler;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCategoryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCategoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching, so the returned view is the layout's own root and not parent;
    // parent only contributes layout parameters.
    View root = inflater.inflate(R.layout.item_category, parent, false);
    // Attaching is done here instead, so a true flag needs a non-null parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCategoryBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The checks run in the order cardCategory, categoryName, configRecycler. If categoryName is
    // missing, id still holds R.id.categoryName when the break happens, and configRecycler is
    // never looked up.
    missingId: {
      id = R.id.cardCategory;
      CardView cardCategory = ViewBindings.findChildViewById(rootView, id);
      if (cardCategory == null) {
        break missingId;
      }

      id = R.id.categoryName;
      TextView categoryName = ViewBindings.findChildViewById(rootView, id);
      if (categoryName == null) {
        break missingId;
      }

      id = R.id.configRecycler;
      RecyclerView configRecycler = ViewBindings.findChildViewById(rootView, id);
      if (configRecycler == null) {
        break missingId;
      }

      // The cast requires the bound view to be a LinearLayout; any other root type raises
      // ClassCastException here instead of the missing-view exception.
      return new ItemCategoryBinding((LinearLayout) rootView, cardCategory, categoryName,
          configRecycler);
    }
    // id is whatever the last lookup set before the break, which turns the failed lookup into a
    // readable resource name in the thrown message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

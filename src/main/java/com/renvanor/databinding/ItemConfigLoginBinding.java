/*
 * Binds the item_config_login layout, whose LinearLayout root holds a single required TextView,
 * configLoginName. inflate creates the view tree and passes its root to bind. bind either returns
 * a binding holding both views or throws when that TextView is absent.
 */
package com.renvanor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvanor.R;

public final class ItemConfigLoginBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView configLoginName;

  private ItemConfigLoginBinding(@NonNull LinearLayout rootView,
      @NonNull TextView configLoginName) {
    this.rootView = rootView;
    this.configLoginName = configLoginName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemConfigLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemConfigLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches, so this returns the layout root that bind expects to cast; parent
    // only lends layout parameters.
    View root = inflater.inflate(R.layout.item_config_login, parent, false);
    // A true attachToParent with a null parent fails here, so pass a container whenever attaching
    // is requested.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemConfigLoginBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // With only one lookup, a break can only mean configLoginName was not found under rootView.
    missingId: {
      id = R.id.configLoginName;
      TextView configLoginName = ViewBindings.findChildViewById(rootView, id);
      if (configLoginName == null) {
        break missingId;
      }

      // The cast throws ClassCastException if rootView is not a LinearLayout, even when the
      // TextView was found.
      return new ItemConfigLoginBinding((LinearLayout) rootView, configLoginName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

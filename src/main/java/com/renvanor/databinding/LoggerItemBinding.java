/*
 * Binds the logger_item layout: a LinearLayout root with one required TextView, loggerMessage.
 * inflate produces the view tree and bind wraps it, throwing with the id's resource name if the
 * TextView is missing. Both fields are final and non-null once construction succeeds.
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

public final class LoggerItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView loggerMessage;

  private LoggerItemBinding(@NonNull LinearLayout rootView, @NonNull TextView loggerMessage) {
    this.rootView = rootView;
    this.loggerMessage = loggerMessage;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LoggerItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LoggerItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false makes inflate return the inflated root instead of parent, which is what bind needs.
    View root = inflater.inflate(R.layout.logger_item, parent, false);
    // The root is attached here by hand, which requires a non-null parent when the flag is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LoggerItemBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A single lookup, so any break means R.id.loggerMessage was not found, and that id is the one
    // reported.
    missingId: {
      id = R.id.loggerMessage;
      TextView loggerMessage = ViewBindings.findChildViewById(rootView, id);
      if (loggerMessage == null) {
        break missingId;
      }

      // Needs rootView to be a LinearLayout; another root type ends in ClassCastException.
      return new LoggerItemBinding((LinearLayout) rootView, loggerMessage);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

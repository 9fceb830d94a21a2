/*
 * Binds the logger_layout layout, whose root is a CoordinatorLayout rather than the LinearLayout
 * root of the other bindings in this package. Its seven fields cover a RecyclerView, a
 * FrameLayout, two LinearLayouts, a CardView and two TextViews. inflate creates the tree and
 * passes its root to bind. bind resolves the ids in a fixed order and either builds the instance
 * or throws naming the first missing id. Since every field is final and checked for null, a
 * returned instance always exposes all seven views.
 */
package com.renvanor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvanor.R;

public final class LoggerLayoutBinding implements ViewBinding {
  /**
   * Typed as CoordinatorLayout to match the cast in bind and the narrowed return type of getRoot.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final RecyclerView appLogger;

  @NonNull
  public final FrameLayout bottomSheet;

  @NonNull
  public final LinearLayout cardAppLogger;

  @NonNull
  public final LinearLayout loggerApp;

  @NonNull
  public final TextView titleAppLogger;

  @NonNull
  public final CardView vpnState;

  @NonNull
  public final TextView vpnStateText;

  private LoggerLayoutBinding(@NonNull CoordinatorLayout rootView, @NonNull RecyclerView appLogger,
      @NonNull FrameLayout bottomSheet, @NonNull LinearLayout cardAppLogger,
      @NonNull LinearLayout loggerApp, @NonNull TextView titleAppLogger,
      @NonNull CardView vpnState, @NonNull TextView vpnStateText) {
    this.rootView = rootView;
    this.appLogger = appLogger;
    this.bottomSheet = bottomSheet;
    this.cardAppLogger = cardAppLogger;
    this.loggerApp = loggerApp;
    this.titleAppLogger = titleAppLogger;
    this.vpnState = vpnState;
    this.vpnStateText = vpnStateText;
  }

  /**
   * The covariant return type lets callers use CoordinatorLayout methods on the root without a
   * cast of their own.
   */
  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LoggerLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LoggerLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the returned view is the CoordinatorLayout root, not parent;
    // otherwise the cast in bind would apply to the container.
    View root = inflater.inflate(R.layout.logger_layout, parent, false);
    // Attaching after inflation means parent must be non-null when attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LoggerLayoutBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run from appLogger to vpnStateText, and the first null exits the block. For example,
    // with vpnState missing, the first five views resolve, id is R.id.vpnState at the break, and
    // vpnStateText is never searched.
    missingId: {
      id = R.id.appLogger;
      RecyclerView appLogger = ViewBindings.findChildViewById(rootView, id);
      if (appLogger == null) {
        break missingId;
      }

      id = R.id.bottomSheet;
      FrameLayout bottomSheet = ViewBindings.findChildViewById(rootView, id);
      if (bottomSheet == null) {
        break missingId;
      }

      id = R.id.cardAppLogger;
      LinearLayout cardAppLogger = ViewBindings.findChildViewById(rootView, id);
      if (cardAppLogger == null) {
        break missingId;
      }

      id = R.id.loggerApp;
      LinearLayout loggerApp = ViewBindings.findChildViewById(rootView, id);
      if (loggerApp == null) {
        break missingId;
      }

      id = R.id.titleAppLogger;
      TextView titleAppLogger = ViewBindings.findChildViewById(rootView, id);
      if (titleAppLogger == null) {
        break missingId;
      }

      id = R.id.vpnState;
      CardView vpnState = ViewBindings.findChildViewById(rootView, id);
      if (vpnState == null) {
        break missingId;
      }

      id = R.id.vpnStateText;
      TextView vpnStateText = ViewBindings.findChildViewById(rootView, id);
      if (vpnStateText == null) {
        break missingId;
      }

      // Reached only after all seven lookups succeed; the cast throws ClassCastException if the
      // bound view is not a CoordinatorLayout.
      return new LoggerLayoutBinding((CoordinatorLayout) rootView, appLogger, bottomSheet,
          cardAppLogger, loggerApp, titleAppLogger, vpnState, vpnStateText);
    }
    // Converts the id left by the failed lookup into its resource name, so the exception
    // identifies the missing view in layout terms.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

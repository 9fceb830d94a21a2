/*
 * Binds the toolbar_main layout: a LinearLayout root containing an androidx Toolbar and a
 * TextView. inflate creates the tree and hands its root to bind, which checks the toolbar first
 * and then the title. bind returns an instance only when both are present and otherwise throws
 * naming the missing id.
 */
package com.renvanor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvanor.R;

public final class ToolbarMainBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Toolbar toolbarMain;

  @NonNull
  public final TextView toolbarTitle;

  private ToolbarMainBinding(@NonNull LinearLayout rootView, @NonNull Toolbar toolbarMain,
      @NonNull TextView toolbarTitle) {
    this.rootView = rootView;
    this.toolbarMain = toolbarMain;
    this.toolbarTitle = toolbarTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ToolbarMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ToolbarMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attaching returns the layout root itself; if it returned parent, bind
    // would cast the wrong view.
    View root = inflater.inflate(R.layout.toolbar_main, parent, false);
    // parent is used directly here, so callers must supply one whenever they ask for attachment.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ToolbarMainBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Because id is set before each lookup, a missing toolbar reports R.id.toolbar_main and a
    // missing title reports R.id.toolbar_title; the title is not searched when the toolbar is
    // already missing.
    missingId: {
      // The layout ids use underscores while the fields are camel case, so renaming an id in the
      // layout changes the R.id constant used here.
      id = R.id.toolbar_main;
      Toolbar toolbarMain = ViewBindings.findChildViewById(rootView, id);
      if (toolbarMain == null) {
        break missingId;
      }

      id = R.id.toolbar_title;
      TextView toolbarTitle = ViewBindings.findChildViewById(rootView, id);
      if (toolbarTitle == null) {
        break missingId;
      }

      // The cast assumes the view given to bind is a LinearLayout; otherwise a ClassCastException
      // is thrown.
      return new ToolbarMainBinding((LinearLayout) rootView, toolbarMain, toolbarTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

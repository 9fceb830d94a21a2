/*
 * Binds activity_main's views once, when the layout is created. Both inflate overloads end in
 * bind, which looks up each required view by id. It either returns a binding whose every field is
 * set or throws, naming the first id it could not find.
 */
package com.renvanor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvanor.R;

/**
 * Holds the views of activity_main. The root FrameLayout carries the id mainApp, so mainApp is the
 * root itself. The included toolbar_main and logger_layout come as their own bindings.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * The same object as mainApp, and the value returned by getRoot.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView appLogoImage;

  @NonNull
  public final LinearLayout areaContact;

  @NonNull
  public final CardView cardAppConfig;

  @NonNull
  public final CardView cardAppLogo;

  /**
   * Looked up under the layout id fragment_container; the field name drops the underscore.
   */
  @NonNull
  public final FrameLayout fragmentContainer;

  @NonNull
  public final ImageView imageContact;

  @NonNull
  public final LoggerLayoutBinding loggerApp;

  @NonNull
  public final FrameLayout mainApp;

  @NonNull
  public final ToolbarMainBinding toolbar;

  @NonNull
  public final View viewColor;

  /**
   * Private, so instances come only from bind, after every view has been found.
   */
  private ActivityMainBinding(@NonNull FrameLayout rootView, @NonNull ImageView appLogoImage,
      @NonNull LinearLayout areaContact, @NonNull CardView cardAppConfig,
      @NonNull CardView cardAppLogo, @NonNull FrameLayout fragmentContainer,
      @NonNull ImageView imageContact, @NonNull LoggerLayoutBinding loggerApp,
      @NonNull FrameLayout mainApp, @NonNull ToolbarMainBinding toolbar, @NonNull View viewColor) {
    this.rootView = rootView;
    this.appLogoImage = appLogoImage;
    this.areaContact = areaContact;
    this.cardAppConfig = cardAppConfig;
    this.cardAppLogo = cardAppLogo;
    this.fragmentContainer = fragmentContainer;
    this.imageContact = imageContact;
    this.loggerApp = loggerApp;
    this.mainApp = mainApp;
    this.toolbar = toolbar;
    this.viewColor = viewColor;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout_ attributes have no LayoutParams to apply to, and the
    // caller must attach the view itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attach set to false, so the call returns the layout root rather than
    // the parent. The parent only supplies LayoutParams, and attaching is done by hand below.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      // attachToParent true needs a non-null parent; with null, this line throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each failed lookup breaks out of this labeled block to the shared error path below, with id
    // still holding the id that failed.
    missingId: {
      id = R.id.appLogoImage;
      // findChildViewById searches only the root's descendants, not the root itself, and returns
      // null instead of throwing when nothing has the id.
      ImageView appLogoImage = ViewBindings.findChildViewById(rootView, id);
      if (appLogoImage == null) {
        break missingId;
      }

      id = R.id.areaContact;
      LinearLayout areaContact = ViewBindings.findChildViewById(rootView, id);
      if (areaContact == null) {
        break missingId;
      }

      id = R.id.cardAppConfig;
      CardView cardAppConfig = ViewBindings.findChildViewById(rootView, id);
      if (cardAppConfig == null) {
        break missingId;
      }

      id = R.id.cardAppLogo;
      CardView cardAppLogo = ViewBindings.findChildViewById(rootView, id);
      if (cardAppLogo == null) {
        break missingId;
      }

      id = R.id.fragment_container;
      FrameLayout fragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentContainer == null) {
        break missingId;
      }

      id = R.id.imageContact;
      ImageView imageContact = ViewBindings.findChildViewById(rootView, id);
      if (imageContact == null) {
        break missingId;
      }

      // An <include> with an id gives that id to the included layout's root, which is then bound
      // with the included layout's own binding.
      id = R.id.loggerApp;
      View loggerApp = ViewBindings.findChildViewById(rootView, id);
      if (loggerApp == null) {
        break missingId;
      }
      // Only the included layout's binding is stored, not the raw view.
      LoggerLayoutBinding binding_loggerApp = LoggerLayoutBinding.bind(loggerApp);

      // mainApp is the root's own id, which findChildViewById never matches, so it is taken from
      // the root directly. If the layout root stopped being a FrameLayout, this cast would throw
      // ClassCastException.
      FrameLayout mainApp = (FrameLayout) rootView;

      id = R.id.toolbar;
      View toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }
      ToolbarMainBinding binding_toolbar = ToolbarMainBinding.bind(toolbar);

      id = R.id.viewColor;
      View viewColor = ViewBindings.findChildViewById(rootView, id);
      if (viewColor == null) {
        break missingId;
      }

      // Arguments must follow the constructor's parameter order. Several share a type, such as the
      // two CardViews and the two ImageViews, so a swap would still compile.
      return new ActivityMainBinding((FrameLayout) rootView, appLogoImage, areaContact,
          cardAppConfig, cardAppLogo, fragmentContainer, imageContact, binding_loggerApp, mainApp,
          binding_toolbar, viewColor);
    }
    // getResourceName gives the failing id as package:id/name. It throws
    // Resources.NotFoundException if these resources do not know the id.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here rather than returning null keeps every binding field non-null for callers.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Wraps the fragment_config layout in a typed object that holds its root LinearLayout and fourteen
 * child views, so callers use fields instead of looking views up by id. Both inflate overloads end
 * in bind, which looks up every id once, in a fixed order. It either returns a fully filled
 * instance or throws, naming the first id it could not find. The constructor is private and bind
 * null-checks every lookup, so each public field of a returned instance is non-null and never
 * reassigned.
 */
package com.renvanor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvanor.R;

/**
 * Implements ViewBinding, so code written against that interface can reach the root through
 * getRoot without knowing which layout it holds.
 */
public final class FragmentConfigBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatButton btnVpnSetup;

  @NonNull
  public final LinearLayout configArea;

  @NonNull
  public final TextView configMode;

  @NonNull
  public final TextView configName;

  @NonNull
  public final EditText configPassword;

  @NonNull
  public final EditText configUsername;

  @NonNull
  public final ImageView icPasswordToggle;

  @NonNull
  public final ImageView iconConfig;

  @NonNull
  public final ImageView iconDrop;

  @NonNull
  public final ImageView iconLock;

  @NonNull
  public final ImageView iconPerson;

  @NonNull
  public final LinearLayout imageDrop;

  @NonNull
  public final LinearLayout passwordArea;

  @NonNull
  public final LinearLayout usernameArea;

  /**
   * Private so that bind is the only way to build an instance; that is what guarantees every
   * argument has already passed a null check.
   */
  private FragmentConfigBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatButton btnVpnSetup, @NonNull LinearLayout configArea,
      @NonNull TextView configMode, @NonNull TextView configName, @NonNull EditText configPassword,
      @NonNull EditText configUsername, @NonNull ImageView icPasswordToggle,
      @NonNull ImageView iconConfig, @NonNull ImageView iconDrop, @NonNull ImageView iconLock,
      @NonNull ImageView iconPerson, @NonNull LinearLayout imageDrop,
      @NonNull LinearLayout passwordArea, @NonNull LinearLayout usernameArea) {
    this.rootView = rootView;
    this.btnVpnSetup = btnVpnSetup;
    this.configArea = configArea;
    this.configMode = configMode;
    this.configName = configName;
    this.configPassword = configPassword;
    this.configUsername = configUsername;
    this.icPasswordToggle = icPasswordToggle;
    this.iconConfig = iconConfig;
    this.iconDrop = iconDrop;
    this.iconLock = iconLock;
    this.iconPerson = iconPerson;
    this.imageDrop = imageDrop;
    this.passwordArea = passwordArea;
    this.usernameArea = usernameArea;
  }

  /**
   * The return type is narrowed to LinearLayout, which holds because bind casts the root to that
   * type before storing it.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentConfigBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentConfigBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is passed as false so that this call returns the new layout root rather than
    // parent; a non-null parent only supplies layout parameters for that root.
    View root = inflater.inflate(R.layout.fragment_config, parent, false);
    // Attaching happens by hand after inflation; callers passing true must also pass a non-null
    // parent, because parent is dereferenced here.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind receives the inflated root itself, which its cast to LinearLayout relies on.
    return bind(root);
  }

  @NonNull
  public static FragmentConfigBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup stores its id before searching, so a break leaves id naming the view that was
    // missing. For example, if configArea is absent, btnVpnSetup has already been found, id holds
    // R.id.configArea, and the exception names that entry. Lookups stop at the first miss.
    missingId: {
      id = R.id.btnVpnSetup;
      AppCompatButton btnVpnSetup = ViewBindings.findChildViewById(rootView, id);
      if (btnVpnSetup == null) {
        break missingId;
      }

      id = R.id.configArea;
      LinearLayout configArea = ViewBindings.findChildViewById(rootView, id);
      if (configArea == null) {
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

      id = R.id.configPassword;
      EditText configPassword = ViewBindings.findChildViewById(rootView, id);
      if (configPassword == null) {
        break missingId;
      }

      id = R.id.configUsername;
      EditText configUsername = ViewBindings.findChildViewById(rootView, id);
      if (configUsername == null) {
        break missingId;
      }

      // The ids ic_password_toggle and icon_config use underscores while their fields are camel
      // case, so renaming either id in the layout changes the R.id constant referenced here.
      id = R.id.ic_password_toggle;
      ImageView icPasswordToggle = ViewBindings.findChildViewById(rootView, id);
      if (icPasswordToggle == null) {
        break missingId;
      }

      id = R.id.icon_config;
      ImageView iconConfig = ViewBindings.findChildViewById(rootView, id);
      if (iconConfig == null) {
        break missingId;
      }

      id = R.id.iconDrop;
      ImageView iconDrop = ViewBindings.findChildViewById(rootView, id);
      if (iconDrop == null) {
        break missingId;
      }

      id = R.id.iconLock;
      ImageView iconLock = ViewBindings.findChildViewById(rootView, id);
      if (iconLock == null) {
        break missingId;
      }

      id = R.id.iconPerson;
      ImageView iconPerson = ViewBindings.findChildViewById(rootView, id);
      if (iconPerson == null) {
        break missingId;
      }

      id = R.id.imageDrop;
      LinearLayout imageDrop = ViewBindings.findChildViewById(rootView, id);
      if (imageDrop == null) {
        break missingId;
      }

      id = R.id.passwordArea;
      LinearLayout passwordArea = ViewBindings.findChildViewById(rootView, id);
      if (passwordArea == null) {
        break missingId;
      }

      id = R.id.usernameArea;
      LinearLayout usernameArea = ViewBindings.findChildViewById(rootView, id);
      if (usernameArea == null) {
        break missingId;
      }

      // Reached only when all fourteen lookups succeed; the cast throws ClassCastException if the
      // view given to bind is not a LinearLayout.
      return new FragmentConfigBinding((LinearLayout) rootView, btnVpnSetup, configArea, configMode,
          configName, configPassword, configUsername, icPasswordToggle, iconConfig, iconDrop,
          iconLock, iconPerson, imageDrop, passwordArea, usernameArea);
    }
    // Reached only through a break, so id is the first missing view's resource id; getResourceName
    // turns it into a package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the inflated navi_activity layout to typed fields for its FrameLayout root, the
 * call_police_btn LinearLayout and the navi_container FrameLayout. Both inflate overloads end in
 * bind, which requires both children and throws a NullPointerException naming the first one
 * missing.
 */
package com.baidu.adu.ihs.platform.highway_pass.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.baidu.adu.ihs.platform.highway_pass.R;

/**
 * A view binding class for the layout resource R.layout.navi_activity
 * that provides direct references to the views
 * with IDs contained in the layout as binding properties. This prevent the need to use
 * findViewById() to initialize the views.
 */
public final class NaviActivityBinding implements ViewBinding {
  /**
   * Returned by getRoot; bind fills it by casting the given view to FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * The view with ID R.id.call_police_btn
   */
  @NonNull
  public final LinearLayout callPoliceBtn;

  /**
   * The view with ID R.id.navi_container
   */
  @NonNull
  public final FrameLayout naviContainer;

  private NaviActivityBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout callPoliceBtn,
      @NonNull FrameLayout naviContainer) {
    this.rootView = rootView;
    this.callPoliceBtn = callPoliceBtn;
    this.naviContainer = naviContainer;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NaviActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NaviActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached and added by hand; parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.navi_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NaviActivityBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // id tracks the current lookup, so if navi_container is absent the break leaves id at
    // R.id.navi_container for the message.
    missingId: {
      id = R.id.call_police_btn;
      LinearLayout callPoliceBtn = ViewBindings.findChildViewById(rootView, id);
      if (callPoliceBtn == null) {
        break missingId;
      }

      id = R.id.navi_container;
      FrameLayout naviContainer = ViewBindings.findChildViewById(rootView, id);
      if (naviContainer == null) {
        break missingId;
      }

      // Throws ClassCastException if the given root is not a FrameLayout.
      return new NaviActivityBinding((FrameLayout) rootView, callPoliceBtn, naviContainer);
    }
    // Reached only through a break; getResourceName gives a name such as
    // "package:id/navi_container".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the inflated call_view layout to typed fields for its LinearLayout root, three buttons, a
 * divider text, an icon and the title and subtitle texts. Both inflate overloads end in bind. bind
 * looks up each required child by id and either returns a binding over the root or throws, naming
 * the first id it could not find.
 */
package com.baidu.adu.ihs.platform.highway_pass.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.baidu.adu.ihs.platform.highway_pass.R;

/**
 * A view binding class for the layout resource R.layout.call_view
 * that provides direct references to the views
 * with IDs contained in the layout as binding properties. This prevent the need to use
 * findViewById() to initialize the views.
 */
public final class CallViewBinding implements ViewBinding {
  /**
   * Returned by getRoot; bind fills it by casting the given view to LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * The view with ID R.id.btn_call_accept
   */
  @NonNull
  public final Button btnCallAccept;

  /**
   * The view with ID R.id.btn_call_end
   */
  @NonNull
  public final Button btnCallEnd;

  /**
   * The view with ID R.id.btn_call_reject
   */
  @NonNull
  public final Button btnCallReject;

  /**
   * The view with ID R.id.call_btns_split
   */
  @NonNull
  public final TextView callBtnsSplit;

  /**
   * The view with ID R.id.icon
   */
  @NonNull
  public final ImageView icon;

  /**
   * The view with ID R.id.text_call_subtitle
   */
  @NonNull
  public final TextView textCallSubtitle;

  /**
   * The view with ID R.id.text_call_title
   */
  @NonNull
  public final TextView textCallTitle;

  /**
   * Private, so instances come only from bind after every child has been found.
   */
  private CallViewBinding(@NonNull LinearLayout rootView, @NonNull Button btnCallAccept,
      @NonNull Button btnCallEnd, @NonNull Button btnCallReject, @NonNull TextView callBtnsSplit,
      @NonNull ImageView icon, @NonNull TextView textCallSubtitle,
      @NonNull TextView textCallTitle) {
    this.rootView = rootView;
    this.btnCallAccept = btnCallAccept;
    this.btnCallEnd = btnCallEnd;
    this.btnCallReject = btnCallReject;
    this.callBtnsSplit = callBtnsSplit;
    this.icon = icon;
    this.textCallSubtitle = textCallSubtitle;
    this.textCallTitle = textCallTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CallViewBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root's layout parameters have no container to resolve
    // against.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CallViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached and added by hand afterwards. parent must be non-null when
    // attachToParent is true, or addView throws a NullPointerException.
    View root = inflater.inflate(R.layout.call_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookups run in a fixed order, and id always holds the id being looked up, so after a break it
   * names the missing view. Example: if btn_call_end is absent, btn_call_accept is found, id
   * becomes R.id.btn_call_end and the break follows. The message then ends with that id's resource
   * name, such as "package:id/btn_call_end".
   */
  @NonNull
  public static CallViewBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    missingId: {
      id = R.id.btn_call_accept;
      Button btnCallAccept = ViewBindings.findChildViewById(rootView, id);
      if (btnCallAccept == null) {
        break missingId;
      }

      id = R.id.btn_call_end;
      Button btnCallEnd = ViewBindings.findChildViewById(rootView, id);
      if (btnCallEnd == null) {
        break missingId;
      }

      id = R.id.btn_call_reject;
      Button btnCallReject = ViewBindings.findChildViewById(rootView, id);
      if (btnCallReject == null) {
        break missingId;
      }

      id = R.id.call_btns_split;
      TextView callBtnsSplit = ViewBindings.findChildViewById(rootView, id);
      if (callBtnsSplit == null) {
        break missingId;
      }

      id = R.id.icon;
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.text_call_subtitle;
      TextView textCallSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (textCallSubtitle == null) {
        break missingId;
      }

      id = R.id.text_call_title;
      TextView textCallTitle = ViewBindings.findChildViewById(rootView, id);
      if (textCallTitle == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the given root is not a LinearLayout.
      return new CallViewBinding((LinearLayout) rootView, btnCallAccept, btnCallEnd, btnCallReject,
          callBtnsSplit, icon, textCallSubtitle, textCallTitle);
    }
    // Reached only through a break, after which id is the first lookup that failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the subscription_reset_password_layout: a RelativeLayout root holding an email field of
 * type LineEditText, a reset button of type IconDescriptionButton, and a LinearLayout content
 * container. The inflate overloads build the tree and pass it to bind. bind resolves the three
 * children in order and stops at the first absent one, throwing a NullPointerException with its
 * resource name. On success it stores the root and the three children in final fields.
 */
package tv.vhx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import tv.vhx.R;
import tv.vhx.ui.subscription.utils.IconDescriptionButton;
import tv.vhx.ui.subscription.utils.LineEditText;

public final class SubscriptionResetPasswordLayoutBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LineEditText emailTextField;

  @NonNull
  public final IconDescriptionButton resetPasswordButton;

  @NonNull
  public final LinearLayout resetPasswordContent;

  private SubscriptionResetPasswordLayoutBinding(@NonNull RelativeLayout rootView,
      @NonNull LineEditText emailTextField,
      @NonNull IconDescriptionButton resetPasswordButton,
      @NonNull LinearLayout resetPasswordContent) {
    this.rootView = rootView;
    this.emailTextField = emailTextField;
    this.resetPasswordButton = resetPasswordButton;
    this.resetPasswordContent = resetPasswordContent;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SubscriptionResetPasswordLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attaching. The root then has no parent-derived layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SubscriptionResetPasswordLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never asked to attach, so the branch below is the only place the root joins
    // the parent.
    View root = inflater.inflate(R.layout.subscription_reset_password_layout, parent, false);
    if (attachToParent) {
      // attachToParent true with a null parent throws a NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SubscriptionResetPasswordLayoutBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the error can name the missing view.
    int id;
    missingId: {
      id = R.id.email_text_field;
      // The assignment fixes the generic type. A view with this id that is not a LineEditText
      // throws a ClassCastException.
      LineEditText emailTextField = ViewBindings.findChildViewById(rootView, id);
      if (emailTextField == null) {
        break missingId;
      }

      // Example: if the email field is found but reset_password_button is not, id holds
      // R.id.reset_password_button at the break. That id is the one the error names, and
      // reset_password_content is not searched.
      id = R.id.reset_password_button;
      IconDescriptionButton resetPasswordButton = ViewBindings.findChildViewById(rootView, id);
      if (resetPasswordButton == null) {
        break missingId;
      }

      id = R.id.reset_password_content;
      LinearLayout resetPasswordContent = ViewBindings.findChildViewById(rootView, id);
      if (resetPasswordContent == null) {
        break missingId;
      }

      // Reached only with all three children found. The root must be a RelativeLayout or the cast
      // throws.
      return new SubscriptionResetPasswordLayoutBinding((RelativeLayout) rootView, emailTextField,
          resetPasswordButton, resetPasswordContent);
    }
    // Turns the stored id into its package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

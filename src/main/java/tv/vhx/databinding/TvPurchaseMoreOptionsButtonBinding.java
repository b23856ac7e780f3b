/*
 * Binds the tv_purchase_more_options_button layout, a LinearLayout root with one AppCompatTextView
 * label. The inflate overloads build the tree and pass it to bind. bind finds the label and builds
 * the binding, or throws a NullPointerException naming the missing id. This class matches
 * PurchaseMoreOptionsButtonBinding except for the layout and the LinearLayout root type.
 */
package tv.vhx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import tv.vhx.R;

public final class TvPurchaseMoreOptionsButtonBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatTextView moreOptionsLabel;

  private TvPurchaseMoreOptionsButtonBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatTextView moreOptionsLabel) {
    this.rootView = rootView;
    this.moreOptionsLabel = moreOptionsLabel;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TvPurchaseMoreOptionsButtonBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent gives the root no container layout params and skips attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TvPurchaseMoreOptionsButtonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches here. The branch below is the only place the root is added to
    // the parent.
    View root = inflater.inflate(R.layout.tv_purchase_more_options_button, parent, false);
    if (attachToParent) {
      // A true flag needs a non-null parent, or a NullPointerException is thrown.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TvPurchaseMoreOptionsButtonBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the error can name the missing view.
    int id;
    missingId: {
      id = R.id.more_options_label;
      // A more_options_label view that is not an AppCompatTextView causes a ClassCastException on
      // assignment.
      AppCompatTextView moreOptionsLabel = ViewBindings.findChildViewById(rootView, id);
      if (moreOptionsLabel == null) {
        break missingId;
      }

      // The root must be a LinearLayout for this cast to succeed.
      return new TvPurchaseMoreOptionsButtonBinding((LinearLayout) rootView, moreOptionsLabel);
    }
    // Reached only through the break. The message carries the full resource name of
    // more_options_label.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

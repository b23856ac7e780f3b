/*
 * Binds the tv_purchase_option_item layout, exposing only its ConstraintLayout root with no child
 * fields. inflate creates the tree, optionally attaches it to a parent, and passes it to bind.
 * bind performs no child lookups, so its only checks are a null test and the cast.
 */
package tv.vhx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import tv.vhx.R;

public final class TvPurchaseOptionItemBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  private TvPurchaseOptionItemBinding(@NonNull ConstraintLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TvPurchaseOptionItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so no container layout params are applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TvPurchaseOptionItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach stays false for the inflater. A true flag is handled by the branch below and needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.tv_purchase_option_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TvPurchaseOptionItemBinding bind(@NonNull View rootView) {
    // With no children to look up, this explicit test is the only guard against a null root. The
    // exception message is the parameter name rather than an id.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root that is not a ConstraintLayout throws a ClassCastException here.
    return new TvPurchaseOptionItemBinding((ConstraintLayout) rootView);
  }
}

/*
 * Wraps the inflated dialog_rounded_bottom_sheet layout, whose root is a CardView, in a
 * ViewBinding so callers can reach it through typed fields. Both inflate overloads end in bind,
 * which checks the view and builds the holder. getRoot and rootCardView return the same CardView.
 */
package tv.vhx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;

import java.util.Objects;

import tv.vhx.R;

public final class DialogRoundedBottomSheetBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final CardView rootCardView;

  private DialogRoundedBottomSheetBinding(@NonNull CardView rootView,
      @NonNull CardView rootCardView) {
    this.rootView = rootView;
    this.rootCardView = rootCardView;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogRoundedBottomSheetBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogRoundedBottomSheetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed here only so the root gets layout parameters from it; attaching happens
    // separately below. When attachToParent is true, parent must be non-null or addView throws.
    View root = inflater.inflate(R.layout.dialog_rounded_bottom_sheet, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogRoundedBottomSheetBinding bind(@NonNull View rootView) {
    // A null view stops here with a NullPointerException labelled rootView, before the cast.
    Objects.requireNonNull(rootView, "rootView");

    // The root is itself the card, so no child lookup is made; a root that is not a CardView
    // throws ClassCastException here.
    CardView rootCardView = (CardView) rootView;

    return new DialogRoundedBottomSheetBinding((CardView) rootView, rootCardView);
  }
}

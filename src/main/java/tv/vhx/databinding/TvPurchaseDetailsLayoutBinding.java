/*
 * Binds the tv_purchase_details_layout: a LinearLayout root with buy and rent buttons of type
 * TvIasActionView, a LinearLayout purchase-options container, and a terms-of-service text. inflate
 * creates the tree and hands it to bind. bind checks four children in a fixed order, writing each
 * id before searching, and breaks to one shared throw at the first missing child. The binding
 * object exists only when all four were found, so its public fields are never null.
 */
package tv.vhx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import tv.vhx.R;
import tv.vhx.ui.subscription.TvIasActionView;

public final class TvPurchaseDetailsLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TvIasActionView buyButton;

  @NonNull
  public final LinearLayout purchaseOptionsContainer;

  @NonNull
  public final TvIasActionView rentButton;

  @NonNull
  public final TextView termsOfService;

  private TvPurchaseDetailsLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull TvIasActionView buyButton, @NonNull LinearLayout purchaseOptionsContainer,
      @NonNull TvIasActionView rentButton, @NonNull TextView termsOfService) {
    this.rootView = rootView;
    this.buyButton = buyButton;
    this.purchaseOptionsContainer = purchaseOptionsContainer;
    this.rentButton = rentButton;
    this.termsOfService = termsOfService;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TvPurchaseDetailsLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses a null parent and no attaching. The root then has no container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TvPurchaseDetailsLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent lets the inflater compute layout params. Attaching waits for the check
    // below.
    View root = inflater.inflate(R.layout.tv_purchase_details_layout, parent, false);
    if (attachToParent) {
      // attachToParent true requires a non-null parent, or addView throws a NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TvPurchaseDetailsLayoutBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the error can name the missing view.
    int id;
    missingId: {
      // Lookup order is buy_button, purchase_options_container, rent_button, terms_of_service.
      id = R.id.buy_button;
      TvIasActionView buyButton = ViewBindings.findChildViewById(rootView, id);
      if (buyButton == null) {
        break missingId;
      }

      id = R.id.purchase_options_container;
      LinearLayout purchaseOptionsContainer = ViewBindings.findChildViewById(rootView, id);
      if (purchaseOptionsContainer == null) {
        break missingId;
      }

      // Example: if buy_button and purchase_options_container are found but rent_button is not, id
      // equals R.id.rent_button at the break. The error names rent_button, and terms_of_service is
      // never looked up.
      id = R.id.rent_button;
      TvIasActionView rentButton = ViewBindings.findChildViewById(rootView, id);
      if (rentButton == null) {
        break missingId;
      }

      id = R.id.terms_of_service;
      // A view with this id that is not a TextView throws a ClassCastException on assignment.
      TextView termsOfService = ViewBindings.findChildViewById(rootView, id);
      if (termsOfService == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws a ClassCastException.
      return new TvPurchaseDetailsLayoutBinding((LinearLayout) rootView, buyButton,
          purchaseOptionsContainer, rentButton, termsOfService);
    }
    // Only reached via the break, with id set to the failed lookup.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

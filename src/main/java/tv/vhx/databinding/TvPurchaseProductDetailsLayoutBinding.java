/*
 * Binds the tv_purchase_product_details_layout: a RelativeLayout root with a TvIasActionView
 * details button, two ImageViews for items and thumbnail, a CardView wrapping the thumbnail, and a
 * title text. The inflate overloads build the tree and hand it to bind. bind resolves the five
 * children in a fixed order, storing each id before its lookup. The first missing child breaks out
 * to a NullPointerException naming it. Only when all five are found does the private constructor
 * run, so each public field of a returned binding is non-null.
 */
package tv.vhx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import tv.vhx.R;
import tv.vhx.ui.subscription.TvIasActionView;

public final class TvPurchaseProductDetailsLayoutBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TvIasActionView productDetailsButton;

  @NonNull
  public final ImageView productItems;

  @NonNull
  public final ImageView productThumbnail;

  @NonNull
  public final CardView productThumbnailContainer;

  @NonNull
  public final TextView productTitle;

  private TvPurchaseProductDetailsLayoutBinding(@NonNull RelativeLayout rootView,
      @NonNull TvIasActionView productDetailsButton, @NonNull ImageView productItems,
      @NonNull ImageView productThumbnail, @NonNull CardView productThumbnailContainer,
      @NonNull TextView productTitle) {
    this.rootView = rootView;
    this.productDetailsButton = productDetailsButton;
    this.productItems = productItems;
    this.productThumbnail = productThumbnail;
    this.productThumbnailContainer = productThumbnailContainer;
    this.productTitle = productTitle;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TvPurchaseProductDetailsLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attaching, so no parent layout params are applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TvPurchaseProductDetailsLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only informs layout params. Attaching is done by the branch below.
    View root = inflater.inflate(R.layout.tv_purchase_product_details_layout, parent, false);
    if (attachToParent) {
      // attachToParent true with a null parent makes addView throw a NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TvPurchaseProductDetailsLayoutBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the error can name the missing view.
    int id;
    missingId: {
      // Lookups run product_details_button, product_items, product_thumbnail,
      // product_thumbnail_container, product_title. A failure skips every later one.
      id = R.id.product_details_button;
      TvIasActionView productDetailsButton = ViewBindings.findChildViewById(rootView, id);
      if (productDetailsButton == null) {
        break missingId;
      }

      id = R.id.product_items;
      // findChildViewById casts to the declared type, so a product_items view that is not an
      // ImageView throws a ClassCastException.
      ImageView productItems = ViewBindings.findChildViewById(rootView, id);
      if (productItems == null) {
        break missingId;
      }

      id = R.id.product_thumbnail;
      ImageView productThumbnail = ViewBindings.findChildViewById(rootView, id);
      if (productThumbnail == null) {
        break missingId;
      }

      // Example: if the first three children are found but product_thumbnail_container is not, id
      // is R.id.product_thumbnail_container at the break. The error names that id, and
      // product_title is never searched.
      id = R.id.product_thumbnail_container;
      CardView productThumbnailContainer = ViewBindings.findChildViewById(rootView, id);
      if (productThumbnailContainer == null) {
        break missingId;
      }

      id = R.id.product_title;
      TextView productTitle = ViewBindings.findChildViewById(rootView, id);
      if (productTitle == null) {
        break missingId;
      }

      // The root must be a RelativeLayout or this cast throws.
      return new TvPurchaseProductDetailsLayoutBinding((RelativeLayout) rootView,
          productDetailsButton, productItems, productThumbnail, productThumbnailContainer,
          productTitle);
    }
    // id always holds the lookup that returned null when this line runs.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

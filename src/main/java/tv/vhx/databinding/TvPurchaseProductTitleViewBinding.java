/*
 * Binds the tv_purchase_product_title_view layout, whose root is an EmptyTitleView that contains a
 * RecyclerView. The inflate overloads create the tree and pass it to bind. bind takes the root
 * itself as browseTitleGroup and looks up only the RecyclerView, throwing a NullPointerException
 * naming title_recycler_view if it is missing.
 */
package tv.vhx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import tv.vhx.R;
import tv.vhx.ui.product.tv.EmptyTitleView;

public final class TvPurchaseProductTitleViewBinding implements ViewBinding {
  @NonNull
  private final EmptyTitleView rootView;

  /**
   * This holds the same object as the root returned by getRoot.
   */
  @NonNull
  public final EmptyTitleView browseTitleGroup;

  @NonNull
  public final RecyclerView titleRecyclerView;

  private TvPurchaseProductTitleViewBinding(@NonNull EmptyTitleView rootView,
      @NonNull EmptyTitleView browseTitleGroup, @NonNull RecyclerView titleRecyclerView) {
    this.rootView = rootView;
    this.browseTitleGroup = browseTitleGroup;
    this.titleRecyclerView = titleRecyclerView;
  }

  @Override
  @NonNull
  public EmptyTitleView getRoot() {
    return rootView;
  }

  @NonNull
  public static TvPurchaseProductTitleViewBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the root gets no container layout params and is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TvPurchaseProductTitleViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never told to attach, so the root is added to the parent only by the branch
    // below.
    View root = inflater.inflate(R.layout.tv_purchase_product_title_view, parent, false);
    if (attachToParent) {
      // A true flag with a null parent throws a NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TvPurchaseProductTitleViewBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the error can name the missing view.
    int id;
    missingId: {
      // browseTitleGroup is the root view itself, so it is taken by cast instead of by lookup. A
      // root that is not an EmptyTitleView throws a ClassCastException before any search.
      EmptyTitleView browseTitleGroup = (EmptyTitleView) rootView;

      // This is the only id ever written, so any thrown message names title_recycler_view.
      id = R.id.title_recycler_view;
      RecyclerView titleRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (titleRecyclerView == null) {
        break missingId;
      }

      // The root and browseTitleGroup are the same instance, passed twice.
      return new TvPurchaseProductTitleViewBinding((EmptyTitleView) rootView, browseTitleGroup,
          titleRecyclerView);
    }
    // Reached only when the RecyclerView lookup returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

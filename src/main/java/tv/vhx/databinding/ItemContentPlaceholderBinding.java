/*
 * Wraps a shimmer placeholder layout whose only bound view is its root. The inflate overloads
 * create it from the layout resource, and bind checks and casts the given view.
 */
package tv.vhx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.facebook.shimmer.ShimmerFrameLayout;

import tv.vhx.R;

public final class ItemContentPlaceholderBinding implements ViewBinding {
  @NonNull
  private final ShimmerFrameLayout rootView;

  private ItemContentPlaceholderBinding(@NonNull ShimmerFrameLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public ShimmerFrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemContentPlaceholderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemContentPlaceholderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_content_placeholder, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemContentPlaceholderBinding bind(@NonNull View rootView) {
    // A null cast succeeds in Java, so without this check a binding with a null root would be
    // built and fail only later.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // No children are looked up, so any ShimmerFrameLayout is accepted as-is; a view of any other
    // type throws ClassCastException.
    return new ItemContentPlaceholderBinding((ShimmerFrameLayout) rootView);
  }
}

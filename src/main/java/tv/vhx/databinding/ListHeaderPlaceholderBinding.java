/*
 * Binds a list header placeholder, a RelativeLayout root with a single child found by id. The
 * inflate overloads create the tree from the layout resource and pass its root to bind. bind looks
 * up that one child and either returns the binding or throws.
 */
package tv.vhx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import tv.vhx.R;

public final class ListHeaderPlaceholderBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Typed as plain View, so callers get no widget-specific methods on it without a cast.
   */
  @NonNull
  public final View listSelectButton;

  private ListHeaderPlaceholderBinding(@NonNull RelativeLayout rootView,
      @NonNull View listSelectButton) {
    this.rootView = rootView;
    this.listSelectButton = listSelectButton;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListHeaderPlaceholderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListHeaderPlaceholderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Parent only provides layout params here; attaching is done next, so attachToParent true
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.list_header_placeholder, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListHeaderPlaceholderBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.list_select_button;
      View listSelectButton = ViewBindings.findChildViewById(rootView, id);
      if (listSelectButton == null) {
        break missingId;
      }

      // The RelativeLayout cast runs after the lookup succeeds, so a wrong root type shows up as
      // ClassCastException.
      return new ListHeaderPlaceholderBinding((RelativeLayout) rootView, listSelectButton);
    }
    // Only one id is ever assigned, so this message always names list_select_button.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

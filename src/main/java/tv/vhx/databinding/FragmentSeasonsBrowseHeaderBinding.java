/*
 * Binds R.layout.fragment_seasons_browse_header: a ConstraintLayout root holding a leanback
 * RowHeaderView and a plain View called selectionIndicator. inflate creates the tree and calls
 * bind. bind looks both children up by ID and throws a NullPointerException naming the first one
 * that is absent.
 */
package tv.vhx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.leanback.widget.RowHeaderView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import tv.vhx.R;

public final class FragmentSeasonsBrowseHeaderBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RowHeaderView rowHeader;

  @NonNull
  public final View selectionIndicator;

  private FragmentSeasonsBrowseHeaderBinding(@NonNull ConstraintLayout rootView,
      @NonNull RowHeaderView rowHeader, @NonNull View selectionIndicator) {
    this.rootView = rootView;
    this.rowHeader = rowHeader;
    this.selectionIndicator = selectionIndicator;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSeasonsBrowseHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSeasonsBrowseHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching, so the inflated root (not parent) is returned. parent must be
    // non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_seasons_browse_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSeasonsBrowseHeaderBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup, so after a break it holds the failed ID. If row_header is
    // missing, selection_indicator is never searched and the message names row_header.
    missingId: {
      id = R.id.row_header;
      RowHeaderView rowHeader = ViewBindings.findChildViewById(rootView, id);
      if (rowHeader == null) {
        break missingId;
      }

      id = R.id.selection_indicator;
      // Typed as plain View, so any view class under this ID is accepted; only its presence is
      // checked.
      View selectionIndicator = ViewBindings.findChildViewById(rootView, id);
      if (selectionIndicator == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a ConstraintLayout.
      return new FragmentSeasonsBrowseHeaderBinding((ConstraintLayout) rootView, rowHeader,
          selectionIndicator);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

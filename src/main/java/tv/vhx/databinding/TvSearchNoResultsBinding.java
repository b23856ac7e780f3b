/*
 * Binds the tv_search_no_results layout, exposing only its FrameLayout root with no child
 * references. inflate builds the tree, optionally attaches it to a parent, and calls bind, which
 * checks for null and casts the root.
 */
package tv.vhx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import tv.vhx.R;

public final class TvSearchNoResultsBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  private TvSearchNoResultsBinding(@NonNull FrameLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TvSearchNoResultsBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent given, the root gets no container layout params and is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TvSearchNoResultsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is never left to the inflater. The branch below does it and requires a non-null
    // parent.
    View root = inflater.inflate(R.layout.tv_search_no_results, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TvSearchNoResultsBinding bind(@NonNull View rootView) {
    // With no child lookups, this check is the only guard against a null root. Its message is the
    // parameter name.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root that is not a FrameLayout throws a ClassCastException here.
    return new TvSearchNoResultsBinding((FrameLayout) rootView);
  }
}

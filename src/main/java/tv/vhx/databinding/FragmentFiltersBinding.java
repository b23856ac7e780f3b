/*
 * Binds the fragment_filters screen, a ConstraintLayout root with a top bar of back, title and
 * clear controls, a filter list, progress indicators, and filter and retry buttons. Either inflate
 * overload inflates the layout and calls bind. bind resolves ten child views by id one after
 * another; the first that cannot be found stops binding with a NullPointerException naming its
 * resource. The finished binding only holds references and adds no behaviour beyond getRoot.
 */
package tv.vhx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import tv.vhx.R;

public final class FragmentFiltersBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView backButton;

  /**
   * A LinearLayout rather than a text view; clearButtonBadge is bound as its own field through a
   * separate lookup by its own id.
   */
  @NonNull
  public final LinearLayout clearButton;

  @NonNull
  public final TextView clearButtonBadge;

  @NonNull
  public final TextView filterButton;

  @NonNull
  public final ProgressBar filterButtonProgress;

  @NonNull
  public final RecyclerView filterList;

  @NonNull
  public final ProgressBar filterProgress;

  @NonNull
  public final TextView retryButton;

  @NonNull
  public final TextView title;

  /**
   * Looked up by id like the other children; getRoot, not topBar, returns the outer
   * ConstraintLayout.
   */
  @NonNull
  public final ConstraintLayout topBar;

  private FragmentFiltersBinding(@NonNull ConstraintLayout rootView, @NonNull TextView backButton,
      @NonNull LinearLayout clearButton, @NonNull TextView clearButtonBadge,
      @NonNull TextView filterButton, @NonNull ProgressBar filterButtonProgress,
      @NonNull RecyclerView filterList, @NonNull ProgressBar filterProgress,
      @NonNull TextView retryButton, @NonNull TextView title, @NonNull ConstraintLayout topBar) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.clearButton = clearButton;
    this.clearButtonBadge = clearButtonBadge;
    this.filterButton = filterButton;
    this.filterButtonProgress = filterButtonProgress;
    this.filterList = filterList;
    this.filterProgress = filterProgress;
    this.retryButton = retryButton;
    this.title = title;
    this.topBar = topBar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentFiltersBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the root's layout parameters from the layout file are not applied and
    // nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentFiltersBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach false lets the root's layout parameters be built for that parent;
    // addView below attaches only on request and needs parent non-null then.
    View root = inflater.inflate(R.layout.fragment_filters, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentFiltersBinding bind(@NonNull View rootView) {
    // id stays set to the last lookup attempted, so a break reports the right view. For example,
    // if filterList is missing, backButton through filterButtonProgress have passed and the
    // message names filterList.
    int id;
    missingId: {
      id = R.id.backButton;
      // A null result sends control straight to the error path below; the remaining lookups are
      // skipped.
      TextView backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }
      id = R.id.clearButton;
      LinearLayout clearButton = ViewBindings.findChildViewById(rootView, id);
      if (clearButton == null) {
        break missingId;
      }
      id = R.id.clearButtonBadge;
      TextView clearButtonBadge = ViewBindings.findChildViewById(rootView, id);
      if (clearButtonBadge == null) {
        break missingId;
      }
      id = R.id.filterButton;
      TextView filterButton = ViewBindings.findChildViewById(rootView, id);
      if (filterButton == null) {
        break missingId;
      }
      id = R.id.filterButtonProgress;
      ProgressBar filterButtonProgress = ViewBindings.findChildViewById(rootView, id);
      if (filterButtonProgress == null) {
        break missingId;
      }
      id = R.id.filterList;
      RecyclerView filterList = ViewBindings.findChildViewById(rootView, id);
      if (filterList == null) {
        break missingId;
      }
      id = R.id.filterProgress;
      ProgressBar filterProgress = ViewBindings.findChildViewById(rootView, id);
      if (filterProgress == null) {
        break missingId;
      }
      id = R.id.retryButton;
      TextView retryButton = ViewBindings.findChildViewById(rootView, id);
      if (retryButton == null) {
        break missingId;
      }
      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }
      id = R.id.topBar;
      ConstraintLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }
      // Reached only after all ten lookups found a view; the root cast here throws
      // ClassCastException if the root is not a ConstraintLayout.
      return new FragmentFiltersBinding((ConstraintLayout) rootView, backButton, clearButton,
          clearButtonBadge, filterButton, filterButtonProgress, filterList, filterProgress,
          retryButton, title, topBar);
    }
    // getResourceName maps the failing id back to its package:type/entry name for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the fragment_help_center layout, a CoordinatorLayout root holding a toolbar, a
 * RecyclerView of help-center articles, a contact-support image view and a loading overlay with a
 * progress bar. bind looks up five children by id in order and also exposes the root a second time
 * as container. inflate produces the root and delegates to bind, which either returns a fully
 * populated binding or throws naming the first missing id.
 */
package tv.vhx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import tv.vhx.R;

public final class FragmentHelpCenterBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final ImageView contactSupportButton;

  /**
   * Same object as rootView; bind takes it by cast, not by lookup.
   */
  @NonNull
  public final CoordinatorLayout container;

  @NonNull
  public final RecyclerView helpCenterArticleList;

  @NonNull
  public final FrameLayout loadingView;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final Toolbar toolbar;

  private FragmentHelpCenterBinding(@NonNull CoordinatorLayout rootView,
      @NonNull ImageView contactSupportButton, @NonNull CoordinatorLayout container,
      @NonNull RecyclerView helpCenterArticleList, @NonNull FrameLayout loadingView,
      @NonNull ProgressBar progressBar, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.contactSupportButton = contactSupportButton;
    this.container = container;
    this.helpCenterArticleList = helpCenterArticleList;
    this.loadingView = loadingView;
    this.progressBar = progressBar;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentHelpCenterBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentHelpCenterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only shapes layout parameters here; attaching is left to addView, which needs a
    // non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_help_center, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentHelpCenterBinding bind(@NonNull View rootView) {
    // Declared before the labelled block so that after a break it still holds the id whose lookup
    // returned null.
    int id;
    missingId: {
      id = R.id.contact_support_button;
      ImageView contactSupportButton = ViewBindings.findChildViewById(rootView, id);
      if (contactSupportButton == null) {
        break missingId;
      }
      // Taken from the root by cast between lookups; it leaves id unchanged, so it can never be
      // named as missing. A root that is not a CoordinatorLayout throws ClassCastException here,
      // after contact_support_button has been found.
      CoordinatorLayout container = (CoordinatorLayout) rootView;

      id = R.id.help_center_article_list;
      RecyclerView helpCenterArticleList = ViewBindings.findChildViewById(rootView, id);
      if (helpCenterArticleList == null) {
        break missingId;
      }
      id = R.id.loadingView;
      FrameLayout loadingView = ViewBindings.findChildViewById(rootView, id);
      if (loadingView == null) {
        break missingId;
      }
      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }
      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }
      // Reached only when all five lookups found a view, so every field of the binding is
      // non-null.
      return new FragmentHelpCenterBinding((CoordinatorLayout) rootView, contactSupportButton,
          container, helpCenterArticleList, loadingView, progressBar, toolbar);
    }
    // Resolves the failing id to its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

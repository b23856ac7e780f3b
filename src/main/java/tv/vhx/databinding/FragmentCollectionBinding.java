/*
 * Binds the fragment_collection layout, whose root is a RelativeLayout, to typed fields for the
 * collapsing app bar, toolbar, thumbnail, trailer text, title and item content view. inflate
 * inflates the layout, attaches it if asked, and passes the root to bind. bind resolves each
 * required child by id in a fixed order and either builds the holder or throws, naming the first
 * id it could not find. All fields are final and set once in the private constructor, so they keep
 * the references found at bind time.
 */
package tv.vhx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import tv.vhx.R;
import tv.vhx.util.ui.AspectRatioImageView;
import tv.vhx.video.ItemContentView;

public final class FragmentCollectionBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView collapsedTitle;

  @NonNull
  public final LinearLayout collapsingContent;

  @NonNull
  public final AppBarLayout collectionAppBarLayout;

  @NonNull
  public final ImageView collectionBottomDropShadow;

  @NonNull
  public final CollapsingToolbarLayout collectionCollapsingToolbarLayout;

  /**
   * Same object as the root view; bind takes it by cast, not by lookup.
   */
  @NonNull
  public final RelativeLayout collectionContent;

  @NonNull
  public final AppCompatTextView collectionInfoTrailer;

  @NonNull
  public final AspectRatioImageView collectionThumb;

  @NonNull
  public final Toolbar collectionToolbar;

  @NonNull
  public final ItemContentView itemContentView;

  private FragmentCollectionBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView collapsedTitle, @NonNull LinearLayout collapsingContent,
      @NonNull AppBarLayout collectionAppBarLayout,
      @NonNull ImageView collectionBottomDropShadow,
      @NonNull CollapsingToolbarLayout collectionCollapsingToolbarLayout,
      @NonNull RelativeLayout collectionContent,
      @NonNull AppCompatTextView collectionInfoTrailer,
      @NonNull AspectRatioImageView collectionThumb, @NonNull Toolbar collectionToolbar,
      @NonNull ItemContentView itemContentView) {
    this.rootView = rootView;
    this.collapsedTitle = collapsedTitle;
    this.collapsingContent = collapsingContent;
    this.collectionAppBarLayout = collectionAppBarLayout;
    this.collectionBottomDropShadow = collectionBottomDropShadow;
    this.collectionCollapsingToolbarLayout = collectionCollapsingToolbarLayout;
    this.collectionContent = collectionContent;
    this.collectionInfoTrailer = collectionInfoTrailer;
    this.collectionThumb = collectionThumb;
    this.collectionToolbar = collectionToolbar;
    this.itemContentView = itemContentView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCollectionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCollectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so the parent only provides layout parameters; when
    // attachToParent is true, addView needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_collection, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCollectionBinding bind(@NonNull View rootView) {
    // id is declared outside the labelled block so that after any break it still holds the id of
    // the lookup that just failed. For example, if collapsed_title and collapsing_content are
    // found but collection_app_bar_layout is not, the message names collection_app_bar_layout.
    int id;
    missingId: {
      id = R.id.collapsed_title;
      // findChildViewById returns null when no view below rootView has this id; each null check
      // leaves the block at once, so later ids are never looked up.
      TextView collapsedTitle = ViewBindings.findChildViewById(rootView, id);
      if (collapsedTitle == null) {
        break missingId;
      }
      id = R.id.collapsing_content;
      LinearLayout collapsingContent = ViewBindings.findChildViewById(rootView, id);
      if (collapsingContent == null) {
        break missingId;
      }
      id = R.id.collection_app_bar_layout;
      AppBarLayout collectionAppBarLayout = ViewBindings.findChildViewById(rootView, id);
      if (collectionAppBarLayout == null) {
        break missingId;
      }
      id = R.id.collection_bottom_drop_shadow;
      ImageView collectionBottomDropShadow = ViewBindings.findChildViewById(rootView, id);
      if (collectionBottomDropShadow == null) {
        break missingId;
      }
      id = R.id.collection_collapsing_toolbar_layout;
      // The lookup is generic, so a view of another class under this id fails as a
      // ClassCastException at this assignment, not as the missing-view message.
      CollapsingToolbarLayout collectionCollapsingToolbarLayout = ViewBindings.findChildViewById(rootView, id);
      if (collectionCollapsingToolbarLayout == null) {
        break missingId;
      }
      // collectionContent comes from the root by cast, so it has no id check and leaves id
      // unchanged; a root that is not a RelativeLayout throws ClassCastException here, after five
      // lookups have succeeded.
      RelativeLayout collectionContent = (RelativeLayout) rootView;
      id = R.id.collection_info_trailer;
      AppCompatTextView collectionInfoTrailer = ViewBindings.findChildViewById(rootView, id);
      if (collectionInfoTrailer == null) {
        break missingId;
      }
      id = R.id.collection_thumb;
      AspectRatioImageView collectionThumb = ViewBindings.findChildViewById(rootView, id);
      if (collectionThumb == null) {
        break missingId;
      }
      id = R.id.collection_toolbar;
      Toolbar collectionToolbar = ViewBindings.findChildViewById(rootView, id);
      if (collectionToolbar == null) {
        break missingId;
      }
      id = R.id.item_content_view;
      ItemContentView itemContentView = ViewBindings.findChildViewById(rootView, id);
      if (itemContentView == null) {
        break missingId;
      }
      // Reached only when all nine lookups succeeded; rootView is cast again for the private root
      // field.
      return new FragmentCollectionBinding((RelativeLayout) rootView, collapsedTitle,
          collapsingContent, collectionAppBarLayout, collectionBottomDropShadow,
          collectionCollapsingToolbarLayout, collectionContent, collectionInfoTrailer,
          collectionThumb, collectionToolbar, itemContentView);
    }
    // getResourceName gives the full package:type/entry form, which is what the exception reports.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Gives typed access to an item detail layout. Beneath a FrameLayout root, it holds a
 * ConstraintLayout plus a header, call-to-action container, cast view, collapsible description,
 * metadata container, tags view and an expand toggle text. The inflate overloads create the tree
 * from the layout resource and delegate to bind. bind looks up the eight children in a fixed order
 * and stops at the first one that is absent. Only when all eight are present does it cast the root
 * and build the binding, whose final fields then point into that one tree.
 */
package tv.vhx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import tv.vhx.R;
import tv.vhx.ui.item.action.CallToActionContainer;
import tv.vhx.ui.item.cast.ItemCastView;
import tv.vhx.ui.item.description.CollapsedTextView;
import tv.vhx.ui.item.header.ItemHeaderView;
import tv.vhx.ui.item.tags.ItemMetadataTagsView;

public final class ItemDetailViewBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Found by id beneath the root rather than being the root itself, so it is a separate object
   * from getRoot.
   */
  @NonNull
  public final ConstraintLayout constraintLayout;

  @NonNull
  public final CallToActionContainer itemCallToActionContainer;

  @NonNull
  public final ItemCastView itemCastView;

  @NonNull
  public final CollapsedTextView itemDescriptionView;

  @NonNull
  public final ItemHeaderView itemHeaderView;

  @NonNull
  public final LinearLayoutCompat itemMetadataContainer;

  @NonNull
  public final ItemMetadataTagsView itemTagsView;

  /**
   * A plain TextView bound by id; any behaviour of it as a toggle is set up outside this binding.
   */
  @NonNull
  public final TextView viewToggleExpandTextview;

  private ItemDetailViewBinding(@NonNull FrameLayout rootView,
      @NonNull ConstraintLayout constraintLayout,
      @NonNull CallToActionContainer itemCallToActionContainer,
      @NonNull ItemCastView itemCastView, @NonNull CollapsedTextView itemDescriptionView,
      @NonNull ItemHeaderView itemHeaderView, @NonNull LinearLayoutCompat itemMetadataContainer,
      @NonNull ItemMetadataTagsView itemTagsView, @NonNull TextView viewToggleExpandTextview) {
    this.rootView = rootView;
    this.constraintLayout = constraintLayout;
    this.itemCallToActionContainer = itemCallToActionContainer;
    this.itemCastView = itemCastView;
    this.itemDescriptionView = itemDescriptionView;
    this.itemHeaderView = itemHeaderView;
    this.itemMetadataContainer = itemMetadataContainer;
    this.itemTagsView = itemTagsView;
    this.viewToggleExpandTextview = viewToggleExpandTextview;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDetailViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemDetailViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent with attach false still gives the root layout params from parent;
    // attachToParent true adds it afterwards and so requires parent to be non-null.
    View root = inflater.inflate(R.layout.item_detail_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDetailViewBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // The eight lookups run in this order, and each must succeed before the next runs.
    missingId: {
      id = R.id.constraint_layout;
      // findChildViewById searches rootView's descendants, so the view may sit at any depth below
      // the root.
      ConstraintLayout constraintLayout = ViewBindings.findChildViewById(rootView, id);
      if (constraintLayout == null) {
        break missingId;
      }

      id = R.id.item_call_to_action_container;
      CallToActionContainer itemCallToActionContainer = ViewBindings.findChildViewById(rootView, id);
      if (itemCallToActionContainer == null) {
        break missingId;
      }

      id = R.id.item_cast_view;
      ItemCastView itemCastView = ViewBindings.findChildViewById(rootView, id);
      if (itemCastView == null) {
        break missingId;
      }

      id = R.id.item_description_view;
      CollapsedTextView itemDescriptionView = ViewBindings.findChildViewById(rootView, id);
      if (itemDescriptionView == null) {
        break missingId;
      }

      id = R.id.item_header_view;
      ItemHeaderView itemHeaderView = ViewBindings.findChildViewById(rootView, id);
      if (itemHeaderView == null) {
        break missingId;
      }

      id = R.id.item_metadata_container;
      LinearLayoutCompat itemMetadataContainer = ViewBindings.findChildViewById(rootView, id);
      if (itemMetadataContainer == null) {
        break missingId;
      }

      id = R.id.item_tags_view;
      ItemMetadataTagsView itemTagsView = ViewBindings.findChildViewById(rootView, id);
      if (itemTagsView == null) {
        break missingId;
      }

      id = R.id.view_toggle_expand_textview;
      TextView viewToggleExpandTextview = ViewBindings.findChildViewById(rootView, id);
      if (viewToggleExpandTextview == null) {
        break missingId;
      }

      // The FrameLayout cast runs only after every lookup succeeds, so a root of another type
      // fails with ClassCastException.
      return new ItemDetailViewBinding((FrameLayout) rootView, constraintLayout,
          itemCallToActionContainer, itemCastView, itemDescriptionView, itemHeaderView,
          itemMetadataContainer, itemTagsView, viewToggleExpandTextview);
    }
    // id names the first absent view: with the first four found but item_header_view missing, the
    // message names item_header_view and the last three are never searched.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

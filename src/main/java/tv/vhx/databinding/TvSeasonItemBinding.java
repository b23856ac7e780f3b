/*
 * Wraps the season item layout, a LinearLayout holding two text views, a thumbnail view and a
 * frame container, and exposes those children as typed fields. Callers either inflate the layout
 * through one of the two inflate methods, which both end in bind, or call bind on a view they
 * inflated themselves. bind resolves every child ID before building the object, so a binding it
 * returns never holds a null field.
 */
package tv.vhx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import tv.vhx.R;
import tv.vhx.tv.view.ListItemThumbnailView;

public final class TvSeasonItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView description;

  @NonNull
  public final ListItemThumbnailView imageCardView;

  @NonNull
  public final FrameLayout imageContainer;

  @NonNull
  public final TextView title;

  private TvSeasonItemBinding(@NonNull LinearLayout rootView, @NonNull TextView description,
      @NonNull ListItemThumbnailView imageCardView, @NonNull FrameLayout imageContainer,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.description = description;
    this.imageCardView = imageCardView;
    this.imageContainer = imageContainer;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TvSeasonItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TvSeasonItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, so the parent only supplies layout params and the
    // returned view is the layout's own root. Attaching happens through addView below, so passing
    // attachToParent true with a null parent throws a NullPointerException there.
    View root = inflater.inflate(R.layout.tv_season_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TvSeasonItemBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup stores its ID in id before searching, so on the first null the break leaves id
    // naming that view and the remaining lookups are skipped.
    missingId: {
      id = R.id.description;
      TextView description = ViewBindings.findChildViewById(rootView, id);
      if (description == null) {
        break missingId;
      }

      id = R.id.imageCardView;
      ListItemThumbnailView imageCardView = ViewBindings.findChildViewById(rootView, id);
      if (imageCardView == null) {
        break missingId;
      }

      id = R.id.imageContainer;
      FrameLayout imageContainer = ViewBindings.findChildViewById(rootView, id);
      if (imageContainer == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the given root is not a LinearLayout, even when
      // every child was found.
      return new TvSeasonItemBinding((LinearLayout) rootView, description, imageCardView,
          imageContainer, title);
    }
    // Reached only through a break, so the message carries the full resource name of the first ID
    // whose view was missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Adds the small live badge layout's views into a given parent, then has bind search that parent
 * for the badge container, label and text. The returned binding's root is the parent itself, and
 * every field is non-null once bind returns. If any of the three IDs is absent, bind throws naming
 * the first one missing in lookup order. The label here is typed as a plain TextView.
 */
package tv.vhx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import java.util.Objects;

import tv.vhx.R;
import tv.vhx.util.ui.checkable.CheckableLinearLayout;

public final class ViewSmallLiveBadgeBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final CheckableLinearLayout liveBadge;

  @NonNull
  public final TextView liveBadgeLabel;

  @NonNull
  public final TextView liveBadgeText;

  private ViewSmallLiveBadgeBinding(@NonNull View rootView,
      @NonNull CheckableLinearLayout liveBadge, @NonNull TextView liveBadgeLabel,
      @NonNull TextView liveBadgeText) {
    this.rootView = rootView;
    this.liveBadge = liveBadge;
    this.liveBadgeLabel = liveBadgeLabel;
    this.liveBadgeText = liveBadgeText;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewSmallLiveBadgeBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // A null parent is rejected here with a NullPointerException whose message is parent.
    Objects.requireNonNull(parent, "parent");
    // Attaching inflate means the parent now holds the badge views, which is why bind is passed
    // parent and getRoot later returns it.
    inflater.inflate(R.layout.view_small_live_badge, parent);
    return bind(parent);
  }

  @NonNull
  public static ViewSmallLiveBadgeBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // The container is looked up first, then label, then text; the first missing one in that
      // order is the ID named in the exception.
      id = R.id.live_badge;
      CheckableLinearLayout liveBadge = ViewBindings.findChildViewById(rootView, id);
      if (liveBadge == null) {
        break missingId;
      }

      id = R.id.live_badge_label;
      TextView liveBadgeLabel = ViewBindings.findChildViewById(rootView, id);
      if (liveBadgeLabel == null) {
        break missingId;
      }

      id = R.id.live_badge_text;
      TextView liveBadgeText = ViewBindings.findChildViewById(rootView, id);
      if (liveBadgeText == null) {
        break missingId;
      }

      // The root is stored uncast, so any view type containing these IDs can be bound.
      return new ViewSmallLiveBadgeBinding(rootView, liveBadge, liveBadgeLabel, liveBadgeText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

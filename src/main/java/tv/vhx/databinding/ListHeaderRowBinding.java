/*
 * Gives typed access to a list header row: a LinearLayoutCompat root holding a content container,
 * a select text button and a sort image. The inflate overloads build the tree from the layout
 * resource and delegate to bind. bind looks up the three children in order, casts the root, and
 * returns the binding. The first child found missing makes it throw with that child's resource
 * name.
 */
package tv.vhx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import tv.vhx.R;

public final class ListHeaderRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayoutCompat rootView;

  @NonNull
  public final LinearLayoutCompat listHeaderContent;

  /**
   * Typed as TextView here, so the view behind list_select_button must be a TextView in this
   * layout.
   */
  @NonNull
  public final TextView listSelectButton;

  @NonNull
  public final ImageView listSortButton;

  private ListHeaderRowBinding(@NonNull LinearLayoutCompat rootView,
      @NonNull LinearLayoutCompat listHeaderContent, @NonNull TextView listSelectButton,
      @NonNull ImageView listSortButton) {
    this.rootView = rootView;
    this.listHeaderContent = listHeaderContent;
    this.listSelectButton = listSelectButton;
    this.listSortButton = listSortButton;
  }

  @Override
  @NonNull
  public LinearLayoutCompat getRoot() {
    return rootView;
  }

  @NonNull
  public static ListHeaderRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListHeaderRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Parent supplies layout params without attaching; the explicit addView below runs only when
    // attachToParent is true and then requires a non-null parent.
    View root = inflater.inflate(R.layout.list_header_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListHeaderRowBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.list_header_content;
      LinearLayoutCompat listHeaderContent = ViewBindings.findChildViewById(rootView, id);
      if (listHeaderContent == null) {
        break missingId;
      }

      id = R.id.list_select_button;
      TextView listSelectButton = ViewBindings.findChildViewById(rootView, id);
      if (listSelectButton == null) {
        break missingId;
      }

      id = R.id.list_sort_button;
      ImageView listSortButton = ViewBindings.findChildViewById(rootView, id);
      if (listSortButton == null) {
        break missingId;
      }

      // The root cast comes after all three lookups succeed, so a root of another type throws
      // ClassCastException instead of the missing-view error.
      return new ListHeaderRowBinding((LinearLayoutCompat) rootView, listHeaderContent,
          listSelectButton, listSortButton);
    }
    // If list_header_content is found but list_select_button is not, id still holds
    // list_select_button, and list_sort_button is never searched.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

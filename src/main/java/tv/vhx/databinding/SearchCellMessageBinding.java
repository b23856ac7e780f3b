/*
 * Binds the search_cell_message layout, a LinearLayout root containing one TextView for a message.
 * inflate builds the tree, optionally attaches it to a parent, and passes it to bind. bind finds
 * the message view and returns the binding, or throws a NullPointerException naming the missing
 * id.
 */
package tv.vhx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import tv.vhx.R;

public final class SearchCellMessageBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView searchMessage;

  private SearchCellMessageBinding(@NonNull LinearLayout rootView,
      @NonNull TextView searchMessage) {
    this.rootView = rootView;
    this.searchMessage = searchMessage;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SearchCellMessageBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with a null parent. Without a parent the root gets no
    // container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SearchCellMessageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false here whatever the caller asked, and the branch below does the attaching.
    View root = inflater.inflate(R.layout.search_cell_message, parent, false);
    // A true flag with a null parent makes addView throw a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SearchCellMessageBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the error can name the missing view.
    int id;
    missingId: {
      id = R.id.search_message;
      // A view with this id but not a TextView causes a ClassCastException on assignment.
      TextView searchMessage = ViewBindings.findChildViewById(rootView, id);
      if (searchMessage == null) {
        break missingId;
      }

      // The cast requires the root to be a LinearLayout.
      return new SearchCellMessageBinding((LinearLayout) rootView, searchMessage);
    }
    // Reached only via the break; getResourceName gives the package:type/entry name for id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

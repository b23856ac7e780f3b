/*
 * Binds R.layout.fragment_tv_library_emtpy: a LinearLayout root with an ImageView, a TextView and
 * a RecyclerView. inflate builds the tree and passes the root to bind. bind finds the three
 * children by ID in that order and constructs the binding only if all are present; otherwise it
 * throws a NullPointerException naming the first missing ID. getRoot returns the root typed as
 * LinearLayout.
 */
package tv.vhx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import tv.vhx.R;

public final class FragmentTvLibraryEmtpyBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView emptyLibraryIcon;

  @NonNull
  public final TextView emptyLibraryTitle;

  /**
   * Only the RecyclerView reference is held; no adapter or layout manager is set in this class.
   */
  @NonNull
  public final RecyclerView rvButtons;

  private FragmentTvLibraryEmtpyBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView emptyLibraryIcon, @NonNull TextView emptyLibraryTitle,
      @NonNull RecyclerView rvButtons) {
    this.rootView = rootView;
    this.emptyLibraryIcon = emptyLibraryIcon;
    this.emptyLibraryTitle = emptyLibraryTitle;
    this.rvButtons = rvButtons;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTvLibraryEmtpyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTvLibraryEmtpyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that the inflated root, not parent, is returned. parent must be
    // non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_tv_library_emtpy, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTvLibraryEmtpyBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup, so a break leaves it at the failed ID. Example: if
    // empty_library_icon is found but empty_library_title is not, rv_buttons is never searched and
    // the message names empty_library_title.
    missingId: {
      id = R.id.empty_library_icon;
      ImageView emptyLibraryIcon = ViewBindings.findChildViewById(rootView, id);
      if (emptyLibraryIcon == null) {
        break missingId;
      }

      id = R.id.empty_library_title;
      TextView emptyLibraryTitle = ViewBindings.findChildViewById(rootView, id);
      if (emptyLibraryTitle == null) {
        break missingId;
      }

      id = R.id.rv_buttons;
      // The assignment casts the found view to RecyclerView, so a view of another class under this
      // ID throws ClassCastException rather than reaching the null check.
      RecyclerView rvButtons = ViewBindings.findChildViewById(rootView, id);
      if (rvButtons == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a LinearLayout, after all three
      // lookups succeed.
      return new FragmentTvLibraryEmtpyBinding((LinearLayout) rootView, emptyLibraryIcon,
          emptyLibraryTitle, rvButtons);
    }
    // The numeric ID left by the failed lookup is turned into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

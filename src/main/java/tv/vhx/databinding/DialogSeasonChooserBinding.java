/*
 * Binds the dialog_season_chooser layout, a LinearLayoutCompat root that holds a RecyclerView with
 * id list. Either inflate overload inflates the layout and hands the root to bind, or a caller can
 * run bind directly on a view it already has. bind resolves the list and throws if it is absent,
 * so a binding is only ever built with all its fields set.
 */
package tv.vhx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import tv.vhx.R;

public final class DialogSeasonChooserBinding implements ViewBinding {
  @NonNull
  private final LinearLayoutCompat rootView;

  @NonNull
  public final LinearLayoutCompat dialogLayout;

  @NonNull
  public final RecyclerView list;

  private DialogSeasonChooserBinding(@NonNull LinearLayoutCompat rootView,
      @NonNull LinearLayoutCompat dialogLayout, @NonNull RecyclerView list) {
    this.rootView = rootView;
    this.dialogLayout = dialogLayout;
    this.list = list;
  }

  @Override
  @NonNull
  public LinearLayoutCompat getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSeasonChooserBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSeasonChooserBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, if any, supplies only layout parameters; addView below does the attaching, and
    // it needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_season_chooser, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSeasonChooserBinding bind(@NonNull View rootView) {
    // dialogLayout is the root itself, taken by cast, so getRoot and dialogLayout return the same
    // object.
    LinearLayoutCompat dialogLayout = (LinearLayoutCompat) rootView;

    int id;
    // The labelled block is left normally only by returning; falling out of it means the lookup
    // failed, and id still holds the id that was searched for.
    missingId: {
      id = R.id.list;
      RecyclerView list = ViewBindings.findChildViewById(rootView, id);
      if (list != null) {
        return new DialogSeasonChooserBinding((LinearLayoutCompat) rootView, dialogLayout, list);
      }
    }
    // Turns the numeric id into its resource name so the exception message names the missing view
    // instead of a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

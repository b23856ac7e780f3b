/*
 * Binds a FrameLayout that holds a placeholder frame and a RecyclerView, giving typed access to
 * both. The inflate overloads build the tree from the layout resource and pass its root to bind.
 * bind finds each child by id in order, casts the root to FrameLayout and returns the binding. A
 * missing child makes it throw with that child's resource name.
 */
package tv.vhx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import tv.vhx.R;

public final class ItemContentViewBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout placeholder;

  @NonNull
  public final RecyclerView recyclerView;

  private ItemContentViewBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout placeholder, @NonNull RecyclerView recyclerView) {
    this.rootView = rootView;
    this.placeholder = placeholder;
    this.recyclerView = recyclerView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemContentViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemContentViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The new root takes its layout params from parent without being attached; attachToParent true
    // then adds it and needs a non-null parent.
    View root = inflater.inflate(R.layout.item_content_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemContentViewBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.placeholder;
      FrameLayout placeholder = ViewBindings.findChildViewById(rootView, id);
      if (placeholder == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      // The FrameLayout cast runs only after both children are found, so a wrong root type shows
      // up as ClassCastException rather than the missing-view error.
      return new ItemContentViewBinding((FrameLayout) rootView, placeholder, recyclerView);
    }
    // id is the lookup that returned null: a tree with placeholder but no recyclerView reports the
    // recyclerView resource here.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

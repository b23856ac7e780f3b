/*
 * Binds R.layout.fragment_tv_library, whose FrameLayout root also serves as libraryContainer and
 * holds a FragmentContainerView and a loading overlay. bind looks up the container and the overlay
 * view by ID, wraps the overlay in its own LoadingOverlayBinding, and then builds this binding. A
 * missing ID raises a NullPointerException naming it.
 */
package tv.vhx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import tv.vhx.R;

public final class FragmentTvLibraryBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FragmentContainerView fragmentContainer;

  @NonNull
  public final FrameLayout libraryContainer;

  /**
   * A nested binding rather than a view; the overlay's own child views are reached through it.
   */
  @NonNull
  public final LoadingOverlayBinding loadingOverlay;

  private FragmentTvLibraryBinding(@NonNull FrameLayout rootView,
      @NonNull FragmentContainerView fragmentContainer, @NonNull FrameLayout libraryContainer,
      @NonNull LoadingOverlayBinding loadingOverlay) {
    this.rootView = rootView;
    this.fragmentContainer = fragmentContainer;
    this.libraryContainer = libraryContainer;
    this.loadingOverlay = loadingOverlay;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTvLibraryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTvLibraryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching so the call returns the inflated root. A true attachToParent then
    // needs a non-null parent, or addView throws NullPointerException.
    View root = inflater.inflate(R.layout.fragment_tv_library, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTvLibraryBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.fragmentContainer;
      FragmentContainerView fragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentContainer == null) {
        break missingId;
      }

      // The root is itself the library container, so there is no lookup and id is not updated. The
      // cast throws ClassCastException when the root is not a FrameLayout.
      FrameLayout libraryContainer = (FrameLayout) rootView;

      id = R.id.loadingOverlay;
      // Found as a plain View because it is typed through LoadingOverlayBinding.bind on the next
      // line rather than here.
      View loadingOverlay = ViewBindings.findChildViewById(rootView, id);
      if (loadingOverlay == null) {
        break missingId;
      }
      // Runs only after the null check above, so LoadingOverlayBinding.bind always receives the
      // found overlay view.
      LoadingOverlayBinding binding_loadingOverlay = LoadingOverlayBinding.bind(loadingOverlay);

      // rootView and libraryContainer receive the same reference.
      return new FragmentTvLibraryBinding((FrameLayout) rootView, fragmentContainer,
          libraryContainer, binding_loadingOverlay);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Gives typed access to the video detail layout: a tab strip, a pager, a loading frame and an info
 * container under a ConstraintLayout root. The inflate overloads create the tree and hand its root
 * to bind. bind checks the root type first, then looks up the four children in a fixed order and
 * stops at the first one that is absent. It returns a binding only when all four are found.
 */
package tv.vhx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.valrebex.android.floatingtablayout.FloatingTabLayout;

import tv.vhx.R;

public final class FragmentVideoDetailBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Holds the same object as rootView, so code that uses container and getRoot works on one view.
   */
  @NonNull
  public final ConstraintLayout container;

  @NonNull
  public final FloatingTabLayout tabLayout;

  @NonNull
  public final FrameLayout videoDetailLoading;

  @NonNull
  public final RelativeLayout videoInfoContainer;

  @NonNull
  public final ViewPager2 viewPager;

  private FragmentVideoDetailBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout container, @NonNull FloatingTabLayout tabLayout,
      @NonNull FrameLayout videoDetailLoading, @NonNull RelativeLayout videoInfoContainer,
      @NonNull ViewPager2 viewPager) {
    this.rootView = rootView;
    this.container = container;
    this.tabLayout = tabLayout;
    this.videoDetailLoading = videoDetailLoading;
    this.videoInfoContainer = videoInfoContainer;
    this.viewPager = viewPager;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentVideoDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentVideoDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent without attaching still gives the root layout params sized for
    // parent; the later addView is skipped when attachToParent is false, so parent may be null
    // only in that case.
    View root = inflater.inflate(R.layout.fragment_video_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentVideoDetailBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    missingId: {
      // The cast runs before any lookup, so a root that is not a ConstraintLayout throws
      // ClassCastException before any child is checked.
      ConstraintLayout container = (ConstraintLayout) rootView;

      id = R.id.tab_layout;
      FloatingTabLayout tabLayout = ViewBindings.findChildViewById(rootView, id);
      if (tabLayout == null) {
        break missingId;
      }

      id = R.id.video_detail_loading;
      FrameLayout videoDetailLoading = ViewBindings.findChildViewById(rootView, id);
      if (videoDetailLoading == null) {
        break missingId;
      }

      id = R.id.video_info_container;
      RelativeLayout videoInfoContainer = ViewBindings.findChildViewById(rootView, id);
      if (videoInfoContainer == null) {
        break missingId;
      }

      id = R.id.view_pager;
      ViewPager2 viewPager = ViewBindings.findChildViewById(rootView, id);
      if (viewPager == null) {
        break missingId;
      }

      // rootView and container are passed as the same instance, once as the root and once as the
      // named container field.
      return new FragmentVideoDetailBinding((ConstraintLayout) rootView, container, tabLayout,
          videoDetailLoading, videoInfoContainer, viewPager);
    }
    // id names the first lookup that failed: if tab_layout and video_detail_loading are found but
    // video_info_container is not, id is video_info_container and view_pager is never searched.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

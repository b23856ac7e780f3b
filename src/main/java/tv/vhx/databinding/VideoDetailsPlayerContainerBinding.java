/*
 * Wraps the video details player container layout, a ConstraintLayout that holds a player view,
 * close buttons for the expanded and collapsed states, a collapsed info block with title and
 * subtitle, a collapsed thumbnail and a guideline. The inflate overloads build the tree and pass
 * its root to bind, which resolves nine children by ID in a fixed order and treats the root itself
 * as videoPlayerContainer. A binding is returned only when all lookups succeed; otherwise bind
 * throws, naming the first missing ID. The rootView and videoPlayerContainer fields end up
 * pointing at the same object.
 */
package tv.vhx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import tv.vhx.R;
import tv.vhx.video.player.PlayerView;

public final class VideoDetailsPlayerContainerBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView collapsedCloseButton;

  @NonNull
  public final ConstraintLayout collapsedInfoContainer;

  @NonNull
  public final TextView collapsedSubtitle;

  @NonNull
  public final TextView collapsedTitle;

  @NonNull
  public final Guideline guidelineCollapsedContent;

  @NonNull
  public final PlayerView playerView;

  @NonNull
  public final TextView videoCloseButton;

  @NonNull
  public final FrameLayout videoCloseButtonContainer;

  /**
   * Same object as rootView, taken from the cast root rather than found by ID.
   */
  @NonNull
  public final ConstraintLayout videoPlayerContainer;

  @NonNull
  public final ImageView videoThumbnailCollapsed;

  private VideoDetailsPlayerContainerBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView collapsedCloseButton,
      @NonNull ConstraintLayout collapsedInfoContainer, @NonNull TextView collapsedSubtitle,
      @NonNull TextView collapsedTitle, @NonNull Guideline guidelineCollapsedContent,
      @NonNull PlayerView playerView, @NonNull TextView videoCloseButton,
      @NonNull FrameLayout videoCloseButtonContainer,
      @NonNull ConstraintLayout videoPlayerContainer,
      @NonNull ImageView videoThumbnailCollapsed) {
    this.rootView = rootView;
    this.collapsedCloseButton = collapsedCloseButton;
    this.collapsedInfoContainer = collapsedInfoContainer;
    this.collapsedSubtitle = collapsedSubtitle;
    this.collapsedTitle = collapsedTitle;
    this.guidelineCollapsedContent = guidelineCollapsedContent;
    this.playerView = playerView;
    this.videoCloseButton = videoCloseButton;
    this.videoCloseButtonContainer = videoCloseButtonContainer;
    this.videoPlayerContainer = videoPlayerContainer;
    this.videoThumbnailCollapsed = videoThumbnailCollapsed;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static VideoDetailsPlayerContainerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static VideoDetailsPlayerContainerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attaching keeps root as the ConstraintLayout that bind casts; a true flag
    // with a null parent throws on addView.
    View root = inflater.inflate(R.layout.video_details_player_container, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static VideoDetailsPlayerContainerBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The order of the lookups below decides which ID is reported when several are missing: with
    // both collapsed_title and player_view absent, the message names collapsed_title because it is
    // checked first.
    missingId: {
      id = R.id.collapsed_close_button;
      TextView collapsedCloseButton = ViewBindings.findChildViewById(rootView, id);
      if (collapsedCloseButton == null) {
        break missingId;
      }

      id = R.id.collapsed_info_container;
      ConstraintLayout collapsedInfoContainer = ViewBindings.findChildViewById(rootView, id);
      if (collapsedInfoContainer == null) {
        break missingId;
      }

      id = R.id.collapsed_subtitle;
      TextView collapsedSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (collapsedSubtitle == null) {
        break missingId;
      }

      id = R.id.collapsed_title;
      TextView collapsedTitle = ViewBindings.findChildViewById(rootView, id);
      if (collapsedTitle == null) {
        break missingId;
      }

      // A Guideline is a view in the hierarchy too, so a missing guideline fails bind just like a
      // missing widget.
      id = R.id.guideline_collapsed_content;
      Guideline guidelineCollapsedContent = ViewBindings.findChildViewById(rootView, id);
      if (guidelineCollapsedContent == null) {
        break missingId;
      }

      // The lookup's generic result is cast to PlayerView on assignment, so a different view class
      // under this ID surfaces as a ClassCastException rather than a missing-ID error.
      id = R.id.player_view;
      PlayerView playerView = ViewBindings.findChildViewById(rootView, id);
      if (playerView == null) {
        break missingId;
      }

      id = R.id.video_close_button;
      TextView videoCloseButton = ViewBindings.findChildViewById(rootView, id);
      if (videoCloseButton == null) {
        break missingId;
      }

      id = R.id.video_close_button_container;
      FrameLayout videoCloseButtonContainer = ViewBindings.findChildViewById(rootView, id);
      if (videoCloseButtonContainer == null) {
        break missingId;
      }

      // The root itself is the player container, so it is taken by casting instead of a child
      // search. This cast runs before the thumbnail lookup, so a root of another type throws
      // ClassCastException even when the thumbnail is also missing.
      ConstraintLayout videoPlayerContainer = (ConstraintLayout) rootView;

      id = R.id.video_thumbnail_collapsed;
      ImageView videoThumbnailCollapsed = ViewBindings.findChildViewById(rootView, id);
      if (videoThumbnailCollapsed == null) {
        break missingId;
      }

      // The root is passed twice, once as rootView and once as videoPlayerContainer.
      return new VideoDetailsPlayerContainerBinding((ConstraintLayout) rootView, collapsedCloseButton,
          collapsedInfoContainer, collapsedSubtitle, collapsedTitle, guidelineCollapsedContent,
          playerView, videoCloseButton, videoCloseButtonContainer, videoPlayerContainer,
          videoThumbnailCollapsed);
    }
    // Only the break paths reach this point, because the successful path has already returned.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

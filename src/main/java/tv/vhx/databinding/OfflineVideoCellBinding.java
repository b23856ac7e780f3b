/*
 * Gives typed access to the offline video cell: its root LinearLayout plus seven child views,
 * namely two images, four texts and one progress bar. bind looks up each child once by id and
 * keeps it in a final field, so later reads need no lookup and never see null. Instances come only
 * from the static inflate and bind methods, because the constructor is private. A layout that
 * lacks any of the seven ids makes bind throw rather than return a partial binding.
 */
package tv.vhx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import tv.vhx.R;

public final class OfflineVideoCellBinding implements ViewBinding {
  /**
   * The view that bind was given, cast to LinearLayout and returned by getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView offlineVideoCancel;

  @NonNull
  public final TextView offlineVideoCollection;

  @NonNull
  public final ProgressBar offlineVideoProgress;

  @NonNull
  public final ImageView offlineVideoStateIcon;

  @NonNull
  public final TextView offlineVideoStateText;

  @NonNull
  public final ImageView offlineVideoThumb;

  @NonNull
  public final TextView offlineVideoTitle;

  private OfflineVideoCellBinding(@NonNull LinearLayout rootView, @NonNull TextView offlineVideoCancel, @NonNull TextView offlineVideoCollection, @NonNull ProgressBar offlineVideoProgress, @NonNull ImageView offlineVideoStateIcon, @NonNull TextView offlineVideoStateText, @NonNull ImageView offlineVideoThumb, @NonNull TextView offlineVideoTitle) {
    this.rootView = rootView;
    this.offlineVideoCancel = offlineVideoCancel;
    this.offlineVideoCollection = offlineVideoCollection;
    this.offlineVideoProgress = offlineVideoProgress;
    this.offlineVideoStateIcon = offlineVideoStateIcon;
    this.offlineVideoStateText = offlineVideoStateText;
    this.offlineVideoThumb = offlineVideoThumb;
    this.offlineVideoTitle = offlineVideoTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OfflineVideoCellBinding inflate(@NonNull LayoutInflater inflater) {
    // Passing no parent means the root's layout_ attributes are not turned into LayoutParams until
    // the view is added somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OfflineVideoCellBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the returned view is the cell's root. Attaching here would
    // return the parent instead, which bind cannot use.
    View root = inflater.inflate(R.layout.offline_video_cell, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OfflineVideoCellBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in field order and stop at the first missing view. For example, if
    // offline_video_progress is absent, id still holds R.id.offline_video_progress when the break
    // jumps out. The two ids before it were found, and the four after it are never searched.
    missingId: {
      id = R.id.offline_video_cancel;
      TextView offlineVideoCancel = ViewBindings.findChildViewById(rootView, id);
      if (offlineVideoCancel == null) {
        break missingId;
      }

      id = R.id.offline_video_collection;
      TextView offlineVideoCollection = ViewBindings.findChildViewById(rootView, id);
      if (offlineVideoCollection == null) {
        break missingId;
      }

      id = R.id.offline_video_progress;
      ProgressBar offlineVideoProgress = ViewBindings.findChildViewById(rootView, id);
      if (offlineVideoProgress == null) {
        break missingId;
      }

      id = R.id.offline_video_state_icon;
      ImageView offlineVideoStateIcon = ViewBindings.findChildViewById(rootView, id);
      if (offlineVideoStateIcon == null) {
        break missingId;
      }

      id = R.id.offline_video_state_text;
      TextView offlineVideoStateText = ViewBindings.findChildViewById(rootView, id);
      if (offlineVideoStateText == null) {
        break missingId;
      }

      id = R.id.offline_video_thumb;
      ImageView offlineVideoThumb = ViewBindings.findChildViewById(rootView, id);
      if (offlineVideoThumb == null) {
        break missingId;
      }

      id = R.id.offline_video_title;
      TextView offlineVideoTitle = ViewBindings.findChildViewById(rootView, id);
      if (offlineVideoTitle == null) {
        break missingId;
      }

      // The cast throws ClassCastException when the root is not a LinearLayout.
      return new OfflineVideoCellBinding((LinearLayout) rootView, offlineVideoCancel, offlineVideoCollection, offlineVideoProgress, offlineVideoStateIcon, offlineVideoStateText, offlineVideoThumb, offlineVideoTitle);
    }
    // Reached only through a break, and the message carries the resource's full name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Wraps the up-next header layout: a LinearLayout root with an image view used as an action and a
 * playlist title text view. inflate creates the view tree and hands its root to bind, which
 * fetches both children by ID and wraps them, throwing if either is missing. getRoot returns the
 * same LinearLayout that bind received.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import tv.vhx.R;

public final class UpNextHeaderViewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView playlistItemsAction;

  @NonNull
  public final TextView playlistTitleText;

  private UpNextHeaderViewBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView playlistItemsAction, @NonNull TextView playlistTitleText) {
    this.rootView = rootView;
    this.playlistItemsAction = playlistItemsAction;
    this.playlistTitleText = playlistTitleText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static UpNextHeaderViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static UpNextHeaderViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attaching keeps root as the header's own LinearLayout, which bind needs
    // for its cast; a true flag with a null parent fails on addView.
    View root = inflater.inflate(R.layout.up_next_header_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static UpNextHeaderViewBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // The action image is checked first, so it is the one reported when both IDs are absent.
      id = R.id.playlist_items_action;
      ImageView playlistItemsAction = ViewBindings.findChildViewById(rootView, id);
      if (playlistItemsAction == null) {
        break missingId;
      }

      id = R.id.playlist_title_text;
      TextView playlistTitleText = ViewBindings.findChildViewById(rootView, id);
      if (playlistTitleText == null) {
        break missingId;
      }

      return new UpNextHeaderViewBinding((LinearLayout) rootView, playlistItemsAction,
          playlistTitleText);
    }
    // The ID used here is the one stored just before the failed lookup.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the seasons_cell layout: a RelativeLayout root with an icon, a line view and a title text.
 * The inflate overloads create the tree and delegate to bind. bind checks the three children in
 * turn and records each id before searching, so a failure reports the first missing one. A
 * successful bind hands the root and all three children to the private constructor, which only
 * stores them.
 */
package tv.vhx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import tv.vhx.R;

public final class SeasonsCellBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView seasonsIcon;

  @NonNull
  public final View seasonsLine;

  @NonNull
  public final TextView seasonsTitle;

  private SeasonsCellBinding(@NonNull RelativeLayout rootView, @NonNull ImageView seasonsIcon,
      @NonNull View seasonsLine, @NonNull TextView seasonsTitle) {
    this.rootView = rootView;
    this.seasonsIcon = seasonsIcon;
    this.seasonsLine = seasonsLine;
    this.seasonsTitle = seasonsTitle;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SeasonsCellBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means no container layout params for the root and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SeasonsCellBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout params. The flag passed to the inflater is always false,
    // and attaching is done below.
    View root = inflater.inflate(R.layout.seasons_cell, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SeasonsCellBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the error can name the missing view.
    int id;
    missingId: {
      // Lookups go icon, line, title. Later ones are skipped once one fails.
      id = R.id.seasons_icon;
      ImageView seasonsIcon = ViewBindings.findChildViewById(rootView, id);
      if (seasonsIcon == null) {
        break missingId;
      }

      // Example: with seasons_icon present and seasons_line absent, id is R.id.seasons_line when
      // the break runs. The error names seasons_line, and seasons_title is never searched.
      id = R.id.seasons_line;
      View seasonsLine = ViewBindings.findChildViewById(rootView, id);
      if (seasonsLine == null) {
        break missingId;
      }

      id = R.id.seasons_title;
      TextView seasonsTitle = ViewBindings.findChildViewById(rootView, id);
      if (seasonsTitle == null) {
        break missingId;
      }

      // Every child is non-null at this point. The root must be a RelativeLayout or the cast
      // throws.
      return new SeasonsCellBinding((RelativeLayout) rootView, seasonsIcon, seasonsLine,
          seasonsTitle);
    }
    // id holds the failed lookup and is mapped to its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

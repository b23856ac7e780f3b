/*
 * Binds two text views, a tags title and its metadata text, that are inflated straight into a
 * caller's ViewGroup. There is no standalone inflate: the layout is added to the parent, and bind
 * then searches that parent, which also becomes the binding's root. bind finds each text view by
 * id in order and throws with the resource name of the first one missing.
 */
package tv.vhx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import tv.vhx.R;

public final class ItemTagsViewBinding implements ViewBinding {
  /**
   * Typed as View, not a layout class, because it may be whatever view was passed to bind,
   * including the parent from inflate.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final AppCompatTextView tagsMetadata;

  @NonNull
  public final AppCompatTextView tagsMetadataTitle;

  private ItemTagsViewBinding(@NonNull View rootView, @NonNull AppCompatTextView tagsMetadata,
      @NonNull AppCompatTextView tagsMetadataTitle) {
    this.rootView = rootView;
    this.tagsMetadata = tagsMetadata;
    this.tagsMetadataTitle = tagsMetadataTitle;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTagsViewBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // The two-argument inflate attaches to parent and bind then works on it, so a null parent is
    // rejected up front with a message naming the argument.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    inflater.inflate(R.layout.item_tags_view, parent);
    // Binding the parent makes getRoot return the caller's ViewGroup, and the lookups scan all of
    // its descendants, including views it held before this call.
    return bind(parent);
  }

  @NonNull
  public static ItemTagsViewBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.tags_metadata;
      AppCompatTextView tagsMetadata = ViewBindings.findChildViewById(rootView, id);
      if (tagsMetadata == null) {
        break missingId;
      }

      id = R.id.tags_metadata_title;
      AppCompatTextView tagsMetadataTitle = ViewBindings.findChildViewById(rootView, id);
      if (tagsMetadataTitle == null) {
        break missingId;
      }

      // rootView is stored without a cast, so bind accepts any view whose descendants include both
      // ids.
      return new ItemTagsViewBinding(rootView, tagsMetadata, tagsMetadataTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

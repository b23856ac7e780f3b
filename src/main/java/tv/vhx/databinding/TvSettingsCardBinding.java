/*
 * Wraps the settings card layout, whose ConstraintLayout root holds a title and a preference value
 * text view, and exposes both text views as typed fields. Both inflate overloads funnel into bind,
 * which searches the root's descendants for each ID in order. It either returns a binding with
 * every field set or throws, naming the first ID it could not find.
 */
package tv.vhx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import tv.vhx.R;

public final class TvSettingsCardBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatTextView settingsCardPreferenceValue;

  @NonNull
  public final AppCompatTextView settingsCardTitle;

  private TvSettingsCardBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatTextView settingsCardPreferenceValue,
      @NonNull AppCompatTextView settingsCardTitle) {
    this.rootView = rootView;
    this.settingsCardPreferenceValue = settingsCardPreferenceValue;
    this.settingsCardTitle = settingsCardTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TvSettingsCardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TvSettingsCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is left to addView so that bind receives the inflated card root rather than the
    // parent; a true flag with a null parent fails on addView.
    View root = inflater.inflate(R.layout.tv_settings_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TvSettingsCardBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The preference value is looked up before the title, so if both are absent the exception
    // names settingsCardPreferenceValue.
    missingId: {
      id = R.id.settingsCardPreferenceValue;
      AppCompatTextView settingsCardPreferenceValue = ViewBindings.findChildViewById(rootView, id);
      if (settingsCardPreferenceValue == null) {
        break missingId;
      }

      id = R.id.settingsCardTitle;
      AppCompatTextView settingsCardTitle = ViewBindings.findChildViewById(rootView, id);
      if (settingsCardTitle == null) {
        break missingId;
      }

      // A root that is not a ConstraintLayout throws ClassCastException here, after both lookups
      // have succeeded.
      return new TvSettingsCardBinding((ConstraintLayout) rootView, settingsCardPreferenceValue,
          settingsCardTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

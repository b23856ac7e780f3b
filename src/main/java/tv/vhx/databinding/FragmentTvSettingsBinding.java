/*
 * Wraps the settings screen layout in typed fields so callers can reach its views without repeated
 * lookups. Both inflate overloads build the view tree from the layout resource and pass its root
 * to bind. bind resolves each required child once and either returns a filled binding or throws.
 * bind can also be called on a view inflated elsewhere. The fields are final, so a binding always
 * mirrors the one tree it was built from.
 */
package tv.vhx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import tv.vhx.R;

public final class FragmentTvSettingsBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView appVersion;

  @NonNull
  public final RelativeLayout container;

  @NonNull
  public final FragmentContainerView settingsRowFragment;

  private FragmentTvSettingsBinding(@NonNull RelativeLayout rootView, @NonNull TextView appVersion,
      @NonNull RelativeLayout container, @NonNull FragmentContainerView settingsRowFragment) {
    this.rootView = rootView;
    this.appVersion = appVersion;
    this.container = container;
    this.settingsRowFragment = settingsRowFragment;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTvSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTvSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false and adding the view afterwards lets parent, when given, supply layout params
    // for the new root while this method controls attaching; attachToParent true therefore needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.fragment_tv_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTvSettingsBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.app_version;
      TextView appVersion = ViewBindings.findChildViewById(rootView, id);
      if (appVersion == null) {
        break missingId;
      }

      // The root itself is the container, so no lookup is done here, and a root of another type
      // fails with ClassCastException instead of the missing-view error.
      RelativeLayout container = (RelativeLayout) rootView;

      id = R.id.settingsRowFragment;
      FragmentContainerView settingsRowFragment = ViewBindings.findChildViewById(rootView, id);
      if (settingsRowFragment == null) {
        break missingId;
      }

      return new FragmentTvSettingsBinding((RelativeLayout) rootView, appVersion, container,
          settingsRowFragment);
    }
    // Reached only through a break, so id holds the lookup that came back null; with app_version
    // present but settingsRowFragment absent, the message names the settingsRowFragment resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

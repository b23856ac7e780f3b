/*
 * Binds the views of R.layout.fragment_profile. inflate builds the tree and passes its root to
 * bind. bind resolves seven child views by ID, reuses the root itself as profileContainer, and
 * constructs the binding only when every lookup succeeds. A missing child ends in a
 * NullPointerException naming its ID. The root must be a RelativeLayout, and getRoot returns it
 * typed as one.
 */
package tv.vhx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import tv.vhx.R;
import tv.vhx.util.ui.QABannerView;

public final class FragmentProfileBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView appVersion;

  /**
   * Holds the same object as the root, so this field and getRoot return the same view.
   */
  @NonNull
  public final RelativeLayout profileContainer;

  @NonNull
  public final QABannerView profileQaBanner;

  @NonNull
  public final ImageView profileSubscribeBackground;

  @NonNull
  public final RelativeLayout profileSubscribeContainer;

  @NonNull
  public final FrameLayout profileSubscribeStepContainer;

  @NonNull
  public final FrameLayout settingsContainer;

  @NonNull
  public final TextView tvVersion;

  /**
   * Private, so instances come only from bind, after each looked-up view has passed its null
   * check.
   */
  private FragmentProfileBinding(@NonNull RelativeLayout rootView, @NonNull TextView appVersion,
      @NonNull RelativeLayout profileContainer, @NonNull QABannerView profileQaBanner,
      @NonNull ImageView profileSubscribeBackground,
      @NonNull RelativeLayout profileSubscribeContainer,
      @NonNull FrameLayout profileSubscribeStepContainer, @NonNull FrameLayout settingsContainer,
      @NonNull TextView tvVersion) {
    this.rootView = rootView;
    this.appVersion = appVersion;
    this.profileContainer = profileContainer;
    this.profileQaBanner = profileQaBanner;
    this.profileSubscribeBackground = profileSubscribeBackground;
    this.profileSubscribeContainer = profileSubscribeContainer;
    this.profileSubscribeStepContainer = profileSubscribeStepContainer;
    this.settingsContainer = settingsContainer;
    this.tvVersion = tvVersion;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentProfileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false makes the call return the inflated root instead of parent.
    // Adding it below therefore requires a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_profile, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentProfileBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup, so a break leaves it at the ID that failed. Example: if
    // app_version is found but profile_qa_banner is not, the message names profile_qa_banner and
    // the later IDs are never searched.
    missingId: {
      id = R.id.app_version;
      TextView appVersion = ViewBindings.findChildViewById(rootView, id);
      if (appVersion == null) {
        break missingId;
      }

      // The root doubles as the profile container, so there is no lookup and id is not updated. A
      // root that is not a RelativeLayout throws ClassCastException here, after only app_version
      // has been searched.
      RelativeLayout profileContainer = (RelativeLayout) rootView;

      id = R.id.profile_qa_banner;
      // The assignment casts the found view to QABannerView, so a view of another class under this
      // ID fails with ClassCastException rather than at the null check.
      QABannerView profileQaBanner = ViewBindings.findChildViewById(rootView, id);
      if (profileQaBanner == null) {
        break missingId;
      }

      id = R.id.profile_subscribe_background;
      ImageView profileSubscribeBackground = ViewBindings.findChildViewById(rootView, id);
      if (profileSubscribeBackground == null) {
        break missingId;
      }

      id = R.id.profile_subscribe_container;
      RelativeLayout profileSubscribeContainer = ViewBindings.findChildViewById(rootView, id);
      if (profileSubscribeContainer == null) {
        break missingId;
      }

      id = R.id.profile_subscribe_step_container;
      FrameLayout profileSubscribeStepContainer = ViewBindings.findChildViewById(rootView, id);
      if (profileSubscribeStepContainer == null) {
        break missingId;
      }

      id = R.id.settings_container;
      FrameLayout settingsContainer = ViewBindings.findChildViewById(rootView, id);
      if (settingsContainer == null) {
        break missingId;
      }

      id = R.id.tv_version;
      TextView tvVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvVersion == null) {
        break missingId;
      }

      // rootView and profileContainer receive the same reference.
      return new FragmentProfileBinding((RelativeLayout) rootView, appVersion, profileContainer,
          profileQaBanner, profileSubscribeBackground, profileSubscribeContainer,
          profileSubscribeStepContainer, settingsContainer, tvVersion);
    }
    // The ID left by the last lookup is turned into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

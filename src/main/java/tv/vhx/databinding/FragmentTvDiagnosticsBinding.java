/*
 * Binds R.layout.fragment_tv_diagnostics: a ConstraintLayout root with one Guideline and sixteen
 * TextViews. inflate builds the tree and passes the root to bind. bind resolves all seventeen
 * children in a fixed order and builds the binding only once every one is found. The first absent
 * ID stops the search and is reported in a NullPointerException. getRoot returns the root typed as
 * ConstraintLayout.
 */
package tv.vhx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import tv.vhx.R;

/**
 * Nothing in this class writes text or values into the views. It only carries the references bind
 * found, and every field is final.
 */
public final class FragmentTvDiagnosticsBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Guideline is a ConstraintLayout helper that other children can be positioned against. It is
   * looked up like the TextViews, so it must also be present for bind to succeed.
   */
  @NonNull
  public final Guideline guideline;

  @NonNull
  public final TextView tvAppVersion;

  @NonNull
  public final TextView tvCodecs;

  @NonNull
  public final TextView tvDeviceId;

  @NonNull
  public final TextView tvEmail;

  @NonNull
  public final TextView tvEmailLabel;

  @NonNull
  public final TextView tvHdcpCapable;

  @NonNull
  public final TextView tvMaxFps;

  @NonNull
  public final TextView tvMaxHeight;

  @NonNull
  public final TextView tvMaxWidth;

  @NonNull
  public final TextView tvModel;

  @NonNull
  public final TextView tvMsg;

  @NonNull
  public final TextView tvNetworkSpeed;

  @NonNull
  public final TextView tvOsVersion;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final TextView tvUserId;

  @NonNull
  public final TextView tvUserIdLabel;

  /**
   * Takes the root plus seventeen children. It is reached only through bind, which has already
   * rejected any null argument.
   */
  private FragmentTvDiagnosticsBinding(@NonNull ConstraintLayout rootView,
      @NonNull Guideline guideline, @NonNull TextView tvAppVersion, @NonNull TextView tvCodecs,
      @NonNull TextView tvDeviceId, @NonNull TextView tvEmail, @NonNull TextView tvEmailLabel,
      @NonNull TextView tvHdcpCapable, @NonNull TextView tvMaxFps, @NonNull TextView tvMaxHeight,
      @NonNull TextView tvMaxWidth, @NonNull TextView tvModel, @NonNull TextView tvMsg,
      @NonNull TextView tvNetworkSpeed, @NonNull TextView tvOsVersion, @NonNull TextView tvTitle,
      @NonNull TextView tvUserId, @NonNull TextView tvUserIdLabel) {
    this.rootView = rootView;
    this.guideline = guideline;
    this.tvAppVersion = tvAppVersion;
    this.tvCodecs = tvCodecs;
    this.tvDeviceId = tvDeviceId;
    this.tvEmail = tvEmail;
    this.tvEmailLabel = tvEmailLabel;
    this.tvHdcpCapable = tvHdcpCapable;
    this.tvMaxFps = tvMaxFps;
    this.tvMaxHeight = tvMaxHeight;
    this.tvMaxWidth = tvMaxWidth;
    this.tvModel = tvModel;
    this.tvMsg = tvMsg;
    this.tvNetworkSpeed = tvNetworkSpeed;
    this.tvOsVersion = tvOsVersion;
    this.tvTitle = tvTitle;
    this.tvUserId = tvUserId;
    this.tvUserIdLabel = tvUserIdLabel;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTvDiagnosticsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTvDiagnosticsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false makes LayoutInflater return the inflated root instead of
    // parent, while a non-null parent still supplies its layout parameters.
    View root = inflater.inflate(R.layout.fragment_tv_diagnostics, parent, false);
    // Attachment is done by hand, so a true attachToParent with a null parent throws
    // NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTvDiagnosticsBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in the listed order and stop at the first null. Example: if tv_email is absent,
    // the four views before it were found, tv_email_label onward are never searched, and id stays
    // R.id.tv_email for the message.
    missingId: {
      id = R.id.guideline;
      // findChildViewById returns null when no view under rootView has this ID. The assignment
      // casts the result, so a view of the wrong class under this ID throws ClassCastException
      // instead.
      Guideline guideline = ViewBindings.findChildViewById(rootView, id);
      if (guideline == null) {
        break missingId;
      }

      id = R.id.tv_app_version;
      TextView tvAppVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvAppVersion == null) {
        break missingId;
      }

      id = R.id.tv_codecs;
      TextView tvCodecs = ViewBindings.findChildViewById(rootView, id);
      if (tvCodecs == null) {
        break missingId;
      }

      id = R.id.tv_device_id;
      TextView tvDeviceId = ViewBindings.findChildViewById(rootView, id);
      if (tvDeviceId == null) {
        break missingId;
      }

      id = R.id.tv_email;
      TextView tvEmail = ViewBindings.findChildViewById(rootView, id);
      if (tvEmail == null) {
        break missingId;
      }

      id = R.id.tv_email_label;
      TextView tvEmailLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvEmailLabel == null) {
        break missingId;
      }

      id = R.id.tv_hdcp_capable;
      TextView tvHdcpCapable = ViewBindings.findChildViewById(rootView, id);
      if (tvHdcpCapable == null) {
        break missingId;
      }

      id = R.id.tv_max_fps;
      TextView tvMaxFps = ViewBindings.findChildViewById(rootView, id);
      if (tvMaxFps == null) {
        break missingId;
      }

      id = R.id.tv_max_height;
      TextView tvMaxHeight = ViewBindings.findChildViewById(rootView, id);
      if (tvMaxHeight == null) {
        break missingId;
      }

      id = R.id.tv_max_width;
      TextView tvMaxWidth = ViewBindings.findChildViewById(rootView, id);
      if (tvMaxWidth == null) {
        break missingId;
      }

      id = R.id.tv_model;
      TextView tvModel = ViewBindings.findChildViewById(rootView, id);
      if (tvModel == null) {
        break missingId;
      }

      id = R.id.tv_msg;
      TextView tvMsg = ViewBindings.findChildViewById(rootView, id);
      if (tvMsg == null) {
        break missingId;
      }

      id = R.id.tv_network_speed;
      TextView tvNetworkSpeed = ViewBindings.findChildViewById(rootView, id);
      if (tvNetworkSpeed == null) {
        break missingId;
      }

      id = R.id.tv_os_version;
      TextView tvOsVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvOsVersion == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.tv_user_id;
      TextView tvUserId = ViewBindings.findChildViewById(rootView, id);
      if (tvUserId == null) {
        break missingId;
      }

      id = R.id.tv_user_id_label;
      TextView tvUserIdLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvUserIdLabel == null) {
        break missingId;
      }

      // Arguments must follow the constructor's parameter order exactly. Sixteen of them share the
      // type TextView, so swapping two would still compile but bind fields to the wrong views. The
      // cast throws ClassCastException if the root is not a ConstraintLayout.
      return new FragmentTvDiagnosticsBinding((ConstraintLayout) rootView, guideline, tvAppVersion,
          tvCodecs, tvDeviceId, tvEmail, tvEmailLabel, tvHdcpCapable, tvMaxFps, tvMaxHeight,
          tvMaxWidth, tvModel, tvMsg, tvNetworkSpeed, tvOsVersion, tvTitle, tvUserId,
          tvUserIdLabel);
    }
    // The ID left in id by the failed lookup becomes its resource name in the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the fragment_contact_support form layout, rooted at a ConstraintLayout. It exposes the
 * name, email, issue and details inputs, the send button, the toolbar and a loading overlay with a
 * progress bar. inflate creates the view tree and passes its root to bind. bind looks up fourteen
 * children by id in declaration order and stops at the first absent one, throwing
 * NullPointerException with that id's resource name. No field aliases the root, so every public
 * field comes from a lookup.
 */
package tv.vhx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import tv.vhx.R;

public final class FragmentContactSupportBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppBarLayout appBarLayout;

  @NonNull
  public final EditText detailsField;

  @NonNull
  public final TextView detailsLabel;

  /**
   * The name, email and issue inputs are each bound as two separate lookups, the editable field
   * and its TextInputLayout, and either one can be the view whose absence stops binding.
   */
  @NonNull
  public final TextInputEditText emailField;

  @NonNull
  public final TextInputLayout emailLayout;

  /**
   * Typed as plain View, so any widget class under this id satisfies the lookup.
   */
  @NonNull
  public final View issueClickArea;

  @NonNull
  public final TextInputEditText issueField;

  @NonNull
  public final TextInputLayout issueLayout;

  @NonNull
  public final FrameLayout loadingView;

  @NonNull
  public final TextInputEditText nameField;

  @NonNull
  public final TextInputLayout nameLayout;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView sendButton;

  @NonNull
  public final Toolbar toolbar;

  private FragmentContactSupportBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppBarLayout appBarLayout, @NonNull EditText detailsField,
      @NonNull TextView detailsLabel, @NonNull TextInputEditText emailField,
      @NonNull TextInputLayout emailLayout, @NonNull View issueClickArea,
      @NonNull TextInputEditText issueField, @NonNull TextInputLayout issueLayout,
      @NonNull FrameLayout loadingView, @NonNull TextInputEditText nameField,
      @NonNull TextInputLayout nameLayout, @NonNull ProgressBar progressBar,
      @NonNull TextView sendButton, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.appBarLayout = appBarLayout;
    this.detailsField = detailsField;
    this.detailsLabel = detailsLabel;
    this.emailField = emailField;
    this.emailLayout = emailLayout;
    this.issueClickArea = issueClickArea;
    this.issueField = issueField;
    this.issueLayout = issueLayout;
    this.loadingView = loadingView;
    this.nameField = nameField;
    this.nameLayout = nameLayout;
    this.progressBar = progressBar;
    this.sendButton = sendButton;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentContactSupportBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentContactSupportBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached so the parent only shapes layout parameters; addView then attaches, which
    // requires a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_contact_support, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentContactSupportBinding bind(@NonNull View rootView) {
    // Holds the id of the lookup in progress; after a break it names the failing view. For
    // example, if emailLayout is missing, the four earlier lookups have already passed and the
    // message reports emailLayout.
    int id;
    missingId: {
      id = R.id.app_bar_layout;
      AppBarLayout appBarLayout = ViewBindings.findChildViewById(rootView, id);
      if (appBarLayout == null) {
        break missingId;
      }
      id = R.id.detailsField;
      // findChildViewById is generic, so a view of the wrong class under this id fails as a
      // ClassCastException at this assignment, not through the missing-view path.
      EditText detailsField = ViewBindings.findChildViewById(rootView, id);
      if (detailsField == null) {
        break missingId;
      }
      id = R.id.detailsLabel;
      TextView detailsLabel = ViewBindings.findChildViewById(rootView, id);
      if (detailsLabel == null) {
        break missingId;
      }
      id = R.id.emailField;
      TextInputEditText emailField = ViewBindings.findChildViewById(rootView, id);
      if (emailField == null) {
        break missingId;
      }
      id = R.id.emailLayout;
      TextInputLayout emailLayout = ViewBindings.findChildViewById(rootView, id);
      if (emailLayout == null) {
        break missingId;
      }
      id = R.id.issueClickArea;
      View issueClickArea = ViewBindings.findChildViewById(rootView, id);
      if (issueClickArea == null) {
        break missingId;
      }
      id = R.id.issueField;
      TextInputEditText issueField = ViewBindings.findChildViewById(rootView, id);
      if (issueField == null) {
        break missingId;
      }
      id = R.id.issueLayout;
      TextInputLayout issueLayout = ViewBindings.findChildViewById(rootView, id);
      if (issueLayout == null) {
        break missingId;
      }
      id = R.id.loadingView;
      FrameLayout loadingView = ViewBindings.findChildViewById(rootView, id);
      if (loadingView == null) {
        break missingId;
      }
      id = R.id.nameField;
      TextInputEditText nameField = ViewBindings.findChildViewById(rootView, id);
      if (nameField == null) {
        break missingId;
      }
      id = R.id.nameLayout;
      TextInputLayout nameLayout = ViewBindings.findChildViewById(rootView, id);
      if (nameLayout == null) {
        break missingId;
      }
      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }
      id = R.id.sendButton;
      TextView sendButton = ViewBindings.findChildViewById(rootView, id);
      if (sendButton == null) {
        break missingId;
      }
      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }
      // Reached only after all fourteen lookups returned non-null; the root is cast to
      // ConstraintLayout only here, so a root of another class throws ClassCastException after
      // every lookup has run.
      return new FragmentContactSupportBinding((ConstraintLayout) rootView, appBarLayout,
          detailsField, detailsLabel, emailField, emailLayout, issueClickArea, issueField,
          issueLayout, loadingView, nameField, nameLayout, progressBar, sendButton, toolbar);
    }
    // Converts the failing numeric id into its resource name so the exception identifies which
    // view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

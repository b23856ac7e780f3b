/*
 * Binds the views of R.layout.fragment_parental_gate to typed fields. inflate builds the view tree
 * and hands its root to bind. bind looks up each of the ten required children by ID and passes
 * them, with the root, to the private constructor only when every lookup succeeds. Callers
 * therefore get either an instance whose public fields are all non-null, or a NullPointerException
 * naming the first ID not found. The root is a ConstraintLayout and is reached through getRoot.
 */
package tv.vhx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import tv.vhx.R;

/**
 * Instances only carry the references found by bind and never search the tree again. Because every
 * field is final, each keeps pointing at the same view for the life of the binding.
 */
public final class FragmentParentalGateBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, which narrows the ViewBinding return type to
   * ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatTextView option01Button;

  @NonNull
  public final AppCompatTextView option02Button;

  @NonNull
  public final AppCompatTextView option03Button;

  @NonNull
  public final AppCompatTextView option04Button;

  @NonNull
  public final TextView questionTextView;

  @NonNull
  public final TextView titleTextView;

  @NonNull
  public final TextView tryAgainTextView;

  @NonNull
  public final TextView tv01;

  @NonNull
  public final ConstraintLayout wrongAnswerContainer;

  @NonNull
  public final TextView wrongAnswerTextView;

  /**
   * Private, so instances come only from bind, which has already rejected a null for each
   * argument.
   */
  private FragmentParentalGateBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatTextView option01Button, @NonNull AppCompatTextView option02Button,
      @NonNull AppCompatTextView option03Button, @NonNull AppCompatTextView option04Button,
      @NonNull TextView questionTextView, @NonNull TextView titleTextView,
      @NonNull TextView tryAgainTextView, @NonNull TextView tv01,
      @NonNull ConstraintLayout wrongAnswerContainer, @NonNull TextView wrongAnswerTextView) {
    this.rootView = rootView;
    this.option01Button = option01Button;
    this.option02Button = option02Button;
    this.option03Button = option03Button;
    this.option04Button = option04Button;
    this.questionTextView = questionTextView;
    this.titleTextView = titleTextView;
    this.tryAgainTextView = tryAgainTextView;
    this.tv01 = tv01;
    this.wrongAnswerContainer = wrongAnswerContainer;
    this.wrongAnswerTextView = wrongAnswerTextView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentParentalGateBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentParentalGateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is passed as false so that LayoutInflater returns the inflated root itself
    // rather than parent. A non-null parent still supplies the layout parameters for the root.
    View root = inflater.inflate(R.layout.fragment_parental_gate, parent, false);
    // Attaching is done by hand here, so parent must be non-null whenever attachToParent is true;
    // otherwise addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentParentalGateBinding bind(@NonNull View rootView) {
    int id;
    // Any failed lookup breaks straight out of this labeled block to the exception below, skipping
    // construction. id is reassigned before each lookup, so after a break it holds the ID that
    // failed. Example: if option_01_button and option_02_button are found but option_03_button is
    // not, id is left at R.id.option_03_button and the later lookups never run.
    missingId: {
      id = R.id.option_01_button;
      // findChildViewById returns null when no view under rootView has this ID. The assignment
      // casts the result, so a view of another class under this ID fails with ClassCastException
      // instead of reaching the null check.
      AppCompatTextView option01Button = ViewBindings.findChildViewById(rootView, id);
      if (option01Button == null) {
        break missingId;
      }

      id = R.id.option_02_button;
      AppCompatTextView option02Button = ViewBindings.findChildViewById(rootView, id);
      if (option02Button == null) {
        break missingId;
      }

      id = R.id.option_03_button;
      AppCompatTextView option03Button = ViewBindings.findChildViewById(rootView, id);
      if (option03Button == null) {
        break missingId;
      }

      id = R.id.option_04_button;
      AppCompatTextView option04Button = ViewBindings.findChildViewById(rootView, id);
      if (option04Button == null) {
        break missingId;
      }

      id = R.id.question_text_view;
      TextView questionTextView = ViewBindings.findChildViewById(rootView, id);
      if (questionTextView == null) {
        break missingId;
      }

      id = R.id.title_text_view;
      TextView titleTextView = ViewBindings.findChildViewById(rootView, id);
      if (titleTextView == null) {
        break missingId;
      }

      id = R.id.try_again_text_view;
      TextView tryAgainTextView = ViewBindings.findChildViewById(rootView, id);
      if (tryAgainTextView == null) {
        break missingId;
      }

      id = R.id.tv01;
      TextView tv01 = ViewBindings.findChildViewById(rootView, id);
      if (tv01 == null) {
        break missingId;
      }

      id = R.id.wrong_answer_container;
      ConstraintLayout wrongAnswerContainer = ViewBindings.findChildViewById(rootView, id);
      if (wrongAnswerContainer == null) {
        break missingId;
      }

      id = R.id.wrong_answer_text_view;
      TextView wrongAnswerTextView = ViewBindings.findChildViewById(rootView, id);
      if (wrongAnswerTextView == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a ConstraintLayout. Calling bind with any other view
      // class throws ClassCastException here, after all ten lookups have succeeded.
      return new FragmentParentalGateBinding((ConstraintLayout) rootView, option01Button,
          option02Button, option03Button, option04Button, questionTextView, titleTextView,
          tryAgainTextView, tv01, wrongAnswerContainer, wrongAnswerTextView);
    }
    // getResourceName turns the numeric ID into its package:type/entry name so the message is
    // readable. It throws Resources.NotFoundException if these resources do not know the ID.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

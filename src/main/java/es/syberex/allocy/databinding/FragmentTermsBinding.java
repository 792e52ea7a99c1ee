/*
 * Binds R.layout.fragment_terms, whose root is a ConstraintLayout, to typed references for a
 * ConstraintLayout, a Button, a CheckBox and a TextView found by id. inflate creates the tree and
 * hands its root to bind. bind looks the four ids up in order and either returns a complete
 * binding or throws naming the first missing one.
 */
package es.syberex.allocy.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import es.syberex.allocy.R;

public final class FragmentTermsBinding implements ViewBinding {
  /**
   * Returned by getRoot; bind fills it by casting the given view to ConstraintLayout, which throws
   * ClassCastException if the root is of another type.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout linearLayout4;

  @NonNull
  public final Button termsButtonOk;

  @NonNull
  public final CheckBox termsCheckBox;

  @NonNull
  public final TextView termsLink;

  private FragmentTermsBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout linearLayout4, @NonNull Button termsButtonOk,
      @NonNull CheckBox termsCheckBox, @NonNull TextView termsLink) {
    this.rootView = rootView;
    this.linearLayout4 = linearLayout4;
    this.termsButtonOk = termsButtonOk;
    this.termsCheckBox = termsCheckBox;
    this.termsLink = termsLink;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTermsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTermsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here, so the addView below is the only place the root joins a parent.
    View root = inflater.inflate(R.layout.fragment_terms, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTermsBinding bind(@NonNull View rootView) {
    // Each missing view breaks out to the exception below naming its id.
    int id;
    missingId: {
      // findViewById also checks rootView itself, so this lookup succeeds if the root carries the
      // id; lookups stop at the first null.
      id = R.id.linearLayout4;
      ConstraintLayout linearLayout4 = rootView.findViewById(id);
      if (linearLayout4 == null) {
        break missingId;
      }

      id = R.id.termsButtonOk;
      Button termsButtonOk = rootView.findViewById(id);
      if (termsButtonOk == null) {
        break missingId;
      }

      id = R.id.termsCheckBox;
      CheckBox termsCheckBox = rootView.findViewById(id);
      if (termsCheckBox == null) {
        break missingId;
      }

      id = R.id.termsLink;
      TextView termsLink = rootView.findViewById(id);
      if (termsLink == null) {
        break missingId;
      }

      return new FragmentTermsBinding((ConstraintLayout) rootView, linearLayout4, termsButtonOk,
          termsCheckBox, termsLink);
    }
    // id still holds the last id tried, so the message names the lookup that failed, never a later
    // one.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

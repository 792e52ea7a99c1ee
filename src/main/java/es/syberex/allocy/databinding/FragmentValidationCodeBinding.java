/*
 * Binds the validation-code layout, whose root is a FrameLayout, to eight public final fields,
 * each found by id under that root. The inflate overloads create the tree and pass its root to
 * bind. bind looks up each id in turn, then either builds the binding through the private
 * constructor or throws a NullPointerException naming the first missing id.
 */
package es.syberex.allocy.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import es.syberex.allocy.R;
import es.syberex.allocy.core.Utils.PrefixEditText;

public final class FragmentValidationCodeBinding implements ViewBinding {
  /**
   * The FrameLayout cast happens only in bind's final return, so a root of another type passes
   * every lookup and then fails with ClassCastException.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ConstraintLayout linearLayout4;

  @NonNull
  public final TextView textViewCode;

  @NonNull
  public final TextView textViewPhone;

  @NonNull
  public final TextView textWarning;

  @NonNull
  public final TextView txtInfoCall;

  @NonNull
  public final AppCompatButton validateButton;

  @NonNull
  public final EditText validateCode;

  /**
   * Declared as the app's own PrefixEditText, so the view with this id in the layout must be that
   * class for bind's lookup to succeed.
   */
  @NonNull
  public final PrefixEditText validatePhone;

  private FragmentValidationCodeBinding(@NonNull FrameLayout rootView,
      @NonNull ConstraintLayout linearLayout4, @NonNull TextView textViewCode,
      @NonNull TextView textViewPhone, @NonNull TextView textWarning, @NonNull TextView txtInfoCall,
      @NonNull AppCompatButton validateButton, @NonNull EditText validateCode,
      @NonNull PrefixEditText validatePhone) {
    this.rootView = rootView;
    this.linearLayout4 = linearLayout4;
    this.textViewCode = textViewCode;
    this.textViewPhone = textViewPhone;
    this.textWarning = textWarning;
    this.txtInfoCall = txtInfoCall;
    this.validateButton = validateButton;
    this.validateCode = validateCode;
    this.validatePhone = validatePhone;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentValidationCodeBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attaching, so the root comes back detached and whoever adds it to a
    // container supplies its LayoutParams.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentValidationCodeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the inflater returns the layout root itself. A non-null parent
    // then only shapes the root's LayoutParams, and the addView below, which needs that parent,
    // does the attaching.
    View root = inflater.inflate(R.layout.fragment_validation_code, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentValidationCodeBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its resource name.
    int id;
    // Any null lookup breaks out here with id still set to the missing view's id. The success path
    // returns inside the block.
    missingId: {
      id = R.id.linearLayout4;
      ConstraintLayout linearLayout4 = rootView.findViewById(id);
      if (linearLayout4 == null) {
        break missingId;
      }

      id = R.id.textViewCode;
      TextView textViewCode = rootView.findViewById(id);
      if (textViewCode == null) {
        break missingId;
      }

      id = R.id.textViewPhone;
      TextView textViewPhone = rootView.findViewById(id);
      if (textViewPhone == null) {
        break missingId;
      }

      id = R.id.textWarning;
      TextView textWarning = rootView.findViewById(id);
      if (textWarning == null) {
        break missingId;
      }

      id = R.id.txtInfoCall;
      TextView txtInfoCall = rootView.findViewById(id);
      if (txtInfoCall == null) {
        break missingId;
      }

      id = R.id.validateButton;
      AppCompatButton validateButton = rootView.findViewById(id);
      if (validateButton == null) {
        break missingId;
      }

      id = R.id.validateCode;
      EditText validateCode = rootView.findViewById(id);
      if (validateCode == null) {
        break missingId;
      }

      id = R.id.validatePhone;
      PrefixEditText validatePhone = rootView.findViewById(id);
      if (validatePhone == null) {
        break missingId;
      }

      // Every field here comes from a lookup, and none refers to the root itself.
      return new FragmentValidationCodeBinding((FrameLayout) rootView, linearLayout4, textViewCode,
          textViewPhone, textWarning, txtInfoCall, validateButton, validateCode, validatePhone);
    }
    // getResourceName gives the full package:id/entry form of the id, which the exception message
    // then carries.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

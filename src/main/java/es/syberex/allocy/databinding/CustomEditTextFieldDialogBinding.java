/*
 * Binds the custom_edit_text_field_dialog layout, a RelativeLayout root with two Buttons, two
 * TextViews and an EditText, to typed fields. It has the same shape as the alert dialog binding,
 * with an extra TextView and the EditText. Both inflate overloads end in bind, which checks five
 * children in order and returns the binding or throws a NullPointerException naming the first
 * absent id.
 */
package es.syberex.allocy.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import es.syberex.allocy.R;

@SuppressWarnings("NullableProblems")
public final class CustomEditTextFieldDialogBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button btnCancel;

  @NonNull
  public final Button btnSave;

  @NonNull
  public final TextView textComments;

  @NonNull
  public final TextView textTitle;

  /**
   * This is the only EditText in the binding. Its lookup runs last, so it is reported as missing
   * only when the four views before it exist.
   */
  @NonNull
  public final EditText txtEditField;

  private CustomEditTextFieldDialogBinding(@NonNull RelativeLayout rootView,
      @NonNull Button btnCancel, @NonNull Button btnSave, @NonNull TextView textComments,
      @NonNull TextView textTitle, @NonNull EditText txtEditField) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnSave = btnSave;
    this.textComments = textComments;
    this.textTitle = textTitle;
    this.txtEditField = txtEditField;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CustomEditTextFieldDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CustomEditTextFieldDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater does not attach the view, so the layout root, not the parent, reaches bind.
    // parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.custom_edit_text_field_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CustomEditTextFieldDialogBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.btnCancel;
      Button btnCancel = rootView.findViewById(id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btnSave;
      Button btnSave = rootView.findViewById(id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.textComments;
      TextView textComments = rootView.findViewById(id);
      if (textComments == null) {
        break missingId;
      }

      id = R.id.textTitle;
      TextView textTitle = rootView.findViewById(id);
      if (textTitle == null) {
        break missingId;
      }

      id = R.id.txtEditField;
      EditText txtEditField = rootView.findViewById(id);
      if (txtEditField == null) {
        break missingId;
      }

      // The RelativeLayout cast runs only after all five lookups succeed, so a wrong root type
      // surfaces as ClassCastException rather than as a missing-view error.
      return new CustomEditTextFieldDialogBinding((RelativeLayout) rootView, btnCancel, btnSave,
          textComments, textTitle, txtEditField);
    }
    // id holds the lookup that failed. For instance, a layout lacking textComments is reported by
    // that name after btnCancel and btnSave are found, and textTitle and txtEditField are never
    // looked up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the custom_alert_dialog layout, a RelativeLayout root with two Buttons and two TextViews,
 * to typed fields. Callers inflate it through either inflate overload or bind an existing view.
 * bind checks btnCancel, btnSave, textTitle and textWarning in that order and either builds the
 * binding or throws a NullPointerException naming the first absent id.
 */
package es.syberex.allocy.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import es.syberex.allocy.R;

@SuppressWarnings("NullableProblems")
public final class CustomAlertDialogBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button btnCancel;

  @NonNull
  public final Button btnSave;

  @NonNull
  public final TextView textTitle;

  @NonNull
  public final TextView textWarning;

  private CustomAlertDialogBinding(@NonNull RelativeLayout rootView, @NonNull Button btnCancel,
      @NonNull Button btnSave, @NonNull TextView textTitle, @NonNull TextView textWarning) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnSave = btnSave;
    this.textTitle = textTitle;
    this.textWarning = textWarning;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CustomAlertDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CustomAlertDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater does not attach the view, so bind receives the RelativeLayout root. A non-null
    // parent is required when attachToParent is true.
    View root = inflater.inflate(R.layout.custom_alert_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CustomAlertDialogBinding bind(@NonNull View rootView) {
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

      id = R.id.textTitle;
      TextView textTitle = rootView.findViewById(id);
      if (textTitle == null) {
        break missingId;
      }

      id = R.id.textWarning;
      TextView textWarning = rootView.findViewById(id);
      if (textWarning == null) {
        break missingId;
      }

      // The root cast runs only after all four lookups succeed. A missing child is therefore
      // reported first, and a root that is not a RelativeLayout then throws ClassCastException.
      return new CustomAlertDialogBinding((RelativeLayout) rootView, btnCancel, btnSave, textTitle,
          textWarning);
    }
    // For example, if btnSave is absent, id was last set to R.id.btnSave. The message names that
    // resource and the two text lookups never run.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Gives fragment code typed, null-checked access to the user-profile layout through nineteen
 * public final fields: eighteen are found by id under the root, and one is the root itself. Both
 * inflate overloads build the view tree and then pass its root to bind. Code that already has an
 * inflated root can call bind directly. bind looks up the ids one after another and throws a
 * NullPointerException naming the first id it cannot find, so a returned binding never holds a
 * null view.
 */
package es.syberex.allocy.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;

import es.syberex.allocy.R;

public final class FragmentUserProfileBinding implements ViewBinding {
  /**
   * Top of the inflated tree and the value returned by getRoot. bind casts the view it receives to
   * ConstraintLayout, so the layout's root element must be one.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button buttonSel;

  @NonNull
  public final EditText emailEdit;

  @NonNull
  public final EditText extEdit;

  @NonNull
  public final Guideline h30;

  @NonNull
  public final ConstraintLayout linearLayout4;

  @NonNull
  public final Button logoutButton;

  @NonNull
  public final ImageView personPhotoFire;

  /**
   * Not found by id: bind assigns the root view itself here, so this field and getRoot refer to
   * the same object.
   */
  @NonNull
  public final ConstraintLayout scrollView;

  @NonNull
  public final TextView textEmail;

  @NonNull
  public final TextView textExt;

  @NonNull
  public final TextView textName;

  @NonNull
  public final TextView textPhone;

  @NonNull
  public final TextView textSim;

  @NonNull
  public final TextView textTerminal;

  @NonNull
  public final TextView textView2;

  @NonNull
  public final TextView textView3;

  @NonNull
  public final EditText userNameEdit;

  @NonNull
  public final Guideline v25;

  @NonNull
  public final Guideline v75;

  /**
   * Private, so every instance comes from bind after it has checked each argument for null.
   */
  private FragmentUserProfileBinding(@NonNull ConstraintLayout rootView, @NonNull Button buttonSel,
      @NonNull EditText emailEdit, @NonNull EditText extEdit, @NonNull Guideline h30,
      @NonNull ConstraintLayout linearLayout4, @NonNull Button logoutButton,
      @NonNull ImageView personPhotoFire, @NonNull ConstraintLayout scrollView,
      @NonNull TextView textEmail, @NonNull TextView textExt, @NonNull TextView textName,
      @NonNull TextView textPhone, @NonNull TextView textSim, @NonNull TextView textTerminal,
      @NonNull TextView textView2, @NonNull TextView textView3, @NonNull EditText userNameEdit,
      @NonNull Guideline v25, @NonNull Guideline v75) {
    this.rootView = rootView;
    this.buttonSel = buttonSel;
    this.emailEdit = emailEdit;
    this.extEdit = extEdit;
    this.h30 = h30;
    this.linearLayout4 = linearLayout4;
    this.logoutButton = logoutButton;
    this.personPhotoFire = personPhotoFire;
    this.scrollView = scrollView;
    this.textEmail = textEmail;
    this.textExt = textExt;
    this.textName = textName;
    this.textPhone = textPhone;
    this.textSim = textSim;
    this.textTerminal = textTerminal;
    this.textView2 = textView2;
    this.textView3 = textView3;
    this.userNameEdit = userNameEdit;
    this.v25 = v25;
    this.v75 = v75;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentUserProfileBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and asks for no attaching, so the inflater has no container from which
    // to build the root's LayoutParams.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentUserProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false. A given parent is used only to create the root's
    // LayoutParams, and the inflater returns the layout root itself rather than the parent, which
    // is the view bind needs.
    View root = inflater.inflate(R.layout.fragment_user_profile, parent, false);
    // Needs a non-null parent whenever attachToParent is true, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentUserProfileBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its resource name.
    int id;
    // id is reassigned before every lookup, so when a null result breaks out of this labelled
    // block, id still holds the missing view's id. The success path returns from inside the block
    // and never reaches the code after it.
    missingId: {
      id = R.id.button_sel;
      // findViewById checks the root and then its descendants and returns the first view with this
      // id. Assigning it to a Button casts the result, so a view of another class under this id
      // throws ClassCastException rather than the missing-view error.
      Button buttonSel = rootView.findViewById(id);
      if (buttonSel == null) {
        break missingId;
      }

      id = R.id.email_edit;
      EditText emailEdit = rootView.findViewById(id);
      if (emailEdit == null) {
        break missingId;
      }

      id = R.id.ext_edit;
      EditText extEdit = rootView.findViewById(id);
      if (extEdit == null) {
        break missingId;
      }

      id = R.id.h30;
      Guideline h30 = rootView.findViewById(id);
      if (h30 == null) {
        break missingId;
      }

      id = R.id.linearLayout4;
      ConstraintLayout linearLayout4 = rootView.findViewById(id);
      if (linearLayout4 == null) {
        break missingId;
      }

      id = R.id.logoutButton;
      Button logoutButton = rootView.findViewById(id);
      if (logoutButton == null) {
        break missingId;
      }

      id = R.id.person_photo_fire;
      ImageView personPhotoFire = rootView.findViewById(id);
      if (personPhotoFire == null) {
        break missingId;
      }

      // The root view is taken as scrollView without a lookup, so id is left unchanged. A root
      // that is not a ConstraintLayout throws ClassCastException at this cast.
      ConstraintLayout scrollView = (ConstraintLayout) rootView;

      id = R.id.textEmail;
      TextView textEmail = rootView.findViewById(id);
      if (textEmail == null) {
        break missingId;
      }

      id = R.id.textExt;
      TextView textExt = rootView.findViewById(id);
      if (textExt == null) {
        break missingId;
      }

      id = R.id.textName;
      TextView textName = rootView.findViewById(id);
      if (textName == null) {
        break missingId;
      }

      id = R.id.textPhone;
      TextView textPhone = rootView.findViewById(id);
      if (textPhone == null) {
        break missingId;
      }

      id = R.id.textSim;
      TextView textSim = rootView.findViewById(id);
      if (textSim == null) {
        break missingId;
      }

      id = R.id.textTerminal;
      TextView textTerminal = rootView.findViewById(id);
      if (textTerminal == null) {
        break missingId;
      }

      id = R.id.textView2;
      TextView textView2 = rootView.findViewById(id);
      if (textView2 == null) {
        break missingId;
      }

      id = R.id.textView3;
      TextView textView3 = rootView.findViewById(id);
      if (textView3 == null) {
        break missingId;
      }

      id = R.id.user_name_edit;
      EditText userNameEdit = rootView.findViewById(id);
      if (userNameEdit == null) {
        break missingId;
      }

      id = R.id.v25;
      Guideline v25 = rootView.findViewById(id);
      if (v25 == null) {
        break missingId;
      }

      id = R.id.v75;
      Guideline v75 = rootView.findViewById(id);
      if (v75 == null) {
        break missingId;
      }

      // Reached only after all eighteen lookups have returned non-null views. The root is cast
      // again for the private rootView field.
      return new FragmentUserProfileBinding((ConstraintLayout) rootView, buttonSel, emailEdit,
          extEdit, h30, linearLayout4, logoutButton, personPhotoFire, scrollView, textEmail,
          textExt, textName, textPhone, textSim, textTerminal, textView2, textView3, userNameEdit,
          v25, v75);
    }
    // Turns the numeric id into its full package:id/entry resource name, so a missing logout
    // button is reported by a name ending in id/logoutButton rather than by a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Unchecked, so callers need no catch. If the layout lacks any of the listed ids, every bind
    // call on it fails.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

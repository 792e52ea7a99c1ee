/*
 * Binds the views of R.layout.fragment_call_log_detail to typed references. The inflate overloads
 * build the view tree and pass its FrameLayout root to bind. bind looks up fifteen views by id and
 * stores them in final fields. It either returns a fully filled object or throws, so a binding
 * never holds a null view. Callers place the tree with getRoot and reach single views through the
 * public fields.
 */
package es.syberex.allocy.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;

import com.getbase.floatingactionbutton.FloatingActionButton;

import es.syberex.allocy.R;

public final class FragmentCallLogDetailBinding implements ViewBinding {
  /**
   * Top view of the tree, returned by getRoot. bind fills it by casting the view it is given to
   * FrameLayout, so a root of another type fails with ClassCastException.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FloatingActionButton addContact;

  @NonNull
  public final FloatingActionButton editContact;

  @NonNull
  public final Guideline h30;

  @NonNull
  public final LinearLayout linearLayout4;

  @NonNull
  public final TextView noCallLogFind;

  @NonNull
  public final ProgressBar progressCallLog;

  @NonNull
  public final RadioGroup toggle;

  @NonNull
  public final ListView userCalllogList;

  @NonNull
  public final RadioButton userCalls;

  @NonNull
  public final RadioButton userData;

  @NonNull
  public final ListView userDataList;

  @NonNull
  public final TextView userName;

  @NonNull
  public final ImageView userPhoto;

  @NonNull
  public final Guideline v25;

  @NonNull
  public final Guideline v75;

  /**
   * Private, so bind is the only way to build an instance, and it calls this only after every
   * lookup returned non-null; that is what keeps the NonNull annotations on the fields true.
   */
  private FragmentCallLogDetailBinding(@NonNull FrameLayout rootView,
      @NonNull FloatingActionButton addContact, @NonNull FloatingActionButton editContact,
      @NonNull Guideline h30, @NonNull LinearLayout linearLayout4, @NonNull TextView noCallLogFind,
      @NonNull ProgressBar progressCallLog, @NonNull RadioGroup toggle,
      @NonNull ListView userCalllogList, @NonNull RadioButton userCalls,
      @NonNull RadioButton userData, @NonNull ListView userDataList, @NonNull TextView userName,
      @NonNull ImageView userPhoto, @NonNull Guideline v25, @NonNull Guideline v75) {
    this.rootView = rootView;
    this.addContact = addContact;
    this.editContact = editContact;
    this.h30 = h30;
    this.linearLayout4 = linearLayout4;
    this.noCallLogFind = noCallLogFind;
    this.progressCallLog = progressCallLog;
    this.toggle = toggle;
    this.userCalllogList = userCalllogList;
    this.userCalls = userCalls;
    this.userData = userData;
    this.userDataList = userDataList;
    this.userName = userName;
    this.userPhoto = userPhoto;
    this.v25 = v25;
    this.v75 = v75;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCallLogDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent and false, so the root gets no layout params from a container and stays
    // detached; the caller must add getRoot to a hierarchy itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCallLogDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attach false: the parent, when given, only supplies layout params for
    // the root, and attaching is done by the explicit addView below.
    View root = inflater.inflate(R.layout.fragment_call_log_detail, parent, false);
    if (attachToParent) {
      // attachToParent true needs a non-null parent, since a null one throws NullPointerException
      // here before bind runs.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCallLogDetailBinding bind(@NonNull View rootView) {
    // Each missing view breaks out to the exception below naming its id.
    int id;
    missingId: {
      // Lookups run in this fixed order and stop at the first null, so only one missing id is
      // reported; if add_contact exists but edit_contact does not, id is R.id.edit_contact at the
      // break and the message names edit_contact.
      id = R.id.add_contact;
      // findViewById searches rootView and its descendants; a view found under this id but of
      // another class fails with ClassCastException at this assignment, not with the missing-view
      // message.
      FloatingActionButton addContact = rootView.findViewById(id);
      if (addContact == null) {
        break missingId;
      }

      id = R.id.edit_contact;
      FloatingActionButton editContact = rootView.findViewById(id);
      if (editContact == null) {
        break missingId;
      }

      id = R.id.h30;
      Guideline h30 = rootView.findViewById(id);
      if (h30 == null) {
        break missingId;
      }

      id = R.id.linearLayout4;
      LinearLayout linearLayout4 = rootView.findViewById(id);
      if (linearLayout4 == null) {
        break missingId;
      }

      id = R.id.noCallLogFind;
      TextView noCallLogFind = rootView.findViewById(id);
      if (noCallLogFind == null) {
        break missingId;
      }

      id = R.id.progressCallLog;
      ProgressBar progressCallLog = rootView.findViewById(id);
      if (progressCallLog == null) {
        break missingId;
      }

      id = R.id.toggle;
      RadioGroup toggle = rootView.findViewById(id);
      if (toggle == null) {
        break missingId;
      }

      id = R.id.user_calllog_list;
      ListView userCalllogList = rootView.findViewById(id);
      if (userCalllogList == null) {
        break missingId;
      }

      id = R.id.user_calls;
      RadioButton userCalls = rootView.findViewById(id);
      if (userCalls == null) {
        break missingId;
      }

      id = R.id.user_data;
      RadioButton userData = rootView.findViewById(id);
      if (userData == null) {
        break missingId;
      }

      id = R.id.user_data_list;
      ListView userDataList = rootView.findViewById(id);
      if (userDataList == null) {
        break missingId;
      }

      id = R.id.user_name;
      TextView userName = rootView.findViewById(id);
      if (userName == null) {
        break missingId;
      }

      id = R.id.user_photo;
      ImageView userPhoto = rootView.findViewById(id);
      if (userPhoto == null) {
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

      // Reached only when all fifteen lookups succeeded; the FrameLayout cast described at the
      // root field happens here.
      return new FragmentCallLogDetailBinding((FrameLayout) rootView, addContact, editContact, h30,
          linearLayout4, noCallLogFind, progressCallLog, toggle, userCalllogList, userCalls,
          userData, userDataList, userName, userPhoto, v25, v75);
    }
    // id still holds the value set just before the failed lookup; getResourceName turns it into
    // the qualified package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

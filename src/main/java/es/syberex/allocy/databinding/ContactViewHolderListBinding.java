/*
 * Binds the contact_view_holder_list layout, whose root is a LinearLayout, to typed fields: a
 * Button, the name, phone and state TextViews, an ImageView and its CardView. It has the same
 * shape as the contact_view_holder binding, with the Button in place of the ConstraintLayout.
 * inflate delegates to bind, which checks each child in a fixed order and returns the binding or
 * throws a NullPointerException naming the first absent id.
 */
package es.syberex.allocy.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;

import es.syberex.allocy.R;

@SuppressWarnings("NullableProblems")
public final class ContactViewHolderListBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button callContact;

  /**
   * This refers to the root view itself. bind passes the root as both rootView and cv, so there is
   * no id lookup for it.
   */
  @NonNull
  public final LinearLayout cv;

  @NonNull
  public final TextView personName;

  @NonNull
  public final TextView personNameFire;

  @NonNull
  public final TextView personPhone;

  @NonNull
  public final ImageView personPhoto;

  @NonNull
  public final CardView personPhotoCard;

  @NonNull
  public final TextView state;

  private ContactViewHolderListBinding(@NonNull LinearLayout rootView,
      @NonNull Button callContact, @NonNull LinearLayout cv, @NonNull TextView personName,
      @NonNull TextView personNameFire, @NonNull TextView personPhone,
      @NonNull ImageView personPhoto, @NonNull CardView personPhotoCard, @NonNull TextView state) {
    this.rootView = rootView;
    this.callContact = callContact;
    this.cv = cv;
    this.personName = personName;
    this.personNameFire = personNameFire;
    this.personPhone = personPhone;
    this.personPhoto = personPhoto;
    this.personPhotoCard = personPhotoCard;
    this.state = state;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ContactViewHolderListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ContactViewHolderListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater does not attach the view, so bind receives the layout root rather than the
    // parent. parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.contact_view_holder_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ContactViewHolderListBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    missingId: {
      // call_contact is checked before the root cast, so a missing button is reported even when
      // the root is not a LinearLayout. If the button is present and the root type is wrong,
      // ClassCastException is thrown instead.
      id = R.id.call_contact;
      Button callContact = rootView.findViewById(id);
      if (callContact == null) {
        break missingId;
      }

      // The cv view is the layout root itself.
      LinearLayout cv = (LinearLayout) rootView;

      id = R.id.person_name;
      TextView personName = rootView.findViewById(id);
      if (personName == null) {
        break missingId;
      }

      id = R.id.person_name_fire;
      TextView personNameFire = rootView.findViewById(id);
      if (personNameFire == null) {
        break missingId;
      }

      id = R.id.person_phone;
      TextView personPhone = rootView.findViewById(id);
      if (personPhone == null) {
        break missingId;
      }

      id = R.id.person_photo;
      ImageView personPhoto = rootView.findViewById(id);
      if (personPhoto == null) {
        break missingId;
      }

      id = R.id.person_photo_card;
      CardView personPhotoCard = rootView.findViewById(id);
      if (personPhotoCard == null) {
        break missingId;
      }

      id = R.id.state;
      TextView state = rootView.findViewById(id);
      if (state == null) {
        break missingId;
      }

      // Passing cv twice makes getRoot and the cv field return the same view.
      return new ContactViewHolderListBinding(cv, callContact, cv, personName,
          personNameFire, personPhone, personPhoto, personPhotoCard, state);
    }
    // id names the lookup that failed. For example, if person_photo_card is absent, every earlier
    // lookup succeeded, the message names person_photo_card, and state is never checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the contact_view_holder layout, whose root is a LinearLayout, to typed fields: a
 * ConstraintLayout, three name, phone and state TextViews, an ImageView and its CardView. inflate
 * delegates to bind. bind looks up each child in a fixed order, casts the root for the cv field
 * and returns the binding, or throws a NullPointerException naming the first absent id. The root
 * appears twice, through getRoot and through the public cv field.
 */
package es.syberex.allocy.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import es.syberex.allocy.R;

@SuppressWarnings("NullableProblems")
public final class ContactViewHolderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ConstraintLayout content;

  /**
   * This is the same object as rootView. bind passes the root for both, so cv has no id lookup of
   * its own.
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

  private ContactViewHolderBinding(@NonNull LinearLayout rootView,
      @NonNull ConstraintLayout content, @NonNull LinearLayout cv, @NonNull TextView personName,
      @NonNull TextView personNameFire, @NonNull TextView personPhone,
      @NonNull ImageView personPhoto, @NonNull CardView personPhotoCard, @NonNull TextView state) {
    this.rootView = rootView;
    this.content = content;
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
  public static ContactViewHolderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ContactViewHolderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false, so the inflater returns the layout root instead of the parent. A
    // non-null parent is required when attachToParent is true.
    View root = inflater.inflate(R.layout.contact_view_holder, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ContactViewHolderBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    missingId: {
      // content is checked before the root cast, so a layout missing content reports a
      // NullPointerException even if its root is not a LinearLayout.
      id = R.id.content;
      ConstraintLayout content = rootView.findViewById(id);
      if (content == null) {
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

      // cv fills both the rootView and the cv parameters, which is why getRoot and cv return one
      // view.
      return new ContactViewHolderBinding(cv, content, cv, personName,
          personNameFire, personPhone, personPhoto, personPhotoCard, state);
    }
    // For example, if person_phone is absent, id was last set to person_phone after content,
    // person_name and person_name_fire were found. That name is reported and the remaining three
    // lookups are skipped.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

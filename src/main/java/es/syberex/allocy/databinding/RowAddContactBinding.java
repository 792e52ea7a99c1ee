/*
 * Binds one row of the add-contact list: three text views, an ImageView, a CardView, a CheckBox,
 * and cv, which is the LinearLayout root itself. inflate builds the tree and calls bind. bind
 * finds the six id-based views and throws a NullPointerException naming the first missing id.
 * Otherwise it creates the binding.
 */
package es.syberex.allocy.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;

import es.syberex.allocy.R;

public final class RowAddContactBinding implements ViewBinding {
  /**
   * bind casts its argument to LinearLayout both for this field and for cv, so the row layout's
   * root must be a LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView companyName;

  @NonNull
  public final TextView contactName;

  @NonNull
  public final TextView contactNumber;

  /**
   * Refers to the root itself, the same object that getRoot returns.
   */
  @NonNull
  public final LinearLayout cv;

  @NonNull
  public final ImageView listImage;

  @NonNull
  public final CardView listImageCard;

  @NonNull
  public final CheckBox selContact;

  private RowAddContactBinding(@NonNull LinearLayout rootView, @NonNull TextView companyName,
      @NonNull TextView contactName, @NonNull TextView contactNumber, @NonNull LinearLayout cv,
      @NonNull ImageView listImage, @NonNull CardView listImageCard, @NonNull CheckBox selContact) {
    this.rootView = rootView;
    this.companyName = companyName;
    this.contactName = contactName;
    this.contactNumber = contactNumber;
    this.cv = cv;
    this.listImage = listImage;
    this.listImageCard = listImageCard;
    this.selContact = selContact;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RowAddContactBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attaching, so the root gets no LayoutParams from a container
    // here.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowAddContactBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Keeps attachToRoot false so the row root is returned. A given parent shapes its
    // LayoutParams, and attaching uses addView, which needs that parent to be non-null.
    View root = inflater.inflate(R.layout.row_add_contact, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowAddContactBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its resource name.
    int id;
    // Each null result breaks out here with id set to that view's id.
    missingId: {
      id = R.id.company_name;
      TextView companyName = rootView.findViewById(id);
      if (companyName == null) {
        break missingId;
      }

      id = R.id.contact_name;
      TextView contactName = rootView.findViewById(id);
      if (contactName == null) {
        break missingId;
      }

      id = R.id.contact_number;
      TextView contactNumber = rootView.findViewById(id);
      if (contactNumber == null) {
        break missingId;
      }

      // The root is cast with no lookup, leaving id unchanged. A root of another type throws
      // ClassCastException at this point.
      LinearLayout cv = (LinearLayout) rootView;

      id = R.id.list_image;
      ImageView listImage = rootView.findViewById(id);
      if (listImage == null) {
        break missingId;
      }

      id = R.id.list_image_card;
      CardView listImageCard = rootView.findViewById(id);
      if (listImageCard == null) {
        break missingId;
      }

      id = R.id.sel_contact;
      CheckBox selContact = rootView.findViewById(id);
      if (selContact == null) {
        break missingId;
      }

      // All six lookups returned views, so none of the arguments is null.
      return new RowAddContactBinding((LinearLayout) rootView, companyName, contactName,
          contactNumber, cv, listImage, listImageCard, selContact);
    }
    // Reports the resource name rather than the integer id, for example a name ending in
    // id/sel_contact.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

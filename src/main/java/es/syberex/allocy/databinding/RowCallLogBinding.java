/*
 * Binds one row of the call-log list: a RelativeLayout root and nine child views found by id,
 * namely five text views, an ImageView, a CardView, a Button and a ConstraintLayout. inflate
 * creates the tree and passes its root to bind. bind looks up the nine ids in field order and
 * throws a NullPointerException naming the first missing one. Otherwise it builds the binding
 * through the private constructor.
 */
package es.syberex.allocy.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import es.syberex.allocy.R;

public final class RowCallLogBinding implements ViewBinding {
  /**
   * The RelativeLayout cast happens only when bind constructs the binding, after all nine lookups.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView callLocation;

  @NonNull
  public final ImageView callType;

  @NonNull
  public final CardView callTypeCard;

  @NonNull
  public final TextView contactFireName;

  /**
   * The id contact_name is also used by the add-contact row. bind searches only under the root it
   * is given, so the two rows' views never mix.
   */
  @NonNull
  public final TextView contactName;

  @NonNull
  public final TextView date;

  @NonNull
  public final Button infoCallContact;

  @NonNull
  public final ConstraintLayout linearLayout6;

  /**
   * The id time also appears in the notification-state layout, and each binding resolves it only
   * inside its own tree.
   */
  @NonNull
  public final TextView time;

  private RowCallLogBinding(@NonNull RelativeLayout rootView, @NonNull TextView callLocation,
      @NonNull ImageView callType, @NonNull CardView callTypeCard,
      @NonNull TextView contactFireName, @NonNull TextView contactName, @NonNull TextView date,
      @NonNull Button infoCallContact, @NonNull ConstraintLayout linearLayout6,
      @NonNull TextView time) {
    this.rootView = rootView;
    this.callLocation = callLocation;
    this.callType = callType;
    this.callTypeCard = callTypeCard;
    this.contactFireName = contactFireName;
    this.contactName = contactName;
    this.date = date;
    this.infoCallContact = infoCallContact;
    this.linearLayout6 = linearLayout6;
    this.time = time;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RowCallLogBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attaching, so the row root is returned detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowCallLogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false makes the inflater return the row root, and a given parent shapes only
    // its LayoutParams. The addView below attaches the root and requires that parent when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.row_call_log, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowCallLogBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its resource name.
    int id;
    // A null lookup breaks out with id still holding that view's id.
    missingId: {
      id = R.id.call_location;
      TextView callLocation = rootView.findViewById(id);
      if (callLocation == null) {
        break missingId;
      }

      id = R.id.call_type;
      // The ImageView declaration casts the found view, so a view of another class under call_type
      // throws ClassCastException instead of the missing-view error.
      ImageView callType = rootView.findViewById(id);
      if (callType == null) {
        break missingId;
      }

      id = R.id.call_type_card;
      CardView callTypeCard = rootView.findViewById(id);
      if (callTypeCard == null) {
        break missingId;
      }

      id = R.id.contact_fire_name;
      TextView contactFireName = rootView.findViewById(id);
      if (contactFireName == null) {
        break missingId;
      }

      id = R.id.contact_name;
      TextView contactName = rootView.findViewById(id);
      if (contactName == null) {
        break missingId;
      }

      id = R.id.date;
      TextView date = rootView.findViewById(id);
      if (date == null) {
        break missingId;
      }

      id = R.id.info_call_contact;
      Button infoCallContact = rootView.findViewById(id);
      if (infoCallContact == null) {
        break missingId;
      }

      id = R.id.linearLayout6;
      ConstraintLayout linearLayout6 = rootView.findViewById(id);
      if (linearLayout6 == null) {
        break missingId;
      }

      id = R.id.time;
      TextView time = rootView.findViewById(id);
      if (time == null) {
        break missingId;
      }

      // Every field here is a looked-up view; none is the root itself.
      return new RowCallLogBinding((RelativeLayout) rootView, callLocation, callType, callTypeCard,
          contactFireName, contactName, date, infoCallContact, linearLayout6, time);
    }
    // getResourceName turns the integer id into its package:id/entry name for the message, for
    // example one ending in id/info_call_contact.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

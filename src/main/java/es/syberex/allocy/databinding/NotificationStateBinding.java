/*
 * Binds the notification-state layout: a RelativeLayout root plus two images and three text views.
 * Each child view is found by id in bind, which the inflate overloads call after building the
 * tree.
 */
package es.syberex.allocy.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import es.syberex.allocy.R;

public final class NotificationStateBinding implements ViewBinding {
  /**
   * bind casts its argument to RelativeLayout when constructing the binding, so the layout's root
   * element must be a RelativeLayout.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView imagenotileft;

  @NonNull
  public final ImageView imagenotiright;

  @NonNull
  public final TextView state;

  @NonNull
  public final TextView time;

  @NonNull
  public final TextView title;

  private NotificationStateBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView imagenotileft, @NonNull ImageView imagenotiright, @NonNull TextView state,
      @NonNull TextView time, @NonNull TextView title) {
    this.rootView = rootView;
    this.imagenotileft = imagenotileft;
    this.imagenotiright = imagenotiright;
    this.state = state;
    this.time = time;
    this.title = title;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NotificationStateBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NotificationStateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so that the layout root, not the parent, is returned. When
    // attachToParent is true, the parent must be non-null for addView.
    View root = inflater.inflate(R.layout.notification_state, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NotificationStateBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its resource name.
    int id;
    // Lookups run in field order, and the first null breaks out with id naming that view, which
    // leads to the exception below.
    missingId: {
      id = R.id.imagenotileft;
      ImageView imagenotileft = rootView.findViewById(id);
      if (imagenotileft == null) {
        break missingId;
      }

      id = R.id.imagenotiright;
      ImageView imagenotiright = rootView.findViewById(id);
      if (imagenotiright == null) {
        break missingId;
      }

      id = R.id.state;
      TextView state = rootView.findViewById(id);
      if (state == null) {
        break missingId;
      }

      id = R.id.time;
      TextView time = rootView.findViewById(id);
      if (time == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = rootView.findViewById(id);
      if (title == null) {
        break missingId;
      }

      // All five lookups succeeded, so every constructor argument is non-null.
      return new NotificationStateBinding((RelativeLayout) rootView, imagenotileft, imagenotiright,
          state, time, title);
    }
    // Turns the numeric id into its resource name for the message, for example a name ending in
    // id/time.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the call-overlay layout: five FloatingActionButton controls from the imported library, an
 * ImageButton, an inner ConstraintLayout, and overlayLayout, which is the root itself. inflate
 * builds the tree and passes its root to bind. bind finds the seven id-based views in turn and
 * throws a NullPointerException naming the first missing one. Otherwise it builds the binding
 * through the private constructor.
 */
package es.syberex.allocy.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.getbase.floatingactionbutton.FloatingActionButton;

import es.syberex.allocy.R;

public final class OverlayCallBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FloatingActionButton endCallButton;

  @NonNull
  public final FloatingActionButton holdCallButton;

  @NonNull
  public final ConstraintLayout moveLayout;

  @NonNull
  public final ImageButton moveMenu;

  @NonNull
  public final FloatingActionButton openApp;

  /**
   * Same object as rootView and getRoot: bind assigns the root here instead of looking it up.
   */
  @NonNull
  public final ConstraintLayout overlayLayout;

  @NonNull
  public final FloatingActionButton threeWayCallButton;

  @NonNull
  public final FloatingActionButton transferCallButton;

  private OverlayCallBinding(@NonNull ConstraintLayout rootView,
      @NonNull FloatingActionButton endCallButton, @NonNull FloatingActionButton holdCallButton,
      @NonNull ConstraintLayout moveLayout, @NonNull ImageButton moveMenu,
      @NonNull FloatingActionButton openApp, @NonNull ConstraintLayout overlayLayout,
      @NonNull FloatingActionButton threeWayCallButton,
      @NonNull FloatingActionButton transferCallButton) {
    this.rootView = rootView;
    this.endCallButton = endCallButton;
    this.holdCallButton = holdCallButton;
    this.moveLayout = moveLayout;
    this.moveMenu = moveMenu;
    this.openApp = openApp;
    this.overlayLayout = overlayLayout;
    this.threeWayCallButton = threeWayCallButton;
    this.transferCallButton = transferCallButton;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OverlayCallBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OverlayCallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the layout root is returned. A non-null parent only supplies
    // LayoutParams, and the parent must exist if attachToParent is true, because addView is called
    // on it.
    View root = inflater.inflate(R.layout.overlay_call, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OverlayCallBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its resource name.
    int id;
    // id holds the id of the lookup in progress, so a break leaves it naming the missing view.
    missingId: {
      id = R.id.endCallButton;
      // The declared FloatingActionButton type makes this assignment cast the found view, so a
      // view of another class under this id throws ClassCastException rather than the missing-view
      // error.
      FloatingActionButton endCallButton = rootView.findViewById(id);
      if (endCallButton == null) {
        break missingId;
      }

      id = R.id.holdCallButton;
      FloatingActionButton holdCallButton = rootView.findViewById(id);
      if (holdCallButton == null) {
        break missingId;
      }

      // Resource id move_layout maps to the field moveLayout. On failure, the message uses the
      // resource name, not the field name.
      id = R.id.move_layout;
      ConstraintLayout moveLayout = rootView.findViewById(id);
      if (moveLayout == null) {
        break missingId;
      }

      id = R.id.moveMenu;
      ImageButton moveMenu = rootView.findViewById(id);
      if (moveMenu == null) {
        break missingId;
      }

      id = R.id.openApp;
      FloatingActionButton openApp = rootView.findViewById(id);
      if (openApp == null) {
        break missingId;
      }

      // No lookup happens here and id is left unchanged. A root that is not a ConstraintLayout
      // throws ClassCastException at this cast, before the remaining two lookups run.
      ConstraintLayout overlayLayout = (ConstraintLayout) rootView;

      id = R.id.threeWayCallButton;
      FloatingActionButton threeWayCallButton = rootView.findViewById(id);
      if (threeWayCallButton == null) {
        break missingId;
      }

      id = R.id.transferCallButton;
      FloatingActionButton transferCallButton = rootView.findViewById(id);
      if (transferCallButton == null) {
        break missingId;
      }

      // Reached once all seven lookups have returned non-null views.
      return new OverlayCallBinding((ConstraintLayout) rootView, endCallButton, holdCallButton,
          moveLayout, moveMenu, openApp, overlayLayout, threeWayCallButton, transferCallButton);
    }
    // Converts the id to its package:id/entry name, for example one ending in id/move_layout.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

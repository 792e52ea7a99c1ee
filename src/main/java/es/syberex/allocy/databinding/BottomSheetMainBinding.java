/*
 * Gives typed access to the children of the bottom_sheet_main layout, whose root is a
 * BottomSheetView: four ImageButtons, two LinearLayouts and a TextView. inflate inflates the
 * layout and delegates to bind. bind checks seven children in order and either returns a binding
 * or throws a NullPointerException naming the first one absent. The root is exposed twice, through
 * getRoot and through the public bottomSheet field, and both refer to the same view.
 */
package es.syberex.allocy.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import es.syberex.allocy.R;
import es.syberex.allocy.core.Views.BottomSheetView;

/**
 * View binding for the bottom_sheet_main layout.
 */
@SuppressWarnings("NullableProblems")
public final class BottomSheetMainBinding implements ViewBinding {
  @NonNull
  private final BottomSheetView rootView;

  /**
   * This field is not looked up by id. bind fills it with the root view itself, so it is the same
   * object getRoot returns.
   */
  @NonNull
  public final BottomSheetView bottomSheet;

  @NonNull
  public final ImageButton endCallButton;

  @NonNull
  public final ImageButton holdCallButton;

  @NonNull
  public final LinearLayout showMenuButton;

  @NonNull
  public final TextView showMenuButtonText;

  @NonNull
  public final LinearLayout showMenuButtontextlayout;

  @NonNull
  public final ImageButton threeWayCallButton;

  @NonNull
  public final ImageButton transferCallButton;

  private BottomSheetMainBinding(@NonNull BottomSheetView rootView,
      @NonNull BottomSheetView bottomSheet, @NonNull ImageButton endCallButton,
      @NonNull ImageButton holdCallButton, @NonNull LinearLayout showMenuButton,
      @NonNull TextView showMenuButtonText, @NonNull LinearLayout showMenuButtontextlayout,
      @NonNull ImageButton threeWayCallButton, @NonNull ImageButton transferCallButton) {
    this.rootView = rootView;
    this.bottomSheet = bottomSheet;
    this.endCallButton = endCallButton;
    this.holdCallButton = holdCallButton;
    this.showMenuButton = showMenuButton;
    this.showMenuButtonText = showMenuButtonText;
    this.showMenuButtontextlayout = showMenuButtontextlayout;
    this.threeWayCallButton = threeWayCallButton;
    this.transferCallButton = transferCallButton;
  }

  @Override
  @NonNull
  public BottomSheetView getRoot() {
    return rootView;
  }

  @NonNull
  public static BottomSheetMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BottomSheetMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater does not attach the view, so the returned view is the layout root that bind
    // casts. With attachToParent true, a non-null parent is required.
    View root = inflater.inflate(R.layout.bottom_sheet_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BottomSheetMainBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    missingId: {
      // The cast runs before any lookup, so a root that is not a BottomSheetView fails with
      // ClassCastException even when every child exists.
      BottomSheetView view = (BottomSheetView) rootView;

      id = R.id.endCallButton;
      ImageButton endCallButton = rootView.findViewById(id);
      if (endCallButton == null) {
        break missingId;
      }

      id = R.id.holdCallButton;
      ImageButton holdCallButton = rootView.findViewById(id);
      if (holdCallButton == null) {
        break missingId;
      }

      id = R.id.showMenuButton;
      LinearLayout showMenuButton = rootView.findViewById(id);
      if (showMenuButton == null) {
        break missingId;
      }

      id = R.id.showMenuButtonText;
      TextView showMenuButtonText = rootView.findViewById(id);
      if (showMenuButtonText == null) {
        break missingId;
      }

      id = R.id.showMenuButtontextlayout;
      LinearLayout showMenuButtontextlayout = rootView.findViewById(id);
      if (showMenuButtontextlayout == null) {
        break missingId;
      }

      id = R.id.threeWayCallButton;
      ImageButton threeWayCallButton = rootView.findViewById(id);
      if (threeWayCallButton == null) {
        break missingId;
      }

      id = R.id.transferCallButton;
      ImageButton transferCallButton = rootView.findViewById(id);
      if (transferCallButton == null) {
        break missingId;
      }

      // Passing the root twice keeps getRoot and bottomSheet pointing at one view. Changing either
      // argument would split them.
      return new BottomSheetMainBinding(view, view, endCallButton,
          holdCallButton, showMenuButton, showMenuButtonText, showMenuButtontextlayout,
          threeWayCallButton, transferCallButton);
    }
    // id still holds the id whose lookup failed. For example, a layout without showMenuButtonText
    // reports that name after the first three lookups succeed, and the last three lookups are
    // never attempted.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds R.layout.fragment_loading to a ConstraintLayout and an ImageView under a FrameLayout root.
 * inflate builds the tree, optionally adds it to a parent, and hands the root to bind, which
 * either returns a complete binding or throws naming the first missing id.
 */
package es.syberex.allocy.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import es.syberex.allocy.R;

public final class FragmentLoadingBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ConstraintLayout linearLayout5;

  @NonNull
  public final ImageView logoLoad;

  private FragmentLoadingBinding(@NonNull FrameLayout rootView,
      @NonNull ConstraintLayout linearLayout5, @NonNull ImageView logoLoad) {
    this.rootView = rootView;
    this.linearLayout5 = linearLayout5;
    this.logoLoad = logoLoad;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentLoadingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentLoadingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_loading, parent, false);
    // A true flag with a null parent throws NullPointerException here; inflation itself never
    // attaches, so the view is added once.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentLoadingBinding bind(@NonNull View rootView) {
    // Each missing view breaks out to the exception below naming its id.
    int id;
    missingId: {
      // linearLayout5 is checked before logoLoad, so when both are missing the message names
      // linearLayout5.
      id = R.id.linearLayout5;
      ConstraintLayout linearLayout5 = rootView.findViewById(id);
      if (linearLayout5 == null) {
        break missingId;
      }

      id = R.id.logoLoad;
      ImageView logoLoad = rootView.findViewById(id);
      if (logoLoad == null) {
        break missingId;
      }

      // The FrameLayout cast runs only after both lookups succeed, so a wrong root type shows as
      // ClassCastException, not as a missing-view error.
      return new FragmentLoadingBinding((FrameLayout) rootView, linearLayout5, logoLoad);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

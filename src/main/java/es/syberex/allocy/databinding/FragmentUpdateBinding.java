/*
 * Binds R.layout.fragment_update to a ConstraintLayout root and five views found by id: three
 * TextViews, a Button and a ProgressBar. The root is also exposed as layoutNewVersion, so that
 * field and getRoot return the same object. inflate builds the tree and calls bind. bind either
 * returns a binding with every field set or throws a NullPointerException naming the first id not
 * found.
 */
package es.syberex.allocy.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import es.syberex.allocy.R;

public final class FragmentUpdateBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView appName;

  @NonNull
  public final Button downloadButton;

  @NonNull
  public final ConstraintLayout layoutNewVersion;

  @NonNull
  public final TextView newVersionText;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView progressText;

  /**
   * Private and called only from bind once every lookup succeeded, so each field is non-null.
   */
  private FragmentUpdateBinding(@NonNull ConstraintLayout rootView, @NonNull TextView appName,
      @NonNull Button downloadButton, @NonNull ConstraintLayout layoutNewVersion,
      @NonNull TextView newVersionText, @NonNull ProgressBar progressBar,
      @NonNull TextView progressText) {
    this.rootView = rootView;
    this.appName = appName;
    this.downloadButton = downloadButton;
    this.layoutNewVersion = layoutNewVersion;
    this.newVersionText = newVersionText;
    this.progressBar = progressBar;
    this.progressText = progressText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentUpdateBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentUpdateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_update, parent, false);
    // Requires a non-null parent when attachToParent is true; inflation passed attach false, so
    // the root is added only here.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentUpdateBinding bind(@NonNull View rootView) {
    // Each missing view breaks out to the exception below naming its id.
    int id;
    missingId: {
      id = R.id.appName;
      TextView appName = rootView.findViewById(id);
      if (appName == null) {
        break missingId;
      }

      id = R.id.downloadButton;
      Button downloadButton = rootView.findViewById(id);
      if (downloadButton == null) {
        break missingId;
      }

      // Not looked up: layoutNewVersion is the root itself. The cast sits between lookups, so with
      // a root that is not a ConstraintLayout, a missing appName or downloadButton is still
      // reported as missing; otherwise ClassCastException is thrown before newVersionText is
      // checked.
      ConstraintLayout layoutNewVersion = (ConstraintLayout) rootView;

      id = R.id.newVersionText;
      TextView newVersionText = rootView.findViewById(id);
      if (newVersionText == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = rootView.findViewById(id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.progressText;
      TextView progressText = rootView.findViewById(id);
      if (progressText == null) {
        break missingId;
      }

      return new FragmentUpdateBinding((ConstraintLayout) rootView, appName, downloadButton,
          layoutNewVersion, newVersionText, progressBar, progressText);
    }
    // Reached only through a break, so id is always one of the five looked-up ids and never the
    // root's.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

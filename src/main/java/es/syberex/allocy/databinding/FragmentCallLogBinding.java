/*
 * Binds the fragment_call_log layout, a FrameLayout root with a ListView and a ProgressBar, to
 * typed fields. inflate delegates to bind, which checks call_log_list and then progressCallLog. It
 * either returns the binding or throws a NullPointerException naming the first absent id.
 */
package es.syberex.allocy.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import es.syberex.allocy.R;

@SuppressWarnings("NullableProblems")
public final class FragmentCallLogBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ListView callLogList;

  @NonNull
  public final ProgressBar progressCallLog;

  private FragmentCallLogBinding(@NonNull FrameLayout rootView, @NonNull ListView callLogList,
      @NonNull ProgressBar progressCallLog) {
    this.rootView = rootView;
    this.callLogList = callLogList;
    this.progressCallLog = progressCallLog;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCallLogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCallLogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so the inflater returns the FrameLayout root that bind casts. parent
    // must be non-null when attachToParent is true, because addView is called on it.
    View root = inflater.inflate(R.layout.fragment_call_log, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCallLogBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.call_log_list;
      ListView callLogList = rootView.findViewById(id);
      if (callLogList == null) {
        break missingId;
      }

      id = R.id.progressCallLog;
      ProgressBar progressCallLog = rootView.findViewById(id);
      if (progressCallLog == null) {
        break missingId;
      }

      // The cast happens only after both lookups succeed. A root that is not a FrameLayout throws
      // ClassCastException here.
      return new FragmentCallLogBinding((FrameLayout) rootView, callLogList, progressCallLog);
    }
    // If call_log_list is absent, progressCallLog is never looked up and the message names
    // call_log_list.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

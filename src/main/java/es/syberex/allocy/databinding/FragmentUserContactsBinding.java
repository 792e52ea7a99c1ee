/*
 * Binds R.layout.fragment_user_contacts, rooted in a CoordinatorLayout, to typed references for a
 * LinearLayout, a TextView, a ProgressBar, a FastScrollRecyclerView and a TabLayout. The root is
 * also exposed as container. inflate creates the tree and passes the root to bind. bind checks
 * five ids in order and either returns a binding with no null fields or throws a
 * NullPointerException naming the first missing one.
 */
package es.syberex.allocy.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.tabs.TabLayout;

import es.syberex.allocy.R;
import es.syberex.allocy.core.helper.FastScrollRecyclerView;

public final class FragmentUserContactsBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final CoordinatorLayout container;

  @NonNull
  public final LinearLayout layoutSearch;

  @NonNull
  public final TextView noContactsText;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final FastScrollRecyclerView rv;

  @NonNull
  public final TabLayout tabContacts;

  private FragmentUserContactsBinding(@NonNull CoordinatorLayout rootView,
      @NonNull CoordinatorLayout container, @NonNull LinearLayout layoutSearch,
      @NonNull TextView noContactsText, @NonNull ProgressBar progressBar,
      @NonNull FastScrollRecyclerView rv, @NonNull TabLayout tabContacts) {
    this.rootView = rootView;
    this.container = container;
    this.layoutSearch = layoutSearch;
    this.noContactsText = noContactsText;
    this.progressBar = progressBar;
    this.rv = rv;
    this.tabContacts = tabContacts;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentUserContactsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentUserContactsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent, if given, only supplies layout params here; the addView below attaches, and only
    // when asked.
    View root = inflater.inflate(R.layout.fragment_user_contacts, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentUserContactsBinding bind(@NonNull View rootView) {
    // Each missing view breaks out to the exception below naming its id.
    int id;
    missingId: {
      // container is the root, not a lookup; this cast comes first, so a root that is not a
      // CoordinatorLayout throws ClassCastException before any id is checked.
      CoordinatorLayout container = (CoordinatorLayout) rootView;

      id = R.id.layoutSearch;
      LinearLayout layoutSearch = rootView.findViewById(id);
      if (layoutSearch == null) {
        break missingId;
      }

      id = R.id.noContactsText;
      TextView noContactsText = rootView.findViewById(id);
      if (noContactsText == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = rootView.findViewById(id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.rv;
      // The view under R.id.rv must be a FastScrollRecyclerView; a view of another class under
      // this id throws ClassCastException at this assignment.
      FastScrollRecyclerView rv = rootView.findViewById(id);
      if (rv == null) {
        break missingId;
      }

      id = R.id.tabContacts;
      TabLayout tabContacts = rootView.findViewById(id);
      if (tabContacts == null) {
        break missingId;
      }

      return new FragmentUserContactsBinding((CoordinatorLayout) rootView, container, layoutSearch,
          noContactsText, progressBar, rv, tabContacts);
    }
    // Built only after a break, from the id of the lookup that returned null; for example
    // R.id.tabContacts when every other view exists.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

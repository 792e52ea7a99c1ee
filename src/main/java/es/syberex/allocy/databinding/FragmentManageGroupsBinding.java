/*
 * Binds R.layout.fragment_manage_groups, whose root is a CoordinatorLayout, to a binding that
 * exposes that root twice, through getRoot and as container, plus one ListView. inflate creates
 * the tree and passes its root to bind, which makes a single lookup.
 */
package es.syberex.allocy.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;

import es.syberex.allocy.R;

public final class FragmentManageGroupsBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final CoordinatorLayout container;

  @NonNull
  public final ListView groupsList;

  private FragmentManageGroupsBinding(@NonNull CoordinatorLayout rootView,
      @NonNull CoordinatorLayout container, @NonNull ListView groupsList) {
    this.rootView = rootView;
    this.container = container;
    this.groupsList = groupsList;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentManageGroupsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentManageGroupsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_manage_groups, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentManageGroupsBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // container is the root itself rather than a child found by id, so this cast runs first and
      // a root of another type throws ClassCastException before any lookup.
      CoordinatorLayout container = (CoordinatorLayout) rootView;

      // groups_list is the only id that can be reported as missing, since it is the only lookup,
      // and the break can only happen after id is set.
      id = R.id.groups_list;
      ListView groupsList = rootView.findViewById(id);
      if (groupsList == null) {
        break missingId;
      }

      return new FragmentManageGroupsBinding((CoordinatorLayout) rootView, container, groupsList);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

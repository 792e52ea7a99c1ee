/*
 * Binds R.layout.fragment_manage_groups_contacts to five typed views under a FrameLayout root: a
 * ListView, two TextViews, an EditText and a ProgressBar. inflate creates the tree with attach
 * false, adds it to the parent only on request, and calls bind. bind looks the views up in a fixed
 * order. It either returns a binding with all fields set or throws a NullPointerException naming
 * the first id it could not find.
 */
package es.syberex.allocy.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import es.syberex.allocy.R;

public final class FragmentManageGroupsContactsBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ListView contactsList;

  @NonNull
  public final TextView groupName;

  @NonNull
  public final EditText inputSearch;

  @NonNull
  public final TextView noContactsText;

  @NonNull
  public final ProgressBar progressBar;

  /**
   * Only bind calls this private constructor, after every lookup succeeded, so none of the fields
   * is ever null.
   */
  private FragmentManageGroupsContactsBinding(@NonNull FrameLayout rootView,
      @NonNull ListView contactsList, @NonNull TextView groupName, @NonNull EditText inputSearch,
      @NonNull TextView noContactsText, @NonNull ProgressBar progressBar) {
    this.rootView = rootView;
    this.contactsList = contactsList;
    this.groupName = groupName;
    this.inputSearch = inputSearch;
    this.noContactsText = noContactsText;
    this.progressBar = progressBar;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentManageGroupsContactsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentManageGroupsContactsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent may be null here; when present it only shapes the root's layout params, because
    // attach is always false at this call.
    View root = inflater.inflate(R.layout.fragment_manage_groups_contacts, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentManageGroupsContactsBinding bind(@NonNull View rootView) {
    // Each missing view breaks out to the exception below naming its id.
    int id;
    missingId: {
      // Search order sets the reported id: with contacts_list found and group_name absent, the
      // break leaves id at R.id.group_name.
      id = R.id.contacts_list;
      ListView contactsList = rootView.findViewById(id);
      if (contactsList == null) {
        break missingId;
      }

      id = R.id.group_name;
      TextView groupName = rootView.findViewById(id);
      if (groupName == null) {
        break missingId;
      }

      id = R.id.input_search;
      EditText inputSearch = rootView.findViewById(id);
      if (inputSearch == null) {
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

      return new FragmentManageGroupsContactsBinding((FrameLayout) rootView, contactsList,
          groupName, inputSearch, noContactsText, progressBar);
    }
    // getResourceName yields the qualified name of that id, which is appended to the fixed message
    // text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

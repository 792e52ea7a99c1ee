/*
 * Binds R.layout.fragment_select_contacts to six typed views under a FrameLayout root: a ListView,
 * an EditText, a LinearLayout, a ProgressBar and two ImageButtons. The inflate overloads create
 * the tree and pass its root to bind. bind resolves each id in turn and returns a binding only
 * when all six were found; otherwise it throws a NullPointerException naming the first missing id.
 * Callers reach the views through the public final fields and the root through getRoot.
 */
package es.syberex.allocy.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import es.syberex.allocy.R;

public final class FragmentSelectContactsBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ListView contactsList;

  @NonNull
  public final EditText inputSearch;

  @NonNull
  public final LinearLayout layoutSearch;

  @NonNull
  public final ProgressBar progressContacts;

  @NonNull
  public final ImageButton selAllContact;

  @NonNull
  public final ImageButton uncheckBtn;

  /**
   * Private; bind is its only caller and passes only non-null views, so the fields can be read
   * without null checks.
   */
  private FragmentSelectContactsBinding(@NonNull FrameLayout rootView,
      @NonNull ListView contactsList, @NonNull EditText inputSearch,
      @NonNull LinearLayout layoutSearch, @NonNull ProgressBar progressContacts,
      @NonNull ImageButton selAllContact, @NonNull ImageButton uncheckBtn) {
    this.rootView = rootView;
    this.contactsList = contactsList;
    this.inputSearch = inputSearch;
    this.layoutSearch = layoutSearch;
    this.progressContacts = progressContacts;
    this.selAllContact = selAllContact;
    this.uncheckBtn = uncheckBtn;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSelectContactsBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument overload with a null parent and no attaching, leaving the root
    // detached for the caller to place.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSelectContactsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_select_contacts, parent, false);
    if (attachToParent) {
      // Runs after inflation and before bind; a true flag needs a non-null parent or this line
      // throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSelectContactsBinding bind(@NonNull View rootView) {
    // Each missing view breaks out to the exception below naming its id.
    int id;
    missingId: {
      id = R.id.contacts_list;
      // A view found under this id that is not a ListView fails with ClassCastException here, not
      // with the missing-view message; the same holds for each typed lookup below.
      ListView contactsList = rootView.findViewById(id);
      if (contactsList == null) {
        break missingId;
      }

      id = R.id.input_search;
      EditText inputSearch = rootView.findViewById(id);
      if (inputSearch == null) {
        break missingId;
      }

      id = R.id.layoutSearch;
      LinearLayout layoutSearch = rootView.findViewById(id);
      if (layoutSearch == null) {
        break missingId;
      }

      id = R.id.progressContacts;
      ProgressBar progressContacts = rootView.findViewById(id);
      if (progressContacts == null) {
        break missingId;
      }

      id = R.id.sel_all_contact;
      ImageButton selAllContact = rootView.findViewById(id);
      if (selAllContact == null) {
        break missingId;
      }

      id = R.id.uncheck_btn;
      ImageButton uncheckBtn = rootView.findViewById(id);
      if (uncheckBtn == null) {
        break missingId;
      }

      // The FrameLayout cast of rootView happens only here, after all six lookups, so a wrong root
      // type is reported last.
      return new FragmentSelectContactsBinding((FrameLayout) rootView, contactsList, inputSearch,
          layoutSearch, progressContacts, selAllContact, uncheckBtn);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

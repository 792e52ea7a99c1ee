/*
 * Lets the user pick phone contacts to save into the most recently used group. Both the contact
 * list and a numeric loading state come from a view model scoped to the activity and shared with
 * other screens. Two LiveData observers drive the screen: the state observer switches between the
 * progress bar, the list and closing the screen, and the contacts observer builds or refreshes the
 * adapter. The fragment object can outlive its view, so the adapter is reused and reattached to
 * each newly created ListView, while the search watcher is added once per view.
 */
package es.syberex.allocy.core.Fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.Navigation;

import es.syberex.allocy.R;
import es.syberex.allocy.core.Adapters.ContactAddAdapter;
import es.syberex.allocy.core.Models.ContactModel;
import es.syberex.allocy.core.Utils.HelperTools;
import es.syberex.allocy.core.Views.newLaunchActivityView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SelectContactsFragment extends AbsFragmentToolbar {
    /**
     * Replaced wholesale by each emission of the phone-contacts LiveData, never edited in place
     * here.
     */
    private List<ContactModel> contactsList = new ArrayList<>();
    private EditText inputSearch;
    private ListView contactsListView;
    private ContactAddAdapter adapter;
    private newLaunchActivityView viewModel;
    private ProgressBar progressBar;
    /**
     * Last code received from the state LiveData. setViewMode maps 0 and 4 to loading, 2 to loaded
     * with a hint toast, 5 to closing the screen, and any other value to showing the list.
     */
    private int stateDataLoading;
    /**
     * Read in onViewCreated from the last-group preference. It is the target passed to
     * saveContactList when the save item is tapped.
     */
    private String groupName;
    /**
     * Set to true for each new view and cleared once a search watcher is attached, so repeated
     * list updates on the same view do not stack several watchers on one EditText.
     */
    private boolean newViewCreated = false;
    private WeakReference<Fragment> SelectContactsFragmentInstance;
    private ActionBarCallBack actionMode;

    public SelectContactsFragment() {
        // Required empty public constructor
    }

    /**
     * Returns a new, separate fragment, not this one. It is held only weakly, so once collected
     * a new one is made in its place.
     */
    public SelectContactsFragment getInstance() {
        // The fragment is created once for this holder field, which belongs to the instance this
        // method is called on, not to the class.
        Fragment instance = null == SelectContactsFragmentInstance ? null : SelectContactsFragmentInstance.get();
        if (null == instance) {
            instance = new SelectContactsFragment();
            SelectContactsFragmentInstance = new WeakReference<>(instance);
        }
        return (SelectContactsFragment) instance;
    }

    @Override
    public View provideYourFragmentView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_select_contacts, parent, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    // Loading state codes come from the shared view model
    private void setViewMode(){
        HelperTools.showInfo("setViewMode SelectContactsFragment" + stateDataLoading,SelectContactsFragment.class);
        // Reacts to both LiveData streams, so it runs again after every list update with the most
        // recent state.
        switch(stateDataLoading){
            case 0:
            case 4:
                showList(false);
                showProgress(true);
                break;
            case 2:
                showList(true);
                showProgress(false);
                HelperTools.showToast(requireContext(),requireContext().getString(R.string.select_to_save));
                break;
            case 5:
                // actionMode is only created when getActivity() was non-null in onViewCreated. The
                // bar is dismissed before the navigation pop.
                actionMode.dismissBackStack();
                Navigation.findNavController(requireActivity(),R.id.nav_host_fragment).popBackStack();
                break;
            default:
                showList(true);
                showProgress(false);
                break;
        }
    }

    private void showProgress(boolean enabled){
        if (null != progressBar) progressBar.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    private void showList(boolean enabled){
        HelperTools.showInfo("showlist " + enabled + contactsListView,SelectContactsFragment.class);
        if (null != contactsListView) contactsListView.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    @Override
    public MenuItem clickToolbarIcon(MenuItem item) {
        HelperTools.showInfo("clickToolbarIcon " + item,ManageGroupsFragment.class);
        // The save runs in the view model. Completion is expected to come back through the state
        // LiveData, where code 5 closes this screen.
        if (item.getItemId()==R.id.save_button) viewModel.saveContactList(groupName);
        // Always returns null, whichever item was clicked.
        return null;
    }


@Override
public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Scoped to the activity, so the contacts and state survive view and configuration changes and
    // are shared with sibling fragments.
    viewModel = new ViewModelProvider(requireActivity()).get(newLaunchActivityView.class);
    if (getActivity() != null) {
        setToolbar(R.menu.toolbar_manage_group_add_contacts, R.string.manage_vcard_contacts);
        actionMode = new ActionBarCallBack();
        getActivity().startActionMode(actionMode);
    }
    HelperTools.showInfo("ViewModel Provider SelectContactsFragment savedInstanceState " +savedInstanceState,SelectContactsFragment.class);
    // The view model's state for this screen is only reset on a fresh start. After recreation the
    // data and state already held by the activity-scoped view model are kept.
    if (savedInstanceState == null) viewModel.initSelectContactsFragment();
    this.newViewCreated = true;
    inputSearch = view.findViewById(R.id.input_search);
    ImageButton selectAll = view.findViewById(R.id.sel_all_contact);
    ImageButton unselectAll = view.findViewById(R.id.uncheck_btn);
    selectAll.setOnClickListener(view1 -> {
        adapter.setContactSelected(true);

    });
    unselectAll.setOnClickListener(view1 -> {
        adapter.setContactSelected(false);
    });
    contactsListView = view.findViewById(R.id.contacts_list);
    groupName = HelperTools.getLastGroupPreferences(getContext());
    progressBar = view.findViewById(R.id.progressContacts);
    // Observers are tied to the view lifecycle, so they are removed when the view is destroyed and
    // added again with the next view. LiveData then sends the current value straight away.
    viewModel.getStateSelectContactsFragment().observe(getViewLifecycleOwner(), integer -> {
        stateDataLoading = integer;
        setViewMode();
        HelperTools.showInfo(" NUFC getStateFragment state "+integer,SelectContactsFragment.class);
    });
    viewModel.getPhoneContacts().observe(getViewLifecycleOwner(), contactsList -> {
        this.contactsList = contactsList;
        HelperTools.showInfo("contactsList change size "+contactsList.size(),SelectContactsFragment.class);
        // On the first emission for this fragment object the adapter is built. On later emissions,
        // including the first one after a view is recreated, the existing adapter gets the new
        // data.
        if (null == adapter) setUpAdapter();
        else refreshAdapter();
        setViewMode();
    });
}


    private void setUpAdapter(){
        HelperTools.showInfo("setUpAdapter ",SelectContactsFragment.class);
        adapter =  new ContactAddAdapter(requireContext(),contactsList);
        // Search is wired after the adapter exists, because the watcher filters through the
        // adapter.
        contactsListView.setAdapter(adapter);
        setUpGroupsListSearch();
    }

    private void refreshAdapter(){
        HelperTools.showInfo("refreshAdapter " + contactsList.size(),SelectContactsFragment.class);
        // The adapter is attached again because a recreated view has a new ListView that does not
        // yet have this adapter.
        adapter.dataChanged(contactsList);
        contactsListView.setAdapter(adapter);
        setUpGroupsListSearch();
        adapter.notifyDataSetChanged();
    }


    /**
     * Adds one watcher per view. Every keystroke filters the adapter with the full current text.
     */
    private void setUpGroupsListSearch(){
        if(newViewCreated) {
            inputSearch.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence cs, int start, int before, int count) {
                    // When user changed the Text
                    adapter.getFilter().filter(cs);
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            newViewCreated = false;
        }
    }
}

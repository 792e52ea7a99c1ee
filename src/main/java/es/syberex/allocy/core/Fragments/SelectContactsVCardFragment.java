/*
 * Lets the user pick contacts received from the server and save them as a vCard list. The screen
 * mirrors the phone-contact picker, but its data comes from the shared view model's server
 * contacts and its own state LiveData. The state code chooses between progress, list, or closing
 * the screen. The contacts observer builds the adapter once per fragment object and afterwards
 * feeds it new data, reattaching it to the current ListView. Unlike the phone picker, the current
 * search text is applied again every time new data arrives.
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

/**
 * Has no group field, because the save action takes no group name.
 */
public class SelectContactsVCardFragment extends AbsFragmentToolbar {
    private List<ContactModel> contactsList = new ArrayList<>();
    private EditText inputSearch;
    private ListView contactsListView;
    private ContactAddAdapter adapter;
    private ProgressBar progressBar;
    private newLaunchActivityView viewModel;
    /**
     * Same codes as the phone picker: 0 and 4 loading, 2 loaded with a hint toast, 5 close, any
     * other value shows the list.
     */
    private int stateDataLoading;
    /**
     * Cleared by setUpGroupsListSearch after it adds the watcher, so each view's EditText gets
     * only one watcher however often data arrives.
     */
    private boolean newViewCreated = false;
    private ActionBarCallBack actionMode;
    private WeakReference<Fragment> SelectContactsVCardFragmentInstance;

    public SelectContactsVCardFragment(){
        // Required empty public constructor
    }

    /**
     * Returns a new, separate fragment, held only weakly. After collection a new one is made in
     * its place.
     */
    public SelectContactsVCardFragment getInstance() {
        // The weak reference is held per instance, so callers that use different fragment objects
        // get different cached results.
        Fragment instance = null == SelectContactsVCardFragmentInstance ? null : SelectContactsVCardFragmentInstance.get();
        if (null == instance) {
            instance = new SelectContactsVCardFragment();
            SelectContactsVCardFragmentInstance = new WeakReference<>(instance);
        }
        return (SelectContactsVCardFragment) instance;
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
        HelperTools.showInfo("setViewMode SelectContactsVCardFragment" + stateDataLoading,SelectContactsVCardFragment.class);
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
                // This branch uses actionMode, which is set in onViewCreated only when an activity
                // was available.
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
        if (null != contactsListView){ contactsListView.setVisibility(enabled ? View.VISIBLE : View.GONE);}
    }

    @Override
    public MenuItem clickToolbarIcon(MenuItem item) {
        HelperTools.showInfo("clickToolbarIcon " + item,ManageGroupsFragment.class);
        // Saving goes through the view model. State code 5 later pops this screen.
        if (item.getItemId()==R.id.save_button_vcard) viewModel.saveContactVcardList();
        // Returns null for every item.
        return null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewModel = new ViewModelProvider(requireActivity()).get(newLaunchActivityView.class);
        if (getActivity() != null) {
            setToolbar(R.menu.toolbar_contacts_vcard,R.string.contacts_vcard_down);
            actionMode = new ActionBarCallBack();
            getActivity().startActionMode(actionMode);
        }
        // The view model state is initialized only on a first creation. A recreated view keeps
        // what the activity-scoped view model already holds.
        if (savedInstanceState == null) viewModel.initSelectContactsVCARDFragment();
        this.newViewCreated = true;
        inputSearch = view.findViewById(R.id.input_search);
        ImageButton selectAll = view.findViewById(R.id.sel_all_contact);
        ImageButton unselectAll = view.findViewById(R.id.uncheck_btn);
        // These handlers use adapter, which is only assigned once the first server-contacts
        // emission arrives.
        selectAll.setOnClickListener(view1 -> adapter.setContactSelected(true));
        unselectAll.setOnClickListener(view1 -> adapter.setContactSelected(false));
        contactsListView = view.findViewById(R.id.contacts_list);
        progressBar = view.findViewById(R.id.progressContacts);
        // The state observer is registered before the contacts observer, so when both LiveData
        // values already exist, the state is known before the list is built.
        viewModel.getStateSelectContactsVCARDFragment().observe(getViewLifecycleOwner(), integer -> {
            stateDataLoading = integer;
            setViewMode();
            HelperTools.showInfo(" NUFC getStateSelectContactsVCARDFragment state "+integer,SelectContactsVCardFragment.class);
        });
        viewModel.getServerContacs().observe(getViewLifecycleOwner(), contactsList -> {
            this.contactsList = contactsList;
            if (null == adapter) setUpAdapter();
            else refreshAdapter();
            setViewMode();
            HelperTools.showInfo(" NUFC getServerContacs getServerContacs ",SelectContactsVCardFragment.class);
        });
    }

    private void setUpAdapter(){
      adapter =  new ContactAddAdapter(requireContext(),contactsList);
      setUpGroupsListSearch();
      // Filtering with the text already in the box keeps the list consistent with the search box.
      // For example, if the box holds "an" when data arrives, only the matching contacts appear.
      adapter.getFilter().filter(inputSearch.getText());
      // The adapter is set after the filter is requested, so the ListView is bound to an adapter
      // whose filter already holds the current text.
      contactsListView.setAdapter(adapter);
    }

    private void refreshAdapter(){
        // Run on each later emission, including the first one after the view is recreated. The
        // reused adapter receives the new list and is bound to the new ListView.
        adapter.dataChanged(contactsList);
        setUpGroupsListSearch();
        // Re-filters because the new data would otherwise show unfiltered while text is still in
        // the search box.
        adapter.getFilter().filter(inputSearch.getText());
        contactsListView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }


    private void setUpGroupsListSearch(){
    if(newViewCreated) {
        // Each keystroke filters again with the box's whole contents.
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

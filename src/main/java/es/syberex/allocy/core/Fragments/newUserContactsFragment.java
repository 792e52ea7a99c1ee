/*
 * Shows the user's contacts in a grid with an A–Z index, a row of group tabs and a loading, empty
 * or list state, all driven by LiveData from the activity-scoped newLaunchActivityView.
 * onViewCreated binds the views, builds the layout manager and registers observers: group names
 * rebuild the tabs, a state number picks which view is visible, filter text narrows the adapter,
 * and each new contact list creates or refreshes the adapter. The scroll position is kept in
 * recyclerViewState, captured on scroll, saved in the bundle, and reapplied once new data reaches
 * the adapter; the chosen tab position is kept in tabSelected. Row clicks come back through
 * onItemClick with a tag that routes to detail, call (with a busy check), an inactivity update or
 * a server-time sync.
 */
package es.syberex.allocy.core.Fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import es.syberex.allocy.R;
import es.syberex.allocy.core.Models.ContactModel;
import es.syberex.allocy.core.Utils.HelperTools;
import es.syberex.allocy.core.Views.MyRecyclerViewContactsAdapter;
import es.syberex.allocy.core.Views.newLaunchActivityView;
import es.syberex.allocy.core.helper.FastScrollRecyclerView;
import es.syberex.allocy.core.helper.FastScrollRecyclerViewItemDecoration;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Each adapter built in createNewAdapter registers this fragment as its click listener, so every
 * row click arrives in onItemClick.
 */
public class newUserContactsFragment extends Fragment implements MyRecyclerViewContactsAdapter.ItemClickListener {
    /**
     * Bundle keys for the grid layout manager's state and the selected tab position.
     */
    private static final String LIST_STATE = "listState";
    private static final String TAB_SELECTED = "tabState";
    /**
     * Tags matched in onItemClick against the TAG the adapter passes; a tag matching none of the
     * four does nothing.
     */
    private static final String CALL = "call";
    private static final String GO_DETAIL = "detail";
    private static final String INACTIVITY = "inactivity";
    private static final String SYNC_SERVER_TIME = "sync";

    private ProgressBar progressBar;
    private FastScrollRecyclerView recyclerView;
    private TabLayout tabContacts;
    private TabLayout.OnTabSelectedListener tabListener;
    private TextView noContactsText;
    private newLaunchActivityView viewModel;
    /**
     * Last non-null filter from the view model, reapplied whenever an adapter is created or
     * refreshed so new data stays narrowed; null until the first value is observed.
     */
    private CharSequence filter;
    /**
     * Starts empty so setAdapter's size check holds before any data arrives; each groupContacts
     * emission replaces the whole list.
     */
    private List<ContactModel> contacts =  new ArrayList<>();
    /**
     * Twenty-six labels, "A Row item" to "Z Row item"; only their first letters matter, as input
     * to calculateIndexesForName.
     */
    private ArrayList<String> index;
    private MyRecyclerViewContactsAdapter adapter;
    /**
     * Latest value from getStateContactsFragment, read by setViewMode; the default 0 shows the
     * progress bar.
     */
    private int stateDataLoading;
    private GridLayoutManager gridLayoutManager;
    private WeakReference<Fragment> userContactsFragmentInstance;
    /**
     * Layout snapshot set on every scroll-state change or from the saved bundle, and cleared when
     * a tab is picked or after a refresh restores it.
     */
    private Parcelable recyclerViewState;
    /**
     * Position to select: 0 is the company tab, 1 the phone agenda, 2 onward the group tabs in
     * list order.
     */
    private int tabSelected = 0 ;


    /**
     * Only a weak reference is cached. Once the fragment is collected, a new one is made in its
     * place.
     */
    public newUserContactsFragment getInstance(){
        // The field is null on the first call, and get() returns null once the referent is
        // collected; both cases build a fresh fragment.
        Fragment instance = userContactsFragmentInstance == null ? null : userContactsFragmentInstance.get();
        if(instance == null) {
            instance = new newUserContactsFragment();
            userContactsFragmentInstance = new WeakReference<>(instance);
        }
        return (newUserContactsFragment) instance;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    // States 1 and 3 show the list, 2 shows the empty text, anything else shows progress
    private void setViewMode(){
        // Example: a state of 0, including the field's default before any value is observed, lands
        // in default and shows only the progress bar.
        switch (stateDataLoading){
            case 2:
                showRecycler(false);
                showProgress(false);
                showEmpty(true);
                break;
            case 1:
            case 3:
                showRecycler(true);
                showProgress(false);
                showEmpty(false);
                break;
            default:
                showRecycler(false);
                showProgress(true);
                showEmpty(false);
                break;
        }
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_user_contacts, container, false);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // Both views are null if the view was never created, so nothing is written for them then.
        if (gridLayoutManager != null) {
            outState.putParcelable(LIST_STATE, gridLayoutManager.onSaveInstanceState());
        }
        if (tabContacts != null) {
            HelperTools.showInfo("onsaved tab sel "+ tabContacts.getSelectedTabPosition(),newUserContactsFragment.class);
            outState.putInt(TAB_SELECTED, tabContacts.getSelectedTabPosition());
        }
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            // Restores the grid at once; onViewCreated also copies the same state into
            // recyclerViewState so it can be reapplied after the adapter gets data. The restored
            // tabSelected is used by the next setUpTabs unless a saved group preference overrides
            // it.
            Parcelable savedRecyclerLayoutState = savedInstanceState.getParcelable(LIST_STATE);
            gridLayoutManager.onRestoreInstanceState(savedRecyclerLayoutState);
            tabSelected = savedInstanceState.getInt(TAB_SELECTED);
        }
    }

    private void createNewAdapter() {
        // With the A–Z labels the map holds A→0 through Z→25, rebuilt for every new adapter.
        HashMap<String, Integer> mapIndex = calculateIndexesForName(index);
        HelperTools.showInfo("UCF createNewAdapter mapIndex", newUserContactsFragment.class);
        adapter = new MyRecyclerViewContactsAdapter(contacts,mapIndex);
        adapter.addItemClickListener(this);
        // Reapplies the current search so a rebuilt adapter, such as after a list-mode change,
        // keeps the narrowing.
        adapter.getFilter().filter(filter);
        recyclerView.setAdapter(adapter);
        // Unlike the refresh path in setAdapter, the snapshot is kept here, so a later refresh can
        // restore it again.
        if(recyclerViewState != null){
            gridLayoutManager.onRestoreInstanceState(recyclerViewState);

        }
    }

    private void setAdapter(){
        HelperTools.showInfo("UCF setAdapter"+ adapter + " size "+ contacts.size(), newUserContactsFragment.class);

        // An empty list leaves the adapter as it is; which view is visible is decided separately
        // by stateDataLoading.
        if (contacts.size() > 0) {
            if (adapter == null) {
                createNewAdapter();
            } else {
                HelperTools.showInfo("refreshAdapter "+ recyclerViewState,CallLogFragment.class);
                // Reuses the existing adapter with the new list, then refilters it, because the
                // filter works on the adapter's own data.
                adapter.dataChanged(contacts);
                adapter.getFilter().filter(filter);
                if(recyclerViewState != null){
                    gridLayoutManager.onRestoreInstanceState(recyclerViewState);
                    // Cleared after one use so later data updates don't jump back to this
                    // position.
                    recyclerViewState = null;
                }
            }
        }
    }

    @Override
    public void onItemClick(ContactModel contactData, String TAG, String state, String numberInCall) {
        HelperTools.showInfo("onClick detail idUser"+ contactData.getContactIdUser()+" tag "+TAG+" state"+state+"" +
                " inCall"+ numberInCall+" idFire "+contactData.getFirebaseIdUser(),ManageGroupsFragment.class);
        // The tags are distinct strings, so at most one of these branches runs per click.
        if(TAG.equals(GO_DETAIL)){
            viewModel.openDetailCallFragment(contactData.getContactPhone(),0,contactData.getContactIdUser(), contactData.getFirebaseIdUser());
        }
        if(TAG.equals(CALL)){
            checkStatusToMakePhoneCall(contactData,state,numberInCall);
        }
        if(TAG.equals(INACTIVITY)){
            // Sends the contact's Firebase id, converted to a string, with the state value "3".
            viewModel.updateUserState(HelperTools.intToString(contactData.getFirebaseIdUser())
                    ,"3",null);
        }
        if(TAG.equals(SYNC_SERVER_TIME)){
            viewModel.syncServerTime();
        }
    }

    private void checkStatusToMakePhoneCall(ContactModel contact,String state,String numberInCall) {
        // Example: state "2" opens the alert with no other party; "0" or "4" passes numberInCall
        // so an admin can see who is on the line; any other state calls at once.
        switch (state){
            case "2":
                showOccupiedAlert(contact,"");
                break;

            case "0":
            case "4":
                showOccupiedAlert(contact,numberInCall);
                break;
            default:
                viewModel.callPhone(contact.getContactPhone());
                break;

        }
    }

    private void showOccupiedAlert(ContactModel contact,String otherName){
        // requireContext throws if the fragment is not attached when the click arrives.
        Dialog dialog = new Dialog(requireContext());

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_alert_dialog);

        TextView textTitle =  dialog.findViewById(R.id.textTitle);
        textTitle.setText(R.string.warning);
        TextView textWarning =  dialog.findViewById(R.id.textWarning);

        String rol = HelperTools.getUserRol(getContext());

        // Only an admin with a non-empty number sees the other party's name; state "2" passes "",
        // so it always gets the generic busy text.
        if(!otherName.isEmpty() && rol.equalsIgnoreCase("admin"))
            textWarning.setText(String.format("%s está en llamada con %s\n¿Desea continuar?",contact.getContactName(),getCallingName(otherName)));
        else
            textWarning.setText(String.format("%s está ocupado en estos momentos.\n¿Desea continuar?",contact.getContactName()));

        Button btnCancel = dialog.findViewById(R.id.btnCancel);
        Button btnContinue = dialog.findViewById(R.id.btnSave);
        btnContinue.setText(R.string.continuar);

        // Cancel only closes the dialog; no call is placed.
        btnCancel.setOnClickListener(view -> {
            dialog.dismiss();
        });

        // Continue places the same call as the direct path in checkStatusToMakePhoneCall, then
        // closes the dialog.
        btnContinue.setOnClickListener(view -> {
            viewModel.callPhone(contact.getContactPhone());
            dialog.dismiss();
        });
        dialog.show();

    }

    private String getCallingName(String numberInCall){
        // The name lookup for the number in call is left to the view model.
        return viewModel.getCallingName(numberInCall);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        HelperTools.showInfo(" NUFC onViewCreated ", newUserContactsFragment.class);
        super.onViewCreated(view, savedInstanceState);
        index = new ArrayList<>();
        for (char letter = 'A'; letter <= 'Z'; letter++) {
            index.add(letter+" Row item");
        }
        // Scoped to the activity, so the same view model instance and its data outlive this
        // fragment's view.
        viewModel = new ViewModelProvider(requireActivity()).get(newLaunchActivityView.class);

        // A fresh start asks the view model to load contacts; on recreation it sets activity state
        // 5 instead and relies on data the view model already holds.
        if(savedInstanceState == null){
            viewModel.initUserContacts();
        }else{
            viewModel.setStateActivity(5);
        }

        progressBar          = view.findViewById(R.id.progressBar);
        recyclerView         = view.findViewById(R.id.rv);
        noContactsText       = view.findViewById(R.id.noContactsText);
        tabContacts          = view.findViewById(R.id.tabContacts);



        FastScrollRecyclerViewItemDecoration decoration = new FastScrollRecyclerViewItemDecoration(getContext());
        recyclerView.addItemDecoration(decoration);

        // Column count comes from HelperTools and is recomputed in changeViewMode when the list
        // mode changes.
        int mNoOfColumns = HelperTools.calculateNoOfColumns(getContext());
        gridLayoutManager = new GridLayoutManager(getContext(), mNoOfColumns);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // Captures a snapshot on every scroll-state change, so the latest position is at hand when
        // data refreshes.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                recyclerViewState = gridLayoutManager.onSaveInstanceState();
            }
        });
        // Observers are bound to the view lifecycle, so they are removed with the view and receive
        // the latest values again on recreation.
        viewModel.getGroups().observe(getViewLifecycleOwner(),  groups -> {
            HelperTools.showInfo(" NUFC notifyDataSetChanged getGroups ", newUserContactsFragment.class);
            setUpTabs(groups);
        });

        viewModel.getStateContactsFragment().observe(getViewLifecycleOwner(), idState -> {
            stateDataLoading = idState;
            setViewMode();
        });
        viewModel.getFilter().observe(getViewLifecycleOwner(), filter -> {
            HelperTools.showInfo(" NUFC notifyDataSetChanged chars " + filter, newUserContactsFragment.class);
            // A null filter is ignored, so the previous search text stays in force.
            if(filter != null) {
                this.filter = filter;
                if(adapter!=null) {
                    adapter.getFilter().filter(this.filter);
                }
            }
        });
        // Set before any contact list is delivered, so the first setAdapter call can restore the
        // saved position.
        if (savedInstanceState != null) {
            recyclerViewState = savedInstanceState.getParcelable(LIST_STATE);
        }

        viewModel.getGroupContacts().observe(getViewLifecycleOwner(),  groupList -> {
            HelperTools.showInfo(" NUFC notifyDataSetChanged groupList " + groupList.size(), newUserContactsFragment.class);
            contacts = groupList;
            setAdapter();

        });
        // The emitted flag itself is unused; any emission rebuilds the adapter and resets the span
        // count.
        viewModel.getListMode().observe(getViewLifecycleOwner(),  enableListMode -> {
            changeViewMode();
        });

    }

    private void setUpTabs(List<String> tabList){

        // Tabs are rebuilt from scratch on each groups emission, and the old listener is detached
        // so listeners don't pile up.
        tabContacts.removeAllTabs();
        if(tabListener != null){
            tabContacts.removeOnTabSelectedListener(tabListener);
        }
        // The two fixed tabs take positions 0 and 1.
        tabContacts.addTab(tabContacts.newTab().setText(R.string.empresa));
        tabContacts.addTab(tabContacts.newTab().setText(R.string.agenda));

        String groupSelected = HelperTools.getLastGroupPreferences(requireContext());

        HelperTools.showInfo("setupTAbs groupSelected "+groupSelected
                + " tabsel"+ tabSelected + " count"+tabContacts.getTabCount(),newUserContactsFragment.class);

        // Group tabs start at position 2, right after the two fixed tabs.
        int index = 2;
        // A saved preference overrides the restored tabSelected. Example: preference "Ventas" with
        // groups [Ventas, Soporte] gives tabSelected 2; a preference matching nothing keeps the
        // previous value.
        if(groupSelected.equals(requireContext().getString(R.string.server_contacts))){
            tabSelected = 0;
        }else if(groupSelected.equals(requireContext().getString(R.string.phone_contacts))){
            tabSelected = 1;
        }
        for(String tabName:tabList){
            tabContacts.addTab(tabContacts.newTab().setText(tabName));
            if(groupSelected.equals(tabName)){
                tabSelected = index;
            }
            index++;
        }

        // The settings tab is last and has only an icon; its null text is how onTabSelected tells
        // it apart.
        tabContacts.addTab(tabContacts.newTab().setIcon(R.drawable.settings_icon));


        // Position 0 needs no explicit select, since TabLayout selects the first tab added to an
        // empty layout.
        if(tabSelected > 0){
            // getTabAt returns null for a position past the end, which the null check below
            // handles.
            if (tabContacts.getSelectedTabPosition() != tabSelected && tabSelected<= tabContacts.getTabCount()) {
                TabLayout.Tab tab = tabContacts.getTabAt(tabSelected);
                if(tab!= null) {
                    tab.select();
                }
            }
        }
        // The listener is attached only after the programmatic selection, so restoring a tab
        // doesn't call switchContactFragment.
        setupTabsListener();
    }

    private void setupTabsListener(){
        tabListener = new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if(tab.getText() != null) {
                    tabSelected = tab.getPosition();
                    String name = (String) tab.getText();
                    // Cleared so the newly chosen group's list isn't restored to the previous
                    // group's scroll position.
                    recyclerViewState = null;
                    // The two fixed tabs are recognised by their literal text and mapped to the
                    // server or phone preference strings; any other text is passed on as the group
                    // name.
                    switch (name) {
                        case "EMPRESA":
                            viewModel.switchContactFragment(requireContext().getString(R.string.server_contacts));
                            break;
                        case "AGENDA":
                            viewModel.switchContactFragment(requireContext().getString(R.string.phone_contacts));
                            break;
                        default:
                            viewModel.switchContactFragment(name);
                            break;
                    }
                }else{
                    // The settings tab has no text: keep the previous tab selected, without reloading
                    // it, and open settings
                    tabContacts.removeOnTabSelectedListener(this);
                    // tabSelected still holds the last text tab, since the settings branch never
                    // updates it.
                    tabContacts.getTabAt(tabSelected).select();
                    tabContacts.addOnTabSelectedListener(this);
                    // Sets activity state 7 after the previous tab is reselected.
                    viewModel.setStateActivity(7);
                }

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        };
        tabContacts.addOnTabSelectedListener(tabListener);


    }

    private void changeViewMode(){
        // Builds a new adapter even when the contact list is empty, so a mode change always takes
        // effect.
        createNewAdapter();
        if(gridLayoutManager!=null) {
            gridLayoutManager.setSpanCount(HelperTools.calculateNoOfColumns(getContext()));
        }
    }

    private HashMap<String, Integer> calculateIndexesForName(ArrayList<String> array) {
        // LinkedHashMap keeps the letters in insertion order, A before B and so on.
        HashMap<String, Integer> mapIndex = new LinkedHashMap<>();
        for (int i = 0; i < array.size(); i++) {
            // Example: "C Row item" at i = 2 yields key "C" mapped to 2.
            String index = array.get(i).substring(0, 1);

            index = index.toUpperCase();

            // Only the first position of each letter is kept, so duplicates point to the earliest
            // entry.
            if (!mapIndex.containsKey(index)) {
                mapIndex.put(index, i);
            }
        }
        return mapIndex;
    }
    private void showProgress(boolean show){
        // Each of these helpers does nothing while its view has not yet been found.
        if (progressBar != null)
            progressBar.setVisibility(show?View.VISIBLE:View.GONE);
    }
    private void showEmpty(boolean show) {
        if (noContactsText != null)
            noContactsText.setVisibility(show?View.VISIBLE:View.GONE);
    }
    private void showRecycler(boolean show) {
        if (recyclerView != null)
            recyclerView.setVisibility(show?View.VISIBLE:View.GONE);
    }

}

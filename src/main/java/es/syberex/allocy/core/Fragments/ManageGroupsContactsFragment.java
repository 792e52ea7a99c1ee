/*
 * Shows the contacts of one group and lets the user rename that group, remove contacts from it and
 * ask to add contacts; the group's name is read from the stored last-group preference. Data comes
 * from a view model shared with the host activity. Three observers feed the contact list, the list
 * of all group names and a loading state, and the state alone decides whether the list or the
 * progress bar is visible. Adding contacts first passes through a READ_CONTACTS check; once the
 * permission is held, the fragment hands control back through the view model. Deleting and
 * renaming only call the view model and rely on the observers for the redrawn list.
 */
package es.syberex.allocy.core.Fragments;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import es.syberex.allocy.R;
import es.syberex.allocy.core.Adapters.ContactAdapter;
import es.syberex.allocy.core.Models.ContactModel;
import es.syberex.allocy.core.Utils.HelperTools;
import es.syberex.allocy.core.Views.newLaunchActivityView;

import java.lang.ref.WeakReference;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class ManageGroupsContactsFragment extends AbsFragmentToolbar implements ContactAdapter.ItemClickListener, EasyPermissions.PermissionCallbacks {

    /**
     * Starts at 0, which setViewMode treats as still loading, so the progress bar shows until the
     * state observer reports 1 or 2.
     */
    private Integer stateDataLoading = 0;
    /**
     * Tag that onItemClick compares with the one the adapter passes; any other tag does nothing.
     */
    private static final String DELETE = "delete";
    /**
     * Request code passed to EasyPermissions and handed back to onPermissionsGranted and
     * onPermissionsDenied.
     */
    private static final int CONTACTS_PERMISSION = 1;
    /**
     * Held weakly, so once nothing else refers to the stored fragment getInstance builds a new
     * one.
     */
    private WeakReference<Fragment> ManageGroupsContactsFragmentInstance;
    private String groupName;
    private TextView newGroupName, noContacts;
    private ListView contactsListView;
    private EditText inputSearch;
    /**
     * Kept so the previous watcher can be removed before a new one is added.
     */
    private TextWatcher searchWatcher;
    private List<ContactModel> contactsList;
    private List<String> groupsList;
    private ContactAdapter adapter;
    private newLaunchActivityView viewModel;
    private ActionBarCallBack toolbar;
    private ProgressBar progressBar;

    /**
     * Returns the fragment held in this object's weak reference, creating and storing a new one
     * when the reference is empty or cleared; the result is never this object itself.
     */
    public ManageGroupsContactsFragment getInstance() {
        Fragment instance = this.ManageGroupsContactsFragmentInstance == null ? null : this.ManageGroupsContactsFragmentInstance.get();
        if (instance == null) {
            instance = new ManageGroupsContactsFragment();
            this.ManageGroupsContactsFragmentInstance = new WeakReference<>(instance);
        }
        return (ManageGroupsContactsFragment) instance;
    }

    @Override
    public View provideYourFragmentView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_manage_groups_contacts, parent, false);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Scoped to the activity, so the same view model instance and its data are shared with any
        // fragment of that activity that asks for it, and outlive this fragment's view.
        this.viewModel = new ViewModelProvider(this.requireActivity()).get(newLaunchActivityView.class);
        HelperTools.showInfo("ViewModel Provider ManageGroupsContactsFragment savedInstanceState " + savedInstanceState, ManageGroupsContactsFragment.class);
        if (getActivity() != null) {
            setToolbar(R.menu.toolbar_manage_group_contacts, R.string.manage_group_contacts);
            this.toolbar = new ActionBarCallBack();
            this.getActivity().startActionMode(toolbar);
        }
        // Only a fresh start resets the view model; after recreation with saved state, the data it
        // already holds is kept and reaches the observers below.
        if (savedInstanceState == null) {
            this.viewModel.initManageGroupsContacts();
        }
        // Keep the soft keyboard hidden
        requireActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        progressBar = view.findViewById(R.id.progressBar);
        newGroupName = view.findViewById(R.id.group_name);
        inputSearch = view.findViewById(R.id.input_search);
        contactsListView = view.findViewById(R.id.contacts_list);
        noContacts = view.findViewById(R.id.noContactsText);
        // Until the state observer runs, the screen starts in loading mode: spinner visible, list
        // hidden.
        progressBar.setVisibility(ProgressBar.VISIBLE);
        contactsListView.setVisibility(View.GONE);
        groupName = HelperTools.getLastGroupPreferences(getContext());
        newGroupName.setText(groupName);
        // Each observer is tied to the view's lifecycle, so it stops when the view is destroyed
        // and a new view registers fresh ones. The first list builds the adapter and later lists
        // refresh it; an empty list shows the no-contacts text, a list of one or more hides it.
        this.viewModel.getGroupContacts().observe(this.getViewLifecycleOwner(), contactModels -> {
            this.contactsList = contactModels;
            if (contactModels.size() > 0) {
                noContacts.setVisibility(View.GONE);
            } else {
                noContacts.setVisibility(View.VISIBLE);
            }
            if (adapter == null) {
                setUpAdapter();
            } else {
                refreshAdapter();
            }
            HelperTools.showInfo(" NUFC getGroupContacts ", ManageGroupsContactsFragment.class);
        });
        // Only stored here; the rename dialog checks new names against it.
        this.viewModel.getGroups().observe(this.getViewLifecycleOwner(), groups -> {
            this.groupsList = groups;
        });
        // Each new state is stored and immediately applied to the visibility of the list and the
        // spinner.
        this.viewModel.getStateManageGroupsContacts().observe(this.getViewLifecycleOwner(), state -> {
            this.stateDataLoading = state;
            setViewMode();
            HelperTools.showInfo(" NUFC getStateManageGroupsContacts state " + state, CallLogFragment.class);
        });
        // Tapping the group name opens a dialog prefilled with the name currently shown.
        newGroupName.setOnClickListener(view1 -> {
            final Dialog dialog = new Dialog(view1.getContext());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.custom_edit_text_field_dialog);
            EditText editGroupName = dialog.findViewById(R.id.txtEditField);
            TextView txtTitle = dialog.findViewById(R.id.textTitle);
            txtTitle.setText(getString(R.string.set_group_name));
            editGroupName.setText(newGroupName.getText().toString());
            Button buttonCancel = dialog.findViewById(R.id.btnCancel);
            Button buttonSave = dialog.findViewById(R.id.btnSave);

            // Button Canel
            buttonCancel.setOnClickListener(v -> {
                dialog.dismiss();
            });
            // Button Save
            buttonSave.setOnClickListener(v -> {
                // Set to false as soon as the typed name equals an existing group name. The
                // comparison is exact and case-sensitive, so with groups Work and Family, typing
                // Work is refused but work is accepted.
                boolean APROBATED = true;
                if (!editGroupName.getText().toString().isEmpty()) {
                    for (String groupNameCheck : groupsList) {
                        if (groupNameCheck.equals(editGroupName.getText().toString())) {
                            HelperTools.showToast(getContext(), getString(R.string.group_dup));
                            APROBATED = false;
                            break;
                        }
                    }
                    if (APROBATED) {
                        viewModel.changeGroupName(groupName, editGroupName.getText().toString());
                        // The label is read back from the stored preference rather than taken from
                        // the typed text, so it shows whatever the preference holds once
                        // changeGroupName returns.
                        groupName = HelperTools.getLastGroupPreferences(getContext());
                        newGroupName.setText(groupName);
                    }

                } else {
                    HelperTools.showAlertDialog(getContext(), getString(R.string.group_empty));
                }
                // Runs on every path, so the dialog also closes after a duplicate or empty name
                // and the user has to open it again.
                dialog.dismiss();
            });
            dialog.show();
        });
    }

    /**
     * For example, the initial state 0 or a state of 3 shows the spinner, while state 2 shows the
     * list.
     */
    private void setViewMode() {
        // States 1 and 2 show the list, any other state shows the progress bar
        int state = this.stateDataLoading;
        if (state != 1 && state != 2) {
            this.showList(false);
            this.showProgress(true);
        } else {
            this.showList(true);
            this.showProgress(false);
        }
    }

    private void showProgress(boolean show) {
        if (this.progressBar != null) {
            this.progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    private void showList(boolean show) {
        if (this.contactsListView != null) {
            this.contactsListView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Does nothing until the contacts observer has supplied a list.
     */
    private void setUpAdapter() {
        if (contactsList != null) {
            adapter = new ContactAdapter(requireContext(), contactsList);
            adapter.addItemClickListener(this);
            setUpGroupsListSearch();
            // The text already in the search box is applied to the new adapter, so a filter typed
            // earlier survives a list update.
            adapter.getFilter().filter(inputSearch.getText());
            contactsListView.setAdapter(adapter);
            groupName = HelperTools.getLastGroupPreferences(getContext());
            newGroupName.setText(groupName);
        }
    }

    @Override
    public MenuItem clickToolbarIcon(MenuItem item) {
        HelperTools.showInfo("clickToolbarIcon " + item, ManageGroupsFragment.class);
        if (item.getItemId() == R.id.add_contacts_to_group) {
            progressBar.setVisibility(View.VISIBLE);
            checkContactsPermission();
        }
        return null;
    }

    private void refreshAdapter() {
        // Hands the new list to the existing adapter instead of creating another one.
        adapter.dataChanged(contactsList);
        // set up the search listener
        setUpGroupsListSearch();
        // apply the current search input filter and refresh the list again
        adapter.getFilter().filter(inputSearch.getText());
        // Reattached because, after the view is recreated, the adapter field survives but
        // contactsListView is a new view with no adapter yet.
        contactsListView.setAdapter(adapter);
        groupName = HelperTools.getLastGroupPreferences(getContext());
        newGroupName.setText(groupName);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(ContactModel contactModel, String TAG, int idCall) {
        // Only the delete tag is handled, and the contact is removed only after the user confirms.
        if (TAG.equals(DELETE)) {
            showDeleteContactAlertDialog(contactModel);
        }
    }

    private void showDeleteContactAlertDialog(ContactModel contactModel) {
        final Dialog dialog = new Dialog(requireContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_alert_dialog);
        TextView txtTitle = dialog.findViewById(R.id.textTitle);
        txtTitle.setText(R.string.delete_contacts_txt);
        TextView txtWarning = dialog.findViewById(R.id.textWarning);
        txtWarning.setText(R.string.delete_contact_confirm);
        Button buttonCancel = dialog.findViewById(R.id.btnCancel);
        Button buttonSave = dialog.findViewById(R.id.btnSave);
        buttonSave.setText(R.string.accept);

        // Button Cancel
        buttonCancel.setOnClickListener(v -> {
            dialog.dismiss();
        });

        // Button Save
        buttonSave.setOnClickListener(v -> {
            // The fragment leaves the adapter alone here; any change to the list reaches it
            // through the group contacts observer.
            viewModel.deleteContactModelFromFromGroup(contactModel);
            dialog.dismiss();
        });
        dialog.show();
    }

    private void setUpGroupsListSearch() {
        // The previous watcher goes first, so each keystroke filters once.
        inputSearch.removeTextChangedListener(searchWatcher);
        searchWatcher = new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence cs, int start, int before, int count) {
                // When user changed the Text
                adapter.getFilter().filter(cs);
            }
        };
        inputSearch.addTextChangedListener(searchWatcher);
        // The spinner is also hidden here, each time the adapter is set up or refreshed.
        progressBar.setVisibility(ProgressBar.INVISIBLE);
    }

    /**
     * If READ_CONTACTS is already granted, this goes straight to addContact. If Android says a
     * rationale should be shown, it offers the app settings instead; otherwise it asks for it.
     */
    private void checkContactsPermission() {
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(), Manifest.permission.READ_CONTACTS)) {
                showSettingsWarningDialog();
            } else {
                String[] perms = {Manifest.permission.READ_CONTACTS};
                EasyPermissions.requestPermissions(this, getString(R.string.req_permission), CONTACTS_PERMISSION, perms);
            }
        } else {
            addContact();
        }
        // Runs on every branch right after the request is made; a permission request is answered
        // later, so the spinner is gone before the user replies.
        progressBar.setVisibility(ProgressBar.GONE);
    }

    private void showSettingsWarningDialog() {
        final Dialog dialog = new Dialog(requireContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_alert_dialog);
        TextView txtTitle = dialog.findViewById(R.id.textTitle);
        txtTitle.setText(R.string.warning);
        TextView txtWarning = dialog.findViewById(R.id.textWarning);
        txtWarning.setText(getString(R.string.req_permission));
        final Button buttonCancel = dialog.findViewById(R.id.btnCancel);
        Button buttonSave = dialog.findViewById(R.id.btnSave);
        // Cancel does not dismiss this dialog; it opens the close-app error dialog, passing 11,
        // instead.
        buttonSave.setText(getString(R.string.go_setting));

        // Button Cancel
        buttonCancel.setOnClickListener(v -> HelperTools.showCloseAppErrorDialog(getActivity(), getContext(), 11));

        // Button Set in Settings
        buttonSave.setOnClickListener(v -> {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // The package URI points the settings screen at this app's own details page, where the
            // permission can be switched on.
            intent.setData(Uri.fromParts("package", requireContext().getPackageName(), null));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            openSomeActivityForResult(intent);
            dialog.dismiss();
        });
        dialog.show();
    }

    public void openSomeActivityForResult(Intent intent) {
        someActivityResultLauncher.launch(intent);
    }

    /**
     * Created in a field initializer because AndroidX requires registerForActivityResult before
     * the fragment is created, and registering later throws. The callback does nothing, so
     * returning from settings changes nothing here until the user taps add again.
     */
    ActivityResultLauncher<Intent> someActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
            });

    private void addContact() {
        // dismiss back stack
        toolbar.dismissBackStack();
        // Closes the action mode through the toolbar callback, then passes state 13 to the shared
        // view model; the fragment does nothing further itself.
        viewModel.setStateActivity(13);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions reads the results and calls back onPermissionsGranted or
        // onPermissionsDenied on this fragment.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        // Reached after the system prompt is accepted, so the flow continues exactly as when the
        // permission was already held.
        addContact();
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        // On denial the check runs again, which may now lead to the settings dialog. Android asks
        // no more after a permanent denial, so that goes to the settings dialog at once.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            showSettingsWarningDialog();
        } else {
            checkContactsPermission();
        }
    }
}

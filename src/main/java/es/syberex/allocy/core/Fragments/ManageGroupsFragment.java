/*
 * Lists the group names held in the shared view model and lets the user pick, delete or add a
 * group. Tapping a row stores that name as the last group preference, closes the action mode and
 * passes state 11 to the view model. The adapter's own item callback instead opens a delete
 * confirmation. The toolbar's add-group item opens a name dialog whose Save button is enabled only
 * while the field holds text. Every change goes through the view model, and the groups observer
 * builds or refreshes the list when new data arrives.
 */
package es.syberex.allocy.core.Fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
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
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import es.syberex.allocy.R;
import es.syberex.allocy.core.Adapters.GroupsAdapter;
import es.syberex.allocy.core.Utils.HelperTools;
import es.syberex.allocy.core.Views.newLaunchActivityView;

import java.lang.ref.WeakReference;
import java.util.List;

public class ManageGroupsFragment extends AbsFragmentToolbar implements GroupsAdapter.ItemClickListener {

    /**
     * Held weakly, so getInstance makes a new fragment once the stored one is no longer referenced
     * elsewhere.
     */
    private WeakReference<Fragment> ManageGroupsFragmentInstance;
    private newLaunchActivityView viewModel;
    private ActionBarCallBack toolbar;
    private ListView groupsListView;
    private List<String> groupsList;
    private GroupsAdapter adapter;

    /**
     * Returns the fragment in this object's weak reference, or creates and stores a new one if the
     * reference is empty or cleared; it never returns this object.
     */
    public ManageGroupsFragment getInstance() {
        Fragment instance = this.ManageGroupsFragmentInstance == null ? null : this.ManageGroupsFragmentInstance.get();
        if (instance == null) {
            instance = new ManageGroupsFragment();
            this.ManageGroupsFragmentInstance = new WeakReference<>(instance);
        }
        return (ManageGroupsFragment) instance;
    }

    @Override
    public void onItemClick(String group) {
        showDeleteGroupAlertDialog(group);
    }

    private void showDeleteGroupAlertDialog(final String groupName) {
        final Dialog dialog = new Dialog(requireContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_alert_dialog);
        TextView txtTitle = dialog.findViewById(R.id.textTitle);
        txtTitle.setText(R.string.delete_group_txt);
        TextView txtWarning = dialog.findViewById(R.id.textWarning);
        txtWarning.setText(R.string.confirm_delete_group_txt);
        Button buttonCancel = dialog.findViewById(R.id.btnCancel);
        Button buttonSave = dialog.findViewById(R.id.btnSave);
        buttonSave.setText(R.string.accept);

        // Button Cancel
        buttonCancel.setOnClickListener(v -> {
            dialog.dismiss();
        });

        // Button Save
        buttonSave.setOnClickListener(v -> {
            // Runs only on confirmation; the list is updated through the groups observer, not
            // here.
            viewModel.deleteGroup(groupName);
            dialog.dismiss();
        });

        dialog.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View provideYourFragmentView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_manage_groups, parent, false);
    }

    @Override
    public MenuItem clickToolbarIcon(MenuItem item) {
        HelperTools.showInfo("clickToolbarIcon " + item, ManageGroupsFragment.class);
        // Only the add-group item acts; null is returned for every item.
        if (item.getItemId() == R.id.add_group) {
            addNewGroupDialog();
        }
        return null;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Activity-scoped, so this instance is shared with any fragment of the same activity that
        // asks for this view model class.
        this.viewModel = new ViewModelProvider(this.requireActivity()).get(newLaunchActivityView.class);
        if (getActivity() != null) {
            setToolbar(R.menu.toolbar_manage_groups, R.string.manage_groups);
            this.toolbar = new ActionBarCallBack();
            this.getActivity().startActionMode(toolbar);
        }
        // Groups are loaded only on a fresh start; after recreation, the list the view model
        // already holds reaches the observer below.
        if (savedInstanceState == null) {
            this.viewModel.initManageGroups();
        }
        groupsListView = view.findViewById(R.id.groups_list);
        // Keep the soft keyboard hidden
        requireActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // The first list builds the adapter. Later lists reuse it, including the one a recreated
        // view receives while the adapter field survives.
        this.viewModel.getGroups().observe(this.getViewLifecycleOwner(), groups -> {
            this.groupsList = groups;
            if (adapter == null) {
                setUpAdapter();
            } else {
                refreshAdapter();
            }
        });
        groupsListView.setOnItemClickListener((parent, itemView, position, id) -> {
            // The clicked row's name is stored first; only then is the action mode closed and
            // state 11 handed to the view model.
            viewModel.setLastGroupPreference((String) parent.getItemAtPosition(position));
            toolbar.dismissBackStack();
            viewModel.setStateActivity(11);
        });
    }

    private void setUpAdapter() {
        // Registers this fragment so the adapter can report item clicks to onItemClick.
        adapter = new GroupsAdapter(requireContext(), groupsList);
        adapter.addItemClickListener(this);
        groupsListView.setAdapter(adapter);
    }

    private void refreshAdapter() {
        adapter.dataChanged(groupsList);
        // Reattached because a recreated view has a new ListView with no adapter yet.
        groupsListView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    private void addNewGroupDialog() {
        final Dialog dialog = new Dialog(requireContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_edit_text_field_dialog);
        EditText editGroupName = dialog.findViewById(R.id.txtEditField);
        TextView txtTitle = dialog.findViewById(R.id.textTitle);
        txtTitle.setText(getString(R.string.group_add));
        Button buttonCancel = dialog.findViewById(R.id.btnCancel);
        Button buttonSave = dialog.findViewById(R.id.btnSave);

        // Button Canel
        buttonCancel.setOnClickListener(view -> {
            dialog.dismiss();
        });
        // Button Save
        buttonSave.setOnClickListener(v -> {
            // The text is passed as typed and only emptiness is checked, so a name made only of
            // spaces is accepted.
            viewModel.addGroup(editGroupName.getText().toString());
            dialog.dismiss();
        });

        // Disable Save Button
        buttonSave.setEnabled(false);

        // EditText ad Listener
        editGroupName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after each edit, so Save, which starts disabled, is enabled only while the
                // field is non-empty: typing A enables it and deleting it disables it again.
                if (TextUtils.isEmpty(s)) {
                    buttonSave.setEnabled(false);
                } else {
                    buttonSave.setEnabled(true);
                }
            }
        });
        dialog.show();
    }
}

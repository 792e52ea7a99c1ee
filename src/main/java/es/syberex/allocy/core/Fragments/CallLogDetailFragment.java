/*
 * Shows one contact's detail screen with two switchable lists, the contact's data entries and that
 * contact's call log, plus add and edit buttons, a progress bar and an empty-log message.
 * Everything is fed by LiveData from the activity-scoped newLaunchActivityView. onViewCreated
 * binds the views, then each observer stores its emission in a field, builds or refreshes the
 * matching adapter and usually calls setViewMode. setViewMode combines the latest loading state
 * with the radio toggle to decide which views are visible. Clicks from both adapters come back
 * through the two onItemClick overloads and end as calls, e-mails or navigation on the view model,
 * while the base class's action mode supplies the toolbar and pops the back stack when it closes.
 */
package es.syberex.allocy.core.Fragments;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.getbase.floatingactionbutton.FloatingActionButton;

import es.syberex.allocy.R;
import es.syberex.allocy.core.Adapters.CallLogAdapter;
import es.syberex.allocy.core.Adapters.UserDataAdapter;
import es.syberex.allocy.core.Models.CallDetailsModel;
import es.syberex.allocy.core.Models.ContactModel;
import es.syberex.allocy.core.Models.UserModel;
import es.syberex.allocy.core.Utils.ExtensionsKt;
import es.syberex.allocy.core.Utils.HelperTools;
import es.syberex.allocy.core.Views.newLaunchActivityView;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

public class CallLogDetailFragment extends AbsFragmentToolbar implements CallLogAdapter.ItemClickListener, UserDataAdapter.ItemClickListener {


    /**
     * Used only by getInstance; the WeakReference lets the cached fragment be collected once
     * nothing else holds it.
     */
    private WeakReference<Fragment> CallLogDetailFragmentInstance;
    private newLaunchActivityView viewModel;

    private ImageView userPhoto;
    private TextView userName;
    private ListView userDataView;
    private FloatingActionButton addContact;
    private FloatingActionButton editContact;

    private ListView userCallLogView;
    private TextView noCallLogFind;
    private ProgressBar progressBar;

    /**
     * Holds the last value from getStateCallLogDetFragment for setViewMode; it starts at 0, which
     * falls into the loading branch until the first emission.
     */
    private int stateDataLoading;
    private List<HashMap<String, String>> userDataList;
    private UserDataAdapter userDataAdapter;
    /**
     * Starts as an empty array, so the fireContacts null check in both setUp methods passes before
     * the first fireContacts emission.
     */
    private SparseArray<UserModel> fireContacts = new SparseArray<>();

    private CallLogAdapter callLogAdapter;
    private List<CallDetailsModel> callLogList;
    private List<ContactModel> serverList;
    private ContactModel userModel;


    private static final String GO_DETAIL = "detail";
    /**
     * True shows the data list and false the call log; the radio group sets it, and onViewCreated
     * resets it to true.
     */
    private boolean userToggle = true;
    private static final String CALL = "call";
    private static final String SEND_EMAIL = "email";

    /**
     * Returns the cached fragment while the weak reference still points to one, otherwise creates
     * a new CallLogDetailFragment and caches it; the cache lives in this object's field, so each
     * instance keeps its own.
     */
    public CallLogDetailFragment getInstance(){
        Fragment instance = CallLogDetailFragmentInstance == null ? null : CallLogDetailFragmentInstance.get();
        if(instance == null) {
            instance = new CallLogDetailFragment();
            CallLogDetailFragmentInstance = new WeakReference<>(instance);
        }
        return (CallLogDetailFragment) instance;
    }

    // CLICK ON LOG DETAIL ITEM (Implementamos la interfaz del adaptador) Se incluye desde viewHolder que hereda este método
    @Override
    public void onItemClick(String phone_number, String TAG, int idCall) {

        // Tags come from CallLogAdapter rows: "detail" opens the call detail for that number and
        // call id with the two trailing arguments fixed at 0, "call" dials directly, and any other
        // tag is ignored.
        if(TAG.equals(GO_DETAIL)) {
            viewModel.openDetailCallFragment(phone_number,idCall, 0, 0);
        }
        if(TAG.equals(CALL)) {
            viewModel.callPhone(phone_number);
        }

    }

    // CLICK ON USER ITEM (Implementamos la interfaz del adaptador) Se incluye desde viewHolder que hereda este método
    @Override
    public void onItemClick(String data, String TAG, int idControlItem, String state) {

        // Tags come from UserDataAdapter rows: "email" opens a mail composer for data, while
        // "call" first checks the row's state, with the int id turned into a string for the busy
        // dialog.
        if(TAG.equals(SEND_EMAIL)) {
            sendEmail(data);
        }
        if(TAG.equals(CALL)) {
            checkStatusToMakePhoneCall(data, state, HelperTools.intToString(idControlItem));

        }
    }

    /**
     * Routes a call by the row's state string: "4" and "0" show the busy dialog with the control
     * id, so admins can see whom the number is talking to; "2" shows it with an empty id, forcing
     * the generic message; any other state dials at once.
     */
    private void checkStatusToMakePhoneCall(String data, String state, String idControlItem) {
        switch (state) {
            case "4":
            case "0":
                showOccupiedAlert(data, idControlItem);
                break;
            case "2":
                showOccupiedAlert(data, "");
                break;
            default:
                viewModel.callPhone(data);
                break;
        }
    }

    private void showOccupiedAlert(final String phoneNumber, String idControlItem) {
        final Dialog dialog = new Dialog(requireContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_alert_dialog);
        TextView title = dialog.findViewById(R.id.textTitle);
        title.setText(R.string.warning);

        TextView text = dialog.findViewById(R.id.textWarning);
        String rolUser = HelperTools.getUserRol(getContext());
        // The named variant needs both a non-empty id and an admin role, compared
        // case-insensitively; for example state "2" passes "" and so always gets the generic text,
        // whatever the role.
        if (!idControlItem.isEmpty() && rolUser.equalsIgnoreCase("admin")) {
            text.setText(String.format("%s est\u00e1 en llamada con %s\n\u00bfDesea continuar?", phoneNumber,getCallingName(idControlItem)));
        } else {
            text.setText(String.format("%s est\u00e1 ocupado en estos momentos.\n\u00bfDesea continuar?", phoneNumber));
        }
        Button cancel = dialog.findViewById(R.id.btnCancel);
        Button accept = dialog.findViewById(R.id.btnSave);
        accept.setText(R.string.continuar);
        cancel.setOnClickListener(view -> dialog.dismiss());
        // Continue still places the call through the view model and then closes; cancel only
        // dismisses, so nothing is dialed.
        accept.setOnClickListener(view -> {
            viewModel.callPhone(phoneNumber);
            dialog.dismiss();
        });
        dialog.show();
    }

    private String getCallingName(String idControlItem) {
        return viewModel.getCallingName(idControlItem);
    }

    //ciclo de vida del Fragment
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }



    // 1 y 3: datos cargados, 2: sin registro de llamadas, resto: cargando
    private void setViewMode() {
        // Example: state 2 with the call-log toggle selected shows the call list together with the
        // empty-log message, while with the data toggle it shows only the data list.
        switch (stateDataLoading) {
            case 1:
            case 3:
                if (userToggle) {
                    showUserList(true);
                    showCallList(false);
                } else {
                    showUserList(false);
                    showCallList(true);

                }
                showEmptyCallList(false);
                showProgress(false);
                break;
            case 2:
                if (userToggle) {
                    showUserList(true);
                    showCallList(false);
                    showEmptyCallList(false);
                } else {
                    showUserList(false);
                    showCallList(true);
                    showEmptyCallList(true);

                }
                showProgress(false);
                break;
            // Any other state, including the initial 0, hides all three content views and shows
            // only the progress bar, whatever the toggle.
            default:
                showEmptyCallList(false);

                showUserList(false);
                showProgress(true);
                showCallList(false);
                break;

        }

    }



    // PROVEEMOS EL VIEW que mostraremos en el Fragment (recibimos el recurso definido en layout)
    @Override
    public View provideYourFragmentView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanseState){
        super.onCreate(savedInstanseState);
        return inflater.inflate(R.layout.fragment_call_log_detail, parent, false);

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Scoped to the activity, so this fragment shares one view model instance with the other
        // fragments that request it from the same activity.
        viewModel = new ViewModelProvider(requireActivity()).get(newLaunchActivityView.class);

        if(getActivity() != null) {
            setToolbar(R.menu.contextual_action_bar, R.string.call_log_user_data); // definimos el titulo y el layout del toolbar
            // setToolbar has to run first because ActionBarCallBack reads the menu and title
            // fields when the mode is created; when the mode is later destroyed, the callback pops
            // the navigation back stack, so closing it leaves this screen.
            getActivity().startActionMode(new ActionBarCallBack());

        }

        // Initialisation runs only on first creation; after a configuration change the view model
        // keeps its data and only the refresh below runs.
        if (savedInstanceState == null) {
            viewModel.initCallLogDetail();
        }


        userPhoto = view.findViewById(R.id.user_photo);
        userName = view.findViewById(R.id.user_name);
        userDataView = view.findViewById(R.id.user_data_list);
        addContact = view.findViewById(R.id.add_contact);
        editContact = view.findViewById(R.id.edit_contact);
        userCallLogView = view.findViewById(R.id.user_calllog_list);
        progressBar = view.findViewById(R.id.progressCallLog);
        noCallLogFind = view.findViewById(R.id.noCallLogFind);

        addContact.setOnClickListener(view1 -> viewModel.addContact(userModel));
        editContact.setOnClickListener(view1 -> viewModel.editContact(userModel));

        // Each new view starts with the data list selected; the radio group's listener only
        // changes this on later check changes.
        userToggle = true;


        RadioGroup radioGroup = view.findViewById(R.id.toggle);
        // Only the two known button ids change the toggle; any other checked id leaves the toggle
        // and the visible lists unchanged.
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            if(checkedId == R.id.user_data){
                userToggle = true;
                setViewMode();
            } else if(checkedId == R.id.user_calls ) {
                userToggle = false;
                setViewMode();
            }
        });

        // Every state emission re-runs setViewMode, so visibility follows the view model even when
        // no list data changes.
        viewModel.getStateCallLogDetFragment().observe(getViewLifecycleOwner(), integer -> {
            stateDataLoading = integer;
            setViewMode();
        });

        // Runs on every view creation, unlike the init call above.
        viewModel.refreshCallLogDetail();

        // A null contact leaves the name, photo and buttons as they were. A positive contact id
        // shows only edit; otherwise add is shown unless the name equals the fixed unknown-number
        // label, in which case neither button appears.
        viewModel.getUserModel().observe(getViewLifecycleOwner(), contactModel -> {
            userModel = contactModel;
            if (userModel != null) {
                userName.setText(userModel.getContactName());
                loadPhoto();
                if (userModel.getContactIdUser() > 0) {
                    editContact.setVisibility(View.VISIBLE);
                    addContact.setVisibility(View.GONE);
                } else {
                    editContact.setVisibility(View.GONE);
                    if (userModel.getContactName().equals("N\u00famero Desconocido")) {
                        addContact.setVisibility(View.GONE);
                    } else {
                        addContact.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        // Unlike the other three list observers this one does not call setViewMode; if the user
        // adapter can't be built yet, the userData observer builds it later.
        viewModel.getFireContacts().observe(getViewLifecycleOwner(), nuevosDatos -> {
            fireContacts = nuevosDatos;
            if(userDataAdapter == null) {
                setUpUserAdapter();
            } else {
                refreshUserAdapter();
            }
        });
        // Server contacts are passed to the call log adapter alongside callLogList; an emission
        // before the call log arrives only stores the list.
        viewModel.getServerContacs().observe(getViewLifecycleOwner(), contactModels -> {
            serverList = contactModels;
            if (callLogAdapter == null) {
                setUpCallLogAdapter();
            } else {
                refreshCallLogAdapter();
            }
            setViewMode();
        });
        viewModel.getUserData().observe(getViewLifecycleOwner(), nuevosDatos -> {
            userDataList = nuevosDatos;
            if(userDataAdapter == null) {
                setUpUserAdapter();
            } else {
                refreshUserAdapter();
            }
            setViewMode();
        });

        viewModel.getCallUserDetailLog().observe(getViewLifecycleOwner(), nuevoArray -> {
            callLogList = nuevoArray;
            if(callLogAdapter == null) {
                setUpCallLogAdapter();
            } else {
                refreshCallLogAdapter();
            }
            setViewMode();
        });

    }


    /**
     * Builds only once both inputs are present; otherwise nothing happens, userDataAdapter stays
     * null and the next emission of either observer retries. The fragment is passed both to the
     * constructor and to addItemClickListener.
     */
    private void setUpUserAdapter(){

        if(userDataList != null && fireContacts != null) {
            userDataAdapter = new UserDataAdapter(requireContext(), userDataList, this, fireContacts);
            userDataAdapter.addItemClickListener(this);
            userDataView.setAdapter(userDataAdapter);
        }

    }

    /**
     * Precondition: userDataAdapter is non-null, which the observers check before calling; the
     * adapter gets the new data, is reattached to the ListView and then notified.
     */
    private void refreshUserAdapter() {
        userDataAdapter.dataChanged(userDataList, fireContacts);
        userDataView.setAdapter(userDataAdapter);
        userDataAdapter.notifyDataSetChanged();
    }

    /**
     * Guarded on callLogList and fireContacts, not serverList, so serverList may still be null
     * when it is passed to the adapter.
     */
    private void setUpCallLogAdapter(){

        if(callLogList != null && fireContacts != null) {
            callLogAdapter = new CallLogAdapter(requireContext(), callLogList, serverList);
            callLogAdapter.addItemClickListener(this);
            userCallLogView.setAdapter(callLogAdapter);
        }

    }

    /**
     * Same precondition and step order as refreshUserAdapter, applied to the call log list.
     */
    private void refreshCallLogAdapter() {
        callLogAdapter.dataChanged(callLogList, serverList);
        userCallLogView.setAdapter(callLogAdapter);
        callLogAdapter.notifyDataSetChanged();
    }





    // ITEM CLICK TOOLBAR ICONS (IMPLEMENTAMOS DESDE EL ABSTRACT FRAGMENT LA INTERFAZ)
    @Override
    public MenuItem clickToolbarIcon(MenuItem item) {

        // The base toolbar callback discards this return value, so returning null has no effect
        // and toolbar items on this screen trigger nothing.
        return null;
    }








    /**
     * Reads the device contact photo only for contacts with an id above 0; otherwise null is
     * passed and ExtensionsKt.loadPhoto decides what to show.
     */
    private void loadPhoto() {

        Bitmap photo = null;
        if(userModel.getContactIdUser() > 0) {
            photo = HelperTools.openDisplayPhoto(getContext(), userModel.getContactIdUser());
        }

        ExtensionsKt.loadPhoto(userPhoto, photo);

    }


    /**
     * ACTION_SENDTO with a mailto URI limits the chooser to apps that handle mailto; subject and
     * body are left empty.
     */
    private void sendEmail(String mailTo) {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"+mailTo));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
        emailIntent.putExtra(Intent.EXTRA_TEXT, "");
        emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        requireActivity().startActivity(Intent.createChooser(emailIntent, "Chooser Title"));
    }


    /**
     * The four show helpers do nothing while their view field is still null, so setViewMode can be
     * called before or after binding.
     */
    private void showProgress (boolean show) {
        if (progressBar != null) {
            progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        }

    }

    private void showUserList(boolean show) {
        if (userDataView != null) {
            userDataView.setVisibility(show ? View.VISIBLE : View.GONE);
        }

    }

    private void showCallList(boolean show) {
        if (userCallLogView != null) {
            userCallLogView.setVisibility(show ? View.VISIBLE : View.GONE);
        }

    }

    private void showEmptyCallList(boolean show) {
        if (noCallLogFind != null) {
            noCallLogFind.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }



}

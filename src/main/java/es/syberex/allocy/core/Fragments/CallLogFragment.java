/*
 * Shows the full call log as a filterable list with a progress bar, fed by LiveData from the
 * activity-scoped newLaunchActivityView. Observers store the call log and server contacts, build
 * the CallLogAdapter once both are non-null and refresh it afterwards, each time reapplying the
 * current filter text. Scroll position and loading state are saved in onSaveInstanceState and
 * restored in onViewCreated, and the saved scroll state is applied once the adapter is attached
 * and then dropped. Row clicks come back through onItemClick and become navigation or calls on the
 * view model.
 */
package es.syberex.allocy.core.Fragments;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import es.syberex.allocy.R;
import es.syberex.allocy.core.Adapters.CallLogAdapter;
import es.syberex.allocy.core.Models.CallDetailsModel;
import es.syberex.allocy.core.Models.ContactModel;
import es.syberex.allocy.core.Utils.HelperTools;
import es.syberex.allocy.core.Views.newLaunchActivityView;

import java.lang.ref.WeakReference;
import java.util.List;

public class CallLogFragment extends Fragment implements CallLogAdapter.ItemClickListener {


    private WeakReference<Fragment> CallLogFragmentInstance;
    private newLaunchActivityView viewModel;
    private ListView callLogView;
    private ProgressBar progressBar;

    private int stateDataLoading;

    /**
     * Keeps the current filter text so a filter set before the adapter exists is applied when
     * setUpAdapter builds it.
     */
    private CharSequence filter = "";

    private CallLogAdapter adapter;
    private static final String GO_DETAIL = "detail";
    private static final String CALL = "call";
    private List<CallDetailsModel> callLogList;
    private List<ContactModel> serverList;
    /**
     * Pending ListView state from a saved bundle, held until setUpAdapter or refreshAdapter
     * attaches the adapter, then cleared so it is applied once.
     */
    private Parcelable mListState = null;
    private static final String LIST_STATE = "listState";
    private static final String VIEW_STATE = "viewState";

    /**
     * Same weak-reference cache as in CallLogDetailFragment: returns the cached instance while
     * still reachable, otherwise creates and caches a new one.
     */
    public CallLogFragment getInstance(){
        Fragment instance = CallLogFragmentInstance == null ? null : CallLogFragmentInstance.get();
        if(instance == null) {
            instance = new CallLogFragment();
            CallLogFragmentInstance = new WeakReference<>(instance);
        }
        return (CallLogFragment) instance;
    }

    // CLICK ON LOG ITEM (Implementamos la interfaz del adaptador) Se incluye desde viewHolder que hereda este método
    @Override
    public void onItemClick(String phone_number, String TAG, int idCall) {

        // "detail" opens the call detail for the number and call id with the last two arguments
        // fixed at 0, "call" dials, and other tags do nothing.
        if(TAG.equals(GO_DETAIL)) {
            viewModel.openDetailCallFragment(phone_number, idCall, 0, 0);
        }
        if(TAG.equals(CALL)) {
            viewModel.callPhone(phone_number);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    // 1 y 2: datos cargados, resto: cargando
    private void setViewMode() {
        // Unlike the detail screen, state 2 here also counts as loaded; any other value, including
        // the initial 0, shows only the progress bar.
        switch (stateDataLoading) {
            case 1:
            case 2:
                showList(true);
                showProgress(false);
                break;
            default:
                showList(false);
                showProgress(true);
                break;
        }

    }


    // PROVEEMOS EL VIEW que mostraremos en el Fragment (recibimos el recurso definido en layout)
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, @Nullable Bundle savedInstanceState){
        return inflater.inflate(R.layout.fragment_call_log, parent, false);
    }


    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The list state is saved only when the view exists, while the loading state is always
        // saved.
        if(callLogView != null) {
            outState.putParcelable(LIST_STATE, callLogView.onSaveInstanceState());
        }
        outState.putInt(VIEW_STATE, stateDataLoading);
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        viewModel = new ViewModelProvider(requireActivity()).get(newLaunchActivityView.class);
        // A fresh start initialises the call log; a recreated fragment instead sets the activity
        // state to 6 and relies on the view model's existing data.
        if (savedInstanceState == null) {
            viewModel.initCallLog();
        } else {
            viewModel.setStateActivity(6);
        }

        callLogView = view.findViewById(R.id.call_log_list);
        progressBar = view.findViewById(R.id.progressCallLog);

        viewModel.getCallLog().observe(getViewLifecycleOwner(), nuevoArray -> {
            callLogList = nuevoArray;
            if(adapter == null) {
                setUpAdapter();
            } else {
                refreshAdapter();
            }
            setViewMode();
        });
        viewModel.getServerContacs().observe(getViewLifecycleOwner(), contactModels -> {
            serverList = contactModels;
            if (adapter == null) {
                setUpAdapter();
            } else {
                refreshAdapter();
            }
            setViewMode();
        });
        // Null filter values are ignored, so the last non-null filter stays; with no adapter yet,
        // the value is only stored for setUpAdapter.
        viewModel.getFilter().observe(getViewLifecycleOwner(), newFilter -> {
            HelperTools.showInfo(" NUFC notifyDataSetChanged chars " + newFilter, CallLogFragment.class);
            if(newFilter != null){
                this.filter = newFilter;
                if(adapter != null) {
                    adapter.getFilter().filter(filter);
                }
            }
        });

        // LiveData delivers to the observers above only once the view lifecycle is started, so the
        // restored list and loading state are in place before any adapter is built; the state
        // observer below then overrides the restored state on its first emission.
        if (savedInstanceState != null) {
            mListState = savedInstanceState.getParcelable(LIST_STATE);
            stateDataLoading = savedInstanceState.getInt(VIEW_STATE);
            setViewMode();
        }
        viewModel.getStateCallLogFragment().observe(getViewLifecycleOwner(), integer -> {
            stateDataLoading = integer;
            setViewMode();
        });

    }



    /**
     * Applies the stored filter before attaching, and consumes mListState so the saved scroll
     * position is restored only once.
     */
    private void setUpAdapter() {
        if(callLogList != null && serverList != null) {
            adapter = new CallLogAdapter(requireContext(), callLogList, serverList);
            adapter.getFilter().filter(filter);
            adapter.addItemClickListener(this);
            callLogView.setAdapter(adapter);

            if (mListState != null) {
                callLogView.onRestoreInstanceState(mListState);
                mListState = null;
            }
        }
    }

    /**
     * Precondition: adapter already exists. The data is swapped, the filter reapplied so new rows
     * are filtered too, the adapter reattached and notified, then any pending list state restored.
     */
    private void refreshAdapter(){
        adapter.dataChanged(callLogList, serverList);
        adapter.getFilter().filter(filter);
        callLogView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        if (mListState != null) {
            callLogView.onRestoreInstanceState(mListState);
            mListState = null;
        }
    }

    private void showProgress (boolean show) {
        if (progressBar != null) {
            progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        }

    }

    private void showList(boolean show) {
        if (callLogView != null) {
            callLogView.setVisibility(show ? View.VISIBLE : View.GONE);
        }

    }
}

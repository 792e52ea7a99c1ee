/*
 * Hosts the navigation graph and turns view-model states into navigation and toolbar changes. On
 * start, state 22 leads to terms, validation or login. The login result then leads to contacts or
 * validation, and menu items and the search field call back into the view model. showTop clears
 * the whole back stack, while the other menu screens open above contacts. An intent carrying the
 * update action overrides the start flow and blocks login.
 */
package es.syberex.allocy.core;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.NavOptions;
import androidx.navigation.fragment.NavHostFragment;
import androidx.preference.PreferenceManager;

import com.google.android.material.appbar.MaterialToolbar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import es.syberex.allocy.R;
import es.syberex.allocy.core.Fragments.TermsFragment;
import es.syberex.allocy.core.Utils.HelperTools;
import es.syberex.allocy.core.Utils.PhoneCallStateReceiver;
import es.syberex.allocy.core.Views.newLaunchActivityView;
import es.syberex.allocy.databinding.ActivityNewMainBinding;

/**
 * Actividad de arranque: crea el view model y las pantallas (nav_graph) y las une.
 * Los estados impares del view model piden abrir una pantalla, los pares dicen cuál se muestra
 * y el 22 decide qué enseñar al arrancar (términos, validación o inicio de sesión).
 */
public class newLaunchActivity extends AppCompatActivity {

    private ActivityNewMainBinding binding;
    private TextView phoneStateView; // texto del botón de menú de la hoja inferior: estado propio
    private MaterialToolbar toolbar;
    private NavController navController;
    private newLaunchActivityView viewModel;

    private MenuItem searchItem; // búsqueda de la barra, solo en contactos y registro de llamadas
    private boolean showSearch = false;
    private ActionMode actionMode; // barra contextual abierta por la pantalla visible
    private boolean replay = false; // el view model sobrevivió a la recreación: su último estado ya se atendió
    private boolean updating = false; // abierta para actualizar la app: no se inicia sesión

    // resultado del inicio de sesión (LoginActivity)
    private final ActivityResultLauncher<Intent> loginLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                // Once the update screen has been opened, login results are dropped so they do not
                // replace it.
                if (updating) return;
                if (result.getResultCode() == RESULT_OK) {
                    viewModel.loadUI();
                    // el receiver sigue solo con su alarma a partir de aquí
                    sendBroadcast(new Intent(this, PhoneCallStateReceiver.class));
                    // Permissions are requested only after a successful login.
                    requestPermissions();
                    showTop(R.id.newUserContactsFragment);
                } else if (!HelperTools.checkCredential(this)) {
                    showTop(R.id.validationCodeFragment2);
                } else {
                    // el inicio de sesión falló sin borrar las credenciales: contactos de la copia guardada
                    viewModel.loadUI();
                    showTop(R.id.newUserContactsFragment);
                }
            });

    private final ActivityResultLauncher<String[]> permissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(), granted -> { });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityNewMainBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        toolbar = findViewById(R.id.toolbar);
        phoneStateView = findViewById(R.id.showMenuButtonText);
        setSupportActionBar(toolbar);
        NavHostFragment navHostFragment = (NavHostFragment) getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        navController = navHostFragment.getNavController();

        // menú lateral: lo abre y cierra el botón de menú de la hoja inferior (BottomSheetView)
        binding.navView.setVisibility(View.GONE);
        binding.navView.setNavigationItemSelectedListener(this::onMenuItemSelected);

        viewModel = new ViewModelProvider(this).get(newLaunchActivityView.class);
        // Checked before checkInit, because this is what lets a recreated activity skip replaying
        // navigation.
        replay = viewModel.getStateActivity() != null;
        viewModel.checkInit();
        // LiveData hands its latest value to a new observer straight away; that first delivery is
        // the replay onStateActivity must ignore.
        viewModel.getStateActivity().observe(this, this::onStateActivity);
        viewModel.getPhoneState().observe(this, state -> phoneStateView.setText(phoneStateText(state)));
        viewModel.getMeetingMode().observe(this, meeting -> {
            binding.navView.getMenu().findItem(R.id.nav_meeting).setChecked(meeting);
            toolbar.setSubtitle(meeting ? getString(R.string.launch_meeting_on) : null);
        });

        openUpdate(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent pointing at the latest intent.
        setIntent(intent);
        openUpdate(intent);
    }

    // click_action=updat (notificación, login, mensaje push o validación) abre la actualización
    private void openUpdate(Intent intent) {
        // updating is never cleared for the life of this activity, so decideStart and login
        // results stay blocked.
        if ("updat".equals(intent.getStringExtra("click_action"))) {
            updating = true;
            showTop(R.id.updateFragment);
            showBar(R.string.app_name, false);
        }
    }

    /**
     * Atiende el estado del view model: 22 decide, los impares abren su pantalla y los pares
     * ajustan la barra a la pantalla que se muestra.
     */
    private void onStateActivity(Integer state) {
        // replay covers only the first delivery after observing; every later state acts normally.
        boolean replayed = replay;
        replay = false;
        switch (state) {
            case 22:
                // A replayed 22 would show terms or start login again after a rotation.
                if (!replayed) decideStart();
                return;
            case 7:
                if (!replayed) navController.navigate(R.id.manageGroupsFragment);
                return;
            case 9:
                if (!replayed) navController.navigate(R.id.callLogDetailFragment);
                return;
            case 11:
                if (!replayed) navController.navigate(R.id.manageGroupsContactsFragment);
                return;
            case 13:
                if (!replayed) navController.navigate(R.id.selectContactsFragment);
                return;
        }
        // States not handled above are even states, or unknown ones that fall back to the app
        // name.
        int title;
        switch (state) {
            case 5: title = R.string.launch_nav_contacts; break;
            case 6: title = R.string.launch_nav_call_log; break;
            case 8: title = R.string.manage_groups; break;
            case 10: title = R.string.call_log_user_data; break;
            case 12: title = R.string.manage_group_contacts; break;
            case 14: title = R.string.launch_title_add_contacts; break;
            case 16: title = R.string.contacts_vcard_down; break;
            case 18: title = R.string.launch_title_terms; break;
            case 20: title = R.string.launch_title_validation; break;
            default: title = R.string.app_name;
        }
        // Example: 6 sets the call log title and shows search; 16 sets the vCard title and hides
        // search.
        showBar(title, state == 5 || state == 6);
    }

    // título de la barra y búsqueda (solo en contactos y registro de llamadas) de la pantalla que se muestra
    private void showBar(int title, boolean search) {
        toolbar.setTitle(title);
        showSearch = search;
        if (searchItem != null) {
            // Collapsing clears any open search so it does not stay expanded on a screen without
            // search.
            if (!showSearch) searchItem.collapseActionView();
            searchItem.setVisible(showSearch);
        }
    }

    // términos sin aceptar -> términos; sin credenciales -> validación; si no, inicio de sesión
    private void decideStart() {
        if (updating) return;
        // Checked in this order: terms first, then credentials, and only then login.
        if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean(TermsFragment.TERMS_ACCEPTED, false)) {
            showTop(R.id.termsFragment);
        } else if (!HelperTools.checkCredential(this)) {
            showTop(R.id.validationCodeFragment2);
        } else {
            // The outcome arrives in loginLauncher's callback.
            loginLauncher.launch(new Intent(this, LoginActivity.class));
        }
    }

    // muestra una pantalla principal dejando la pila de navegación solo con ella
    private void showTop(int destination) {
        // Closes any contextual bar so it does not stay over the new screen.
        if (actionMode != null) actionMode.finish();
        // Popping up to the graph itself, inclusively, empties the back stack, so back leaves the
        // app from this screen.
        navController.navigate(destination, null,
                new NavOptions.Builder().setPopUpTo(navController.getGraph().getId(), true).build());
    }

    private void requestPermissions() {
        List<String> permissions = new ArrayList<>(Arrays.asList(Manifest.permission.READ_CONTACTS,
                Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // ANSWER_PHONE_CALLS exists only from Android 8.
            permissions.add(Manifest.permission.ANSWER_PHONE_CALLS); // colgar desde la hoja inferior
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Notifications need a runtime grant only from Android 13.
            permissions.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        permissionLauncher.launch(permissions.toArray(new String[0]));
    }

    private boolean onMenuItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The menu hides on every pick, even when the check below refuses it.
        binding.navView.setVisibility(View.GONE);
        // sin teléfono validado no hay sesión que mostrar
        if (!HelperTools.checkCredential(this)) return false;
        if (id == R.id.nav_view_mode) {
            viewModel.changeViewModeList();
        } else if (id == R.id.nav_meeting) {
            viewModel.changeMeetingMode();
        } else if (id == R.id.nav_web) {
            viewModel.webAcces();
        } else if (id == R.id.nav_support) {
            viewModel.webSupport();
        } else if (id == R.id.nav_contacts) {
            showTop(R.id.newUserContactsFragment);
        } else {
            // Any id not listed here opens preferences.
            int destination = id == R.id.nav_call_log ? R.id.callLogFragment
                    : id == R.id.nav_groups ? R.id.manageGroupsFragment
                    : id == R.id.nav_vcard ? R.id.selectContactsVCardFragment
                    : id == R.id.nav_profile ? R.id.userProfileFragment
                    : R.id.prefFragment;
            // cierro la barra contextual de la pantalla anterior (vuelve atrás) y abro encima de contactos
            if (actionMode != null) actionMode.finish();
            // Popping to contacts without removing it leaves exactly contacts below the new
            // screen, so back returns there.
            navController.navigate(destination, null,
                    new NavOptions.Builder().setPopUpTo(R.id.newUserContactsFragment, false).build());
        }
        // Returning true marks the item as selected in the menu.
        return true;
    }

    // "0" ocupado, "1" libre, "2" modo reunión, "4" sonando
    private int phoneStateText(String state) {
        // Any value other than "0", "2" and "4" reads as free.
        switch (state) {
            case "0": return R.string.launch_state_busy;
            case "2": return R.string.launch_state_meeting;
            case "4": return R.string.launch_state_ringing;
            default: return R.string.launch_state_free;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.toolbar_search, menu);
        searchItem = menu.findItem(R.id.action_search);
        // The menu may be built after a state has already set showSearch, so visibility is applied
        // here too; showBar handles later changes once searchItem exists.
        searchItem.setVisible(showSearch);
        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting and typing both pass the text to the view model, which holds the
                // filter for the lists.
                viewModel.setFilter(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                viewModel.setFilter(newText);
                return true;
            }
        });
        return true;
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        super.onActionModeStarted(mode);
        // Tracked so that showTop and menu navigation can close it.
        actionMode = mode;
    }

    @Override
    public void onActionModeFinished(ActionMode mode) {
        super.onActionModeFinished(mode);
        // Cleared only when the finishing mode is the tracked one, so a late finish of an older
        // mode keeps a newer one.
        if (actionMode == mode) actionMode = null;
    }
}

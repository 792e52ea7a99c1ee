/*
 * Holds the shared state for the launch screen and its fragments. It publishes contacts, groups,
 * call-log data, phone state and update-download progress through LiveData that views observe. It
 * turns UI actions into preference writes, helper calls, content-provider queries and service
 * starts. init must run before anything else because it creates every LiveData the other methods
 * post into. loadUI then builds the helpers, whose listeners feed server and Firebase data into
 * genGroupFile and getContactsState, which merge Firebase status into the selected group. Content
 * observers rerun these pipelines when device contacts or the call log change, and onCleared
 * unregisters them and detaches the helpers.
 */
package es.syberex.allocy.core.Views;

import android.app.Application;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.android.volley.VolleyError;

import es.syberex.allocy.R;
import es.syberex.allocy.core.Firebase.FirebaseUpdateService;
import es.syberex.allocy.core.Models.CallDetailsModel;
import es.syberex.allocy.core.Models.ContactModel;
import es.syberex.allocy.core.Models.UserModel;
import es.syberex.allocy.core.Utils.CallLogRepository;
import es.syberex.allocy.core.Utils.CoroutinesAsyncTask;
import es.syberex.allocy.core.Utils.GetPhoneContacts;
import es.syberex.allocy.core.Utils.HelperTools;
import es.syberex.allocy.core.Utils.ManageFireContactsHelper;
import es.syberex.allocy.core.Utils.ManageGroupsContactsHelper;
import es.syberex.allocy.core.Utils.ManageServerContactsHelper;
import es.syberex.allocy.core.Utils.PhoneCallStateReceiver;
import es.syberex.allocy.core.Utils.UploadService;
import es.syberex.allocy.core.Utils.WebServiceManagerSingleton;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends AndroidViewModel, so one instance outlives configuration changes and holds the
 * Application. Its fields are cached data lists, the LiveData mirrors that views observe, and
 * flags that decide whether a cached list may be reused or must be rebuilt.
 */
public class newLaunchActivityView extends AndroidViewModel {

    /**
     * Set by init and reset by onCleared, so checkInit recreates the LiveData only when this
     * instance has never run init or has been cleared.
     */
    private boolean initActivity = false; // flag para saber si el view Model se ha iniciado o no en el activite

    /**
     * Set by PhoneContactsObserver. While true, the phone branch of genGroupFile rereads device
     * contacts instead of reusing phoneContactsData; the rebuild callback clears it again.
     */
    private boolean reloadPhoneContacts = false; // flag para recargar la agenda en el caso de que se hayan producido cambio en esta

    /**
     * Stays null until the first device read returns. Both the server listener and genGroupFile
     * test for null to decide whether a device read is still needed.
     */
    private List<ContactModel> phoneContactsData;  // datos de la agenda del movil,
    // si no es null puedo reutilizarlos
    private SparseArray<UserModel> fireContactsData;  // datos de firebase

    /**
     * Name of the custom group whose members were last built from its group file. initUserContacts
     * resets it to "", so the next request for any custom group fails the cache check and is
     * rebuilt.
     */
    private String groupGen; // nombre de groupo generado

    /**
     * Overwritten by getContactsState with whatever list is currently displayed. It can hold the
     * server list, the device list or a custom group, not only a custom group's members.
     */
    private List<ContactModel> groupContactsData; // si no es null puedo reutilizarlos

    private List<ContactModel> serverContactsData ;  // lista de los datos del server

    private CharSequence filterChars;  //  caracter para filtrar

    private MutableLiveData<CharSequence> filter;  //  livedata para indicar el filtro

    private MutableLiveData<Integer> stateActivity; // LIVEDATA State Activity

    private String phoneToSearch; // Telefono para buscar en la lista de Call Detail

    private int idCall; // id de la llamada para buscar en la lista de Call Detail

    private int idUser; // id del usuario para buscar en la lista de Call Detail

    /**
     * Set by fetchStatePhone and by the receiver callbacks. sendStatePhone pushes to Firebase only
     * while this is "1" or "2", that is, while the phone is idle.
     */
    private String phoneState; // 0 -> ocupado , 1-> Libre , 2 -> modo reunion , 4 Sonando
    private MutableLiveData<String> statePhone; // LIVEDATA contiene el estado del movil
    private GetPhoneContacts phoneContacts; // para gestionar los contactos del movil

    /**
     * Cached copy of the meeting-mode preference. It is reloaded in initAppLogued, in
     * fetchStatePhone and in the free-state callback, and flipped in changeMeetingMode.
     */
    private Boolean meetingModeValue; //  valor del modo reunion

    private MutableLiveData<Boolean> meetingMode;  // LIVEDATA para indicar el meeting mode

    private PhoneCallStateReceiver phoneCallStateReceiver; // para conocer el estado del movil

    private List<CallDetailsModel> callLogListData; // lista de los datos del registro de llamadas

    private CallLogRepository callLogRepository; // para extraer los datos del registro de llamadas

    private ArrayList<HashMap<String, String>> userData; // para guardar los datos del usuario seleccionado

    private List<CallDetailsModel> callLogDetailListData;// lista de llamadas de un usuario seleccionado

    private MutableLiveData<SparseArray<UserModel>> fireContacts; // LiveData con los datos de firebase

    private MutableLiveData<List<ContactModel>> serverContacs; // LiveData con la lista de los datos de contactos sever

    private MutableLiveData<List<ContactModel>> groupContacts; // LiveData con la lista de los datos de contactos grupo

    private MutableLiveData<Boolean> viewListMode; // Livedata indicando el modo de vista

    private MutableLiveData<List<ContactModel>> phoneContactsList;  // LiveData con la lista de contactos de la agenda

    private ArrayList<String> contactsNumbers;  // lista de contactos de usuario

    private MutableLiveData<List<String>> groupsList; // livedata para la lista de grupos


    private ManageServerContactsHelper manageServerContactsHelper; // para gestionar los contactos del sevidor

    private ManageFireContactsHelper manageFireContactsHelper; // para gestionar los contactos de firebase

    private ManageGroupsContactsHelper manageGroupsContactsHelper; // para gestionar los grupos de contactos


    private MutableLiveData<Integer> stateContactsFragment; // livedata para actualizar el estado del fragmento contactos del usuario

    private MutableLiveData<Integer> stateManageGroupsContactsFragment; // livedata para actualizar el estado del fragmento manage group


    private MutableLiveData<List<CallDetailsModel>> callLogList; // LiveData con la lista del registro de llamadas

    private MutableLiveData<Integer> stateCallLogFragment; // livedata para actualizar el estado del fragmento registro de llamadas

    private MutableLiveData<ArrayList<HashMap<String, String>>> userInfo; // Live data con datos del usuario seleccionado en los registros de llamadas

    private MutableLiveData<List<CallDetailsModel>> callLogUserList; // live data con las llamadas de los usuarios en los registros de llamadas

    private MutableLiveData<ContactModel> userModelMutableLiveData; // live data con los datos del usuario seleccionado en los registros de llamadas

    private MutableLiveData<Integer> stateSelectContactsFragment; // livedata para actualizar el estado del fragmento seleccion de contacto

    private MutableLiveData<Integer> stateSelectContactsVCARDFragment; // livedata para actualizar el estado del fragmento seleccion de contacto VCARD

    private MutableLiveData<Integer> stateCallLogDetFragment; // livedata para actualizar el estado del fragmento Log detail de llamadas

    private ContactModel userModel;  // modelo del usuario de la vista detaillog

    private String groupName; // nombre del grupo para el contact Fragment

    private CallLogObserver callLogObserver; // observe del registro de llamadas

    private PhoneContactsObserver phoneContactsObserver;

    /**
     * Wraps the same Application object that app holds; every method reads it through get().
     */
    private final WeakReference<Context> context;

    private final Application app;

    /**
     * downloadApp starts a download only while this value is negative. Both -1 (never started) and
     * -2 (failed) allow a new attempt; values from 0 to 100 block a second one.
     */
    private Integer downloadState = -1; // -1 no se ha iniicado la descarga // >0 porcentaje , // -2 error en la descarga

    private MutableLiveData<Integer> downloadProgress; // progreso de dará descarga si se necesita actualizar la apk

    /**
     * Filled from resources by initUserContacts. initManageGroupsContacts falls back to it when no
     * last group is stored.
     */
    private String groupContactosEmpresa = ""; // nombre del grupo de contactos de la empresa

    /**
     * Read by refreshCallLogData, so call-log observer events reload the list only after
     * initCallLog has run.
     */
    private boolean callLogOpenned = false; // para indicar que se etsa viendo el registro de llamadas // solo actualizo en ese caso para optimizar recursos

    /**
     * Read by refreshCallLogDetail, so observer events rebuild the detail view only after
     * initCallLogDetail has run.
     */
    private boolean callLogDetOpenned = false; // para indicar que se etsa viendo el registro de llamadas detalados // solo actualizo en ese caso para optimizar recursos

    /**
     * Set after members are added to or deleted from a group. It forces genGroupFile to reread the
     * group file even when the same group is still selected, and is cleared after a successful
     * rebuild.
     */
    private boolean reloadFile = false; // para indicar que debo recalcular el archivo del grupo debido a que se han movifcados datos

    /**
     * Stores only the application. No LiveData exists yet, so observers and every posting method
     * need init to run first.
     */
    public newLaunchActivityView(@NonNull Application application) {
        super(application);

        this.app = application;
        this.context = new WeakReference<>(application);


        HelperTools.showInfo("newLaunchActivityView APP ", newLaunchActivityView.class);


    }


    /**
     * inicialiación de livedata y asiganción de valores iniciales
     */

    public void init() {
        HelperTools.showInfo("newLaunchActivitiView init ", newLaunchActivityView.class);

        // Marks this instance initialized so checkInit will not rebuild the LiveData, which would
        // detach any views already observing them.
        initActivity = true;

        // inicializo los livedata
        groupsList = new MutableLiveData<>();
        viewListMode = new MutableLiveData<>();
        filter = new MutableLiveData<>();
        stateActivity = new MutableLiveData<>();
        statePhone = new MutableLiveData<>();
        meetingMode = new MutableLiveData<>();
        fireContacts = new MutableLiveData<>();
        serverContacs = new MutableLiveData<>();
        groupContacts = new MutableLiveData<>();
        phoneContactsList = new MutableLiveData<>();
        stateContactsFragment = new MutableLiveData<>();
        callLogList = new MutableLiveData<>();
        stateCallLogFragment = new MutableLiveData<>();
        userInfo = new MutableLiveData<>();
        callLogUserList = new MutableLiveData<>();
        userModelMutableLiveData = new MutableLiveData<>();
        stateSelectContactsFragment = new MutableLiveData<>();
        stateSelectContactsVCARDFragment = new MutableLiveData<>();
        stateCallLogDetFragment = new MutableLiveData<>();
        stateManageGroupsContactsFragment = new MutableLiveData<>();

        // inicializo los modelos
        serverContactsData = new ArrayList<>();
        fireContactsData = new SparseArray<>();



        downloadProgress = new MutableLiveData<>();
        // Posts -1 so a progress observer starts in the "not started" state before any download is
        // requested.
        downloadProgress.postValue(downloadState);



        // por defecto se mostrara el home
        filterChars = "";

        // Posts 22 as the opening state; each later entry point replaces it with its own code.
        stateActivity.postValue(22);

        // Resets the last group to the server-contacts name on every init, so the first
        // genGroupFile takes the server-list branch.
        HelperTools.setLastGroupPreferences(app, context.get().getString(R.string.server_contacts));


    }


    /**
     * Builds the helpers and registers the listeners that deliver server and Firebase data. It
     * posts into meetingMode and the other LiveData, so init must have run.
     */
    private void initAppLogued(){

        // obtengo si esta en modo reunion
        meetingModeValue = HelperTools.getReunionModePreferences(context.get());
        meetingMode.postValue(meetingModeValue);


        // The helper is obtained through getInstance on a freshly created object; the same pattern
        // is used for GetPhoneContacts below.
        manageGroupsContactsHelper = (new ManageGroupsContactsHelper(app)).getInstance();

        phoneContacts = (new GetPhoneContacts(app)).getInstance();


        // Each server delivery replaces the cached server list, marks the VCARD fragment ready
        // (1), publishes the list, and rebuilds the displayed group through genGroupFile so it
        // picks up the new data.
        manageServerContactsHelper = new ManageServerContactsHelper(app, serverContacts -> {
            serverContactsData = serverContacts;

            stateSelectContactsVCARDFragment.postValue(1);

            serverContacs.postValue(serverContactsData);

            // obtengo los datos del movil una sola vez al principio
            if (phoneContactsData == null) {
                phoneContacts.getPhoneContactList(serverContactsData,contacts -> {
                    phoneContactsData = contacts;
                });
            }

            HelperTools.showInfo("genGroupFile manageServerContactsHelper fetch", newLaunchActivityView.class);

           genGroupFile();
        });

        // Each Firebase delivery replaces the SparseArray, which getContactsState indexes by
        // Firebase user id, publishes it, and re-merges statuses into the displayed list.
        manageFireContactsHelper = new ManageFireContactsHelper(app, fireContacts -> {
            fireContactsData = fireContacts;
            this.fireContacts.postValue(fireContactsData);
            // sin grupo generado todavía no hay estados que mezclar
            if (groupContactsData != null) {
                getContactsState(groupContactsData);
            }
        });


        // The null guard keeps repeated loadUI calls from registering a second observer. Passing
        // true for notifyForDescendants makes changes under any contact URI trigger it.
        if (phoneContactsObserver == null) {
            phoneContactsObserver = new PhoneContactsObserver(new Handler());
            app.getContentResolver()
                    .registerContentObserver(ContactsContract.Contacts.CONTENT_URI,
                            true,
                            phoneContactsObserver);
        }


        // Posts 5 here; loadUI posts the same code again after fetchStatePhone.
        stateActivity.postValue(5);

        // indico el modo de vista

        viewListMode.postValue(HelperTools.isViewModeList(context.get()));

    }
    /**
     *  METODO llamado para si no se ha generado el flujo de datos del ViewModel volver a
     *  obtenerlos de nuevo
     */

    public void checkInit() {
        // Used when the activity is recreated: the LiveData are rebuilt only if init never ran on
        // this instance or onCleared has reset the flag.
        if (!initActivity) {
            init();

        }

    }


    /**
     *  METODO llamado al loguearse un usuario para cargar los componentes de la UI
     */

    public void loadUI(){

        // The order matters. initAppLogued creates the helpers, fetchStatePhone sets phoneState
        // and phoneCallStateReceiver, and sendStatePhone then reads phoneState and
        // meetingModeValue.
        initAppLogued();

        // estado del telefono
        fetchStatePhone();

        // indico el estado de la actividad
        stateActivity.postValue(5);

        // envio el estado del usuario a firebase
        sendStatePhone();
    }







    /**
     * METODO para enviar el estado del usuuario a firebase dependiendo del estado del telefono y modo reunion
     */

    public void sendStatePhone() {
        // Reads the stored user and sets the status to "2" in meeting mode or "1" otherwise. It
        // always saves that to preferences, but notifies Firebase only when the phone is idle. For
        // example, turning meeting mode on during a call (phoneState "0") stores "2" locally and
        // sends nothing.
        UserModel userModel = HelperTools.getUserModelFromPreferences(context.get());


        // si estoy en modo reunion envio en prenseano colgar
        if (meetingModeValue) {
            userModel.setStat("2");
        } else {
            // si no estoy en modo reunion envio estado libre sombra
            userModel.setStat("1");
        }

        // Stores the timestamp in seconds, not milliseconds; for example 1234567890123 ms becomes
        // 1234567890.
        userModel.setF(System.currentTimeMillis() / 1000L);

        HelperTools.setUserDataPreferences(context.get(), userModel);

        // solo envio el estado si el telefono esta libre
        if (phoneState.equals("1") || phoneState.equals("2") ) {

            // indico el estado doel usuario en las preferencias
            HelperTools.setUserState(context.get(),userModel.getStat());

            //actualizao firebase
            updateUserState(userModel.getId(), userModel.getStat(), userModel.getICall());
        }



    }

    /**
     *  METODO llamado por el boton del activity para cambiar el estado del modo reunion
     *  y actualizar la vista
     */

    public void changeMeetingMode() {

        // Flips the stored preference rather than the cached field, so the toggle follows whatever
        // the preference holds even if another path changed it.
        meetingModeValue = !HelperTools.getReunionModePreferences(context.get());


        // The new value is saved before sendStatePhone runs, and sendStatePhone uses the updated
        // field to pick status "2" or "1".
        HelperTools.setReunionModePreferences(context.get(), meetingModeValue);

        // envio el estado del usuario a firebase
        sendStatePhone();

        // indicco el modo reunion
        meetingMode.postValue(meetingModeValue);

        // solicito los botones al receiver
        phoneCallStateReceiver.fetchStateButtons();


    }

    /**
     * METODO obtener el estado del movil si esta sonando, descolgado o libre
     *  registro un callback para controlar el estado de la llamada mientras esta el
     *  activity con foco
     */
    private void fetchStatePhone() {
        // Maps the receiver's TelephonyManager state to the string codes in phoneState, publishes
        // it, and registers callbacks that keep doing so for later transitions.
        HelperTools.showInfo("fetchStatePhone", newLaunchActivityView.class);

        // obtengo la instancia del reciver encargado de recibir los eventos del movil
        phoneCallStateReceiver = PhoneCallStateReceiver.getInstance();

        // obtengo si esta en modo reunion
        meetingModeValue = HelperTools.getReunionModePreferences(context.get());


        // obtener el estado del movil
        switch (phoneCallStateReceiver.getState()) {
            case TelephonyManager.CALL_STATE_IDLE:
                // si estoy en modo reunion envio estado en prense audio
                if (meetingModeValue) {
                    phoneState = "2";
                } else {
                    // si no estoy en modo reunion envio estado libre
                    phoneState = "1";
                }
                statePhone.postValue(phoneState);
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                // estoy ocupado
                phoneState = "0";
                statePhone.postValue(phoneState);
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                // estoy sonando
                phoneState = "4";
                statePhone.postValue(phoneState);
                break;
        }


        // registro el call back para controlar el estado de la llamada mientras este abierto
        phoneCallStateReceiver.updateButtons(new PhoneCallStateReceiver.CallbackState() {
            @Override
            public void callbackFreeState() {
                //actualizar estado usuario peticion server y actualizar boton

                meetingModeValue =  HelperTools.getReunionModePreferences(context.get());

                if (meetingModeValue) {
                    phoneState = "2";
                } else {
                    phoneState = "1";
                }
                statePhone.postValue(phoneState);
            }

            @Override
            public void callbackOcupiedState() {
                //actualizar estado usuario peticion server y actualizar boton

                HelperTools.showInfo("callbackOcupiedState", newLaunchActivityView.class);

                phoneState = "0";
                statePhone.postValue(phoneState);
            }

            @Override
            public void callbackRingingState() {
                //actualizar estado usuario peticion server y actualizar boton
                HelperTools.showInfo("callbackRingingState", newLaunchActivityView.class);

                phoneState = "4";
                statePhone.postValue(phoneState);
            }
        });

    }


    /**
     * METODO obtengo los grupos que el usuario ha creado
     * @return la lista de nombres creados por el usuario
     */

    private List<String> getGroupsList() {
        // The helper is null until initAppLogued runs, so callers get an empty list instead of a
        // failure.
        if (manageGroupsContactsHelper != null) {
            return manageGroupsContactsHelper.createGroupsList();
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * METODO llamado para iniciar la vista de gestion de grupos
     */

    public void initManageGroups() {
        // Posts state code 8 only; no data is loaded here.
        stateActivity.postValue(8);
    }


    /**
     * METODO llamado para iniciar la vista donde puedo mover contactos de grupo
     */

    public void initManageGroupsContacts() {
        // Marks the manage-groups fragment as loading (0) before switching the screen to code 12,
        // so it never shows stale members.
        stateManageGroupsContactsFragment.postValue(0);
        stateActivity.postValue(12);
        // genGroupFile reads the group from preferences again and overwrites this field, so the
        // value set here is only used for the log line below.
        groupName = HelperTools.getLastGroupPreferences(context.get());

        // me aseguro qye se el ultimo grupo seleccionado no sea ninguno
        if (groupName==null || groupName.isEmpty()){groupName = groupContactosEmpresa;}


        HelperTools.showInfo("groupname " + groupName, newLaunchActivityView.class);

        HelperTools.showInfo("genGroupFile initManageGroupsContacts fetch", newLaunchActivityView.class);

        genGroupFile();

    }

    /**
     * METODO para guiardar el ultimo grupo seleccionado y actualizar la vista de contactos
     * @param LastGroupSelected Nonbre del ultimo grupo seleccionado
     */

    public void setLastGroupPreference(String LastGroupSelected) {
        // The preference must be written before genGroupFile, because genGroupFile takes the group
        // to display from preferences, not from the argument.
        HelperTools.setLastGroupPreferences(app, LastGroupSelected);

        HelperTools.showInfo("genGroupFile setLastGroupPreference fetch" + LastGroupSelected, newLaunchActivityView.class);

        genGroupFile();

    }








    /**
     *
     * METODO llamado para iniciar la vista de contactos del usuario
     */

    public void initUserContacts() {

        // Caches the localized server-group name. initManageGroupsContacts uses it as the fallback
        // group.
        groupContactosEmpresa = context.get().getString(R.string.server_contacts);

        // me aseguro qye se el ultimo grupo seleccionado no sea ninguno
        groupName = HelperTools.getLastGroupPreferences(context.get());

        // Clearing groupGen forces the next custom-group request to rebuild from its file instead
        // of reusing groupContactsData.
        groupGen = "";

        if (groupName==null || groupName.isEmpty()){groupName = groupContactosEmpresa;}








        // indico el fragmento loading
        stateContactsFragment.postValue(0);


        // refresco el grupo empresa para que coja los posibles campos actualizados
        refreshServerContacts();

        // indico la vista en este caso contact activity
        stateActivity.postValue(5);

        // obtengo los gruposc actualizados
        this.groupsList.postValue(getGroupsList());

        HelperTools.showInfo("Viewmodel groupName " + groupName,newLaunchActivityView.class);

        // cargo los datos del grupo seleccionado
        HelperTools.showInfo("genGroupFile initUserContacts fetch", newLaunchActivityView.class);

        // This immediate pass uses the cached lists, so the view fills at once and is updated
        // again when the refresh lands.
        genGroupFile();

        // inicializo el fitro
        fetchFilter(filterChars);


    }


    /**
     *  METODO para indicar el estado del ViewMOdel
     *  @param state estado de la actividad
     */

    public void setStateActivity(int state) {
        // Guarded because stateActivity stays null until init has run.
        if (stateActivity != null) {
            stateActivity.postValue(state);
        }

    }


    /**
     *  METODO de gestionar los datos del fragmento contact
     */

    private void genGroupFile() {

        // Chooses the source by the stored group name. The server group uses the cached server
        // list, the phone group reuses or rereads device contacts, and any other name is built
        // from its group file. Every path ends in getContactsState.
        groupName = HelperTools.getLastGroupPreferences(app);

        HelperTools.showInfo("genGroupFile " + groupName + " reloadPC " + reloadPhoneContacts + " PC size" + phoneContactsData,newLaunchActivityView.class);
        // indico el estado cargando
        stateContactsFragment.postValue(0);
        stateManageGroupsContactsFragment.postValue(0);

        // si estoy en empresa itero por los datos del servidor
        if (groupName.equals(context.get().getString(R.string.server_contacts))) {
            HelperTools.showInfo("gen fetchContactsData empresa", newLaunchActivityView.class);
            // When the server list is empty, getContactsState posts state 2 (empty) for both
            // fragments.
            getContactsState(serverContactsData);

            // si estoy en agenda telefonica
        } else if (groupName.equals(context.get().getString(R.string.phone_contacts))) {
            // si se ha cargado una ve los datos y no han habido cambios los reutilizo sino los genero
            if (phoneContactsData != null && !reloadPhoneContacts) {
                HelperTools.showInfo("gen fetchContactsData agenda ya generado", newLaunchActivityView.class);
                getContactsState(phoneContactsData);

                //genero los datos del movil
            } else {


                // Created on demand so an observer event or call that arrives before initAppLogued
                // still has a reader.
                if (phoneContacts==null){
                    phoneContacts = (new GetPhoneContacts(app)).getInstance();
                }


                phoneContacts.getPhoneContactList(serverContactsData,contacts -> {
                    // The previous list object is emptied before the field is replaced, so holders
                    // of the old list see it cleared.
                    if (phoneContactsData != null) {
                        phoneContactsData.clear();
                    }

                    phoneContactsData = contacts;

                    HelperTools.showInfo("gen fetchContactsData agenda", newLaunchActivityView.class);
                    getContactsState(phoneContactsData);
                    // The flag is cleared only after the rebuilt list is published.
                    reloadPhoneContacts = false;
                });



            }


            // cualquier otro grupo
        } else {


            // si se ha cargado un grupo y los datos siguen siendo validos no lo vuelvo a recargar
            if (groupContactsData != null &&
                    groupName.equals(groupGen) &&
                    !reloadFile) {
                HelperTools.showInfo("gen fetchContactsData grupo ya generado", newLaunchActivityView.class);
                getContactsState(groupContactsData);

                // en caso de que se adevuele un null al crear el grupo o seleccionado grupo que no coincide con grupo pedido
                // no hago nada
            } else {

                // Builds the members asynchronously from the group file and the server list; the
                // callback receives the group name the file was read for.
                manageGroupsContactsHelper.createContactsListFromGroup(groupName, serverContactsData, (data, fileGroupName) -> {

                    // Results are dropped when null or when the user switched groups while the
                    // file was being read, since groupName is read at callback time.
                    if (data != null && fileGroupName.equals(groupName)) {
                        // groupGen is recorded only on success, so a failed build is retried on
                        // the next call.
                        groupGen = groupName;
                        groupContactsData = data;

                        HelperTools.showInfo("gen fetchContactsData grupo", newLaunchActivityView.class);
                        getContactsState(groupContactsData);
                        reloadFile = false;
                    }

                });
            }

        }

    }



    /**
     * METODO para obtener el estado de los datos
     *
     */

    private void getContactsState(List<ContactModel> newContactsData) {
        // Publishes the new list at once with its loading state, then merges Firebase data into it
        // and republishes. The merge runs only when both the list and the Firebase data are
        // non-empty; otherwise the first publish is final.
        groupContactsData = newContactsData;
        fetchContactsFireData(groupContactsData);


        // si existen contactos genero el estado de manera interna
        if (groupContactsData.size() > 0 ) {

            // solo lo hago si tengo datos de fierbase y mi grupo tiene contactos
            if (fireContactsData != null && fireContactsData.size() > 0) {


                // me copio la lista para poder iterar y modificar sin crear conflictos
                CopyOnWriteArrayList<ContactModel> cloneList = new CopyOnWriteArrayList<>(groupContactsData);

                // The same SparseArray is used, not a copy; a Firebase delivery replaces the field
                // with a new array rather than changing this one.
                SparseArray<UserModel> cloneSpareArray = fireContactsData;


                int size = cloneList.size();
                ContactModel contactModel;
                UserModel userModel;


                // busco para cada id de usaurio su correspondientoe en firebase
                // si no se encuentra no se actualiza
                // mezclo los datos de firebase en el modelo del contacto
                for (int i =0;i<size ;i++){

                    contactModel =cloneList.get(i);


                    // busco para cada id su correspondiente en los contactos de fire

                    if (contactModel.getFirebaseIdUser()>0){
                        userModel = cloneSpareArray.get(contactModel.getFirebaseIdUser());




                        // asigno los datos
                        if (userModel!= null) {
                            // Copies the Firebase timestamp, call id and status onto the contact,
                            // so the contact views show Firebase state instead of the placeholder
                            // values.
                            contactModel.setFecMod(userModel.getF());
                            contactModel.setFirebaseIdCall(userModel.getICall());
                            contactModel.setStat(userModel.getStat());

                            // reemplazo el espacio para que no pueda haber problemas en el uri decode
                            if (!userModel.getUrl().replace(" ","").isEmpty()){
                                contactModel.setContactUrlPhoto(userModel.getUrl().replace(" ","") );
                            }


                            // si el nuveo nombre esta vacio (cuando un usuario esta deshabilitado no tiene nombre) lo reemplazeo
                            if (!userModel.getName().isEmpty()){
                                contactModel.setDepartment(userModel.getName());
                            }
                        }
                    }

                    // The same object is written back at the same index, so the list keeps its
                    // size and order.
                    cloneList.set(i,contactModel);
                }



                
                // si la lista mantiene el tamaño de la publicada envio los datos actualizados
                if (cloneList.size()== groupContacts.getValue().size()){
                    fetchContactsFireData(cloneList);
                }


            }
        }

    }


    /**
     * METODO para obtener el estado de los datos
     *
     * @param contacts lista de contactos a mostrar
     */

    private void fetchContactsFireData(List<ContactModel> contacts) {
        // Empty and non-empty lists both publish; the state is 1 for contacts and 2 for none, and
        // both fragments get the same code.
        groupContacts.postValue(contacts);
        if (contacts.size()>0) {
            stateContactsFragment.postValue(1);
            stateManageGroupsContactsFragment.postValue(1);

        }else {
            stateContactsFragment.postValue(2);
            stateManageGroupsContactsFragment.postValue(2);

        }
    }




    /**
     *  METODO para filtrar resultado en la lista de contactos
     */

    public LiveData<CharSequence> getFilter() {
        // Views observe this to re-run their own filtering whenever setFilter or fetchFilter posts
        // a new constraint.
        return filter;
    }


    /**
     *  METODO para obtener el texto filtrado
     */

    public CharSequence getFilterChars() {
        return filterChars;
    }


    /**
     * METODO para asignar la cadena por la cual filtar
     *@param constraint cadena usada por el filtro
     */

    public void setFilter(CharSequence constraint) {
        HelperTools.showInfo("change filter " + constraint, newLaunchActivityView.class);
        // Stored so initUserContacts can repost the same constraint when the contacts view is
        // rebuilt.
        filterChars= constraint;

        fetchFilter(constraint);


    }

    /**
     *  METODO para actualizar el livedata
     * @param filter cadena usada por el filtro
     */
    private void fetchFilter(CharSequence filter) {
        // Uses postValue, so the new filter reaches observers asynchronously on the main thread
        // and may be called from any thread.
        this.filter.postValue(filter);
    }


    /**
     * METODO que cambia al estado del fragmento y activity para detalle de llamanda de un usuario
     */

    public void initCallLogDetail() {
        // Switches to state code 10, marks the detail view open and shows loading (0) before
        // genCallLogDetailData posts 1 or 2.
        stateActivity.postValue(10);
        callLogDetOpenned = true;

        stateCallLogDetFragment.postValue(0);

        // incializo lo scampos necesarios si es necesario
        if (callLogDetailListData == null) { callLogDetailListData = new ArrayList<>();}

        if (userData == null) { userData = new ArrayList<>(); }

        if (contactsNumbers == null) {contactsNumbers = new ArrayList<>();}

        // This observer field is shared with initCallLog, so only one call-log observer is
        // registered, whichever screen opens first.
        if (callLogObserver == null) {
            callLogObserver= new CallLogObserver(new Handler());
            app.getContentResolver()
                    .registerContentObserver(CallLog.Calls.CONTENT_URI, true, callLogObserver);

        }


        genCallLogDetailData();
    }

    // refresco la llamada para no perder la sincronia con los datos
    public  void   refreshCallLogDetail (){
        HelperTools.showInfo("callLogDetOpenned "+ callLogDetOpenned,newLaunchActivityView.class);
        if (callLogDetOpenned){
            stateCallLogDetFragment.postValue(0);
            genCallLogDetailData();
        }

    }





    /**
     * Reads the selection that openDetailCallFragment stored in preferences, so that method must
     * run first. It resolves the caller by priority: device contact id, then Firebase id, then
     * phone number, else an unknown caller.
     */
    private void genCallLogDetailData(){
        phoneToSearch = HelperTools.getCallLogDetailPhonePreferences(context.get());

        idCall = HelperTools.getCallLogICallPreferences(context.get());

        idUser = HelperTools.getCallLogIdUserPreferences(context.get());

        int idFire = HelperTools.getCallLogIdFirePreferences(context.get());

        // refresco el grupo servidor por si hay cambios en los contactos
        refreshServerContacts();


        //  creo el modelo de usuario
        userModel = new ContactModel(
                idFire,
                idUser,
                "",
                phoneToSearch,
                phoneToSearch,
                0,
                "",
                "",
                "",
                "3",
                "",
                0L,
                "");

        HelperTools.showInfo("calllogdetail idUser "+ idUser + " iCAll "+ idCall + " idFire "+ idFire + " phone "+ phoneToSearch,newLaunchActivityView.class);

        // busco id contacto y cargo lo datos si esta en la agenda
        if (idUser>0) {
            // A positive device contact id takes precedence over the Firebase id and the number.
            getContactDataById();
        } else if (idFire >0){

            // The server list is searched by Firebase id. On a match the model built by
            // phoneContacts replaces the placeholder and gets the device contact id looked up by
            // its phone.
            userData = phoneContacts.getContactDataInServerContactsByIdFire(serverContactsData,idFire);
            if (userData.size()>0) {
                userModel = phoneContacts.getContactModel();
                userModel.setContactIdUser(phoneContacts.getContactIdByPhoneNumber(userModel.getContactPhone()));
            }
        } else if (!phoneToSearch.isEmpty()) {
            // obtengo los datos del contacto si lo tengo guardado
            int idUser = phoneContacts.getContactIdByPhoneNumber(phoneToSearch);

            // The field must be updated because getContactDataById reads the field, not this local
            // variable that shadows it.
            this.idUser = idUser;

            // compruebo  si coincide con la empresa y palo los datos
            if (idUser == 0) {

                // An unsaved number shows as its own digits unless a server contact is found
                // below.
                userModel.setContactName(phoneToSearch);

                userData = phoneContacts.getContactDataInServerContactsByNumber(serverContactsData,phoneToSearch);


                // lo he encontrado en la empresa
                if (userData.size()>0) {
                    userModel = phoneContacts.getContactModel();
                } else {
                    // no encuentro el número
                    userData =  phoneContacts.genDataForNumber(phoneToSearch);
                }


                // si tengo el contacto guardado lo obtengo de la agenda del movil
            } else {
                userModel.setContactIdUser(idUser);
                getContactDataById();

            }

        } else {
            userModel.setContactName("Número Desconocido");
            userData.clear();

        }




        // Both values are posted before the call history is loaded, so the header can render while
        // the list is still loading.
        userInfo.postValue(userData);
        userModelMutableLiveData.postValue(userModel);



        // obtengo los regitro de llamad
        getUserCallLogData();

    }

// obtengo los liveData de los datos del usuario

    private void getContactDataById() {
        // A contact with no name falls back to the searched number.
        String name = phoneContacts.retrieveContactName(idUser);



        if  (name == null) {
            userModel.setContactName(phoneToSearch);
        } else {
            userModel.setContactName(name);
        }

        // obtengo los datos de la empresa si es que tengo los contactos de la empresa actualizados
        userData = phoneContacts.getContactIdFromId(idUser, serverContactsData);

    }



    /**
     * METODO para impulsar la solicitud de los datos de las llamadas de un usuario
     */

    private void getUserCallLogData (){
        // The repository returns the list directly, so the history is loaded on the calling thread
        // and then published.
        callLogRepository = (new CallLogRepository()).getInstance();

        // sin datos (número oculto) no hay números: su llamada, no los números de la ficha anterior
        callLogDetailListData = callLogRepository.getUserCallLogData(
                userData.isEmpty() ? "" : phoneContacts.getSelectionNumbersFromUser(),
                idCall,
                context.get()
        );

        // An empty result posts state 2, which differs from the main call log, where even an empty
        // list posts 1.
        fetchCallLogUserData(callLogDetailListData);
    }


    /**
     * METODO para pedir que se añada un contacto
     */

    public void addContact(ContactModel modelToAdd) {

        // pongo los datos a un usuairo inicial
        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);


        intent

                .putExtra(ContactsContract.Intents.Insert.PHONE,modelToAdd.getContactPhone())
                .putExtra(ContactsContract.Intents.Insert.PHONE_TYPE,ContactsContract.CommonDataKinds.Phone.TYPE_WORK)
                .putExtra(ContactsContract.Intents.Insert.NAME,modelToAdd.getContactName());

        // The literal text "null" is treated like a missing email, so it is never prefilled.
        if (modelToAdd.getContactEmail()!=null && !modelToAdd.getContactEmail().equals("null")) {
            intent .putExtra(ContactsContract.Intents.Insert.EMAIL,modelToAdd.getContactEmail())
                    .putExtra(ContactsContract.Intents.Insert.EMAIL_TYPE,ContactsContract.CommonDataKinds.Email.TYPE_WORK);

        }


        // An extension of "0" counts as none; any other non-null value is added as the secondary
        // phone.
        if (modelToAdd.getNum_ext()!=null && !modelToAdd.getNum_ext().equalsIgnoreCase("0")) {
            intent
                    .putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE, modelToAdd.getNum_ext());
        }


        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // necesario para abrir una actividad desde el contexto de la aplicacion

        // peticion de insercion de contacto
        app.startActivity(intent);
    }




    /**
     * METODO para editar un contacto
     * @param contact contacto a editar
     */

    public void editContact(ContactModel contact) {
        // Only contacts stored on the device (id above 0) can be edited. For example, id 42 yields
        // the contacts content URI with "/42" appended; server-only contacts just show a toast.
        if (contact.getContactIdUser()>0) {
            Intent intent = new Intent(Intent.ACTION_EDIT);
            Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact.getContactIdUser());
            intent.setData(uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // necesario para abrir una actividad desde el contexto de la aplicacion
            app.startActivity(intent);
        }else {
            HelperTools.showToast(app,"Usuario no existente en Agenda");
        }
    }










    /**
     *  -- obtener los datos del registro de llamadas
     */

    public void initCallLog (){

        // indico que que estoy en el log de llamadas
        callLogOpenned = true;



        // si no existe inicializo el modelo
        if (callLogListData==null) {callLogListData = new ArrayList<>();}

        // inicializalizo la escucha de los cambios en el registro de llamadas
        if (callLogObserver == null) {
            callLogObserver= new CallLogObserver(new Handler());
            app.getContentResolver()
                    .registerContentObserver(CallLog.Calls.CONTENT_URI, true, callLogObserver);

        }

        // obtengo los datos
        getCallLogData();


        // The server refresh lets caller names shown in the log use the latest server data.
        refreshServerContacts();
        stateActivity.postValue(6);
    }


    /** METODO para impulsar la solicitud de los datos del registro de llamadas
     *
     */

    private void getCallLogData (){
        // Reuses the repository instance obtained by either call-log path.
        if (callLogRepository==null) {callLogRepository = (new CallLogRepository()).getInstance();}
        callLogListData = callLogRepository.getCallLogData(context.get());
        fetchCallLogData(callLogListData);
    }


    /**
     * METODO para actualizar los datos del registro de llamadas si esta abierto
     */

    private void  refreshCallLogData(){
        // Observer events reload the log only after initCallLog has set the flag.
        if (callLogOpenned) {
            getCallLogData();

        }
    }

    /**
     * METODO para actualizar los datos del registro de llmadas y de su estado
     * @param data lista de datos de llamadas
     */

    private void fetchCallLogData (List<CallDetailsModel> data) {
        callLogList.postValue(data);
        // Always posts 1, even for an empty list.
        stateCallLogFragment.postValue(1);


    }

    /**
     * METODO para actualizar los datos del registro de llmadas y de su estado
     * @param data lista de datos de llamadas
     *
     */

    private void fetchCallLogUserData (List<CallDetailsModel> data) {
        callLogUserList.postValue(data);
        // An empty history posts 2, otherwise 1.
        if (data.isEmpty()) {
            stateCallLogDetFragment.postValue(2);
        } else {
            stateCallLogDetFragment.postValue(1);
        }
    }

    /**
     * METODO para demandar a la vista que se llame a un contacto
     * @param phone numero de telefono solicitado para la llamada
     */

    public void callPhone (String phone){
        // Delegates to HelperTools with the application context; this method adds no permission
        // handling of its own.
        HelperTools.makePhoneCall(context.get(), phone);
    }


    /** METODO obtener el nombre de contacto a partir de un numero dado
     * @param phone numero del cual se necesita obtener el nombre del interlocutor
     * @return  devolvera el nombre concatenado con el numero si estaba guarda en la agenda
     * sino solo devolvera el numero de telefono
     */

    public String getCallingName(String phone) {

        // Server contacts win: the first whose phone or extension equals the number gives a bare
        // name. Otherwise the device name is used, formatted as "(name) number" when it differs
        // from the number. For example, a device entry "Reception" for 600111222 yields
        // "(Reception) 600111222".
        String name = "";

        // obtengo el contacto si esta en los contactos del servidor
        for (int i = 0; i < serverContactsData.size(); i++) {
            if (serverContactsData.get(i).getContactPhone().equals(phone) || serverContactsData.get(i).getNum_ext().equals(phone)) {
                name = serverContactsData.get(i).getContactName();
                break;
            } else {
                // Resetting the name on each non-matching entry keeps it "" until a match breaks
                // the loop, so the device lookup below runs only without a server match.
                name = "";
            }
        }

        if (name.equals("")) {
            name = phoneContacts.getContactDisplayNameByNumber(phone);

            // When the device lookup returns the number itself, it is returned unchanged and not
            // wrapped in brackets.
            if (!name.equalsIgnoreCase(phone)) {
                name = "(" + name + ") " + phone;
            }
        }

        return name;
    }


    /**
     *     METODO para pedir que se sincronice
     */

    public void syncServerTime() {
        // The stored server time is zeroed before triggerRebirth, so the value is already in
        // preferences when it runs.
        HelperTools.setServerTimeToZero(context.get());
        HelperTools.triggerRebirth(context.get());
    }


    /** Actualiza el estado de un usuario y la llamada o alerta asociada
     * @param userId id del usuario
     * @param stat estado del usuario
     * @param  inPhone numero de la llamada entrante*/
    public void updateUserState(String userId, String stat, String inPhone) {
        // Sends the status to FirebaseUpdateService through extras; "inPhone" is omitted when
        // null.
        Intent updateUserState = new Intent(app, FirebaseUpdateService.class);
        updateUserState.putExtra("userId", userId);
        updateUserState.putExtra("userStat", stat);
        if (inPhone!=null ){
            updateUserState.putExtra("inPhone", inPhone);
        }

        // From Android O, a service started while the app may be in the background must use
        // startForegroundService; older versions use startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            app.startForegroundService(updateUserState);
        } else {
            app.startService(updateUserState);
        }

    }


    /**
     * INICIALIZACIÓN DE LA PANTALLA SELECCIONAR CONTACTOS VCARD
     */

    public void initSelectContactsVCARDFragment() {
        // The LiveData is created here if missing, so this entry point does not depend on init for
        // its own state.
        HelperTools.showInfo("newLaunchActivityView init SelectContactsVCARDragment ", newLaunchActivityView.class);

        // me aseguro de que existe
        if (stateSelectContactsVCARDFragment == null) {
            stateSelectContactsVCARDFragment = new MutableLiveData<>();
        }

        // Posts 0 and then 1 straight away, without waiting for the asynchronous server refresh,
        // so the list shows current data; the server listener posts 1 again when new data arrives.
        stateSelectContactsVCARDFragment.postValue(0);
        stateActivity.postValue(16);

        // recargo la empresa por si ha habido cambios desde que entró
        refreshServerContacts();

        // indico que ya puede mostrar el fragmento
        stateSelectContactsVCARDFragment.postValue(1);

    }


    /**
     * INICIALIZACIÓN DE LA PANTALLA SELECCIONAR CONTACTOS
     */

    public void initSelectContactsFragment() {
        HelperTools.showInfo("newLaunchActivityView init SelectContactsFragment ", newLaunchActivityView.class);

        // inicializo el livedata si no existe
        if (stateSelectContactsFragment == null) {
            stateSelectContactsFragment = new MutableLiveData<>();
        }

        // setValue applies synchronously and must run on the main thread, so loading is visible
        // before state code 14 is posted.
        stateSelectContactsFragment.setValue(0);
        stateActivity.postValue(14);

        // obtengo los datos del movil
        getPhoneContactsData();

        // recargo la empresa por si ha habido cambios desde que entró
        refreshServerContacts();

    }


    /**
     * METODO obtener los datos de los contactos del movil
     */

    private void getPhoneContactsData()  {
        // The device read is asynchronous; fetchPhoneContacts publishes the result when it
        // arrives.
        phoneContacts.getPhoneContactList(serverContactsData, data -> fetchPhoneContacts(data));

    }


    /**
     * METODO actualizar los datos delos los contactos del movil
     *
     * @param data lista de contactos del movil
     */

    private void fetchPhoneContacts(List<ContactModel> data) {
        // A null result is ignored, so the select fragment stays in loading (0).
        if (data != null) {
            // Replacing the cached device list here also changes what the phone branch of
            // genGroupFile reuses.
            phoneContactsData = data;
            phoneContactsList.postValue(phoneContactsData);
            stateSelectContactsFragment.postValue(1);
        }

    }

    /**
     * METODO guardar los datos marcados para generar el VCARD
     */

    public void saveContactVcardList() {
        // Collects the server contacts marked selected. If none are marked, it posts state 2 and
        // no file is written.
        List<ContactModel> saveContactsList = new ArrayList<>();
        int size = serverContactsData.size();
        ContactModel contact;

        for (int i = 0; i < size; i++) {
            contact = serverContactsData.get(i);
            if (contact.getSelected()) {
                saveContactsList.add(contact);
            }
        }

        if (saveContactsList.size() > 0) {
            genFilePATH(saveContactsList);
        } else {
            stateSelectContactsVCARDFragment.postValue(2);
        }


    }


    /** METODO para generar un Vcard
     * @param saveContactsList datos de un modelo de contacto
     */

    private void genFilePATH(List<ContactModel> saveContactsList) {

        // Writes one vCard 3.0 record per contact with CRLF line endings into VCARD.vcf in the
        // app's files directory, then opens it through FileProvider.
        try {
            FileWriter vcfFileWriter;
            File file = new File(context.get().getFilesDir(), "VCARD.vcf");
            // The old file is deleted first, so the output contains only the current selection.
            if (file.exists()) {
                file.delete();
            }

            vcfFileWriter = new FileWriter(file);

            int size = saveContactsList.size();

            for (int i = 0; i < size; i++) {
                vcfFileWriter.write("BEGIN:VCARD" + "\r\n");
                vcfFileWriter.write("VERSION:3.0" + "\r\n");
                vcfFileWriter.write("FN:" + saveContactsList.get(i).getContactName() + "\r\n");
                vcfFileWriter.write("TEL;TYPE=WORK,VOICE:" + saveContactsList.get(i).getContactPhone() + "\r\n");

                // añado el movil si lo tiene
                if (saveContactsList.get(i).getNum_ext()!=null && HelperTools.stringToInt(saveContactsList.get(i).getNum_ext())>0) {
                    vcfFileWriter.write("TEL;TYPE=MOBILE,VOICE:" + saveContactsList.get(i).getNum_ext() + "\r\n");

                }

                // Empty or null emails produce no EMAIL line.
                if (saveContactsList.get(i).getContactEmail() != null && !saveContactsList.get(i).getContactEmail().isEmpty()) {
                    vcfFileWriter.write("EMAIL;TYPE=WORK:" + saveContactsList.get(i).getContactEmail() + "\r\n");
                }
                vcfFileWriter.write("END:VCARD" + "\r\n");
            }
            // The writer is closed before the file is shared, so the viewer reads complete
            // content.
            vcfFileWriter.close();


            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            // The authority is the package name plus ".provider" and must match the FileProvider
            // declared for the app.
            Uri uri = FileProvider.getUriForFile(app,
                    app.getApplicationContext().getPackageName() + ".provider", file);

            intent.setDataAndType(uri, "text/x-vcard");

            // The read grant lets the receiving app open the content URI without storage
            // permission.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // necesario para abrir una actividad desde el contexto de la aplicacion
            app.startActivity(intent);


        } catch (IOException e) {

            // On failure the user sees the vCard error toast and the exception is reported; no
            // viewer is opened.
            e.printStackTrace();
            HelperTools.showToast(app, context.get().getString(R.string.gen_vcard_error));
            HelperTools.sendCrashlyticsError(app, e,"genFilePATH");
        }

    }



    /**
     * METODO actualizar los datos del grupo marcados
     */
    public void saveContactList(String group) {
        // Adds the device contacts marked selected to the given group. reloadFile forces a reread,
        // and state 5 is posted before the regeneration; with no selection it posts 2.
        stateSelectContactsFragment.postValue(0);
        List<ContactModel> saveContactsList = new ArrayList<>();

        // Requires phoneContactsData to be loaded, which initSelectContactsFragment triggers
        // through getPhoneContactsData.
        int size = phoneContactsData.size();
        ContactModel contact;


        for (int i = 0; i < size; i++){
            contact = phoneContactsData.get(i);
            if (contact.getSelected()) {
                saveContactsList.add(contact);
            }


        }



        if (saveContactsList.size() > 0) {
            manageGroupsContactsHelper.addContactToGroup(group, saveContactsList);
            reloadFile = true;
            stateSelectContactsFragment.postValue(5);
            HelperTools.showInfo("genGroupFile saveContactList fetch", newLaunchActivityView.class);

            // genGroupFile shows the group stored in preferences, which may differ from the group
            // argument.
            genGroupFile();

        }else {
            stateSelectContactsFragment.postValue(2);

        }

    }



    // Getters

    public LiveData<Integer> getStateManageGroupsContacts() {
        // Both contact fragments receive the same 0, 1 and 2 codes from genGroupFile and
        // fetchContactsFireData.
        return stateManageGroupsContactsFragment;
    }


    public LiveData<SparseArray<UserModel>> getFireContacts () {
        return fireContacts;
    }

    public  LiveData<List<ContactModel>> getGroupContacts(){
        return groupContacts;
    }

    public LiveData<Integer> getStateContactsFragment() {
        return stateContactsFragment;
    }


    public LiveData<Boolean> getListMode() {
        return viewListMode;
    }


    // Livedata para el detalle de llamadas
    public LiveData<ArrayList<HashMap<String, String>>> getUserData() {
        return userInfo;
    }

    // Livedata para el nombre del contacto de la vista de detalle de llamadas
    public LiveData<ContactModel> getUserModel() {
        return userModelMutableLiveData;
    }


    public LiveData<Integer> getStateCallLogDetFragment() {
        return stateCallLogDetFragment;
    }


    public LiveData<List<CallDetailsModel>> getCallUserDetailLog(){
        return callLogUserList;
    }



    // livedata para el CAlllog
    public LiveData<List<CallDetailsModel>> getCallLog(){
        return callLogList;
    }





    // Livedata para la lista de contactos del usuario
    public LiveData<List<ContactModel>> getServerContacs() {
        return serverContacs;
    }



    // Livedata para el fragmento del registro de llamadas
    public LiveData<Integer> getStateCallLogFragment() {
        return stateCallLogFragment;
    }

    // Livedata para la lista de los contactos de la agenda
    public LiveData<List<ContactModel>> getPhoneContacts() {
        return phoneContactsList;
    }



    // live data fragmento seleccion de contactos de agenda
    public LiveData<Integer> getStateSelectContactsFragment() {
        return stateSelectContactsFragment;
    }

    // live data fragmento seleccion de contactos de vCARD

    public LiveData<Integer> getStateSelectContactsVCARDFragment() {
        return stateSelectContactsVCARDFragment;
    }





    public LiveData<String> getPhoneState() {
        return statePhone;
    }




    public LiveData<Boolean> getMeetingMode() {
        return meetingMode;
    }




    public LiveData<Integer> getStateActivity() {
        return stateActivity;
    }



    public LiveData<List<String>> getGroups() {
        return groupsList;
    }





    // METODO destructor para liberar los recursos
    @Override
    protected void onCleared() {
        // Unregisters both observers and detaches the helpers. initActivity is reset so checkInit
        // runs init again if the instance is reused.
        super.onCleared();
        HelperTools.showInfo(" ViewCLOSED on cleared called", newLaunchActivityView.class);

        if (callLogObserver != null) {
            app.getContentResolver().unregisterContentObserver(callLogObserver);
        }

        if (phoneContactsObserver != null) {
            app.getContentResolver().unregisterContentObserver(phoneContactsObserver);
        }

        if (manageServerContactsHelper != null) {
            manageServerContactsHelper.removeListener();
        }

        if (manageGroupsContactsHelper != null) {
            manageGroupsContactsHelper.cancel();
        }

        if (manageFireContactsHelper != null) {
            manageFireContactsHelper.removeListener();
        }

        initActivity = false;

    }





    // METODO para guardar los datos de la llamada seleccionada
    // se abre un nuevo frame con los datos de las llamadas de un usuario concreto


    public void openDetailCallFragment(String phone_number, int idCall, int idUser, int idFire) {

        // The selection goes into preferences because genCallLogDetailData reads it from there,
        // not from fields, when the detail screen opens after state code 9.
        HelperTools.setCallLogDetailPhonePreferences(context.get(), phone_number);
        HelperTools.setCallLogICallPreferences(context.get(), idCall);
        HelperTools.setCallLogIdUserPreferences(context.get(), idUser);
        HelperTools.setCallLogIdFirePreferences(context.get(), idFire);


        HelperTools.showInfo("openDetailCallFragment", newLaunchActivityView.class);

        stateActivity.postValue(9);

    }






    // METODO llamado para indicar al view model que debe mostrar el grupo seleccionado

    public void switchContactFragment(String newGroup) {
        HelperTools.showInfo("switchContactFragment groupName" + newGroup, newLaunchActivityView.class);



        // Delegates so selections from the contacts screen and from the group dialog follow the
        // same path.
        changeGroupSelected(newGroup);


    }



    /**
     *
     ************SCREEN MESSAGE ACTIVITY **************
     */


    // acceso a la web con el token del servidor
    public  void  webAcces(){
        // Requests the token only when online and when HelperTools reports a reconnect is needed;
        // otherwise it shows the server error toast.
        if (HelperTools.isOnline(app) && HelperTools.isNeedToReconectServer(app)) {
            getWebAccess();
        } else {
            HelperTools.showToast(app, app.getString(R.string.err_server));
        }
    }




    // llamada a abrir la web
    public  void webSupport(){
        // Opens a fixed support address in the browser through linkWeb.
        linkWeb("https://support.example/");
    }





    // METODO llamado para cambiar el expandable list cuando usuario selecciona otro grupo
    // tanto del contactosActivity como del dialogo manageContactGroupDialog
    private void changeGroupSelected(String newGroupName) {

        // Posts loading and then persists the new group through setLastGroupPreference, which
        // regenerates the list from that preference.
        HelperTools.showInfo(" changeGroupSelected " + newGroupName + "init ",newLaunchActivityView.class);

        // indico la carga
        stateContactsFragment.postValue(0);

        groupName = newGroupName;

        setLastGroupPreference(newGroupName);

    }


    // PETICION ELIMINIAR UN CONTACTOS DE UN GRUPO DETERMINADO
    public void deleteContactModelFromFromGroup(ContactModel deleteContact) {

        // Deletes from the group last read by genGroupFile. reloadFile is then set so the
        // regeneration rereads the file instead of reusing the cached members.
        manageGroupsContactsHelper.deleteContactFromGroup(groupName, deleteContact);
        // indico que hay que actualizar el archivo del grupo
        reloadFile = true;

        HelperTools.showInfo("genGroupFile deleteContactModelFromFromGroup fetch", newLaunchActivityView.class);


        genGroupFile();

    }



    // funcion para pedir al servidor el token de acceso canjeable por web

    private void getWebAccess(){



        // Asks the server for a web token; success is handled by manageWebAccess and failure by
        // HTTP status.
        WebServiceManagerSingleton.getWebAccess(context.get(), new WebServiceManagerSingleton.getWebAccessCallback() {
            @Override
            public void getWebAccessSuccess(JSONObject response) {


                try{
                    // A response missing "Err", "cod", "Usr" or "auth" throws JSONException, which
                    // is reported and shown as a JSON error toast.
                    manageWebAccess(response);

                }catch (JSONException e){
                    HelperTools.showToast(context.get(), context.get().getString(R.string.json_exp));
                    HelperTools.sendCrashlyticsError(context.get(),e,"getWebAccessSucces -> JSONException"+ e.toString());

                }

            }


            void manageWebAccess(JSONObject response) throws JSONException {

                // An error code of 0 means success; any other code is reported with the full
                // response and shows the server error toast.
                int errorCode = response.getJSONObject("Err").getInt("cod");



                // respuesta correcta
                if (errorCode == 0) {


                    // The connection-error counter is reset only on a successful response.
                    HelperTools.setLastErrorConnectionToZero(app);

                    // activar usuario
                    String webAccess = response.getJSONObject("Usr").getString("auth");

                    // si el token es "0" no abro la web
                    if (!webAccess.equalsIgnoreCase("0")) {

                        // The token is appended to the portal address, so the browser opens an
                        // authenticated session.
                        linkWeb("https://portal.example/#/home/"+webAccess);
                    }



                } else {

                    HelperTools.sendCrashlyticsError(context.get(),
                            new Exception("manageWebAccess - LauncActivity - errorCode: " + errorCode) ,"getWebAccess "+ response.toString());

                    HelperTools.showToast(context.get(),context.get().getString(R.string.err_server));


                }

            }
            @Override
            public void getWebAccessError(VolleyError error) {

                // Stays 0 when there is no HTTP response, for example on a timeout, and so falls
                // into the generic error branch.
                int errorCode = 0;


                if (error.networkResponse != null) {
                    errorCode = error.networkResponse.statusCode;
                }



                HelperTools.sendCrashlyticsError(context.get(),error, "getWebAccess ->  VolleyError" + errorCode+ "Msg: " + error.toString());



                // A status of 500 only shows the server error toast. A 403 is reported with the
                // user id, deletes the stored credentials and shows the license-expired message.
                if (errorCode!=403) {
                    HelperTools.showToast(context.get(),context.get().getString(R.string.err_server));
                }else {

                    HelperTools.sendCrashlyticsError(context.get(),
                            new Exception("403 getWebAccessError"),  " User " + HelperTools.getUserId(context.get()));

                    HelperTools.deleteCredentials(context.get());
                    HelperTools.showToast(context.get(),context.get().getString(R.string.license_expired));


                }



            }
        });

    }


    // funcion para abrir el navegador y llevar a una web

    private void linkWeb(String url){
        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the application
        // context.
        Uri webpage = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.get().startActivity(intent);
    }




    /** PETICION AÑADIR UN GRUPO
     * @param groupName nombre del grupo
     */

    public void addGroup(String groupName) {


        // Adds the group and republishes the group list so selectors include it.
        manageGroupsContactsHelper.addGroupToList(groupName);

        // actualizo la lista
        groupsList.postValue(getGroupsList());
    }



    /**
     * PETICION ELIMINAR UN GRUPO
     * @param groupName nombre del grupo
     */

    // borro el grupo, actualizo la lista y selecciono el grupo de la empresa
    public void deleteGroup(String groupName) {


        // After deletion the server group is selected, so the view never stays on a group that no
        // longer exists.
        manageGroupsContactsHelper.deleteGroupFromList(groupName);
        // actualizo la lista
        groupsList.postValue(getGroupsList());

        changeGroupSelected(context.get().getString(R.string.server_contacts));

    }

    /**
     * PETICION CAMBIAR EL NOMBRE DE UN GRUPO
     * @param oldGroupName nombre actual del grupo
     * @param newGroupname nuevo nombre del grupo
     */
    public void changeGroupName(String oldGroupName, String newGroupname) {

        HelperTools.showInfo("changeGroupName", newLaunchActivityView.class);

        // The new name is selected after the rename so the stored last-group preference does not
        // keep the old name.
        manageGroupsContactsHelper.changeGroupName(oldGroupName, newGroupname);
        HelperTools.showToast(context.get(), context.get().getString(R.string.group_name_changed_ok));

        // seleccionar grupo actualizado como activo
        changeGroupSelected(newGroupname);
        // actualizar la lista de grupos
        groupsList.postValue(getGroupsList());
    }


    /**
     *
     ************USER PROFILE DIALOG **************
     */


    public void setUserName(String name) {
        // Saves the name, flags the user data as changed and starts UploadService with "upload"
        // false, the same data-only request used by the email and extension setters.
        HelperTools.setUserName(context.get(), name);
        HelperTools.setChangeUserData(context.get(), true);
        Intent uploadService = new Intent(context.get(), UploadService.class);
        uploadService.putExtra("upload", false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.get().startForegroundService(uploadService);
        } else {
            context.get().startService(uploadService);

        }

    }

    public void setUserEmail(String email) {
        HelperTools.setUserEmail(context.get(), email);
        HelperTools.setChangeUserData(context.get(), true);
        Intent uploadService = new Intent(context.get(), UploadService.class);
        uploadService.putExtra("upload", false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.get().startForegroundService(uploadService);
        } else {
            context.get().startService(uploadService);

        }

    }

    public void uploadUserData() {
        Intent uploadService = new Intent(context.get(), UploadService.class);
        uploadService.putExtra("upload", false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.get().startForegroundService(uploadService);
        } else {
            context.get().startService(uploadService);

        }

    }


    /**
     * The photo URI is stored and flagged as changed before the upload starts, so the service can
     * read it from preferences.
     */
    public void setUserPhoto(Uri resultUri) {
        HelperTools.setUserPhoto(context.get(), resultUri.toString());
        HelperTools.setChangeUserPhoto(context.get(), true);
        uploadFileToFirebase(resultUri);
    }

    public void setUserExt(String phone) {
        HelperTools.setUserExt(context.get(), phone);
        HelperTools.setChangeUserData(context.get(), true);
        Intent uploadService = new Intent(context.get(), UploadService.class);
        uploadService.putExtra("upload", false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.get().startForegroundService(uploadService);
        } else {
            context.get().startService(uploadService);

        }


    }

    /**
     * Unlike the data setters, this sends "upload" true together with the image URI.
     */
    private void uploadFileToFirebase(Uri resultUri) {
        Intent uploadService = new Intent(context.get(), UploadService.class);
        uploadService.putExtra("upload", true);
        uploadService.putExtra("url", resultUri.toString());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.get().startForegroundService(uploadService);
        } else {
            context.get().startService(uploadService);

        }

    }


    public void changeViewModeList() {
        // The stored mode is toggled first and the published value is reread from preferences, so
        // the LiveData always matches what was saved.
        HelperTools.changeViewMode(context.get());
        viewListMode.postValue(HelperTools.isViewModeList(context.get()));
    }

    public void initTermsFragment() {
        stateActivity.postValue(18);
    }

    public void initValidationCodeFragment() {
        stateActivity.postValue(20);
    }


    /**
     * downloadprogress
     */

    public LiveData<Integer> getDownloadProgress() {
        return downloadProgress;
    }

    /**
     * Starts a download only while downloadState is negative. For example, after a failure (-2) a
     * retry is allowed, while at 37 a second tap is ignored.
     */
    public void downloadApp() {

        HelperTools.showInfo("downloadApp "+downloadState, newLaunchActivityView.class);
        if (downloadState<0) {
            downloadState = 0;
            downloadProgress.postValue(downloadState);
            new AsyncDownloadFile(app).execute();
        }

    }




    /**
     *
     ******** CLASE AsyncDownloadFile *******************
     */

    class AsyncDownloadFile extends CoroutinesAsyncTask<String, Integer, String> {

        /**
         * Holds the context weakly, like the outer class.
         */
        private final WeakReference<Context> activityReference;
        File apkFile;


        AsyncDownloadFile(Context context) {
            activityReference = new WeakReference<>(context);

        }


        @Override
        public String doInBackground(String... params) {

            try {
                HelperTools.showInfo("AsyncDownloadFile doInBackground ", newLaunchActivityView.class);
                int count;
                // The APK goes into the app's external Downloads directory.
                String PATH = activityReference.get().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/";


                // Installs a VM policy with no checks enabled, replacing any previous VM policy
                // for the whole process.
                StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                StrictMode.setVmPolicy(builder.build());
                URL url = new URL(activityReference.get().getResources().getString(R.string.apk_download_mobile));
                // The file name is the last path segment of the download address; for example
                // "a/b/c.apk" gives "c.apk".
                String fileName = activityReference.get().getResources().getString(R.string.apk_download_mobile);
                String[] fileArray = fileName.split("/");
                fileName=fileArray[fileArray.length-1];
                apkFile = new File(PATH, fileName);
                if (apkFile.exists()){
                    apkFile.delete();
                }

                // Uses a separate connection only to read the length, which is -1 when the server
                // does not send it; progress is then skipped.
                int lenghtOfFile = url.openConnection().getContentLength();
                // los flujos se cierran también si hay un error
                try (DataInputStream input = new DataInputStream(url.openStream());
                     DataOutputStream output = new DataOutputStream(new FileOutputStream(apkFile))) {

                    byte data[] = new byte[4096];
                    long total = 0;

                    while ((count = input.read(data)) != -1) {
                        total += count;
                        // publishing the progress....
                        if (lenghtOfFile > 0) {
                            // Progress is a percentage; for example 2048000 of 4096000 bytes gives
                            // 50. total is a long so total * 100 cannot overflow an int once a
                            // file passes about 21 MB.
                            publishProgress((int) (total * 100 / lenghtOfFile));
                        }
                        //writing data to file
                        output.write(data, 0, count);
                    }


                    output.flush();
                }


            } catch (FileNotFoundException e) {

                HelperTools.sendCrashlyticsError(activityReference.get(),e,"download apk no file found");

                // A missing file or an IO failure returns "KO", which onPostExecute turns into
                // state -2.
                return "KO";
            } catch (IOException e) {
                HelperTools.sendCrashlyticsError(activityReference.get(),e,"download apk ioex");

                return "KO";

            }

            return "OK";


        }

        @Override
        public void onPostExecute(String message) {
            HelperTools.showInfo("onPostExecute " + message, newLaunchActivityView.class);
            // "OK" sets 100 and any other message sets -2; a null message leaves the last progress
            // value.
            if (message != null) {
                if (message.equals("OK")) {
                    downloadState = 100;
                    downloadProgress.postValue(downloadState);

                } else {
                    downloadState = -2;
                    downloadProgress.postValue(downloadState);
                }
                cancel(true);

            }
        }

        @Override
        public void onPreExecute() {
            // Resets the progress to 0 so observers see a start even if downloadApp was not the
            // caller.
            downloadState = 0;
            downloadProgress.postValue(downloadState);

        }

        @Override
        public void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // Stores each percentage so downloadApp's guard sees an active download.
            downloadState = progress[0];
            downloadProgress.postValue(downloadState);

        }

    }

    /**
     * refresh data
     */


    public void refreshServerContacts() {
        // Guarded because the helper exists only after loadUI. The new list arrives asynchronously
        // through the listener set in initAppLogued.
        if (manageServerContactsHelper!=null) {
            manageServerContactsHelper.refreshServerContacts();
        }


    }






    /**
     * PHONE CONTACTS OBSERVER
     */

    public class PhoneContactsObserver extends ContentObserver {
        public PhoneContactsObserver (Handler handler) {
            super(handler);

        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            // Only the phone branch of genGroupFile reads the flag. When another group is shown,
            // the flag stays set until the phone group is selected.
            reloadPhoneContacts = true;

            HelperTools.showInfo("genGroupFile PhoneContactsObserver fetch", newLaunchActivityView.class);

            genGroupFile();
        }

       @Override
        public boolean deliverSelfNotifications() {
            // Returning true lets changes caused by this app's own notifications trigger onChange
            // as well.
            return true;
        }
    }


    /**
     * CLASE CallLogObserver
     */

    public class CallLogObserver extends ContentObserver {
        public CallLogObserver(Handler handler) {
            super(handler);

        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Each refresher checks its own flag, so only screens that have been opened are
            // reloaded.
            refreshCallLogData();
            refreshCallLogDetail();

        }

        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }

    }





}

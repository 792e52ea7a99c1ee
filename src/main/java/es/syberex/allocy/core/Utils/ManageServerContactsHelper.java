/*
 * Supplies the team contact list that comes from the server. On construction it first delivers the
 * copy cached in serverTeamContacts.json to the listener, then asks the server for a fresh copy
 * when the device is online and both refresh checks pass. A successful reply is written to the
 * cache file and delivered again through the same path. It is also used to store the current
 * user's profile and the cache date. removeListener detaches the listener so that later deliveries
 * are dropped.
 */
package es.syberex.allocy.core.Utils;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.android.volley.VolleyError;

import es.syberex.allocy.R;
import es.syberex.allocy.core.Models.ContactModel;
import es.syberex.allocy.core.Models.JsonContactModel;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManageServerContactsHelper {

    private final Application app;

    private OnDataFetchListener listener;

    private WeakReference<ManageServerContactsHelper> ManageServerContactsHelperInstance;
    /**
     * Returns this object. The weak reference is created on the first call and refers to this
     * helper.
     */
    public ManageServerContactsHelper getInstance() {
        if (ManageServerContactsHelperInstance == null) {
            ManageServerContactsHelperInstance = new WeakReference<>(this);
        }
        return ManageServerContactsHelperInstance.get();
    }

    /**
     * The listener is set before getServerContacts runs, because the first delivery happens inside
     * the constructor.
     */
    public ManageServerContactsHelper(Application aplication, OnDataFetchListener listener) {
        this.app = aplication;
        this.listener=listener;

        getServerContacts();
    }

    private BroadcastReceiver loginReceiver;

    /**
     * Stops delivery of later results, including those from a request already under way. It also
     * unregisters the receiver if one was set.
     */
    public void removeListener(){
        listener=null;
        if(loginReceiver!=null){
            app.unregisterReceiver(loginReceiver);
            loginReceiver=null;
        }
    }

    public interface OnDataFetchListener {
        void onDatatFetch(List<ContactModel> contactList);
    }

    /**
     * Keeps only entries whose isAgenda() is 1, gives each its own name as department, and returns
     * them ordered by HelperTools.orderContacts. When the file read yields null, the result is an
     * empty list.
     */
    private CopyOnWriteArrayList<ContactModel> createServerContactsListFromJson(Context context) throws JSONException {
        CopyOnWriteArrayList<ContactModel> fileListContacts = new CopyOnWriteArrayList<>();

        JSONArray jArrayContacts = HelperTools.readJsonFileAndReturnArray(context, "serverTeamContacts.json");

        if (jArrayContacts != null) {

            for (int i = 0; i < jArrayContacts.length(); i++) {
                JSONObject contactObject = jArrayContacts.getJSONObject(i);

                ContactModel servContact = new ContactModel(contactObject);
                if (servContact.isAgenda()==1) {
                    servContact.setDepartment(servContact.getContactName());
                    fileListContacts.add(servContact);
                }
            }

            return HelperTools.orderContacts(fileListContacts);
        }
        return fileListContacts;
    }

    /**
     * A parse error is only printed, and nothing is delivered. With no listener, the list is built
     * and then discarded.
     */
    private void fetchFileData() {
        try {
            CopyOnWriteArrayList<ContactModel> fileListContacts;

                fileListContacts = createServerContactsListFromJson(app);

            HelperTools.showInfo("ManageSErverContacts fetchFileData "+listener,ManageServerContactsHelper.class);
            if(listener!=null) {
                listener.onDatatFetch(fileListContacts);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void refreshServerContacts() {

        HelperTools.showInfo("refreshServerContacts "+HelperTools.getForceReload(app)+HelperTools.isNeedToRefreshContacts(app)+HelperTools.isNeedToReconectServer(app),ManageServerContactsHelper.class);
        // All three conditions must hold: the device is online, the contacts are due for refresh,
        // and server reconnection is allowed.
        if (HelperTools.isOnline(app) && HelperTools.isNeedToRefreshContacts(app) && HelperTools.isNeedToReconectServer(app)){
            // The force-reload flag is cleared before the request is sent, whatever its outcome.
            HelperTools.forceReloadContacts(app,false);
            WebServiceManagerSingleton.requestUserContacts(app, new WebServiceManagerSingleton.ContactsCallback() {
                @Override
                public void requestContactsSuccess(JSONObject response) {
                    try {
                        manageGetUserContacts(response);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        HelperTools.sendCrashlyticsError(app, e, "ManageSErverContactsHelper / refreshServerContacts / JSONException:");
                        HelperTools.showToast(app, app.getString(R.string.err_server));
                    }
                }

                @Override
                public void requestContactsError(VolleyError error) {
                    // statusCode stays 0 when there is no HTTP response, for example on a timeout,
                    // which leads to the generic server error toast.
                    int statusCode=0;
                    if (error.networkResponse !=null) {
                         statusCode = error.networkResponse.statusCode;
                    }
                    HelperTools.showInfo("requestUserContacts http code error "+statusCode,ManageServerContactsHelper.class);
                    // A 403 is treated as an expired license: the stored credentials are deleted
                    // and the user is told.
                    if(statusCode==403){
                        HelperTools.sendCrashlyticsError(app, new Exception("403 requestContactsError"), " User "+HelperTools.getUserId(app));
                        HelperTools.deleteCredentials(app);
                        HelperTools.showToast(app, app.getString(R.string.license_expired));
                    } else {
                        HelperTools.showToast(app, app.getString(R.string.err_server));
                    }
                }

                // The reply carries Err.cod and Cont, and only code 0 counts as success. Success
                // resets the connection-error counter and saves the Cont array. A missing key
                // throws JSONException, which the caller reports.
                private void manageGetUserContacts(JSONObject response) throws JSONException {

                    JSONObject errObject = response.getJSONObject("Err");
                    int errorCode;
                    errorCode = errObject.getInt("cod");

                    if (errorCode == 0) {
                        HelperTools.setLastErrorConnectionToZero(app);
                        JSONArray ContArray = response.getJSONArray("Cont");

                        saveServerContacts(app, ContArray);
                        HelperTools.showToast(app, app.getString(R.string.update_contacts));

                    } else {
                        HelperTools.sendCrashlyticsError(app, new Exception("manageGetUserContacts - errorCode: " + errorCode), "ManageServerContacsHelper -> refreshServerContacts -> requestContactsError"+response.toString());
                        HelperTools.showToast(app, app.getString(R.string.err_server));
                    }
                }

            });
        }
    }



        /**
         * The file is written and closed before fetchFileData reads it back, so the listener gets
         * the new list. setUserData runs after that.
         */
        private void saveServerContacts(Context context, JSONArray serverContacts) {
            try {
                HelperTools.showInfo("ManageSErverContacts saveServerContacts",ManageServerContactsHelper.class);

                try (OutputStreamWriter outputStreamWriter = new OutputStreamWriter(context.openFileOutput("serverTeamContacts.json", Context.MODE_PRIVATE))) {
                    outputStreamWriter.write(serverContacts.toString());
                }

                fetchFileData();

                setUserData(context,serverContacts);

            } catch (IOException | JSONException e) {
                e.printStackTrace();
                HelperTools.sendCrashlyticsError(context, e, "ManageServerContacsHelper -> saveServerContacts -> IOException:"+e.getMessage());
            }
        }

    /**
     * Cached data comes first so the listener has a list at once; the network refresh follows.
     */
    private void getServerContacts() {
        HelperTools.showInfo("ManageSErverContacts getSErverContacts",ManageServerContactsHelper.class);

            fetchFileData();
            refreshServerContacts();
    }

    /**
     * Finds the entry whose firebase id equals the stored userId (default "0") and saves its name,
     * phone, photo, extension and email as the user's data. After the loop, myContact is the
     * matching entry, or the last entry when none matched. It is null only for an empty array;
     * otherwise its update date is stored as the local contacts date.
     */
    private void setUserData(Context context, JSONArray serverContacts) throws JSONException {

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        int user = HelperTools.stringToInt(settings.getString("userId", String.valueOf(0)));
        JsonContactModel myContact = null;
        for (int i = 0; i < serverContacts.length(); i++) {
            JSONObject cont = serverContacts.getJSONObject(i);
            myContact = new JsonContactModel(cont);
            if (myContact.getfirebaseIdUser() == user) {
                HelperTools.setUserDataInfo(context, myContact.getcontactName(), myContact.getcontactPhone(), myContact.getcontactUrlPhoto(), myContact.getContactExt(), myContact.getcontactEmail());
                break;
            }
        }

        if(myContact!=null) {
            HelperTools.setLocalServerContacts(context, HelperTools.stringToLong(myContact.getContactActDate()));
        }
    }
}

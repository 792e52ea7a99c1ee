/*
 * Keeps named contact groups as one JSON object, where each key is a group name and each value is
 * an array of contact objects. The object is loaded from groupsContactsJson.json in the app's
 * files directory when the helper is built. Every group edit (add, rename, delete, add or remove
 * contacts) changes the in-memory object and then rewrites the whole file.
 * createContactsListFromGroup runs a background task that checks each stored entry against device
 * contacts and the server list passed in. The task writes back any corrections and hands the
 * sorted result to a FinishCallback.
 */
package es.syberex.allocy.core.Utils;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.quadevan.androidcontacts.contactgetter.entity.ContactData;

import es.syberex.allocy.R;
import es.syberex.allocy.core.Models.ContactModel;
import es.syberex.allocy.core.Models.JsonContactModel;
import es.syberex.allocy.core.Views.newLaunchActivityView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManageGroupsContactsHelper {

    private List<String> groupsNames;
    private final Application aplication;
    private String groupName;
    private List<ContactModel> serverContacts;
    private AsyncCreateGroupFromFile myAsync;

    private final String groupsContactsPath;

    private FinishCallback callback;

    private WeakReference<ManageGroupsContactsHelper> ManageGroupsContactsHelperInstance;
    /**
     * Returns this same object. The weak reference is made on the first call and always refers to
     * this helper.
     */
    public ManageGroupsContactsHelper getInstance() {
        if (ManageGroupsContactsHelperInstance == null) {
            ManageGroupsContactsHelperInstance = new WeakReference<>(this);
        }
        return ManageGroupsContactsHelperInstance.get();
    }

    private final GetPhoneContacts ph;

    /**
     * The JSON is loaded before anything else. If that load fails, jObject stays null, and
     * createGroupsList then returns an empty list. ph is the lookup used by the background task to
     * find device contacts by phone number.
     */
    public ManageGroupsContactsHelper(Application aplication) {
        this.aplication = aplication;
        // This is getFilesDir plus the same name that openFileOutput uses in saveGroupContacts, so
        // reads and writes share one file.
        this.groupsContactsPath = aplication.getFilesDir().getAbsolutePath() + "/groupsContactsJson.json";
        createJsonObject();
        ph = new GetPhoneContacts(aplication).getInstance();
    }

    private JSONObject jObject;

    /**
     * Reads the whole file line by line, rejoins the lines with newlines and parses the text. When
     * the file is absent, it starts from an empty object and writes it out at once, so the file
     * exists for later reads. On an IO or parse error the error is reported and jObject keeps its
     * previous value, which is null on the first call.
     */
    private void createJsonObject() {
        try {
            if (ManageGroupsContactsHelper.checkIfFileExists(groupsContactsPath)) {

                StringBuilder sb = new StringBuilder();
                try (BufferedReader br = new BufferedReader(new FileReader(groupsContactsPath))) {
                    String line;
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                        sb.append("\n");
                    }
                }

                jObject = new JSONObject(sb.toString());
            } else {
                jObject = new JSONObject("{}");
                saveGroupContacts(aplication, jObject);
            }
        } catch (IOException e) {
            e.printStackTrace();
            HelperTools.sendCrashlyticsError(aplication, e, "ManageGroupsContactsHelper -> createJsonObject -> IOException:");
        } catch (JSONException e) {
            e.printStackTrace();
            HelperTools.sendCrashlyticsError(aplication, e, "ManageGroupsContactsHelper -> createJsonObject -> JSONException:");
        }
    }

    private static boolean checkIfFileExists(String mPath) {
        File file = new File(mPath);
        return file.exists();
    }

    /**
     * Overwrites the whole file with the object's current text in private mode. A failed write is
     * only reported, so memory and disk can differ until the next successful save.
     */
    private void saveGroupContacts(Context context, JSONObject serverContacts) {
        try {
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(context.openFileOutput("groupsContactsJson.json", Context.MODE_PRIVATE));
            outputStreamWriter.write(serverContacts.toString());
            outputStreamWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
            HelperTools.sendCrashlyticsError(context, e, "ManageGroupsContactsHelper -> saveGroupContacts -> IOException:");
        }
    }

    /**
     * Rebuilds groupsNames from the object's keys, sorted alphabetically; for example, keys
     * {"Sales","Admin"} give ["Admin","Sales"]. existGroup searches this same list, so it must be
     * built before addGroupToList is called.
     */
    public List<String> createGroupsList() {

        groupsNames = new ArrayList<>();

        if (jObject != null) {
            Iterator<String> iterator = jObject.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();

                groupsNames.add(key);
            }
            Collections.sort(groupsNames);
        }

        return groupsNames;
    }

    /**
     * Moves the array under key to newKey in one put, so a group already called newKey is replaced
     * by the moved one. The file is saved even when the put failed.
     */
    public void changeGroupName(String key, String newKey) {
        try {
            jObject.put(newKey, jObject.remove(key));
        } catch (JSONException e) {
            e.printStackTrace();
            HelperTools.sendCrashlyticsError(aplication, e, "ManageGroupsContactsHelper -> changeGroupName -> JSONException:");
        }
        saveGroupContacts(aplication, jObject);
    }

    /**
     * The duplicate check uses the names from the last createGroupsList call, not the live object.
     * A new group starts as an empty array.
     */
    public void addGroupToList(String newKey) {
        if (!existGroup(newKey)) {
            try {
                jObject.put(newKey, new JSONArray());
            } catch (JSONException e) {
                e.printStackTrace();
                HelperTools.sendCrashlyticsError(aplication, e, "ManageGroupsContactsHelper -> addGroupToList -> JSONException:");
            }
            saveGroupContacts(aplication, jObject);
        } else {
            HelperTools.showToast(aplication, aplication.getResources().getString(R.string.group_dup));
        }
    }

    /**
     * The match is exact and case-sensitive, so "Team" and "team" count as two groups.
     */
    private boolean existGroup(String s) {
        for (String d : groupsNames) {
            if (d.equals(s)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removing a missing key changes nothing, but the file is still rewritten.
     */
    public void deleteGroupFromList(String key) {
        jObject.remove(key);
        saveGroupContacts(aplication, jObject);
    }

    public void cancel() {
        if (myAsync != null) {
            myAsync.cancel(true);
        }
    }

    /**
     * The task reads the group name, server list and callback from these outer fields, so they are
     * set before it starts. Any task still running is cancelled first, so only the newest request
     * stays active.
     */
    public void createContactsListFromGroup(final String groupName, final List<ContactModel> serverContacts, FinishCallback cb) {
        this.groupName = groupName;
        this.serverContacts = serverContacts;
        this.callback = cb;

        if (myAsync != null) {
            myAsync.cancel(true);
        }
        myAsync = new AsyncCreateGroupFromFile(aplication);
        myAsync.execute();
    }

    public interface FinishCallback{
        void onFinish(List<ContactModel> contactList, String groupName);
    }

    /**
     * Runs the check-and-repair pass for one group off the main thread and delivers the result in
     * onPostExecute.
     */
    protected class AsyncCreateGroupFromFile extends CoroutinesAsyncTask<String, Void, String> {
        private final WeakReference<Context> activityReference;
        // Each task's own list: empty when its group is missing, never another task's.
        private CopyOnWriteArrayList<ContactModel> tempContactsList = new CopyOnWriteArrayList<>();

        AsyncCreateGroupFromFile(Context context) {
            activityReference = new WeakReference<>(context);
        }

        @Override
        public void onPreExecute() {
        }

        /**
         * For each stored entry it first settles the device contact, then the server match, and
         * sets needChange whenever the stored entry must be written back. Any exception, such as a
         * missing group, ends the loop and still returns "Executed", so the callback gets the
         * entries gathered so far.
         */
        @Override
        public String doInBackground(String... urls) {
            boolean found=false, needChange=false;
            try {
                if (jObject == null) {
                    createJsonObject();
                }
                // subContacts is the array held inside jObject, so each put on it below changes
                // the in-memory object directly.
                JSONArray subContacts = jObject.getJSONArray(groupName);

                tempContactsList = new CopyOnWriteArrayList<>();

                for (int i = 0; i < subContacts.length(); i++) {
                    // The check runs once per entry, so a cancel takes effect at the next entry
                    // and drops the partial list.
                    if (isCancelled()) {
                        tempContactsList.clear();
                        return "cancelled";
                    }

                    JSONObject json = subContacts.getJSONObject(i);
                    ContactModel contactModel = new ContactModel(10, json);
                    // A positive id is kept only if getContactIdFromId confirms that the device
                    // contact with that id still has that exact name and that phone. Otherwise the
                    // entry is looked up again by phone number and rewritten.
                    if (contactModel.getContactIdUser() > 0) {
                        if (!getContactIdFromId(contactModel.getContactIdUser(), contactModel.getContactPhone(), contactModel.getContactName(), activityReference.get())) {
                            ContactData foundContact = ph.getContactByPhoneNumber(contactModel.getContactPhone());
                            if(foundContact!=null) {
                                contactModel.setContactIdUser(foundContact.getContactId());
                                contactModel.setContactName(foundContact.getCompositeName());
                                contactModel.setcontactLookupKey(foundContact.getLookupKey());
                            } else {
                                // When no contact has the number, the entry keeps only its
                                // phone, which also becomes its name.
                                contactModel.setContactIdUser(0);
                                contactModel.setContactName(contactModel.getContactPhone());
                                contactModel.setcontactLookupKey("");
                            }
                            needChange=true;
                            JsonContactModel saveContact = new JsonContactModel();
                            subContacts.put(i, saveContact.setJsonContactModel(contactModel));
                        }
                    } else {
                        // Entries without a positive device id are always rewritten, whether or
                        // not the phone lookup finds a contact.
                        needChange=true;
                        ContactData foundContact = ph.getContactByPhoneNumber(contactModel.getContactPhone());
                        if(foundContact!=null  && foundContact.getContactId()!=contactModel.getContactIdUser()) {
                            contactModel.setContactIdUser(foundContact.getContactId());
                            contactModel.setContactName(foundContact.getCompositeName());
                            contactModel.setcontactLookupKey(foundContact.getLookupKey());
                        } else {
                            contactModel.setContactIdUser(0);
                            contactModel.setContactName(contactModel.getContactPhone());
                            contactModel.setcontactLookupKey("");
                        }
                        JsonContactModel saveContact = new JsonContactModel();
                        subContacts.put(i, saveContact.setJsonContactModel(contactModel));
                    }

                    // Phones are compared after normalizePhone, and the first server contact with
                    // the same number wins. When its firebase id differs, the stored entry takes
                    // that id and the server name as department, and the returned list holds the
                    // server contact itself. When the ids agree, only the in-memory copy gets the
                    // department.
                    found=false;
                    for (ContactModel st : serverContacts) {
                        if (HelperTools.normalizePhone(contactModel.getContactPhone()).equals(HelperTools.normalizePhone(st.getContactPhone()))) {
                            if (contactModel.getFirebaseIdUser() != st.getFirebaseIdUser()) {
                                JsonContactModel saveContact = new JsonContactModel();
                                contactModel.setFirebaseIdUser(st.getFirebaseIdUser());
                                contactModel.setDepartment(st.getContactName());
                                subContacts.put(i, saveContact.setJsonContactModel(contactModel));
                                contactModel = st;
                                needChange=true;
                            } else {
                                contactModel.setFirebaseIdUser(st.getFirebaseIdUser());
                                contactModel.setDepartment(st.getContactName());
                            }
                            found = true;
                            break;
                        }
                    }
                    // An entry with a firebase id that no server contact matched has that id
                    // cleared.
                    if (!found && contactModel.getFirebaseIdUser()>0) {
                        contactModel.setFirebaseIdUser(0);
                        needChange=true;
                    }
                    tempContactsList.add(contactModel);
                }

                // Saving and then re-reading the file keeps jObject equal to what is on disk.
                if (needChange) {
                    jObject.put(groupName, subContacts);
                    saveGroupContacts(activityReference.get(), jObject);
                    createJsonObject();
                }
            } catch (Exception e) {
                HelperTools.sendCrashlyticsError(aplication, e, "GetPhoneContacts -> Async -> Exception:");
            }

            return "Executed";
        }

        @Override
        public void onPostExecute(String result) {
            HelperTools.showInfo("onPostExecute "+result,newLaunchActivityView.class);
            if (result != null) {
                if (result.equals("Executed")) {
                    CopyOnWriteArrayList<ContactModel> tempSortedList = HelperTools.orderContacts(tempContactsList);
                    callback.onFinish(tempSortedList, groupName);
                }
            }
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }
    }

    /**
     * Returns true only when all three hold: the contact with this id exists, its display name
     * equals name exactly, and one of its numbers, after normalizePhone, equals phone as passed.
     * For example, a stored name "Ana" against a device name "Ana M." returns false at once,
     * without reading any numbers. The phone loop stops at the first match.
     */
    private boolean getContactIdFromId(int contactIdUser, String phone, String name, Context activityContext) {
        boolean mOut = false;

        String id;
        Uri contactEntriesUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactIdUser);

        ContentResolver cResolver = activityContext.getContentResolver();
        Cursor cursorContact = cResolver.query(contactEntriesUri, null, null, null, null);

        if (ExtensionsKt.hasData(cursorContact)) {
            cursorContact.moveToFirst();

            id = cursorContact.getString(cursorContact.getColumnIndex(ContactsContract.Contacts._ID));

            String auxName = cursorContact.getString(cursorContact.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

            if (!auxName.equals(name)) {
                ExtensionsKt.closeCursor(cursorContact);
                return mOut;
            }

            String hasNumber = cursorContact.getString(cursorContact.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
            // HAS_PHONE_NUMBER is read as text and parsed, so a contact with no numbers returns
            // false.
            if (Integer.parseInt(hasNumber) > 0) {
                Cursor phoneCursor = cResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);

                if (phoneCursor != null) {
                    while (phoneCursor.moveToNext() && !mOut) {
                        String phoneToTestFormat = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        phoneToTestFormat = HelperTools.normalizePhone(phoneToTestFormat);

                        if (phoneToTestFormat.equals(phone)) mOut = true;
                    }
                }
                ExtensionsKt.closeCursor(phoneCursor);
            }
        }
        ExtensionsKt.closeCursor(cursorContact);
        return mOut;
    }

    public void deleteContactFromGroup(String groupName, ContactModel selContact) {
        try {
            // A missing group throws JSONException, which shows the error toast and leaves the
            // file unchanged.
            JSONArray contactsArray = jObject.getJSONArray(groupName);
            JSONArray newContactsArray = new JSONArray();
            // searching means nothing has been removed yet. Only the first entry whose contactPhone
            // equals the selected phone exactly is dropped, and later ones stay.
            boolean searching=true;
            for (int i = 0; i < contactsArray.length(); i++) {
                JSONObject myContact = contactsArray.getJSONObject(i);
                // Phones are compared as stored text, without normalizePhone, so "600 111 222" and
                // "600111222" do not match.
                if (!searching || !myContact.getString("contactPhone").equals(selContact.getContactPhone())) {
                    newContactsArray.put(myContact);
                }else if (searching){
                    searching=false;
                }
            }
            jObject.put(groupName, newContactsArray);

            HelperTools.showToast(aplication, aplication.getResources().getString(R.string.group_del) +" "+ groupName);
            saveGroupContacts(aplication, jObject);

        } catch (JSONException e) {
            e.printStackTrace();
            HelperTools.showToast(aplication, aplication.getResources().getString(R.string.group_del_err));
            HelperTools.sendCrashlyticsError(aplication, e, "ManageGroupsContactsHelper -> deleteContactFromGroup -> JSONException:");
        }
    }

    /**
     * Duplicates are removed only within the new list, and the caller's list is rewritten in place
     * with the result. Entries already in the group are not compared, so adding a contact already
     * there stores it twice. A missing group shows the error toast and saves nothing.
     */
    public void addContactToGroup(String groupName, List<ContactModel> contactList) {
        try {
            contactList=removeDuplicates(contactList);
            JSONArray contactsArray = jObject.getJSONArray(groupName);
            for (ContactModel contactModel : contactList) {
                JsonContactModel saveContact = new JsonContactModel();
                contactsArray.put(saveContact.setJsonContactModel(contactModel));
            }
            HelperTools.showToast(aplication, aplication.getResources().getString(R.string.group_added)+" "+ groupName);
            saveGroupContacts(aplication, jObject);
        } catch (JSONException e) {
            e.printStackTrace();
            HelperTools.showToast(aplication, aplication.getResources().getString(R.string.group_add_err) + groupName);
            HelperTools.sendCrashlyticsError(aplication, e, "ManageGroupsContactsHelper -> addContactToGroup -> JSONException:");
        }
    }

    /**
     * Equality comes from ContactModel's equals and hashCode. The returned list is the same list
     * object, now in the set's iteration order rather than the original order.
     */
    private List<ContactModel> removeDuplicates(List<ContactModel> list) {
        // Set does not allow duplicates
        HashSet<ContactModel> set = new HashSet<ContactModel>(list);
        list.clear();
        list.addAll(set);
        return list;
    }
}

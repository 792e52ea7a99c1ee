/*
 * Reads the device address book through the contacts provider and merges it with a list of server
 * contacts. getPhoneContactList stores the server list and a callback, then runs AsyncGetContacts,
 * whose doInBackground walks the phone rows through getContactList and addContactToList and whose
 * onPostExecute passes the ordered result to the callback. The per-contact detail methods clear
 * and refill the shared data and contactsNumbers fields, which getSelectionNumbersFromUser turns
 * into a query filter, while getContactModel exposes the server entry they matched. Lookups by
 * number return names or ids, and a denied contacts permission posts a notification that opens the
 * launch activity.
 */
package es.syberex.allocy.core.Utils;

import static es.syberex.allocy.core.Utils.ExtensionsKt.closeCursor;
import static es.syberex.allocy.core.Utils.ExtensionsKt.hasData;
import static es.syberex.allocy.core.Utils.HelperTools.getCifDataPreferences;
import static es.syberex.allocy.core.Utils.HelperTools.normalizePhone;
import static java.util.Objects.requireNonNull;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.quadevan.androidcontacts.contactgetter.entity.ContactData;
import com.quadevan.androidcontacts.contactgetter.main.FieldType;
import com.quadevan.androidcontacts.contactgetter.main.contactsGetter.ContactsGetterBuilder;

import es.syberex.allocy.R;
import es.syberex.allocy.core.Models.ContactModel;
import es.syberex.allocy.core.newLaunchActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

public class GetPhoneContacts {
  /**
   * Holds this object weakly; getInstance fills it on first use.
   */
  private WeakReference<GetPhoneContacts> GetPhoneContactsInstance;
  private FinishCallback callback;

  public interface FinishCallback {
    void onFinish(List<ContactModel> contactList);
  }

  /**
   * Scratch values for the row getContactList is reading, overwritten on each row and read by
   * addContactToList.
   */
  private int contactIdUser;
  private String contactName;
  private String contactPhone;
  private String contactLookupKey;
  private int contactPhoneType;
  /**
   * Numbers collected by the last detail call; getSelectionNumbersFromUser builds its filter from
   * this list.
   */
  private ArrayList<String> contactsNumbers;
  /**
   * The list that all four detail methods return; each call clears and refills this same instance,
   * so a list a caller already holds changes on the next call.
   */
  private ArrayList<HashMap<String, String>> data;
  /**
   * Set at the end of getContactList or to an empty list on failure, and read by onPostExecute.
   */
  private CopyOnWriteArrayList<ContactModel> contactsListFinal;
  private List<ContactModel> serverList;

  /**
   * The model added just before, used to skip a following row with the same phone.
   */
  private ContactModel before;
  /**
   * Server entry matched by the last getContactDataInServerContacts call, or null after a miss.
   */
  private ContactModel contactModel;

  /**
   * Because the call is made on this object, which is therefore strongly reachable, the weak
   * reference always returns this same object.
   */
  public GetPhoneContacts getInstance() {
    if (GetPhoneContactsInstance == null) {
      GetPhoneContactsInstance = new WeakReference<>(this);
    }
    return GetPhoneContactsInstance.get();
  }

  private final Application app;
  private Notification notification;
  private String idClient;

  public GetPhoneContacts(Application _app){
    app = _app;
  }

  /**
   * Returns the display name of the first contact whose number matches, or the number unchanged
   * when it is blank, has no match or permission is denied.
   */
  public String getContactDisplayNameByNumber(String number) {
    if (number.trim().length() == 0) {
      return number;
    } else
    if (ContextCompat.checkSelfPermission(app, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_DENIED) {
      // PhoneLookup matches the number loosely against stored numbers, so formatting differences
      // such as spaces need not match exactly.
      Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
      String[] projection = new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME };
      Cursor cursor = app.getContentResolver().query(uri, projection,null, null, null);
      if (hasData(cursor)) {
        cursor.moveToFirst();
        number = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup.DISPLAY_NAME));
      }
      closeCursor(cursor);
    } else {
      HelperTools.showInfo("GetContactDisplayName Permision ERROR", GetPhoneContacts.class);
      HelperTools.sendCrashlyticsError(app, new Exception("Error Allocy - Permisos de Lectura de Contactos Denegada"), "GETPHONECONTACTS -> getContactDisplayNameByNumber -> Exception:");
      showNotificationPermission();
    }
    return number;
  }

  /**
   * Notification id 5 is fixed, so repeated permission failures replace one notification instead
   * of stacking.
   */
  private void showNotificationPermission(){
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager notificationManager = app.getSystemService(NotificationManager.class);
      // From Android O a notification posted to a channel that does not exist is not shown, so the
      // channel is created before notify.
      createNotificationChannel(notificationManager);
      buildNotification(getNotificationPendingIntent());
      Objects.requireNonNull(notificationManager).notify(5, notification);
    } else {
      buildNotification(getNotificationPendingIntent());
      NotificationManagerCompat nm = NotificationManagerCompat.from(app);
      nm.notify(5, notification);
    }
  }

  private void buildNotification(PendingIntent pendingIntent) {
    // Must equal the id in createNotificationChannel, or the notification is attached to a channel
    // that was never created.
    String channelId = "Aviso de Permisos";
    notification = new NotificationCompat.Builder(app, channelId)
      .setContentTitle("Acción Requerida - Revisar permisos de la aplicación")
      .setSmallIcon(R.drawable.app_logo_notif)
      .setContentText("Permisos Requeridos. Pulse para más información.")
      .setContentIntent(pendingIntent)
      .setAutoCancel(true)
      .build();
  }

  /**
   * Tapping opens newLaunchActivity in a new task, clearing any existing one; FLAG_IMMUTABLE is
   * required on Android 12 and later, where every PendingIntent must state whether it is mutable.
   */
  private PendingIntent getNotificationPendingIntent() {
    Intent compose = new Intent(app, newLaunchActivity.class);
    int FLAGS = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
    compose.setFlags(FLAGS);
    return PendingIntent.getActivity(app, 0,
      compose, PendingIntent.FLAG_IMMUTABLE);
  }

  private void createNotificationChannel(NotificationManager notificationManager) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      String channelId = "Aviso de Permisos";
      int importance = NotificationManager.IMPORTANCE_HIGH;
      NotificationChannel notificationChannel = new NotificationChannel(channelId, "Aviso de Permisos", importance);
      notificationChannel.setDescription("Acción Requerida - Revisar permisos de la aplicación");
      notificationChannel.setShowBadge(true);
      notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
      notificationManager.createNotificationChannel(notificationChannel);
    }
  }

  /**
   * Precondition: _serverList must be non-null, because addContactToList walks it for every
   * nine-character number.
   */
  public void getPhoneContactList(List<ContactModel> _serverList, FinishCallback _callback){
    callback = _callback;
    serverList = _serverList;
    AsyncGetContacts async = new AsyncGetContacts(app);
    async.execute();
  }

  /**
   * Builds one ContactModel per phone data row; rows come sorted by display name, so rows for the
   * same contact are next to each other, which the duplicate check in addContactToList relies on.
   */
  private void getContactList() {
    CopyOnWriteArrayList<ContactModel> _contactList = new CopyOnWriteArrayList<>();
    // Every model built in this run is tagged with this value.
    idClient = getCifDataPreferences(app);

    ContentResolver contentResolver = app.getContentResolver();
    String[] projection = new String[]{
      ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
      ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY,
      ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
      ContactsContract.CommonDataKinds.Phone.NUMBER,
      ContactsContract.CommonDataKinds.Phone.TYPE
    };

    // Restricts the generic Data table to phone rows that carry a number.
    String selection = ContactsContract.CommonDataKinds.Phone.MIMETYPE + "='"
    + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "' AND "
    + ContactsContract.CommonDataKinds.Phone.NUMBER + " IS NOT NULL";

    Cursor phones = contentResolver.query(ContactsContract.Data.CONTENT_URI, projection, selection, null,
      ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");

    // Resets the duplicate check so that a phone seen at the end of a previous run cannot suppress
    // the first row of this one.
    before = new ContactModel();

    if (hasData(phones)) {
      while (phones.moveToNext()) {
        // Column indexes follow the order of the projection array above.
        contactIdUser = phones.getInt(0);
        contactLookupKey = phones.getString(1);
        contactName = phones.getString(2);
        contactPhone = normalizePhone(phones.getString(3));
        contactPhoneType = phones.getInt(4);
        addContactToList(_contactList);
      }
    }
    closeCursor(phones);
    contactsListFinal = _contactList;
  }

  /**
   * Returns the display name of the contact with this id, or null when no such contact exists.
   */
  public String retrieveContactName(int contactIdUser) {
    String displayName = null;
    Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactIdUser);
    Cursor cursor = requireNonNull(app).getContentResolver().query(contactUri, null, null, null, null);
    if (hasData(cursor)) {
      cursor.moveToFirst();
      int nameIndex = cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup.DISPLAY_NAME);
      displayName = cursor.getString(nameIndex);
    }
    closeCursor(cursor);
    return displayName;
  }

  /**
   * Joins the numbers from the last detail call into an SQL condition; for example ["600111222",
   * "123"] gives "NUMBER = '600111222' OR NUMBER = '123'", and a null or empty list gives an empty
   * string.
   */
  public String getSelectionNumbersFromUser(){
    StringBuilder _built = new StringBuilder();
    if(contactsNumbers != null) {
      for (int i = 0; i < contactsNumbers.size(); i++) {
        _built.append("NUMBER = '");
        _built.append(contactsNumbers.get(i));
        _built.append("'");
        if (i != contactsNumbers.size() - 1) {
          _built.append(" OR ");
        }
      }
    }
    return _built.toString();
  }

  /**
   * Lists the phones and emails of one device contact as maps with icon, iconType, data and
   * dataType keys, adding firebaseId to a phone that matches a server contact; an unknown id
   * returns an empty list.
   */
  public ArrayList<HashMap<String, String>> getContactIdFromId(int contactIdUser, List<ContactModel> serverList){
    Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactIdUser);
    if (contactsNumbers != null) {
      contactsNumbers.clear();
    }
    else contactsNumbers = new ArrayList<>();
    if(data != null) {
      data.clear();
    }
    else {
      data = new ArrayList<>();
    }

    ContentResolver cr = app.getContentResolver();
    Cursor cursor = cr.query(contactUri, null, null, null, null);
    if (hasData(cursor)) {
      cursor.moveToFirst();
      // The contact id is read back as a string for use as the selection argument of the phone and
      // email queries.
      String contactId = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
      String _count = cursor.getString(cursor.getColumnIndexOrThrow("has_phone_number"));

      if (Integer.parseInt(_count) > 0) {
        Cursor _phones = cr.query(
          ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
          ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
          new String[]{contactId}, null);

        if ((_phones != null) && (_phones.getCount() > 0)) {
          while (_phones.moveToNext()) {
            HashMap<String, String> _valuesData = new HashMap<>();
            // In the phone table data1 holds the number and data2 its type code.
            String phone = normalizePhone(_phones.getString(_phones.getColumnIndexOrThrow("data1")));
            String numberType = _phones.getString(_phones.getColumnIndexOrThrow("data2"));

            // A phone is kept only once per contact, and only if it has a type and is not empty
            // after normalizing; emails below are not deduplicated.
            if(!contactsNumbers.contains(phone) && numberType != null && !phone.isEmpty()){
              _valuesData.put("icon", "ic_call_allocy");
              _valuesData.put("iconType", "mipmap");
              // Turns the type code into a localized label such as Mobile; the empty custom label
              // is what a custom type would show.
              String _type = (String) ContactsContract.CommonDataKinds.Phone.getTypeLabel(app.getResources(),
                Integer.parseInt(numberType), "");

              _valuesData.put("data", phone);
              _valuesData.put("dataType", _type);
              for(ContactModel model : serverList){
                // Both sides are normalized, so a server number stored in another format still
                // matches; the first match wins.
                if(normalizePhone(phone).equals(normalizePhone(model.getContactPhone()))){
                  _valuesData.put("firebaseId", String.valueOf(model.getFirebaseIdUser()));
                  break;
                }
              }
              data.add(_valuesData);
              contactsNumbers.add(phone);
            }
          }
        }
        closeCursor(_phones);
      }

      Cursor emails = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
        ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{contactId}, null);
      if (hasData(emails)) {
        while (emails.moveToNext()) {
          HashMap<String, String> _valuesData = new HashMap<>();
          _valuesData.put("icon","ic_email");
          _valuesData.put("iconType", "drawable");
          String _email = emails.getString(emails.getColumnIndexOrThrow("data1"));
          _valuesData.put("data", _email);
          _valuesData.put("dataType", "email");
          data.add(_valuesData);
        }
      }
      closeCursor(emails);
    }
    closeCursor(cursor);
    return data;
  }

  /**
   * Builds the detail list for the first server contact whose normalized phone equals the given
   * one: a work phone entry with firebaseId, then an optional short extension and email; no match
   * returns an empty list.
   */
  public ArrayList<HashMap<String, String>> getContactDataInServerContactsByNumber(List<ContactModel> serverList, String userPhoneToSearch){
    if (contactsNumbers != null) {
      contactsNumbers.clear();
    } else contactsNumbers = new ArrayList<>();
    if(data != null) {
      data.clear();
    } else {
      data = new ArrayList<>();
    }
    // Cleared first so that getContactModel returns null after a miss rather than an earlier
    // match.
    contactModel = null;
    for(ContactModel model : serverList) {
      if(normalizePhone(userPhoneToSearch).equals(normalizePhone(model.getContactPhone())))
      {
       contactModel = model;
       break;
      }
    }
    if(contactModel == null) return data;
      HashMap<String, String> _valuesData = new HashMap<>();
      _valuesData.put("icon", "ic_call_allocy");
      _valuesData.put("iconType", "mipmap");
      _valuesData.put("data", contactModel.getContactPhone());
      _valuesData.put("dataType", "Trabajo");
      _valuesData.put("firebaseId", String.valueOf(contactModel.getFirebaseIdUser()));
      data.add(_valuesData);
      contactsNumbers.add(contactModel.getContactPhone());
      // An extension of "0" counts as none, as do null and empty.
      if(contactModel.getNum_ext() != null && !contactModel.getNum_ext().isEmpty() && !contactModel.getNum_ext().equalsIgnoreCase("0")) {
        HashMap<String, String> _extData = new HashMap<>();
        _extData.put("icon", "ic_call_allocy");
        _extData.put("iconType", "mipmap");
        _extData.put("data", contactModel.getNum_ext());
        _extData.put("dataType", "Ext. Corta");
        data.add(_extData);
        contactsNumbers.add(contactModel.getNum_ext());
      }
      if(contactModel.getContactEmail() != null && !contactModel.getContactEmail().isEmpty()) {
        HashMap<String, String> _valuesDataEmail = new HashMap<>();
        _valuesDataEmail.put("icon", "ic_email");
        _valuesDataEmail.put("iconType", "drawable");
        _valuesDataEmail.put("data", contactModel.getContactEmail());
        _valuesDataEmail.put("dataType", "email");
        data.add(_valuesDataEmail);
      }
    return data;
  }

  /**
   * Single work-phone entry for a number that matches no contact, without a firebaseId key.
   */
  public ArrayList<HashMap<String, String>> genDataForNumber(String userPhoneToSearch){
    if (contactsNumbers != null) {
      contactsNumbers.clear();
    } else contactsNumbers = new ArrayList<>();
    if(data != null) {
      data.clear();
    } else {
      data = new ArrayList<>();
    }

    HashMap<String, String> _valuesData = new HashMap<>();
    _valuesData.put("icon", "ic_call_allocy");
    _valuesData.put("iconType", "mipmap");
    _valuesData.put("data", userPhoneToSearch);
    _valuesData.put("dataType", "Trabajo");
    data.add(_valuesData);
    contactsNumbers.add(userPhoneToSearch);

    return data;
  }

  /**
   * Same output as getContactDataInServerContactsByNumber, but the server contact is found by
   * firebase id instead of phone.
   */
  public ArrayList<HashMap<String, String>> getContactDataInServerContactsByIdFire(List<ContactModel> serverList, int contactIdFire){
    if (contactsNumbers != null) {
      contactsNumbers.clear();
    } else contactsNumbers = new ArrayList<>();
    if(data != null) {
      data.clear();
    } else {
      data = new ArrayList<>();
    }
    contactModel = null;
    for(ContactModel model : serverList) {
      if(contactIdFire == model.getFirebaseIdUser())
      {
        contactModel = model;
        break;
      }
    }
    if(contactModel == null) return data;
    HashMap<String, String> _valuesData = new HashMap<>();
    _valuesData.put("icon", "ic_call_allocy");
    _valuesData.put("iconType", "mipmap");
    _valuesData.put("data", contactModel.getContactPhone());
    _valuesData.put("dataType", "Trabajo");
    // Written from the argument, which equals the matched model's firebase id.
    _valuesData.put("firebaseId", String.valueOf(contactIdFire));
    data.add(_valuesData);
    contactsNumbers.add(contactModel.getContactPhone());
    if(contactModel.getNum_ext() != null && !contactModel.getNum_ext().isEmpty() && !contactModel.getNum_ext().equalsIgnoreCase("0")) {
      HashMap<String, String> _extData = new HashMap<>();
      _extData.put("icon", "ic_call_allocy");
      _extData.put("iconType", "mipmap");
      _extData.put("data", contactModel.getNum_ext());
      _extData.put("dataType", "Ext. Corta");
      data.add(_extData);
      contactsNumbers.add(contactModel.getNum_ext());
    }
    if(contactModel.getContactEmail() != null && !contactModel.getContactEmail().isEmpty()) {
      HashMap<String, String> _valuesDataEmail = new HashMap<>();
      _valuesDataEmail.put("icon", "ic_email");
      _valuesDataEmail.put("iconType", "drawable");
      _valuesDataEmail.put("data", contactModel.getContactEmail());
      _valuesDataEmail.put("dataType", "email");
      data.add(_valuesDataEmail);
    }
    return data;
  }

  public ContactModel getContactModel(){
    return contactModel;
  }

  /**
   * Turns the current row fields into a ContactModel; for example a row with number "600111222"
   * (nine characters) that equals a server phone gains that entry's firebase id, photo URL and, as
   * department, the server contact's name.
   */
  private void addContactToList(CopyOnWriteArrayList<ContactModel> _contactsList){
    ContactModel _contact = new ContactModel(0, contactIdUser, idClient, contactName, contactPhone, contactPhoneType, "", "", "", "3", "", 0L, contactLookupKey);
    // Consecutive rows with the same phone number are skipped
    if(compareEquals(_contact, before)) return;
    before = _contact;
    // Only nine-character numbers are compared with the server list, and the comparison is exact,
    // without normalizing the server side.
    if(contactPhone.length() == 9) {
      for(ContactModel model : serverList) {
          if(contactPhone.equals(model.getContactPhone()))
          {
            _contact.setFirebaseIdUser(model.getFirebaseIdUser());
            _contact.setContactUrlPhoto(model.getContactUrlPhoto());
            _contact.setDepartment(model.getContactName());
            break;
          }
      }
    }
    _contactsList.add(_contact);
  }

  /**
   * Compares phones only, so two different contacts sharing a number on adjacent rows also count
   * as equal.
   */
  private boolean compareEquals(ContactModel current, ContactModel prevCompare){
    return current.getContactPhone().equals(prevCompare.getContactPhone());
  }

  protected class AsyncGetContacts extends CoroutinesAsyncTask<String, Void, String> {
    /**
     * Weak so the task does not keep the context alive; it is used only for the error report.
     */
    private final WeakReference<Context> activityReference;

    AsyncGetContacts(Context context) {
      activityReference = new WeakReference<>(context);
    }

    @Override
    public String doInBackground(String... strings) {
      try{
        getContactList();
      }catch (Exception _ex) {
        // Errors are reported and swallowed, so onPostExecute still runs and the callback still
        // fires, with an empty list.
        HelperTools.sendCrashlyticsError(activityReference.get(), _ex, "GetPhoneContacts -> Async -> Exception:");
        // no list from an earlier run, nor null, for a load that failed
        contactsListFinal = new CopyOnWriteArrayList<>();
      }
      return "Executed";
    }

    @Override
    public void onPostExecute(String result) {
      // The callback receives the list after HelperTools.orderContacts has ordered it, not the raw
      // provider order.
      callback.onFinish(HelperTools.orderContacts(contactsListFinal));
    }

    @Override
    public void onPreExecute() {}
    @Override
    public void onProgressUpdate(Void... values) {}
  }

  /**
   * Returns the id of the first contact whose number matches, or 0 when none does.
   */
  public int getContactIdByPhoneNumber(String phoneNumber) {
    int phoneContactID = 0;
    Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
    String[] projection = new String[]{ContactsContract.PhoneLookup._ID};
    Cursor cursor = app.getContentResolver().query(uri, projection, null, null, null);
    if (hasData(cursor)) {
      cursor.moveToFirst();
      phoneContactID = cursor.getInt(cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID));
    }
    closeCursor(cursor);
    return phoneContactID;
  }

  /**
   * Builds ContactData with emails, phones and name for each matching contact; when several match,
   * the last one read is returned, and no match returns null.
   */
  public ContactData getContactByPhoneNumber(String phoneNumber) {
    int phoneContactID = 0;
    Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
    String[] projection = new String[]{ContactsContract.PhoneLookup._ID};
    Cursor cursor = app.getContentResolver().query(uri, projection, null, null, null);
    ContactData contactData = null;
    if(hasData(cursor)) {
      while (cursor.moveToNext()) {
        phoneContactID = cursor.getInt(cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID));
        contactData = new ContactsGetterBuilder(app)
        .addField(FieldType.EMAILS, FieldType.PHONE_NUMBERS, FieldType.NAME_DATA)
        .getById(phoneContactID);
      }
    }
    closeCursor(cursor);
    return contactData;
  }


}

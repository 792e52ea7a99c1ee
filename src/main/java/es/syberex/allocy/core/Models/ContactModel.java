/*
 * Carries one contact's data, built from JSON in one of two key sets, from explicit values, or
 * rebuilt from a Parcel so it can travel through Android Parcels. The JSON constructors read
 * required keys with JSONObject getters, which throw JSONException when a key is missing or an int
 * key is not numeric, and give the remaining fields fixed starting values. writeToParcel and the
 * private Parcel constructor must write and read the same fields in the same order and with the
 * same types. CREATOR is the entry point Android uses to call that constructor. The other methods
 * are accessors plus a debug log dump.
 */
package es.syberex.allocy.core.Models;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactModel implements Parcelable{

    private int mData;
    /**
     * Starts false in every constructor except the Parcel one, which restores whatever was
     * written; setSelected is the only other way to change it.
     */
    private boolean selected;
    private String contactActDate;
    private String contactEmail;
    private String contactName;
    private String contactPhone;
    private String contactUrlPhoto;
    private int contactIdUser;
    private int firebaseIdUser;
    private String contactLookupKey;
    private String contactIdClient;
    private String iCAll;
    private String stat;
    private String department;
    private int group;
    private int agenda;
    /**
     * A boxed Long: the JSON constructors set 0L, the value constructor stores its argument as
     * given, and the no-arg constructor leaves it null, which the parcel code carries through
     * unchanged.
     */
    private Long fecMod;
    private int contactPhoneType;
    private String num_ext;

    public ContactModel() {

    }

    /**
     * Reads the key set that includes department, num_ext and agenda; contactLookupKey and
     * contactIdUser are not read here, so they stay null and 0.
     */
    public ContactModel(JSONObject jsonObject) throws JSONException{
        this.firebaseIdUser = jsonObject.getInt("firebaseIdUser");
        this.contactIdClient = jsonObject.getString("contactIdClient");
        this.contactName = jsonObject.getString("contactName");
        this.contactPhone = jsonObject.getString("contactPhone");
        // The phone type is fixed at 2 rather than read from the JSON.
        this.contactPhoneType = 2;
        this.contactEmail = jsonObject.getString("contactEmail");
        this.contactUrlPhoto = jsonObject.getString("contactUrlPhoto");
        this.contactActDate = jsonObject.getString("contactActDate");
        this.department = jsonObject.getString("department");
        this.num_ext = jsonObject.getString("num_ext");
        this.agenda = jsonObject.getInt("agenda");
        // Fields with no JSON key get fixed starting values: not selected, empty iCAll, stat "3"
        // and fecMod 0.
        this.selected = false;
        this.iCAll = "";
        this.stat = "3";
        this.fecMod = 0L;
    }

    /**
     * Reads the key set that includes contactLookupKey, contactIdUser and contactPhoneType;
     * department and num_ext are not read and stay null.
     */
    public ContactModel(int i, JSONObject jsonObject) throws JSONException{
        this.firebaseIdUser = jsonObject.getInt("firebaseIdUser");
        this.contactLookupKey = jsonObject.getString("contactLookupKey");
        this.contactIdUser = jsonObject.getInt("contactIdUser");
        this.contactIdClient = jsonObject.getString("contactIdClient");
        this.contactName = jsonObject.getString("contactName");
        this.contactPhone = jsonObject.getString("contactPhone");
        this.contactPhoneType = jsonObject.getInt("contactPhoneType");
        this.contactEmail = jsonObject.getString("contactEmail");
        this.contactUrlPhoto = jsonObject.getString("contactUrlPhoto");
        this.contactActDate = jsonObject.getString("contactActDate");
        // agenda is fixed at 1 here instead of being read, unlike the other JSON constructor.
        this.agenda = 1;
        this.selected = false;
        this.iCAll = "";
        this.stat = "3";
        this.fecMod = 0L;
    }

    /**
     * Takes every stored value from its arguments except agenda, which is fixed at 1, selected
     * (false) and iCAll (empty); num_ext and group are not set, so they stay null and 0.
     */
    public ContactModel(int mPropertyFirebaseIdUser, int mPropertyContactIdUser, String mPropertyContactIdClient, String mPropertyContactName, String mPropertyContactPhone, int mPropertyContactPhoneType, String mPropertyContactEmail, String mPropertyContactUrlPhoto, String mPropertyContactActDate, String mPropertyStat, String mPropertyDepartment, Long mPropertyFecMod, String mPropertyLookupKey) {
        this.firebaseIdUser = mPropertyFirebaseIdUser;
        this.contactIdUser = mPropertyContactIdUser;
        this.contactLookupKey = mPropertyLookupKey;
        this.contactIdClient = mPropertyContactIdClient;
        this.contactName = mPropertyContactName;
        this.contactPhone = mPropertyContactPhone;
        this.contactPhoneType = mPropertyContactPhoneType;
        this.contactEmail = mPropertyContactEmail;
        this.contactUrlPhoto = mPropertyContactUrlPhoto;
        this.contactActDate = mPropertyContactActDate;
        this.stat = mPropertyStat;
        this.department = mPropertyDepartment;
        this.fecMod = mPropertyFecMod;
        this.agenda = 1;
        this.selected = false;
        this.iCAll = "";
    }

    /**
     * Returns iCAll, which the JSON and value constructors start as an empty string and the no-arg
     * constructor leaves null.
     */
    public String getFirebaseIdCall() {
        return this.iCAll;
    }

    public void setFirebaseIdCall(String mPropertyFirebaseIdCall) {
        this.iCAll = mPropertyFirebaseIdCall;
    }

    public int getFirebaseIdUser() {
        return this.firebaseIdUser;
    }

    public void setFirebaseIdUser(int mPropertyFirebaseIdUser) {
        this.firebaseIdUser = mPropertyFirebaseIdUser;
    }

    public String getcontactLookupKey() {
        return this.contactLookupKey;
    }

    public void setcontactLookupKey(String contactLookupKey) {
        this.contactLookupKey = contactLookupKey;
    }

    public int getContactIdUser() {
        return this.contactIdUser;
    }

    public void setContactIdUser(int mPropertyContactIdUser) {
        this.contactIdUser = mPropertyContactIdUser;
    }

    public String getContactIdClient() {
        return this.contactIdClient;
    }

    public void setContactIdClient(String mPropertyContactIdClient) {
        this.contactIdClient = mPropertyContactIdClient;
    }

    public String getContactName() {
        return this.contactName;
    }

    public void setContactName(String mPropertyContactName) {
        this.contactName = mPropertyContactName;
    }

    public String getContactPhone() {
        return this.contactPhone;
    }

    public void setContactPhone(String mPropertyContactPhone) {
        this.contactPhone = mPropertyContactPhone;
    }

    public int getContactPhoneType() {
        return this.contactPhoneType;
    }

    public void setContactPhoneType(int mPropertyContactPhoneType) {
        this.contactPhoneType = mPropertyContactPhoneType;
    }

    public String getContactEmail() {
        return this.contactEmail;
    }

    public void setContactEmail(String mPropertyContactEmail) {
        this.contactEmail = mPropertyContactEmail;
    }

    public String getContactUrlPhoto() {
        return this.contactUrlPhoto;
    }

    public void setContactUrlPhoto(String mPropertyContactUrlPhoto) {
        this.contactUrlPhoto = mPropertyContactUrlPhoto;
    }

    public String getContactActDate() {
        return this.contactActDate;
    }

    public boolean getSelected() {
        return this.selected;
    }

    public void setSelected(boolean val) { this.selected = val; }

    public void setContactActDate(String mPropertyContactActDate) {
        this.contactActDate = mPropertyContactActDate;
    }

    public String getStat() {
        return this.stat;
    }

    public void setStat(String mPropertyStat) {
        this.stat = mPropertyStat;
    }

    public Long getFecMod() {
        return this.fecMod;
    }

    public void setFecMod(Long mPropertyFecMod) {
        this.fecMod = mPropertyFecMod;
    }

    public int getGroup() {
        return this.group;
    }

    public void setGroup(int val) {
        this.group = val;
    }

    public String getDepartment() {
        return this.department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public String getNum_ext(){
        return this.num_ext;
    }

    public void setNum_ext(String num_ext){
        this.num_ext = num_ext;
    }

    /**
     * Returns the int agenda value: 1 when built by the value constructor or the JSON constructor
     * taking an int, and the JSON "agenda" number for the other JSON constructor.
     */
    public int isAgenda() {
        return this.agenda;
    }

    public void setAgenda(int val) {this.agenda = val;}

    /**
     * Writes the main fields to the debug log, one line each, between two marker lines; null
     * fields print as "null" through string concatenation.
     */
    public void showContactInfo() {
        Log.d("TAGFAF", "/**** Contact ****/");
        Log.d("TAGFAF", "IdFire: " + getFirebaseIdUser());
        Log.d("TAGFAF", "Id: " + getContactIdUser());
        Log.d("TAGFAF", "Phone: " + getContactPhone());
        Log.d("TAGFAF", "Email: " + getContactEmail());
        Log.d("TAGFAF", "Name: " + getContactName());
        Log.d("TAGFAF", "Url: " + getContactUrlPhoto());
        Log.d("TAGFAF", "Ext: " + getNum_ext());
        Log.d("TAGFAF", "Department: " + getDepartment());
        Log.d("TAGFAF", "/**** Contact ****/");
    }

    /**
     * No file descriptors are written into the parcel, so the content flags are 0.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The field order here is the parcel layout; any added or reordered field must be mirrored at
     * the same position in the Parcel constructor, or later reads pick up the wrong values.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(mData);
        // selected travels as one byte, 1 or 0, and the reader treats any non-zero byte as true.
        out.writeByte((byte) (selected ? 1 : 0));
        out.writeString(contactActDate);
        out.writeString(contactEmail);
        out.writeString(contactName);
        out.writeString(contactPhone);
        out.writeString(contactUrlPhoto);
        out.writeInt(contactIdUser);
        out.writeInt(firebaseIdUser);
        out.writeString(contactLookupKey);
        out.writeString(contactIdClient);
        out.writeString(iCAll);
        out.writeString(stat);
        out.writeString(department);
        out.writeInt(group);
        out.writeInt(agenda);
        // writeValue tags the value with its type, so a null fecMod is written and read back as
        // null, which writeLong with its primitive long parameter could not carry.
        out.writeValue(fecMod);
        out.writeInt(contactPhoneType);
        out.writeString(num_ext);
    }

    /**
     * Android uses CREATOR to rebuild instances and typed arrays from a Parcel; it delegates to
     * the private Parcel constructor.
     */
    public static final Creator<ContactModel> CREATOR
            = new Creator<ContactModel>() {
        public ContactModel createFromParcel(Parcel in) {
            return new ContactModel(in);
        }

        public ContactModel[] newArray(int size) {
            return new ContactModel[size];
        }
    };

    /**
     * Reads back in exactly the order writeToParcel wrote: first the mData int, then the selected
     * byte, then contactActDate, and so on.
     */
    private ContactModel(Parcel in) {
        mData = in.readInt();
        selected = in.readByte() != 0;
        contactActDate = in.readString();
        contactEmail = in.readString();
        contactName = in.readString();
        contactPhone = in.readString();
        contactUrlPhoto = in.readString();
        contactIdUser = in.readInt();
        firebaseIdUser = in.readInt();
        contactLookupKey = in.readString();
        contactIdClient = in.readString();
        iCAll = in.readString();
        stat = in.readString();
        department = in.readString();
        group = in.readInt();
        agenda = in.readInt();
        // readValue returns Object, so the cast is needed; the Long class loader resolves the
        // boxed type, and a written null comes back as null.
        fecMod = (Long) in.readValue(Long.class.getClassLoader());
        contactPhoneType = in.readInt();
        num_ext = in.readString();
    }
}

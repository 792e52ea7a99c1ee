/*
 * Builds a contact as a JSONObject subclass, so the object itself is the JSON map and
 * getJsonContact simply returns it. Its contents come from empty defaults, from another JSONObject
 * in one of two key sets, or from a ContactModel through setJsonContactModel. Each accessor wraps
 * a single put or get. On a JSONException it prints the stack trace, and getters return "" or 0
 * instead of throwing. Most accessors repeat the key names as string literals, so renaming a key
 * field alone does not change the key those accessors use.
 */
package es.syberex.allocy.core.Models;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonContactModel extends JSONObject {

    /**
     * These final fields hold JSON key names, not contact data; the data itself lives in the
     * inherited JSONObject map.
     */
    private final String department = "department";
    private final String firebaseIdUser = "firebaseIdUser";
    private final String contactIdUser = "contactIdUser";
    private final String contactLookupKey = "contactLookupKey";
    private final String contactIdClient = "contactIdClient";
    private final String contactName = "contactName";
    private final String contactPhone = "contactPhone";
    private final String contactPhoneType = "contactPhoneType";
    private final String contactEmail = "contactEmail";
    private final String contactUrlPhoto = "contactUrlPhoto";
    private final String contactActDate = "contactActDate";
    private final String num_ext = "num_ext";
    private final String agenda = "agenda";
    private String stat;
    private Long fecMod;
    private int group;

    /**
     * Seeds every key so each getter finds a value: strings are empty, and the three numeric keys
     * hold the string "0", which getInt still reads as 0 because JSONObject coerces numeric
     * strings.
     */
    public JsonContactModel() {
        try {
            put(this.contactActDate, "");
            put(this.contactEmail, "");
            put(this.contactName, "");
            put(this.contactPhone, "");
            put(this.contactUrlPhoto, "");
            put(this.contactPhoneType, "0");
            put(this.firebaseIdUser, "0");
            put(this.contactIdUser, "0");
            put(this.contactLookupKey, "");
            put(this.contactIdClient, "");
            put(this.num_ext, "");
            put(this.agenda, "");
            put(this.department, "");


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies eleven keys from the given object and leaves agenda and department absent. The first
     * missing or non-numeric key throws, the exception is printed, and every later key in the list
     * is skipped, leaving a partly filled object.
     */
    public JsonContactModel(int i, JSONObject contactToUpload) {
        try {
            setContactActDate(contactToUpload.getString(this.contactActDate));
            setcontactEmail(contactToUpload.getString(this.contactEmail));
            setcontactName(contactToUpload.getString(this.contactName));
            setcontactPhone(contactToUpload.getString(this.contactPhone));
            setcontactUrlPhoto(contactToUpload.getString(this.contactUrlPhoto));
            setcontactPhoneType(contactToUpload.getInt(this.contactPhoneType));
            setfirebaseIdUser(contactToUpload.getInt(this.firebaseIdUser));
            setcontactIdUser(contactToUpload.getInt(this.contactIdUser));
            setcontactLookupKey(contactToUpload.getString(this.contactLookupKey));
            setcontactIdClient(contactToUpload.getString(this.contactIdClient));
            setcontactExt(contactToUpload.getString(this.num_ext));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies nine keys, including agenda as an int, but not contactPhoneType, contactIdUser,
     * contactLookupKey or department; on failure the later keys are skipped in the same way.
     */
    public JsonContactModel(JSONObject contactXServer) {
        try {
            setContactActDate(contactXServer.getString(this.contactActDate));
            setcontactEmail(contactXServer.getString(this.contactEmail));
            setcontactName(contactXServer.getString(this.contactName));
            setcontactPhone(contactXServer.getString(this.contactPhone));
            setcontactUrlPhoto(contactXServer.getString(this.contactUrlPhoto));
            setfirebaseIdUser(contactXServer.getInt(this.firebaseIdUser));
            setcontactIdClient(contactXServer.getString(this.contactIdClient));
            setcontactExt(contactXServer.getString(this.num_ext));
            setcontactAgenda(contactXServer.getInt(this.agenda));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Overwrites thirteen keys from the ContactModel and returns this for chaining. put with a
     * null value removes the key, so a null field, such as the department of a contact built by
     * the int-JSON constructor, leaves that key absent and its getter later returns "".
     */
    public JsonContactModel setJsonContactModel(ContactModel contactModel) {
        setcontactPhone(contactModel.getContactPhone());
        setcontactUrlPhoto(contactModel.getContactUrlPhoto());
        setfirebaseIdUser(contactModel.getFirebaseIdUser());
        setcontactIdUser(contactModel.getContactIdUser());
        setcontactLookupKey(contactModel.getcontactLookupKey());
        setcontactIdClient(contactModel.getContactIdClient());
        setcontactName(contactModel.getContactName());
        setcontactPhoneType(contactModel.getContactPhoneType());
        setcontactEmail(contactModel.getContactEmail());
        setContactActDate(contactModel.getContactActDate());
        setcontactExt(contactModel.getNum_ext());
        setcontactAgenda(contactModel.isAgenda());
        setContactDepartment(contactModel.getDepartment());
        return this;
    }

    /**
     * getString turns a non-string stored value into text; a missing key prints the stack trace
     * and yields "".
     */
    public String getContactDepartment() {
        try {
            return getString("department");
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Always returns "", whether or not the put succeeded.
     */
    public String setContactDepartment(String val) {
        try {
            put("department", val);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    public String getContactIdClient() {
        try {
            return getString("contactIdClient");
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

    public String getContactExt() {
        try {
            return getString("num_ext");
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * setcontactAgenda stores an int, so this returns its text form, e.g. 1 becomes "1"; after the
     * no-arg constructor it returns "".
     */
    public String getContactAgenda() {
        try {
            return getString("agenda");
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

    public void setcontactExt(String val) {
        try {
            put("num_ext", val);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setcontactAgenda(int val) {
        try {
            put("agenda", val);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setcontactIdClient(String contactIdClient) {
        try {
            put("contactIdClient", contactIdClient);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getContactActDate() {
        try {
            return getString("contactActDate");
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

    public void setContactActDate(String mPropertyContactActDate) {
        try {
            put("contactActDate", mPropertyContactActDate);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getcontactEmail() {
        try {
            return getString("contactEmail");
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

    public void setcontactEmail(String contactEmail) {
        try {
            put("contactEmail", contactEmail);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getcontactName() {
        try {
            return getString("contactName");
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

    public void setcontactName(String contactName) {
        try {
            put("contactName", contactName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the contactPhone field as the key, where other accessors use literals; both resolve to
     * "contactPhone".
     */
    public String getcontactPhone() {
        try {
            return getString(this.contactPhone);
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

    public void setcontactPhone(String contactPhone) {
        try {
            put(this.contactPhone, contactPhone);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getcontactUrlPhoto() {
        try {
            return getString("contactUrlPhoto");
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

    public void setcontactUrlPhoto(String contactUrlPhoto) {
        try {
            put("contactUrlPhoto", contactUrlPhoto);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * getInt accepts both the "0" string seeded by the no-arg constructor and a stored int; a
     * missing key yields 0.
     */
    public int getcontactPhoneType() {
        try {
            return getInt("contactPhoneType");
        } catch (JSONException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public void setcontactPhoneType(int mPropertyContactPhoneType) {
        try {
            put("contactPhoneType", mPropertyContactPhoneType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getfirebaseIdUser() {
        try {
            return getInt("firebaseIdUser");
        } catch (JSONException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public void setfirebaseIdUser(int mPropertyFirebaseIdUser) {
        try {
            put("firebaseIdUser", mPropertyFirebaseIdUser);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getcontactIdUser() {
        try {
            return getInt("contactIdUser");
        } catch (JSONException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public void setcontactIdUser(int mPropertyContactIdUser) {
        try {
            put("contactIdUser", mPropertyContactIdUser);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getcontactLookupKey() {
        try {
            return getString("contactLookupKey");
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

    public void setcontactLookupKey(String lookUpKey) {
        try {
            put("contactLookupKey", lookUpKey);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns this same object, not a copy, so changes made through the result also change this
     * model.
     */
    public JSONObject getJsonContact() {
        return this;
    }

}

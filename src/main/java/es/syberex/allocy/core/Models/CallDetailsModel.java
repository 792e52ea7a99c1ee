/*
 * Holds the details of one phone call, either supplied value by value or read from the current row
 * of an Android call-log cursor. The cursor constructor looks up each column index by its
 * CallLog.Calls name, reads every column as text, parses the numeric ones and turns the numeric
 * call type into a text label. In that path the SIM fields start empty or zero and user_token
 * stays null. Accessors then expose the fields, with the SIM slot available both as an int and as
 * text through HelperTools.
 */
package es.syberex.allocy.core.Models;

import android.database.Cursor;
import android.provider.CallLog;

import es.syberex.allocy.core.Utils.HelperTools;

public class CallDetailsModel {

    int call_id;
    String phone_number;
    String phone_name;
    String call_type;
    /**
     * A boxed Long, so it can be null when passed through the value constructor or setCall_date;
     * the cursor constructor always fills it from the DATE column.
     */
    Long call_date;
    String phone_account;
    String sim_info;

    String normalized_number;
    String country_iso;
    String geocoded_location;
    int call_duration;
    String user_token;

    int sim_color;
    int sim_slot;

    /**
     * Stores every argument exactly as given, with no checks or defaults, so nulls pass straight
     * into the fields.
     */
    public CallDetailsModel(int call_id, String phone_number, String phone_name, String call_type, Long call_date, String normalized_number, String country_iso, String geocoded_location, int call_duration, String user_token, String phone_account, String sim_info, int sim_color, int sim_slot) {
        this.call_id = call_id;
        this.phone_number = phone_number;
        this.phone_name = phone_name;
        this.call_type = call_type;
        this.call_date = call_date;
        this.normalized_number = normalized_number;
        this.country_iso = country_iso;
        this.geocoded_location = geocoded_location;
        this.call_duration = call_duration;
        this.user_token = user_token;
        this.phone_account = phone_account;
        this.sim_info = sim_info;
        this.sim_color = sim_color;
        this.sim_slot = sim_slot;
    }

    /**
     * Reads whichever row the cursor is positioned on, so the caller must move the cursor to a row
     * first. _ID, DATE, DURATION and TYPE are read as strings and parsed, so each must hold
     * numeric text or parsing throws NumberFormatException.
     */
    public CallDetailsModel(Cursor m_cur) {

        int id = m_cur.getColumnIndex(CallLog.Calls._ID);
        int numberId = m_cur.getColumnIndex(CallLog.Calls.NUMBER);
        int nameId = m_cur.getColumnIndex(CallLog.Calls.CACHED_NAME);
        int typeId = m_cur.getColumnIndex(CallLog.Calls.TYPE);
        int callDateId = m_cur.getColumnIndex(CallLog.Calls.DATE);
        int normalized_numberId = m_cur.getColumnIndex(CallLog.Calls.CACHED_NORMALIZED_NUMBER);
        int country_isoId = m_cur.getColumnIndex(CallLog.Calls.COUNTRY_ISO);
        int geocoded_locationId = m_cur.getColumnIndex(CallLog.Calls.GEOCODED_LOCATION);

        int phone_accountId = m_cur.getColumnIndex(CallLog.Calls.PHONE_ACCOUNT_ID);
        int durationId = m_cur.getColumnIndex(CallLog.Calls.DURATION);

        // No SIM columns are read here, so these start as an empty string and zeros; user_token is
        // not set in this constructor and stays null.
        this.sim_info = "";
        this.sim_color = 0;
        this.sim_slot = 0;
        // A null PHONE_ACCOUNT_ID becomes an empty string, so a cursor-built object never returns
        // null from getPhone_Account.
        String phone_account_name = m_cur.getString(phone_accountId);
        if (phone_account_name == null) {
            phone_account_name = "";
        }
        this.phone_account = phone_account_name;
        this.phone_number = m_cur.getString(numberId);
        // Country, geocoded location and normalized number are kept exactly as read, with no null
        // substitution, unlike the account and the name.
        this.country_iso = m_cur.getString(country_isoId);
        this.geocoded_location = m_cur.getString(geocoded_locationId);
        this.call_id = Integer.parseInt(m_cur.getString(id));
        this.normalized_number = m_cur.getString(normalized_numberId);
        // With no cached contact name the raw number stands in as the name, e.g. a null
        // CACHED_NAME with NUMBER "12345" gives phone_name "12345".
        String phone_name = m_cur.getString(nameId);
        if (phone_name == null) {
            phone_name = this.phone_number;
        }
        this.phone_name = phone_name;
        this.call_date = Long.parseLong(m_cur.getString(callDateId));
        this.call_duration = Integer.parseInt(m_cur.getString(durationId));

        String callType = m_cur.getString(typeId);

        // Maps the CallLog.Calls type codes to text labels; for example a TYPE of "2" matches
        // OUTGOING_TYPE and gives "OUTGOING", and "3" gives "MISSED".
        switch (Integer.parseInt(callType)) {
            case CallLog.Calls.INCOMING_TYPE:
                call_type = "INCOMING";
                break;
            case CallLog.Calls.OUTGOING_TYPE:
                call_type = "OUTGOING";
                break;
            case CallLog.Calls.MISSED_TYPE:
                call_type = "MISSED";
                break;
            case CallLog.Calls.VOICEMAIL_TYPE:
                call_type = "VOICEMAIL";
                break;
            case CallLog.Calls.REJECTED_TYPE:
                call_type = "REJECTED";
                break;
            case CallLog.Calls.BLOCKED_TYPE:
                call_type = "BLOCKED";
                break;
            case CallLog.Calls.ANSWERED_EXTERNALLY_TYPE:
                call_type = "ANSWERED_EXTERNALLY";
                break;
            // Any code not listed keeps its raw numeric text, so call_type can hold values such as
            // "9" besides the seven labels.
            default:
                call_type = callType;
        }
    }

    public String getPhone_Account(){
        return phone_account;
    }

    public String getSim_Info(){
        return sim_info;
    }

    public int getSim_Color() {
        return sim_color;
    }

    /**
     * Returns the slot converted by HelperTools.intToString; use getInt_Sim_Slot when the numeric
     * value is needed.
     */
    public String getSim_Slot() {
        return HelperTools.intToString(sim_slot);
    }

    public int getInt_Sim_Slot(){
        return sim_slot;
    }

    public int getCall_id() {
        return call_id;
    }

    public void setCall_id(int call_id) {
        this.call_id = call_id;
    }

    public String getPhone_number() {
        return phone_number;
    }

    public void setPhone_number(String phone_number) {
        this.phone_number = phone_number;
    }

    public String getPhone_name() {
        return phone_name;
    }

    public void setPhone_name(String phone_name) {
        this.phone_name = phone_name;
    }

    public String getCall_type() {
        return call_type;
    }

    public void setCall_type(String call_type) {
        this.call_type = call_type;
    }

    public Long getCall_date() {
        return call_date;
    }

    public void setCall_date(Long call_date) {
        this.call_date = call_date;
    }

    public String getNormalized_number() {
        return normalized_number;
    }

    public void setNormalized_number(String normalized_number) {
        this.normalized_number = normalized_number;
    }

    public String getCountry_iso() {
        return country_iso;
    }

    public void setCountry_iso(String country_iso) {
        this.country_iso = country_iso;
    }

    public String getGeocoded_location() {
        return geocoded_location;
    }

    public void setGeocoded_location(String geocoded_location) {
        this.geocoded_location = geocoded_location;
    }

    public int getCall_duration() {
        return call_duration;
    }

    public void setCall_duration(int call_duration) {
        this.call_duration = call_duration;
    }

    public String getUser_token() {
        return user_token;
    }

    public void setUser_token(String user_token) {
        this.user_token = user_token;
    }
}

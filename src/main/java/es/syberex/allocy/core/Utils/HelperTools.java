/*
 * Gathers the app's shared static helpers: messages and logging, text and number conversions,
 * device checks and intents, and typed getters and setters over the default SharedPreferences.
 * Each accessor opens the store through prefs or edit, so any Context reaches the same values.
 * Setters that store several values chain them on one editor, so a single apply writes them
 * together. Several getters depend on values other methods write: checkCredential needs both the
 * phone and the validation code, isTokenExpired turns true once the server time is cleared, and
 * isNeedToRefreshContacts compares the two contact dates plus the forced-reload flag.
 */
package es.syberex.allocy.core.Utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import es.syberex.allocy.R;
import es.syberex.allocy.core.Models.ContactModel;
import es.syberex.allocy.core.Models.UserModel;
import es.syberex.allocy.core.newLaunchActivity;

/**
 * Static helpers shared by the whole app. Every value lives in the default SharedPreferences;
 * the keys that other classes and the settings screen also read directly (userId, userName,
 * userUrlPhoto, userEmail, userExt, key_move_to_front, key_hold, key_transfer, key_three_call)
 * keep those exact names.
 */
public class HelperTools {

    /**
     * Log tag for sendCrashlyticsError and logCrashlyticsUser; showInfo tags with the caller's
     * class name instead.
     */
    private static final String TAG = "Centralita";
    /** Width of one contact cell in grid mode. */
    private static final int COLUMN_WIDTH_DP = 110;
    /**
     * Used by isNeedToReconectServer: after a connection error stored at time t, the check stays
     * false at t + 60000 ms and turns true at t + 60001 ms, because the test is strictly greater.
     */
    private static final long RECONNECT_WAIT_MS = 60 * 1000L;
    /**
     * Used by isNeedToResendUserState: 5 × 60 × 1000 = 300000 ms, five minutes.
     */
    private static final long RESEND_STATE_MS = 5 * 60 * 1000L;

    // Keys also read directly by other classes and the settings screen.
    private static final String KEY_USER_ID = "userId";
    private static final String KEY_USER_NAME = "userName";
    private static final String KEY_USER_PHOTO = "userUrlPhoto";
    private static final String KEY_USER_EMAIL = "userEmail";
    private static final String KEY_USER_EXT = "userExt";
    private static final String KEY_MOVE_TO_FRONT = "key_move_to_front";
    private static final String KEY_HOLD = "key_hold";
    private static final String KEY_TRANSFER = "key_transfer";
    private static final String KEY_THREE_CALL = "key_three_call";

    // Keys only HelperTools uses.
    private static final String KEY_PHONE = "phone";
    private static final String KEY_SMS_SEND = "smsSend";
    private static final String KEY_VALIDATION_CODE = "validationCode";
    private static final String KEY_SIM_TO_CHECK = "validationSIMToCheck";
    private static final String KEY_SIM_CHECKED = "validationSIMChecked";
    private static final String KEY_CALL_LOG_FILTER_TYPE = "callLogFilterType";
    private static final String KEY_CALL_LOG_SIM = "callLogSIMReference";
    private static final String KEY_VERSION_CHECKED = "versionChecked";
    private static final String KEY_LAST_ERROR_CONNECTION = "lastErrorConnection";
    private static final String KEY_SERVER_TIME = "serverTime";
    private static final String KEY_TOKEN_EXPIRED = "tokenExpired";
    private static final String KEY_LAST_LOGIN = "lastLoginUpdate";
    private static final String KEY_SUPPORT_MODE = "supportMode";
    private static final String KEY_CIF = "cif";
    private static final String KEY_USER_ROL = "userRol";
    private static final String KEY_CALL_LOG_ACTIVATED = "callLogActivated";
    private static final String KEY_SYNC_CONTACTS = "syncServerContacts";
    private static final String KEY_LOCAL_CONTACTS = "localServerContacts";
    private static final String KEY_FORCE_RELOAD = "forceReloadContacts";
    private static final String KEY_INSTANCE_ID = "instanceId";
    private static final String KEY_INSTANCE_ID_CHECKED = "instanceIdChecked";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_LAST_CALL_LOG_SENDED = "lastCallLogSended";
    private static final String KEY_LAST_CALL_LOG_DATE = "lastCallLogDate";
    private static final String KEY_CALL_LOG_LAUNCHED = "callLogLaunched";
    private static final String KEY_USER_PHONE = "userPhone";
    private static final String KEY_USER_STATE = "userState";
    private static final String KEY_USER_STATE_DATE = "userStateDate";
    private static final String KEY_LAST_USER_STATE = "lastUserState";
    private static final String KEY_LAST_STATE_SEND = "lastUserStateSend";
    private static final String KEY_LAST_ICALL_SEND = "lastICallSend";
    private static final String KEY_LAST_STATE_SEND_DATE = "lastUserStateSendDate";
    private static final String KEY_CHANGE_USER_DATA = "changeUserData";
    private static final String KEY_CHANGE_USER_PHOTO = "changeUserPhoto";
    private static final String KEY_LAST_GROUP = "lastGroup";
    private static final String KEY_VIEW_MODE_LIST = "viewModeList";
    private static final String KEY_REUNION_MODE = "reunionMode";
    private static final String KEY_DETAIL_PHONE = "callLogDetailPhone";
    private static final String KEY_DETAIL_ICALL = "callLogICall";
    private static final String KEY_DETAIL_ID_USER = "callLogIdUser";
    private static final String KEY_DETAIL_ID_FIRE = "callLogIdFire";

    private HelperTools() {
    }

    /**
     * Every accessor goes through here, so all values share the package's default preference file;
     * the Context only locates it, and an Activity or the Application reach the same store.
     */
    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Returns a fresh editor on each call, and its puts take effect only at its apply, so a setter
     * must chain all its values on one editor to store them together.
     */
    private static SharedPreferences.Editor edit(Context context) {
        return prefs(context).edit();
    }

    // ---------------------------------------------------------------- Messages

    /** Debug log tagged with the caller's class name. */
    public static void showInfo(String message, Class<?> cls) {
        // String.valueOf turns a null message into the text null, so the log call always gets a
        // non-null string.
        Log.d(cls.getName(), String.valueOf(message));
    }

    /** Short toast, posted to the main thread so any thread may call it. */
    public static void showToast(Context context, String message) {
        // The application context keeps the posted toast from holding on to an Activity that may
        // be gone by the time the main thread runs it.
        final Context app = context.getApplicationContext();
        // A new Handler on the main looper per call lets a background thread call this.
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(app, message, Toast.LENGTH_SHORT).show());
    }

    /** Warning dialog with the message and an OK button. */
    public static void showAlertDialog(Context context, String message) {
        // Built and shown on the calling thread with the given context, unlike showToast, which
        // posts to the main thread.
        new AlertDialog.Builder(context)
                .setTitle(R.string.warning)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss())
                .show();
    }

    /** Tells that the app can't go on without the permission (request code) and closes the activity on OK. */
    public static void showCloseAppErrorDialog(Activity activity, Context context, int code) {
        showInfo("close app, permission missing, request " + code, HelperTools.class);
        // Not cancelable, so back or a touch outside cannot dismiss it; OK is the only way out,
        // and it finishes the activity when one was given.
        new AlertDialog.Builder(context)
                .setTitle(R.string.warning)
                .setMessage(R.string.close_app_permission)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    dialog.dismiss();
                    if (activity != null) activity.finish();
                })
                .show();
    }

    /** Logs an error with its context text (no crash-report service here). */
    public static void sendCrashlyticsError(Context context, Throwable error, String text) {
        // A null context is logged as -, so callers without a context still get the text and stack
        // trace.
        Log.e(TAG, text + " (" + (context != null ? context.getClass().getSimpleName() : "-") + ")", error);
    }

    /** Logs which user signed in (no crash-report service here). */
    public static void logCrashlyticsUser(Context context) {
        // Reads id, name and cif from preferences, so after deleteCredentials they log as empty
        // strings.
        Log.i(TAG, "user " + getUserId(context) + " " + getUserName(context) + " cif " + getCifDataPreferences(context));
    }

    // ---------------------------------------------------------------- Conversions and formatting

    public static String intToString(int value) {
        return String.valueOf(value);
    }

    /** The number in the text, 0 when it is not one. */
    public static int stringToInt(String value) {
        try {
            // Trims first, so " 42 " gives 42. "4.2", "" and texts past the int range such as
            // "3000000000" throw NumberFormatException and give 0. A null throws
            // NullPointerException at trim and also gives 0, so a real 0 and a bad text look the
            // same.
            return Integer.parseInt(value.trim());
        } catch (NullPointerException | NumberFormatException e) {
            return 0;
        }
    }

    /** The number in the text, 0 when it is not one. */
    public static long stringToLong(String value) {
        try {
            // Same rules as stringToInt, with the long range.
            return Long.parseLong(value.trim());
        } catch (NullPointerException | NumberFormatException e) {
            return 0L;
        }
    }

    /** Strips spaces, dashes, dots, brackets and a leading +34 / 0034, "" for null. */
    public static String normalizePhone(String phone) {
        if (phone == null) return "";
        // Removes whitespace, dashes, dots, round and square brackets anywhere before the prefix
        // test, so "+34 (91) 12-34" becomes "+34911234" and then "911234". Only one leading +34 or
        // 0034 is cut; other country codes stay as they are.
        String clean = phone.replaceAll("[\\s\\-.()\\[\\]]", "");
        if (clean.startsWith("+34")) return clean.substring(3);
        if (clean.startsWith("0034")) return clean.substring(4);
        return clean;
    }

    /** HH:mm for today, "Ayer" for yesterday, dd/MM/yyyy otherwise. */
    public static String getDiffTimeToCurrent(long millis) {
        // Compares calendar days, not 24-hour spans: a time at 23:59 yesterday shows Ayer even one
        // minute later.
        Calendar when = Calendar.getInstance();
        when.setTimeInMillis(millis);
        Calendar day = Calendar.getInstance();
        if (sameDay(when, day)) {
            return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(millis));
        }
        // Calendar.add rolls over the year, so on 1 January the previous day is 31 December of the
        // year before and the sameDay test still matches.
        day.add(Calendar.DAY_OF_YEAR, -1);
        if (sameDay(when, day)) return "Ayer";
        // Times before yesterday, and future times that are not today, get the full date.
        return new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date(millis));
    }

    private static boolean sameDay(Calendar a, Calendar b) {
        // The year must match too, since DAY_OF_YEAR alone repeats every year.
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    /** Seconds as mm:ss, or h:mm:ss from one hour on. */
    public static String getDurationString(int seconds) {
        // Example: 3725 s gives h 1, m 2, s 5 and "1:02:05"; 125 s gives "02:05"; from an hour on,
        // minutes never exceed 59.
        int h = seconds / 3600, m = (seconds % 3600) / 60, s = seconds % 60;
        return h > 0 ? String.format(Locale.getDefault(), "%d:%02d:%02d", h, m, s)
                : String.format(Locale.getDefault(), "%02d:%02d", m, s);
    }

    /** A copy sorted by contact name, ignoring case. */
    public static CopyOnWriteArrayList<ContactModel> orderContacts(List<ContactModel> contacts) {
        // Sorts a copy, so the caller's list keeps its order.
        List<ContactModel> sorted = new ArrayList<>(contacts);
        // Null names compare as "", so contacts without a name come first; the sort is stable, so
        // equal names keep their input order.
        sorted.sort((a, b) -> String.CASE_INSENSITIVE_ORDER.compare(
                a.getContactName() == null ? "" : a.getContactName(),
                b.getContactName() == null ? "" : b.getContactName()));
        // A CopyOnWriteArrayList can be iterated while another thread changes it without
        // ConcurrentModificationException; each change copies the backing array.
        return new CopyOnWriteArrayList<>(sorted);
    }

    /** 1 in list mode, else as many cells as fit the screen width (at least 1). */
    public static int calculateNoOfColumns(Context context) {
        if (isViewModeList(context)) return 1;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Converts pixels to dp and floors: a 1080 px screen at density 3 is 360 dp, and 360 / 110
        // = 3.27 gives 3 columns; max keeps at least one column on narrow screens.
        return Math.max(1, (int) (metrics.widthPixels / metrics.density / COLUMN_WIDTH_DP));
    }

    /** The app's private file as a JSONArray, null when absent or not a JSON array. */
    public static JSONArray readJsonFileAndReturnArray(Context context, String fileName) {
        // openFileInput reads from the app's private files directory, and try-with-resources
        // closes the reader and stream on every path. A missing file throws FileNotFoundException,
        // which is an IOException, so null covers both an absent file and bad JSON.
        try (InputStream in = context.openFileInput(fileName);
             BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            StringBuilder text = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) text.append(line).append('\n');
            // The text must hold a JSON array at top level; an object or an empty file throws
            // JSONException and gives null.
            return new JSONArray(text.toString());
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    /** The contact's photo from the contacts provider, or null. */
    public static Bitmap openDisplayPhoto(Context context, int contactId) {
        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        // The true flag asks for the high-resolution display photo and falls back to the
        // thumbnail; a contact without a photo gives a null stream and so null.
        try (InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), contactUri, true)) {
            return in == null ? null : BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        }
    }

    public static String getAppVersion(Context context) {
        try {
            // versionName from the package info; the result is "" both when it is unset and when
            // the package cannot be found.
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    // ---------------------------------------------------------------- Device

    /** Whether the active network is connected. */
    public static boolean isOnline(Context context) {
        // No connectivity service and no active network both count as offline; isConnected is
        // false while a network is still connecting.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Whether Google Play services (com.google.android.gms) is installed. */
    public static boolean isGooglePlayServicesAvailable(Context context) {
        try {
            // Only shows that the package is installed, not that it is enabled or recent enough
            // for any API.
            context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Places the call with CALL_PHONE granted, else opens the dialer with the number. */
    public static void makePhoneCall(Context context, String number) {
        // With CALL_PHONE granted, ACTION_CALL places the call at once; without it, ACTION_DIAL
        // only fills the dialer, which needs no permission.
        boolean canCall = ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED;
        Intent intent = new Intent(canCall ? Intent.ACTION_CALL : Intent.ACTION_DIAL, Uri.fromParts("tel", number, null));
        // Starting an activity from a non-Activity context, such as a service or the application,
        // requires FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** Starts the app afresh (see triggerRebirth). */
    public static void reopenApp(Context context) {
        triggerRebirth(context);
    }

    /** Starts the launcher activity in a new cleared task and finishes the calling activity. */
    public static void triggerRebirth(Context context) {
        Intent intent = new Intent(context, newLaunchActivity.class);
        // CLEAR_TASK together with NEW_TASK removes every activity of the task before the launcher
        // starts, so back cannot return to the old screens.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
        // Only an Activity context can be finished; other contexts just start the new task.
        if (context instanceof Activity) ((Activity) context).finish();
    }

    // ---------------------------------------------------------------- Phone validation and credentials

    /** Stores the phone the SMS was asked for and when. */
    public static void setPhoneSMSSend(Context context, String phone, long millis) {
        // Phone and time go on one editor, so they are stored together.
        edit(context).putString(KEY_PHONE, phone).putLong(KEY_SMS_SEND, millis).apply();
    }

    public static String getPhone(Context context) {
        // Returns "" until an SMS is asked for and again after deleteCredentials; checkCredential
        // treats "" as not validated.
        return prefs(context).getString(KEY_PHONE, "");
    }

    public static long getSMSSend(Context context) {
        return prefs(context).getLong(KEY_SMS_SEND, 0L);
    }

    public static void setValidationCodePreferences(Context context, String code) {
        edit(context).putString(KEY_VALIDATION_CODE, code).apply();
    }

    /** The validated code, null when none. */
    public static String getValidationCodePreferences(Context context) {
        // null, not "", is the unvalidated marker that checkCredential tests.
        return prefs(context).getString(KEY_VALIDATION_CODE, null);
    }

    public static void setValidationSIMToCheck(Context context, String value) {
        edit(context).putString(KEY_SIM_TO_CHECK, value).apply();
    }

    public static String getValidationSIMToCheck(Context context) {
        return prefs(context).getString(KEY_SIM_TO_CHECK, "");
    }

    public static void setValidationSIMChecked(Context context, String value) {
        edit(context).putString(KEY_SIM_CHECKED, value).apply();
    }

    public static void setCallLogFilterType(Context context, String type) {
        edit(context).putString(KEY_CALL_LOG_FILTER_TYPE, type).apply();
    }

    /** "id", "like", "alldouble" or "all"; null before the SIM check. */
    public static String getCallLogFilterType(Context context) {
        return prefs(context).getString(KEY_CALL_LOG_FILTER_TYPE, null);
    }

    public static void setCallLogSIMReference(Context context, String reference) {
        edit(context).putString(KEY_CALL_LOG_SIM, reference).apply();
    }

    public static String getCallLogSIMReference(Context context) {
        return prefs(context).getString(KEY_CALL_LOG_SIM, "");
    }

    /** A desk-phone user gets the hold, transfer and three-way-call switches on. */
    public static void setKeyCallButtonsPreferences(Context context) {
        // Only switches them on; nothing here turns them off again, and deleteCredentials leaves
        // them as they are.
        edit(context).putBoolean(KEY_HOLD, true).putBoolean(KEY_TRANSFER, true).putBoolean(KEY_THREE_CALL, true).apply();
    }

    /** True once the phone is validated (phone and validation code stored). */
    public static boolean checkCredential(Context context) {
        // deleteCredentials removes both values, so after it this returns false.
        return !getPhone(context).isEmpty() && getValidationCodePreferences(context) != null;
    }

    /** Forgets the validated phone, code, SIM check, cif, user, tokens and server time; groups and settings stay. */
    public static void deleteCredentials(Context context) {
        // All removals share one editor, so apply clears them together. Left in place: last group,
        // view and reunion modes, the button switches, the contact dates, call-log ids and dates,
        // the user state records and the pending-change flags. Removing the server time makes
        // isTokenExpired true.
        edit(context).remove(KEY_PHONE).remove(KEY_SMS_SEND).remove(KEY_VALIDATION_CODE)
                .remove(KEY_SIM_TO_CHECK).remove(KEY_SIM_CHECKED).remove(KEY_CALL_LOG_FILTER_TYPE).remove(KEY_CALL_LOG_SIM)
                .remove(KEY_CIF).remove(KEY_USER_ID).remove(KEY_USER_NAME).remove(KEY_USER_PHOTO).remove(KEY_USER_EMAIL)
                .remove(KEY_USER_EXT).remove(KEY_USER_PHONE).remove(KEY_USER_ROL)
                .remove(KEY_TOKEN).remove(KEY_INSTANCE_ID).remove(KEY_INSTANCE_ID_CHECKED).remove(KEY_TOKEN_EXPIRED)
                .remove(KEY_SERVER_TIME).apply();
    }

    // ---------------------------------------------------------------- Session with the server

    public static void setVersionCheked(Context context, boolean checked) {
        edit(context).putBoolean(KEY_VERSION_CHECKED, checked).apply();
    }

    /**
     * false until set, so the version check runs again on a fresh install.
     */
    public static boolean getVersionCheked(Context context) {
        return prefs(context).getBoolean(KEY_VERSION_CHECKED, false);
    }

    /** Records now as the time of the last connection error. */
    public static void setLastErrorConnection(Context context) {
        // Uses wall-clock time, so changing the device clock shifts the wait in
        // isNeedToReconectServer.
        edit(context).putLong(KEY_LAST_ERROR_CONNECTION, System.currentTimeMillis()).apply();
    }

    public static void setLastErrorConnectionToZero(Context context) {
        // Zero makes isNeedToReconectServer true at once, since now minus 0 is far above the wait.
        edit(context).putLong(KEY_LAST_ERROR_CONNECTION, 0L).apply();
    }

    /** True unless a connection error happened within the last minute. */
    public static boolean isNeedToReconectServer(Context context) {
        // A never-stored error time reads as 0, so the first check is true.
        return System.currentTimeMillis() - prefs(context).getLong(KEY_LAST_ERROR_CONNECTION, 0L) > RECONNECT_WAIT_MS;
    }

    public static void setServerTime(Context context, long millis) {
        edit(context).putLong(KEY_SERVER_TIME, millis).apply();
    }

    /** Forces a new sign-in (see isTokenExpired). */
    public static void setServerTimeToZero(Context context) {
        setServerTime(context, 0L);
    }

    public static void setTokenExpired(Context context, boolean expired) {
        edit(context).putBoolean(KEY_TOKEN_EXPIRED, expired).apply();
    }

    /** Expired when flagged, or when the server time is 0. */
    public static boolean isTokenExpired(Context context) {
        // The server time 0 is also the default, so a fresh install or deleteCredentials reads as
        // expired even while the flag is false.
        return prefs(context).getBoolean(KEY_TOKEN_EXPIRED, false) || prefs(context).getLong(KEY_SERVER_TIME, 0L) == 0L;
    }

    /** Records now as the time of the last sign-in. */
    public static void setLastLoginUpdate(Context context) {
        edit(context).putLong(KEY_LAST_LOGIN, System.currentTimeMillis()).apply();
    }

    public static void setSupportModePreferences(Context context, int supportMode) {
        edit(context).putInt(KEY_SUPPORT_MODE, supportMode).apply();
    }

    public static void setCifDataPreferences(Context context, String cif) {
        edit(context).putString(KEY_CIF, cif).apply();
    }

    public static String getCifDataPreferences(Context context) {
        // Returns "" when unset; deleteCredentials removes it.
        return prefs(context).getString(KEY_CIF, "");
    }

    public static void setUserRol(Context context, String rol) {
        edit(context).putString(KEY_USER_ROL, rol).apply();
    }

    public static String getUserRol(Context context) {
        return prefs(context).getString(KEY_USER_ROL, "");
    }

    /** The server's call-log flag (Usr.reg). */
    public static void setCallLogActivatedPreferences(Context context, int activated) {
        edit(context).putInt(KEY_CALL_LOG_ACTIVATED, activated).apply();
    }

    public static int getCallLogActivatedPreferences(Context context) {
        return prefs(context).getInt(KEY_CALL_LOG_ACTIVATED, 0);
    }

    /** The date of the server's contacts. */
    public static void setSyncServerContacts(Context context, long date) {
        edit(context).putLong(KEY_SYNC_CONTACTS, date).apply();
    }

    /** The date of the contacts copy on the phone. */
    public static void setLocalServerContacts(Context context, long date) {
        edit(context).putLong(KEY_LOCAL_CONTACTS, date).apply();
    }

    /** True when the server's contacts differ from the local copy or a reload is forced. */
    public static boolean isNeedToRefreshContacts(Context context) {
        SharedPreferences p = prefs(context);
        // Tests equality, not order: sync 200 against local 100 asks for a refresh, and so would
        // local 300. With both unset they read 0 and match, so only a forced reload asks for one.
        return p.getLong(KEY_SYNC_CONTACTS, 0L) != p.getLong(KEY_LOCAL_CONTACTS, 0L) || getForceReload(context);
    }

    public static void forceReloadContacts(Context context, boolean force) {
        // The flag stays as set until changed again, and isNeedToRefreshContacts keeps returning
        // true while it is true.
        edit(context).putBoolean(KEY_FORCE_RELOAD, force).apply();
    }

    public static boolean getForceReload(Context context) {
        return prefs(context).getBoolean(KEY_FORCE_RELOAD, false);
    }

    /** The push token received on this device. */
    public static void setInstanceID(Context context, String token) {
        edit(context).putString(KEY_INSTANCE_ID, token).apply();
    }

    public static String getInstanceID(Context context) {
        return prefs(context).getString(KEY_INSTANCE_ID, "");
    }

    /** Whether the server confirmed the push token. */
    public static void setInstanceIdCheked(Context context, boolean checked) {
        edit(context).putBoolean(KEY_INSTANCE_ID_CHECKED, checked).apply();
    }

    public static boolean getInstanceIDCheked(Context context) {
        return prefs(context).getBoolean(KEY_INSTANCE_ID_CHECKED, false);
    }

    /** The push token the server accepted ("" when none). */
    public static void setTokenPreferences(Context context, String token) {
        edit(context).putString(KEY_TOKEN, token).apply();
    }

    /** Id of the last call the server holds (Usr.cId). */
    public static void setLastCallLogSendedPreferences(Context context, int callId) {
        edit(context).putInt(KEY_LAST_CALL_LOG_SENDED, callId).apply();
    }

    public static int getLastCallLogSendedPreferences(Context context) {
        // Returns 0 until a value is stored; deleteCredentials leaves this and the call-log date
        // in place.
        return prefs(context).getInt(KEY_LAST_CALL_LOG_SENDED, 0);
    }

    /** Date of the last call the server holds (Usr.fAc). */
    public static void setLastCallLogDatePreferences(Context context, long date) {
        edit(context).putLong(KEY_LAST_CALL_LOG_DATE, date).apply();
    }

    public static long getLastCallLogDatePreferences(Context context) {
        return prefs(context).getLong(KEY_LAST_CALL_LOG_DATE, 0L);
    }

    public static boolean isFirstTimeCallLogLaunch(Context context) {
        // Inverted flag: true until setFirstTimeCalLogLaunch stores it; deleteCredentials does not
        // reset it.
        return !prefs(context).getBoolean(KEY_CALL_LOG_LAUNCHED, false);
    }

    /** Records that the call-log upload has been queued once. */
    public static void setFirstTimeCalLogLaunch(Context context) {
        edit(context).putBoolean(KEY_CALL_LOG_LAUNCHED, true).apply();
    }

    // ---------------------------------------------------------------- The user

    /** Stores the user's id (the signed-in uid when the record has none), name and photo url. */
    public static void setUserDataPreferences(Context context, UserModel user) {
        // A null or "" id falls back to the signed-in Firebase uid, and with nobody signed in to
        // the id already stored ("" if none), so an empty record never wipes a known id.
        String id = user.getId();
        if (id == null || id.isEmpty()) {
            FirebaseUser signedIn = FirebaseAuth.getInstance().getCurrentUser();
            id = signedIn != null ? signedIn.getUid() : getUserId(context);
        }
        // Name and url are written as given; a null put acts as a remove, so their getters then
        // return "".
        edit(context).putString(KEY_USER_ID, id).putString(KEY_USER_NAME, user.getName())
                .putString(KEY_USER_PHOTO, user.getUrl()).apply();
    }

    /** The stored user (never null). */
    public static UserModel getUserModelFromPreferences(Context context) {
        // Built only from the three stored keys, each "" when unset.
        UserModel user = new UserModel();
        user.setId(getUserId(context));
        user.setName(getUserName(context));
        user.setUrl(getUserPhoto(context));
        return user;
    }

    public static String getUserId(Context context) {
        return prefs(context).getString(KEY_USER_ID, "");
    }

    public static void setUserName(Context context, String name) {
        edit(context).putString(KEY_USER_NAME, name).apply();
    }

    public static String getUserName(Context context) {
        return prefs(context).getString(KEY_USER_NAME, "");
    }

    public static void setUserPhoto(Context context, String url) {
        edit(context).putString(KEY_USER_PHOTO, url).apply();
    }

    public static String getUserPhoto(Context context) {
        return prefs(context).getString(KEY_USER_PHOTO, "");
    }

    public static void setUserEmail(Context context, String email) {
        edit(context).putString(KEY_USER_EMAIL, email).apply();
    }

    public static void setUserExt(Context context, String ext) {
        edit(context).putString(KEY_USER_EXT, ext).apply();
    }

    /** The user's phone number from the company directory, else the validated phone. */
    public static String getUserNumber(Context context) {
        // getPhone is evaluated on every call as the default, which is used only while userPhone
        // is absent; a null phone passed to setUserDataInfo removes userPhone, so the validated
        // phone shows again.
        return prefs(context).getString(KEY_USER_PHONE, getPhone(context));
    }

    /** Stores the user's own entry of the company directory. */
    public static void setUserDataInfo(Context context, String name, String phone, String url, String ext, String email) {
        // Also overwrites the name and photo url that setUserDataPreferences writes, so whichever
        // runs last wins.
        edit(context).putString(KEY_USER_NAME, name).putString(KEY_USER_PHONE, phone).putString(KEY_USER_PHOTO, url)
                .putString(KEY_USER_EXT, ext).putString(KEY_USER_EMAIL, email).apply();
    }

    /** Stores the own state code ("0" busy, "1" free, "2" meeting, "3" disconnected, "4" ringing). */
    public static void setUserState(Context context, String state) {
        edit(context).putString(KEY_USER_STATE, state).apply();
    }

    /** The stored own state as words a person reads. */
    public static String getUserState(Context context) {
        // "3", "" and any unknown code all fall to Desconectado.
        switch (prefs(context).getString(KEY_USER_STATE, "")) {
            case "0":
                return "Ocupado";
            case "1":
                return "Libre";
            case "2":
                return "Reunión";
            case "4":
                return "Sonando";
            default:
                return "Desconectado";
        }
    }

    /** Records now as the time of the own state. */
    public static void setUserStateDate(Context context) {
        // Wall-clock now; getUserStateDate formats it relative to today.
        edit(context).putLong(KEY_USER_STATE_DATE, System.currentTimeMillis()).apply();
    }

    /** The time of the own state, formatted ("" when never set). */
    public static String getUserStateDate(Context context) {
        long date = prefs(context).getLong(KEY_USER_STATE_DATE, 0L);
        // 0 means never set, so it yields "" instead of a date from 1970.
        return date == 0L ? "" : getDiffTimeToCurrent(date);
    }

    /** The last state the server held for this user. */
    public static void setLastUserState(Context context, String state) {
        edit(context).putString(KEY_LAST_USER_STATE, state).apply();
    }

    /** Records the state and number last sent, and when. */
    public static void setLastUserStateSend(Context context, String state, String number) {
        // A null number is stored as "", which matches the getter's default.
        edit(context).putString(KEY_LAST_STATE_SEND, state).putString(KEY_LAST_ICALL_SEND, number == null ? "" : number)
                .putLong(KEY_LAST_STATE_SEND_DATE, System.currentTimeMillis()).apply();
    }

    public static String getLastUserStateSend(Context context) {
        // Returns "" before the first send; getLastICallSend below follows the same rule.
        return prefs(context).getString(KEY_LAST_STATE_SEND, "");
    }

    public static String getLastICallSend(Context context) {
        return prefs(context).getString(KEY_LAST_ICALL_SEND, "");
    }

    /** True when the last state was sent more than five minutes ago. */
    public static boolean isNeedToResendUserState(Context context) {
        // A never-sent state reads as 0, so the first check is true; after a send it turns true
        // again once 300000 ms have passed.
        return System.currentTimeMillis() - prefs(context).getLong(KEY_LAST_STATE_SEND_DATE, 0L) > RESEND_STATE_MS;
    }

    /** Whether profile data waits to be uploaded. */
    public static void setChangeUserData(Context context, boolean changed) {
        edit(context).putBoolean(KEY_CHANGE_USER_DATA, changed).apply();
    }

    public static boolean getChangeUserData(Context context) {
        return prefs(context).getBoolean(KEY_CHANGE_USER_DATA, false);
    }

    /** Whether a new photo waits to be uploaded. */
    public static void setChangeUserPhoto(Context context, boolean changed) {
        edit(context).putBoolean(KEY_CHANGE_USER_PHOTO, changed).apply();
    }

    public static boolean getChangeUserPhoto(Context context) {
        return prefs(context).getBoolean(KEY_CHANGE_USER_PHOTO, false);
    }

    // ---------------------------------------------------------------- Screens

    public static void setLastGroupPreferences(Context context, String group) {
        edit(context).putString(KEY_LAST_GROUP, group).apply();
    }

    /** The last selected group ("" when none). */
    public static String getLastGroupPreferences(Context context) {
        String group = prefs(context).getString(KEY_LAST_GROUP, "");
        return group == null ? "" : group;
    }

    public static boolean isViewModeList(Context context) {
        return prefs(context).getBoolean(KEY_VIEW_MODE_LIST, false);
    }

    /** Toggles between list and grid mode. */
    public static void changeViewMode(Context context) {
        // Reads and then writes the opposite value, so two calls restore the original mode; grid
        // is the default.
        edit(context).putBoolean(KEY_VIEW_MODE_LIST, !isViewModeList(context)).apply();
    }

    public static void setReunionModePreferences(Context context, boolean reunion) {
        edit(context).putBoolean(KEY_REUNION_MODE, reunion).apply();
    }

    public static boolean getReunionModePreferences(Context context) {
        return prefs(context).getBoolean(KEY_REUNION_MODE, false);
    }

    public static void setKeyMoveToFrontPreferences(Context context, boolean moveToFront) {
        edit(context).putBoolean(KEY_MOVE_TO_FRONT, moveToFront).apply();
    }

    public static boolean getKeyMoveToFrontPreferences(Context context) {
        return prefs(context).getBoolean(KEY_MOVE_TO_FRONT, false);
    }

    /**
     * All three default to false; within this class only setKeyCallButtonsPreferences turns them
     * on.
     */
    public static boolean getKeyHoldButtonPreferences(Context context) {
        return prefs(context).getBoolean(KEY_HOLD, false);
    }

    public static boolean getKeyTransferButtonPreferences(Context context) {
        return prefs(context).getBoolean(KEY_TRANSFER, false);
    }

    public static boolean getKeyThreeCallButtonPreferences(Context context) {
        return prefs(context).getBoolean(KEY_THREE_CALL, false);
    }

    /**
     * The four callLog detail values (phone, ICall, IdUser, IdFire) default to "" or 0 until set,
     * and deleteCredentials leaves them in place.
     */
    public static void setCallLogDetailPhonePreferences(Context context, String phone) {
        edit(context).putString(KEY_DETAIL_PHONE, phone).apply();
    }

    public static String getCallLogDetailPhonePreferences(Context context) {
        return prefs(context).getString(KEY_DETAIL_PHONE, "");
    }

    public static void setCallLogICallPreferences(Context context, int idCall) {
        edit(context).putInt(KEY_DETAIL_ICALL, idCall).apply();
    }

    public static int getCallLogICallPreferences(Context context) {
        return prefs(context).getInt(KEY_DETAIL_ICALL, 0);
    }

    public static void setCallLogIdUserPreferences(Context context, int idUser) {
        edit(context).putInt(KEY_DETAIL_ID_USER, idUser).apply();
    }

    public static int getCallLogIdUserPreferences(Context context) {
        return prefs(context).getInt(KEY_DETAIL_ID_USER, 0);
    }

    public static void setCallLogIdFirePreferences(Context context, int idFire) {
        edit(context).putInt(KEY_DETAIL_ID_FIRE, idFire).apply();
    }

    public static int getCallLogIdFirePreferences(Context context) {
        return prefs(context).getInt(KEY_DETAIL_ID_FIRE, 0);
    }
}

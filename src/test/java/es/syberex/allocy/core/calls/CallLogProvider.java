/*
 * Stands in for the phone's call log during tests, using an in-memory SQLite table. install
 * registers it under the call-log authority. add inserts a row through the content resolver, the
 * same path the app reads through, and takes the new row id from the returned URI. query, insert,
 * update and delete never look at the URI they receive and always work on the single calls table.
 * Only insert notifies observers of the calls URI.
 */
package es.syberex.allocy.core.calls;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;

import org.robolectric.Robolectric;

/** Test data: the phone's call log (authority "call_log") as an in-memory table, as the system provider answers. */
public class CallLogProvider extends ContentProvider {

    /**
     * Created in onCreate and kept only for the life of this provider instance.
     */
    private SQLiteDatabase db;

    /** Registers an empty call log. */
    public static void install() {
        Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
    }

    /** Adds one call (type as CallLog.Calls.*_TYPE, date in ms, duration in s) and returns its id. */
    public static long add(Context context, String number, int type, long date, int duration, String account) {
        ContentValues v = new ContentValues();
        v.put(CallLog.Calls.NUMBER, number);
        v.put(CallLog.Calls.TYPE, type);
        v.put(CallLog.Calls.DATE, date);
        v.put(CallLog.Calls.DURATION, duration);
        v.put(CallLog.Calls.PHONE_ACCOUNT_ID, account);
        // The returned URI ends with the new row id, so a last segment of "3" yields 3.
        return Long.parseLong(context.getContentResolver().insert(CallLog.Calls.CONTENT_URI, v).getLastPathSegment());
    }

    @Override
    public boolean onCreate() {
        // create(null) opens an in-memory database, so each newly installed provider starts with
        // an empty log.
        db = SQLiteDatabase.create(null);
        // The columns use the CallLog.Calls names the app can project; subscription_id is the
        // column behind PHONE_ACCOUNT_ID, which the SIM filter reads.
        db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, name TEXT, type INTEGER,"
                + " date INTEGER, duration INTEGER, normalized_number TEXT, countryiso TEXT, geocoded_location TEXT,"
                + " subscription_id TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // Projection, selection, arguments and order pass straight to SQLite, with no grouping.
        return db.query("calls", projection, selection, args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // SQLiteDatabase.insert returns -1 on failure, and that value would then be appended to
        // the URI as the id.
        long id = db.insert("calls", null, values);
        // Notifying the calls URI lets anything observing the call log reload after each added
        // call.
        getContext().getContentResolver().notifyChange(CallLog.Calls.CONTENT_URI, null);
        return Uri.withAppendedPath(CallLog.Calls.CONTENT_URI, String.valueOf(id));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return db.delete("calls", selection, args);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update("calls", values, selection, args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}

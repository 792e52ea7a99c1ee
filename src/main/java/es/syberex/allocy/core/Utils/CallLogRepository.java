/*
 * Reads rows of the system call log into CallDetailsModel objects, newest first. Both public
 * methods build a selection and hand it to query, which checks the READ_CALL_LOG permission,
 * queries the provider, converts every row and always closes the cursor.
 */
package es.syberex.allocy.core.Utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.CallLog;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import es.syberex.allocy.core.Models.CallDetailsModel;

/**
 * Reads the phone's call log, newest first, as CallDetailsModel entries.
 */
public class CallLogRepository {

    private static final CallLogRepository ourInstance = new CallLogRepository();

    public static CallLogRepository getInstance() {
        return ourInstance;
    }

    public CallLogRepository() {
    }

    /**
     * The whole call log; empty without the READ_CALL_LOG permission.
     */
    public List<CallDetailsModel> getCallLogData(Context context) {
        return query(context, null, null);
    }

    /**
     * The calls matching the selection built by GetPhoneContacts.getSelectionNumbersFromUser; with
     * no selection, the call whose id is idCall, if any.
     */
    public List<CallDetailsModel> getUserCallLogData(String selection, int idCall, Context context) {
        // An empty string counts as no selection, so it falls through to the id lookup rather than
        // returning the whole log.
        if (selection != null && !selection.isEmpty()) {
            return query(context, selection, null);
        }
        // idCall is passed as a bound argument, not pasted into the text; when no row has that id
        // the result is an empty list.
        return query(context, CallLog.Calls._ID + " = ?", new String[]{String.valueOf(idCall)});
    }

    private List<CallDetailsModel> query(Context context, String selection, String[] selectionArgs) {
        List<CallDetailsModel> calls = new ArrayList<>();
        // Checked first because querying the call log without the permission throws
        // SecurityException; here the caller gets an empty list instead.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
            return calls;
        }
        // A null projection returns every column, so CallDetailsModel can read whichever columns
        // it needs from the row.
        Cursor cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, selection, selectionArgs, CallLog.Calls.DATE + " DESC");
        try {
            if (ExtensionsKt.hasData(cursor)) {
                while (cursor.moveToNext()) {
                    calls.add(new CallDetailsModel(cursor));
                }
            }
        } finally {
            ExtensionsKt.closeCursor(cursor);
        }
        return calls;
    }
}

/*
 * Covers the call log screen and its call detail, with the phone's call log replaced by
 * CallLogProvider. Each test installs that provider, grants permissions, adds calls and stores the
 * SIM filter the app reads, then signs in and opens the log from the drawer. The first test walks
 * through the search filter and a colleague's detail, whose status comes live from Firebase. It
 * goes on to the busy-call warning, email, add-contact and the per-contact calls list, then a call
 * from a hidden number. The others check a number saved in the phone's contacts and a company
 * directory that arrives after the rows were drawn.
 */
package es.syberex.allocy.core.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.navigation.Navigation;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import es.syberex.allocy.AppTestCase;
import es.syberex.allocy.R;
import es.syberex.allocy.core.GroupsTest;
import es.syberex.allocy.core.Utils.HelperTools;
import es.syberex.allocy.core.newLaunchActivity;

/** The call log with its search filter, and the call detail of a colleague. */
public class CallLogTest extends AppTestCase {

    @Test
    public void callLogFiltersAndOpensColleagueDetail() {
        CallLogProvider.install();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG, Manifest.permission.CALL_PHONE);
        long now = System.currentTimeMillis();
        // The call on account "2" is left out by the SIM reference "1" set below, so the log shows
        // three rows.
        CallLogProvider.add(app, "600000002", CallLog.Calls.INCOMING_TYPE, now - 60000, 30, "1");
        CallLogProvider.add(app, "911222333", CallLog.Calls.OUTGOING_TYPE, now - 30000, 10, "1");
        CallLogProvider.add(app, "", CallLog.Calls.MISSED_TYPE, now - 90000, 0, "1");
        CallLogProvider.add(app, "699888777", CallLog.Calls.OUTGOING_TYPE, now - 20000, 5, "2"); // the other SIM's
        HelperTools.setCallLogFilterType(app, "id"); // as the phone validation stores them
        HelperTools.setCallLogSIMReference(app, "1");
        newLaunchActivity activity = startSignedIn();

        ListView list = openCallLog(activity);
        // The first adapter is kept so a later check can show it is not replaced when the detail
        // opens.
        ListAdapter logAdapter = list.getAdapter();
        // Worked order, newest first among account "1": the call 30 s ago at row 0, 60 s ago at
        // row 1 and the empty number 90 s ago at row 2.
        assertEquals("the calls of the validated SIM", 3, logAdapter.getCount());
        assertEquals("911222333", text(list, 0, R.id.call_location));
        // A number found in the company directory shows as number, a dash, then the name.
        assertEquals("600000002 - Bruno Díaz", text(list, 1, R.id.call_location));

        SearchView search = (SearchView) ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.action_search).getActionView();
        // "0000" matches only the row 1 number; run(200) lets the filter publish before the count
        // is read.
        search.setQuery("0000", false);
        run(200);
        assertEquals(1, list.getAdapter().getCount());
        search.setQuery("", false);
        run(200);
        assertEquals(3, list.getAdapter().getCount());

        // Row 1 opens the detail of the colleague matched by that number.
        row(list, 1).performClick();
        run(300);
        assertEquals(R.id.callLogDetailFragment,
                Navigation.findNavController(activity, R.id.nav_host_fragment).getCurrentDestination().getId());
        assertEquals("Bruno Díaz", ((TextView) activity.findViewById(R.id.user_name)).getText().toString());
        assertEquals("the call log keeps its own rows beside the detail's", 3, logAdapter.getCount());

        // the colleague's live state: in a call with David
        Map<String, Object> busy = new HashMap<>();
        busy.put("/stat", "0");
        busy.put("/iCall", "600000004");
        // updateChildren is called with no completion listener; run(300) lets the value event
        // reach the detail's list.
        FirebaseDatabase.getInstance().getReference("status/B00000001/1002").updateChildren(busy, null);
        run(300);
        ListView data = activity.findViewById(R.id.user_data_list);
        // Three data rows in order: work phone, extension and email; row 2 is used for the mail
        // below.
        assertEquals(3, data.getAdapter().getCount());
        assertEquals("600000002", text(data, 0, R.id.data));
        assertEquals("202", text(data, 1, R.id.data));
        assertEquals("0", text(data, 0, R.id.firebase_status));

        // Calling a colleague whose status shows a call first opens a warning naming the other
        // party, and only its save button starts the call.
        row(data, 0).performClick();
        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) warning.findViewById(R.id.textWarning)).getText().toString().contains("David Gómez"));
        warning.findViewById(R.id.btnSave).performClick();
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:600000002", call.getDataString());

        // the colleague's state gone from the database: no state colour left on the row
        FirebaseDatabase.getInstance().getReference("status/B00000001").updateChildren(Collections.singletonMap("/1002", null), null);
        run(300);
        // The background is identified by the drawable resource it was created from.
        assertEquals(R.drawable.gray_border,
                shadowOf(row(data, 0).findViewById(R.id.data_icon).getBackground()).getCreatedFromResId());

        row(data, 2).performClick();
        // The mail is sent through a chooser started by the activity, with the mailto intent
        // carried in EXTRA_INTENT.
        Intent email = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:bruno.diaz@empresa.example", email.getDataString());

        activity.findViewById(R.id.add_contact).performClick();
        Intent add = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, add.getAction());
        assertEquals("Bruno Díaz", add.getStringExtra(ContactsContract.Intents.Insert.NAME));

        ((RadioButton) activity.findViewById(R.id.user_calls)).setChecked(true);
        run(200);
        ListView calls = activity.findViewById(R.id.user_calllog_list);
        assertEquals(View.VISIBLE, calls.getVisibility());
        assertEquals(1, calls.getAdapter().getCount());
        assertEquals("600000002 - Bruno Díaz", text(calls, 0, R.id.call_location));

        // a hidden number: nothing to add, and its own call
        activity.getOnBackPressedDispatcher().onBackPressed();
        run(300);
        list = activity.findViewById(R.id.call_log_list);
        // Row 2 is the call with the empty number.
        row(list, 2).performClick();
        run(300);
        // The detail shows the fixed unknown-number label and hides add-contact, since there is no
        // number to save.
        assertEquals("Número Desconocido", ((TextView) activity.findViewById(R.id.user_name)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.add_contact).getVisibility());
        calls = activity.findViewById(R.id.user_calllog_list);
        assertEquals(1, calls.getAdapter().getCount());
        assertEquals(app.getString(R.string.unknow_number), text(calls, 0, R.id.call_location));
    }

    /** A number saved in the phone's contacts shows that contact, to be edited there. */
    @Test
    public void savedContactIsEditedInThePhoneContacts() {
        CallLogProvider.install();
        // The contacts provider from GroupsTest answers the number lookup with one saved contact.
        Robolectric.setupContentProvider(GroupsTest.OneContactProvider.class, "com.android.contacts");
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS);
        CallLogProvider.add(app, "611222333", CallLog.Calls.INCOMING_TYPE, System.currentTimeMillis(), 30, "1");
        HelperTools.setCallLogFilterType(app, "id");
        HelperTools.setCallLogSIMReference(app, "1");
        newLaunchActivity activity = startSignedIn();
        row(openCallLog(activity), 0).performClick();
        run(300);
        assertEquals("Elena Campos", ((TextView) activity.findViewById(R.id.user_name)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.add_contact).getVisibility());
        activity.findViewById(R.id.edit_contact).performClick();
        Intent edit = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        // Edit targets that contact's own URI, with the id served by that provider.
        assertEquals("content://com.android.contacts/contacts/7", edit.getDataString());
    }

    /** The company directory downloaded after the calls were shown reaches the call log's rows and the detail's. */
    @Test
    public void directoryArrivingAfterTheCallsReachesTheirRows() {
        CallLogProvider.install();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG);
        CallLogProvider.add(app, "600000002", CallLog.Calls.INCOMING_TYPE, System.currentTimeMillis(), 30, "1");
        HelperTools.setLocalServerContacts(app, 1765800000L); // dated as the server's directory: no download at start
        newLaunchActivity activity = startSignedIn();
        // Forcing a reload before each screen makes that screen start the download, so the name
        // can only arrive after the rows were first drawn.
        HelperTools.forceReloadContacts(app, true); // opening the call log downloads it
        ListView list = openCallLog(activity);
        assertEquals("600000002 - Bruno Díaz", text(list, 0, R.id.call_location));
        HelperTools.forceReloadContacts(app, true); // and so does opening the call detail
        row(list, 0).performClick();
        run(300);
        // The detail's own calls list must also show the name that arrived with the download.
        assertEquals("600000002 - Bruno Díaz", text(activity.findViewById(R.id.user_calllog_list), 0, R.id.call_location));
    }

    private static ListView openCallLog(newLaunchActivity activity) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_call_log, 0);
        run(300);
        return activity.findViewById(R.id.call_log_list);
    }

    /** A row as the list's adapter draws it. */
    private static View row(ListView list, int position) {
        // A null convertView inflates a new row each time, so the row reflects the adapter's
        // current data.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(ListView list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }
}

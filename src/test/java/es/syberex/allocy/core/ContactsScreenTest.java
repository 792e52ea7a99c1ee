/*
 * Drives the signed-in contacts screen and checks how it reacts to the downloaded directory and to
 * live status entries in the database. Each test begins with startSignedIn and changes state
 * through the shared Screens helpers. It then reads back the rows, border drawables and dialogs,
 * plus the activities and services the app asked Android to start. Robolectric queues started
 * activities and services instead of running them, so tests drain those queues before the step
 * under test. That way the next item read is the one that step caused.
 */
package es.syberex.allocy.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static es.syberex.allocy.core.Screens.destination;
import static es.syberex.allocy.core.Screens.dialog;
import static es.syberex.allocy.core.Screens.drawer;
import static es.syberex.allocy.core.Screens.names;
import static es.syberex.allocy.core.Screens.rows;
import static es.syberex.allocy.core.Screens.status;
import static es.syberex.allocy.core.Screens.value;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import es.syberex.allocy.AppTestCase;
import es.syberex.allocy.R;
import es.syberex.allocy.core.Firebase.FirebaseUpdateService;
import es.syberex.allocy.core.Utils.HelperTools;

/** The contacts screen after sign-in. */
public class ContactsScreenTest extends AppTestCase {

    /**
     * One day is 86,400,000 ms. The long literal keeps the later sums with currentTimeMillis in
     * long arithmetic.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    @Test
    public void companyDirectoryFollowsLiveStateSearchModeAndTabs() {
        newLaunchActivity activity = startSignedIn();
        RecyclerView list = activity.findViewById(R.id.rv);
        // The four rows come in this order from the seeded data, and the directory copy saved on
        // disk holds the same four entries.
        assertEquals(Arrays.asList("Ana Torres", "Bruno Díaz", "Carla Ruiz", "David Gómez"), names(list));
        assertEquals(4, HelperTools.readJsonFileAndReturnArray(app, "serverTeamContacts.json").length());

        // Row 1 is user 1002, and its state border follows that user's stat: gray with no status
        // yet, red for "0" and green for "1".
        assertEquals(R.drawable.gray_border, border(list, 1));
        status("1002", fields("stat", "0"));
        assertEquals(R.drawable.red_border, border(list, 1));
        status("1002", fields("stat", "1"));
        assertEquals(R.drawable.green_border, border(list, 1));

        SearchView search = (SearchView) ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.action_search).getActionView();
        // A phone number narrows the list to one row. Passing false filters without submitting,
        // and runUntil waits because the filtering may be posted back later.
        search.setQuery("600000003", false);
        assertTrue(runUntil(() -> names(list).equals(Arrays.asList("Carla Ruiz"))));
        search.setQuery("", false);
        assertTrue(runUntil(() -> names(list).size() == 4));

        // The default view mode's rows have no call button. Choosing the view mode in the drawer
        // stores the list flag and rebuilds the rows with one.
        assertNull(rows(list).get(0).findViewById(R.id.call_contact));
        drawer(activity, R.id.nav_view_mode);
        assertTrue(HelperTools.isViewModeList(app));
        assertNotNull("list rows have a call button", rows(list).get(0).findViewById(R.id.call_contact));

        TabLayout tabs = activity.findViewById(R.id.tabContacts);
        tabs.getTabAt(1).select();
        // Tab 1 holds the phone's own contacts. No contacts provider is registered in this test,
        // so it stays empty.
        assertTrue("the empty agenda says so", runUntil(() -> activity.findViewById(R.id.noContactsText).isShown()));
        // The last tab opens group management instead of showing a list.
        tabs.getTabAt(tabs.getTabCount() - 1).select();
        run(100);
        assertEquals(R.id.manageGroupsFragment, destination(activity));
    }

    @Test
    public void photoOpensTheColleaguesDetail() {
        newLaunchActivity activity = startSignedIn();
        // Row 2 is user 1003. A tap on its photo, unlike a tap on the row, opens the detail screen
        // and stores that row's phone number for it.
        rows(activity.findViewById(R.id.rv)).get(2).findViewById(R.id.person_photo).performClick();
        run(100);
        assertEquals(R.id.callLogDetailFragment, destination(activity));
        assertEquals("600000003", HelperTools.getCallLogDetailPhonePreferences(app));
    }

    /** Busy ("0") and ringing ("4") name the other party to admins only; meeting ("2") never does; free calls at once. */
    @Test
    public void busyWarningNamesTheOtherPartyOnlyToAdmins() {
        // Granted before start, so a confirmed call is started directly as an ACTION_CALL intent.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        newLaunchActivity activity = startSignedIn();
        RecyclerView list = activity.findViewById(R.id.rv);
        Map<String, Object> busy = fields("stat", "0");
        // iCall holds the number the user is talking to. The warning resolves it to that
        // colleague's name from the directory, in this case the fourth row's user.
        busy.put("iCall", "600000004");
        status("1002", busy);
        // Clears the activities queued during start, so the getNextStartedActivity below returns
        // the call.
        drainStartedActivities();

        Dialog warning = tapRow(list, 1);
        assertEquals("Bruno Díaz está en llamada con David Gómez\n¿Desea continuar?", text(warning, R.id.textWarning));
        assertEquals("Continuar", text(warning, R.id.btnSave));
        warning.findViewById(R.id.btnSave).performClick();
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:600000002", call.getData().toString());

        // The role is read at tap time, so the change applies to the next tap without a restart.
        HelperTools.setUserRol(app, "user");
        warning = tapRow(list, 1);
        assertEquals("Bruno Díaz está ocupado en estos momentos.\n¿Desea continuar?", text(warning, R.id.textWarning));
        warning.findViewById(R.id.btnCancel).performClick();
        assertNull("cancel calls nobody", shadowOf(app).getNextStartedActivity());

        HelperTools.setUserRol(app, "admin");
        // Even for an admin, stat "2" gives the generic busy text without a name.
        status("1002", fields("stat", "2"));
        assertEquals("Bruno Díaz está ocupado en estos momentos.\n¿Desea continuar?", text(tapRow(list, 1), R.id.textWarning));
        dialog().dismiss();

        status("1002", fields("stat", "1"));
        // No dialog is expected here, so the row is clicked directly, and dialog() returns null
        // when none is showing.
        rows(list).get(1).performClick();
        assertNull("no warning for a free colleague", dialog());
        assertEquals("tel:600000002", shadowOf(app).getNextStartedActivity().getData().toString());
    }

    /** A state unchanged for a day shows as disconnected and a tap resets it; one ahead of the clock forces a new sign-in. */
    @Test
    public void staleStateIsResetAndAStateAheadOfTheClockSyncs() {
        newLaunchActivity activity = startSignedIn();
        RecyclerView list = activity.findViewById(R.id.rv);
        // Each getNextStartedService call removes one queued service, so the empty loop drains the
        // queue.
        while (shadowOf(app).getNextStartedService() != null) {
            // the app's own state updates at start
        }
        Map<String, Object> stale = fields("stat", "1");
        // Two days old is past the one-day limit, so even stat "1" shows the gray border.
        stale.put("f", System.currentTimeMillis() - 2 * DAY);
        status("1003", stale);
        assertEquals(R.drawable.gray_border, border(list, 2));

        rows(list).get(2).performClick();
        assertNull("no call is offered", dialog());
        // Instead of a call, the tap starts the status-update service for this user with userStat
        // "3".
        Intent update = shadowOf(app).getNextStartedService();
        assertEquals("1003", update.getStringExtra("userId"));
        assertEquals("3", update.getStringExtra("userStat"));
        // The service is run by hand, and its database write is asynchronous, hence the wait for
        // the stored stat. The new f timestamp must also fall within the last day.
        Robolectric.buildService(FirebaseUpdateService.class, update).create().startCommand(0, 1);
        assertTrue(runUntil(() -> "3".equals(value("status/B00000001/1003/stat"))));
        assertTrue((Long) value("status/B00000001/1003/f") > System.currentTimeMillis() - DAY);

        assertFalse(HelperTools.isTokenExpired(app));
        // An f one day ahead of the local clock makes the tap mark the token expired and restart
        // the launcher with FLAG_ACTIVITY_CLEAR_TASK instead of calling.
        status("1004", fields("f", System.currentTimeMillis() + DAY));
        drainStartedActivities();
        rows(list).get(3).performClick();
        assertTrue("the server time is asked for again", HelperTools.isTokenExpired(app));
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(newLaunchActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    /** The directory is downloaded again only when forced or dated anew; a 403 drops the credentials; offline, the saved copy shows. */
    @Test
    public void directoryCopyIsRefreshedOnDemandAndServesOffline() {
        newLaunchActivity activity = startSignedIn();
        // Stores a phone number that is not among the seeded users. This only matters once a
        // download is forced below.
        HelperTools.setPhoneSMSSend(app, "699999999", System.currentTimeMillis());
        drawer(activity, R.id.nav_contacts);
        run(300);
        assertTrue("nothing to download yet", HelperTools.checkCredential(app));

        // The forced reload makes the next visit download again. The server refuses it, which
        // clears the credential and shows the licence-expired toast.
        HelperTools.forceReloadContacts(app, true);
        drawer(activity, R.id.nav_contacts);
        assertTrue(runUntil(() -> !HelperTools.checkCredential(app)));
        assertTrue(ShadowToast.showedToast(app.getString(R.string.license_expired)));

        validatedPhone();
        // With the server stopped, sign-in ends with RESULT_CANCELED, yet the four entries saved
        // to disk earlier still show.
        server.stop();
        newLaunchActivity offline = startApp();
        assertEquals(Activity.RESULT_CANCELED, signIn(offline));
        run(300);
        assertEquals(4, names(offline.findViewById(R.id.rv)).size());
    }

    /**
     * Returns a mutable map, so a test can add more keys before passing it to status.
     */
    private static Map<String, Object> fields(String key, Object value) {
        Map<String, Object> fields = new HashMap<>();
        fields.put(key, value);
        return fields;
    }

    private static int border(RecyclerView list, int row) {
        // getCreatedFromResId gives the resource the state view's background was loaded from, so
        // the border colour is compared by drawable id.
        return shadowOf(rows(list).get(row).findViewById(R.id.state).getBackground()).getCreatedFromResId();
    }

    private static Dialog tapRow(RecyclerView list, int row) {
        rows(list).get(row).performClick();
        Dialog dialog = dialog();
        assertNotNull("busy warning shown", dialog);
        return dialog;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Each call removes one queued activity, so the empty loop drains the queue.
     */
    private void drainStartedActivities() {
        while (shadowOf(app).getNextStartedActivity() != null) {
            // activities started before the step under test
        }
    }
}

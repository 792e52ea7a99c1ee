/*
 * Exercises the user's contact groups: creating, renaming, searching, filling and deleting them.
 * The phone's address book is served by content providers registered under the contacts authority.
 * Tests move through the drawer and toolbar actions and fill the app's one-field edit dialog
 * through save. Android's runtime permission request is answered by dispatching its result by
 * hand, because Robolectric shows no dialog. Results are read from list views, the group name
 * view, toasts, preferences and the groups JSON file the app writes to its files directory, with
 * run after each navigation so fragment transactions finish first.
 */
package es.syberex.allocy.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static es.syberex.allocy.core.Screens.destination;
import static es.syberex.allocy.core.Screens.dialog;
import static es.syberex.allocy.core.Screens.drawer;
import static es.syberex.allocy.core.Screens.tapAction;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.content.pm.PackageManager;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import es.syberex.allocy.AppTestCase;
import es.syberex.allocy.R;
import es.syberex.allocy.core.Models.ContactModel;
import es.syberex.allocy.core.Utils.HelperTools;

/** The user's own contact groups. */
public class GroupsTest extends AppTestCase {

    /** Test data: the phone's contacts hold one person, Elena Campos 611222333 (contact 7), whatever is asked. */
    public static class OneContactProvider extends ContentProvider {
        /**
         * Lists every column the app may ask for, in the same order as ROW. query finds each
         * requested column's value by its position here.
         */
        private static final List<String> COLUMNS = Arrays.asList("_id", "contact_id", "lookup", "display_name",
                "data1", "data2", "has_phone_number");
        /**
         * has_phone_number is 1, so the contact counts as one with a number.
         */
        private static final Object[] ROW = {7, 7, "lookup7", "Elena Campos", "611222333", 2, 1};

        /**
         * Package-private so that a subclass can supply more rows while reusing query.
         */
        Object[][] rows() {
            return new Object[][]{ROW};
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // A null projection means all columns, following the ContentProvider convention.
            String[] columns = projection != null ? projection : COLUMNS.toArray(new String[0]);
            MatrixCursor cursor = new MatrixCursor(columns);
            for (Object[] data : rows()) {
                Object[] row = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    // Unknown columns get null instead of failing. For example, a projection of
                    // display_name and photo_uri yields the name and null.
                    int column = COLUMNS.indexOf(columns[i]);
                    row[i] = column < 0 ? null : data[column];
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        /**
         * No data is written: inserts return null, and deletes and updates report zero rows
         * changed.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Test data: Elena Campos and Luis Prieto 622333444 (contact 8), both whatever is asked. */
    public static class TwoContactsProvider extends OneContactProvider {
        @Override
        Object[][] rows() {
            // Contact 7 stays at index 0 and contact 8 is added at index 1, which are the
            // positions pick taps.
            return new Object[][]{OneContactProvider.ROW, {8, 8, "lookup8", "Luis Prieto", "622333444", 2, 1}};
        }
    }

    @Test
    public void groupGetsPhoneContactsIsSearchedRenamedAndEmptied() throws IOException {
        // Registered before start, so the app's first contacts query already finds it.
        Robolectric.setupContentProvider(TwoContactsProvider.class, "com.android.contacts");
        newLaunchActivity activity = startSignedIn();
        // Answering the start's request with no results dismisses it. The contacts request made
        // later is then the last request that pick checks.
        answerPermissions(activity); // the start's request, dismissed
        drawer(activity, R.id.nav_groups);
        addGroup(activity, "Ventas");
        ListView groups = activity.findViewById(R.id.groups_list);
        assertEquals(Arrays.asList("Ventas"), items(groups));

        // Position 0 is the only group, and the click opens its members screen.
        shadowOf(groups).performItemClick(0);
        run(300);
        assertEquals(R.id.manageGroupsContactsFragment, destination(activity));
        assertEquals("Ventas", text(activity, R.id.group_name));
        // A new group has no members yet, so the empty text is shown.
        assertTrue(activity.findViewById(R.id.noContactsText).isShown());

        pick(activity, false); // asks for the contacts permission; then a tap on Elena's row
        ListView first = activity.findViewById(R.id.contacts_list);
        assertTrue(runUntil(() -> first.getCount() == 1));
        assertEquals("Elena Campos", ((ContactModel) first.getItemAtPosition(0)).getContactName());
        // On the second pick the permission is already granted, so pick expects no request.
        pick(activity, true); // the picker opened again in the same session: a tap on Luis's box
        ListView members = activity.findViewById(R.id.contacts_list);
        assertTrue(runUntil(() -> members.getCount() == 2));

        EditText search = activity.findViewById(R.id.input_search);
        // The search filters the members by text: "zz" matches neither member, and "611" matches
        // only the first one's number.
        search.setText("zz");
        assertTrue(runUntil(() -> members.getCount() == 0));
        search.setText("611");
        assertTrue(runUntil(() -> members.getCount() == 1));

        activity.findViewById(R.id.group_name).performClick();
        // Renaming updates both the title and the stored last-group preference.
        save(dialog(), "Clientes");
        run(300);
        assertEquals("Clientes", text(activity, R.id.group_name));
        assertEquals("Clientes", HelperTools.getLastGroupPreferences(app));

        // The "611" filter is still on, so position 0 is the first member. Confirming the dialog
        // deletes it and leaves the filtered list empty.
        members.getAdapter().getView(0, null, members).findViewById(R.id.icon_del).performClick();
        dialog().findViewById(R.id.btnSave).performClick();
        assertTrue(runUntil(() -> members.getCount() == 0));
        assertTrue(ShadowToast.showedToast(app.getString(R.string.group_del) + " Clientes"));
        // The saved file keeps the member the filter hid and drops the deleted one, so filtering
        // removed nothing from storage.
        String saved = new String(Files.readAllBytes(
                new File(app.getFilesDir(), "groupsContactsJson.json").toPath()), StandardCharsets.UTF_8);
        assertTrue(saved, saved.contains("622333444") && !saved.contains("611222333"));
    }

    /** Names are unique and not empty; a deleted group leaves the contacts tabs. */
    @Test
    public void groupNamesAreUniqueAndNotEmpty() {
        newLaunchActivity activity = startSignedIn();
        drawer(activity, R.id.nav_groups);
        tapAction(activity, R.id.add_group);
        // The save button stays disabled until text is typed.
        assertFalse("nothing typed, nothing to save", dialog().findViewById(R.id.btnSave).isEnabled());
        dialog().dismiss();
        addGroup(activity, "Ventas");
        addGroup(activity, "Soporte");
        // The duplicate name is refused with group_dup and the list keeps two entries, which come
        // back sorted.
        addGroup(activity, "Ventas");
        assertTrue(ShadowToast.showedToast(app.getString(R.string.group_dup)));
        ListView groups = activity.findViewById(R.id.groups_list);
        assertEquals(Arrays.asList("Soporte", "Ventas"), items(groups));

        // In sorted order, position 0 is "Soporte".
        shadowOf(groups).performItemClick(0);
        run(300);
        activity.findViewById(R.id.group_name).performClick();
        // Reset so that the check below sees the rename's toast and not the one left by the
        // earlier duplicate add.
        ShadowToast.reset();
        save(dialog(), "Ventas");
        assertTrue(ShadowToast.showedToast(app.getString(R.string.group_dup)));
        activity.findViewById(R.id.group_name).performClick();
        // An empty name leaves a dialog showing group_empty. After that dialog is dismissed, the
        // title still reads "Soporte".
        save(dialog(), "");
        assertNotNull("the empty name is refused", dialog());
        assertEquals(app.getString(R.string.group_empty),
                ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        dialog().dismiss();
        run(300);
        assertEquals("Soporte", text(activity, R.id.group_name));

        drawer(activity, R.id.nav_groups);
        ListView list = activity.findViewById(R.id.groups_list);
        // Deletes the group at position 0, "Soporte", through its confirm dialog.
        list.getAdapter().getView(0, null, list).findViewById(R.id.icon_del).performClick();
        dialog().findViewById(R.id.btnSave).performClick();
        run(300);
        assertEquals(Arrays.asList("Ventas"), items(list));

        drawer(activity, R.id.nav_contacts);
        run(300);
        TabLayout tabs = activity.findViewById(R.id.tabContacts);
        List<CharSequence> labels = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            labels.add(tabs.getTabAt(i).getText());
        }
        // The tabs are the two fixed ones, one per remaining group, and a last tab without text
        // for group management.
        assertEquals(Arrays.asList("EMPRESA", "AGENDA", "Ventas", null), labels);
    }

    /** Opens the phone-contact picker from the group's screen, picks its contact 0 or 1 and saves. */
    private void pick(newLaunchActivity activity, boolean second) {
        tapAction(activity, R.id.add_contacts_to_group);
        if (!second) { // the first time, Android asks for the contacts permission, and it is given
            assertEquals(Arrays.asList(Manifest.permission.READ_CONTACTS),
                    Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
            shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
            answerPermissions(activity, PackageManager.PERMISSION_GRANTED);
        }
        run(300);
        assertEquals(R.id.selectContactsFragment, destination(activity));
        ListView phoneContacts = activity.findViewById(R.id.contacts_list);
        // The first pick taps the whole row at position 0, while the second taps the selection box
        // of the row at position 1.
        View row = phoneContacts.getAdapter().getView(second ? 1 : 0, null, phoneContacts);
        (second ? row.findViewById(R.id.sel_contact) : row).performClick();
        // Saving returns to the group's members screen, which the assertion below checks.
        tapAction(activity, R.id.save_button);
        run(300);
        assertEquals(R.id.manageGroupsContactsFragment, destination(activity));
    }

    /** Plays Android's permission dialog on the app's last request: these answers, or none when dismissed. */
    private static void answerPermissions(newLaunchActivity activity, int... answers) {
        ShadowActivity.PermissionsRequest ask = shadowOf(activity).getLastRequestedPermission();
        // The result is delivered the way the framework delivers it, through the
        // requestPermissions who together with the names and results extras. With no answers the
        // names array is empty, which the activity treats as a cancelled request.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", ask.requestCode,
                Activity.RESULT_OK, new Intent()
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", answers.length > 0 ? ask.requestedPermissions : new String[0])
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", answers));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void addGroup(newLaunchActivity activity, String name) {
        tapAction(activity, R.id.add_group);
        save(dialog(), name);
        run(100);
    }

    /**
     * Sets the field and taps save, then idles so the dialog's handlers run before the caller
     * checks anything.
     */
    private static void save(Dialog dialog, String text) {
        ((EditText) dialog.findViewById(R.id.txtEditField)).setText(text);
        dialog.findViewById(R.id.btnSave).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Collects the adapter's items in order; for the groups list these are the group names.
     */
    private static List<Object> items(ListView list) {
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            items.add(list.getItemAtPosition(i));
        }
        return items;
    }

    private static String text(newLaunchActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}

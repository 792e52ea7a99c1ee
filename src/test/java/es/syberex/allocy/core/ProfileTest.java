/*
 * Walks the own-profile screen from start to end: it opens the screen from the drawer and edits
 * fields through their dialogs. It then runs the queued services by hand so the changes reach the
 * server and the database, answers the content picker with a photo, and logs out. Edits only go
 * out when the test itself runs the started UploadService and then FirebaseUpdateService through
 * runService, waiting on the HelperTools change flags or database values in between. edit() and
 * runService() are the shared steps, and ownRecord() and serverName() read back the database node
 * and the server's contact directory.
 */
package es.syberex.allocy.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import androidx.navigation.Navigation;

import com.android.volley.VolleyError;
import com.google.android.material.navigation.NavigationView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import es.syberex.allocy.AppTestCase;
import es.syberex.allocy.R;
import es.syberex.allocy.core.Firebase.FirebaseUpdateService;
import es.syberex.allocy.core.Utils.HelperTools;
import es.syberex.allocy.core.Utils.UploadService;
import es.syberex.allocy.core.Utils.WebServiceManagerSingleton;

/** The own profile from the drawer: name, extension and email checks, photo from the picker, logout. */
public class ProfileTest extends AppTestCase {

    @Test
    public void profileChangesGoOutAndLogoutReturnsToValidation() throws Exception {
        newLaunchActivity activity = startSignedIn();
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_profile, 0);
        // run(100) lets navigation settle before the destination is checked.
        run(100);
        assertEquals(R.id.userProfileFragment,
                Navigation.findNavController(activity, R.id.nav_host_fragment).getCurrentDestination().getId());
        EditText name = activity.findViewById(R.id.user_name_edit);
        assertEquals("Ana Torres", name.getText().toString());

        // This address is refused: the dialog stays shown and the field keeps its earlier value,
        // as checked below.
        edit(activity, R.id.email_edit, "ana@empresa");
        assertTrue("a refused email stays open to be put right", ShadowDialog.getLatestDialog().isShowing());
        // The extension 0123 is refused the same way, and the field keeps 201.
        edit(activity, R.id.ext_edit, "0123");
        assertTrue("so does a refused extension", ShadowDialog.getLatestDialog().isShowing());
        assertEquals("bad email and extension are refused", "ana.torres@empresa.example",
                ((EditText) activity.findViewById(R.id.email_edit)).getText().toString());
        assertEquals("201", ((EditText) activity.findViewById(R.id.ext_edit)).getText().toString());
        edit(activity, R.id.user_name_edit, "Ana T. Torres");
        assertEquals("Ana T. Torres", name.getText().toString());

        // The upload must run first, because the change-user-data flag clears only after it; only
        // then is the database update run.
        runService(UploadService.class);
        assertTrue(runUntil(() -> !HelperTools.getChangeUserData(app)));
        runService(FirebaseUpdateService.class);
        assertTrue(runUntil(() -> "Ana T. Torres".equals(ownRecord("name"))));
        // serverName asks the server's contact directory and reads its first entry, so the rename
        // is checked on the server side as well.
        assertEquals("Ana T. Torres", serverName());

        // The select button starts the picker for a result, and the test answers with the URI of a
        // small file it writes into the cache dir.
        activity.findViewById(R.id.button_sel).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File photo = new File(app.getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3});
        }
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        runService(UploadService.class);
        assertTrue(runUntil(() -> !HelperTools.getChangeUserPhoto(app)));
        String url = HelperTools.getUserPhoto(app);
        // The stored photo URL must end with the storage path built from the CIF and the user id.
        assertTrue(url, url.endsWith("/storage/B00000001/1001.jpg"));
        runService(FirebaseUpdateService.class);
        assertTrue(runUntil(() -> url.equals(ownRecord("url"))));

        // Logout asks for confirmation; the positive button clears the credentials, starts the
        // launch activity again and finishes this one.
        activity.findViewById(R.id.logoutButton).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(50);
        assertFalse(HelperTools.checkCredential(app));
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(newLaunchActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // A fresh start without credentials lands on phone validation.
        assertEquals(R.id.validationCodeFragment2, Navigation.findNavController(startApp(), R.id.nav_host_fragment)
                .getCurrentDestination().getId());
    }

    /** Opens the field's dialog, types the text and saves. */
    private static void edit(Activity activity, int field, String text) {
        // Works on whichever dialog came last, so the field's click must open a dialog; run(50)
        // lets the save take effect before the caller reads the field.
        activity.findViewById(field).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.txtEditField)).setText(text);
        dialog.findViewById(R.id.btnSave).performClick();
        run(50);
    }

    /** Runs the next started service of that class (others started before it are passed over). */
    private void runService(Class<? extends Service> cls) {
        Intent intent;
        do {
            // Takes services off the queue until one of cls comes up, and the ones before it are
            // consumed. A matching start must be queued, because the loop only ends on a match.
            intent = shadowOf(app).getNextStartedService();
        } while (!intent.getComponent().getClassName().equals(cls.getName()));
        // create() followed by startCommand(0, 1) runs the service the way a system start would.
        Robolectric.buildService(cls, intent).create().startCommand(0, 1);
    }

    private static String ownRecord(String key) {
        // Reads one key under the user's own status node; the cast means the key must hold a
        // string or be absent.
        return (String) Screens.value("status/B00000001/1001/" + key);
    }

    /** Ana's name in the next company directory the server hands out. */
    private String serverName() {
        // A one-slot array lets the anonymous callback hand back its result; the error path stores
        // the error's text, so a failed request shows up as a name mismatch carrying that text.
        String[] name = new String[1];
        WebServiceManagerSingleton.requestUserContacts(app, new WebServiceManagerSingleton.ContactsCallback() {
            public void requestContactsSuccess(JSONObject result) {
                name[0] = result.optJSONArray("Cont").optJSONObject(0).optString("contactName");
            }

            public void requestContactsError(VolleyError error) {
                name[0] = error.toString();
            }
        });
        // Polls until either callback has filled the slot.
        runUntil(() -> name[0] != null);
        return name[0];
    }
}

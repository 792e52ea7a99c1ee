/*
 * Drives the vCard export screen end to end: it opens the screen from the drawer and checks that
 * saving with nothing picked only shows a toast and writes no file. It then picks two rows and
 * saves again. That save must start a view intent for a content URI under the provider's "files"
 * path, with read permission granted. The file in the app's files folder must hold one vCard 3.0
 * block per picked row, in list order, each line ending in CRLF.
 */
package es.syberex.allocy.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static es.syberex.allocy.core.Screens.destination;
import static es.syberex.allocy.core.Screens.drawer;
import static es.syberex.allocy.core.Screens.tapAction;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import es.syberex.allocy.AppTestCase;
import es.syberex.allocy.R;

/** Picked colleagues exported as a vCard file that another app opens through the FileProvider. */
public class VCardTest extends AppTestCase {

    @Test
    public void pickedColleaguesAreSavedAsVCardAndOpened() throws IOException {
        newLaunchActivity activity = startSignedIn();
        drawer(activity, R.id.nav_vcard);
        run(300);
        assertEquals(R.id.selectContactsVCardFragment, destination(activity));
        ListView list = activity.findViewById(R.id.contacts_list);
        // Four colleagues are listed, and the picks below use positions 1 and 3 of them, which
        // become the two blocks expected in the file.
        assertEquals(4, list.getCount());

        tapAction(activity, R.id.save_button_vcard);
        run(100);
        assertTrue(ShadowToast.showedToast(app.getString(R.string.select_to_save)));
        // The file is checked by name, so a file written for an empty selection would fail here.
        assertFalse(new File(app.getFilesDir(), "VCARD.vcf").exists());

        // Each row is drawn fresh through the adapter's getView, so the click reaches the checkbox
        // the adapter wires for that position without the list needing a layout pass.
        list.getAdapter().getView(1, null, list).findViewById(R.id.sel_contact).performClick();
        list.getAdapter().getView(3, null, list).findViewById(R.id.sel_contact).performClick();
        // Empties the started-activity queue, so the first entry read after the save is the
        // export's own intent and not one queued earlier.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // activities started before the export
        }
        tapAction(activity, R.id.save_button_vcard);

        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/x-vcard", view.getType());
        assertEquals("content://es.syberex.allocy.provider/files/VCARD.vcf", view.getData().toString());
        // Tested as a bit mask, because the intent may carry other flags besides the read grant.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // the provider's "files" path is the app's files folder
        assertEquals("BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Bruno Díaz\r\nTEL;TYPE=WORK,VOICE:600000002\r\n"
                + "TEL;TYPE=MOBILE,VOICE:202\r\nEMAIL;TYPE=WORK:bruno.diaz@empresa.example\r\nEND:VCARD\r\n"
                + "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:David Gómez\r\nTEL;TYPE=WORK,VOICE:600000004\r\n"
                + "TEL;TYPE=MOBILE,VOICE:204\r\nEMAIL;TYPE=WORK:david.gomez@empresa.example\r\nEND:VCARD\r\n",
                new String(Files.readAllBytes(new File(app.getFilesDir(), "VCARD.vcf").toPath()), StandardCharsets.UTF_8));
    }
}

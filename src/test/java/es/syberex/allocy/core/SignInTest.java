/*
 * Checks sign-in at start against the test server in three cases. A validated phone stores the
 * user id, name and CIF and opens the contacts screen. A phone the server refuses loses its
 * credentials and goes back to validation with the expired-licence toast. An unreachable server
 * leaves both the credentials and the contacts screen in place. In both failing cases, signIn from
 * the base class must report a cancelled result.
 */
package es.syberex.allocy.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.navigation.Navigation;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import es.syberex.allocy.AppTestCase;
import es.syberex.allocy.R;
import es.syberex.allocy.core.Utils.HelperTools;

/** Sign-in at start against the server stand-in and the Firebase stand-ins. */
public class SignInTest extends AppTestCase {

    @Test
    public void validatedPhoneSignsInAndShowsContacts() {
        newLaunchActivity activity = startSignedIn();
        assertEquals("1001", HelperTools.getUserId(app));
        assertEquals("Ana Torres", HelperTools.getUserName(app));
        assertEquals("B00000001", HelperTools.getCifDataPreferences(app));
        assertEquals(R.id.newUserContactsFragment,
                Navigation.findNavController(activity, R.id.nav_host_fragment).getCurrentDestination().getId());
    }

    private int destination(newLaunchActivity activity) {
        return Navigation.findNavController(activity, R.id.nav_host_fragment).getCurrentDestination().getId();
    }

    /** HTTP 403 (a phone the server does not know, or no longer): the credentials go, back to validation. */
    @Test
    public void unknownPhoneLosesCredentialsAndGoesBackToValidation() {
        validatedPhone();
        // Switches the stored phone to one the server answers with 403; the current time marks the
        // SMS as just sent.
        HelperTools.setPhoneSMSSend(app, "699999999", System.currentTimeMillis());
        newLaunchActivity activity = startApp();
        assertEquals(Activity.RESULT_CANCELED, signIn(activity));
        assertFalse(HelperTools.checkCredential(app));
        assertTrue(ShadowToast.showedToast(app.getString(R.string.license_expired)));
        assertEquals(R.id.validationCodeFragment2, destination(activity));
    }

    /** A server that can't be reached keeps the credentials; the app goes on with its saved copy. */
    @Test
    public void serverErrorKeepsCredentials() {
        validatedPhone();
        newLaunchActivity activity = startApp();
        // The server stops after the app starts but before sign-in, so the request fails on the
        // connection instead of being refused.
        server.stop();
        assertEquals(Activity.RESULT_CANCELED, signIn(activity));
        assertTrue(HelperTools.checkCredential(app));
        // After a connection error isNeedToReconectServer reads false, the same rule
        // HelperToolsRulesTest pins down.
        assertFalse("the connection error is recorded", HelperTools.isNeedToReconectServer(app));
        assertEquals(R.id.newUserContactsFragment, destination(activity));
    }
}

package es.syberex.allocy.core;

import static org.junit.Assert.assertEquals;

import androidx.navigation.Navigation;

import org.junit.Test;

import es.syberex.allocy.AppTestCase;
import es.syberex.allocy.R;
import es.syberex.allocy.core.Utils.HelperTools;

/** Job 3: sign-in at start against the server stand-in and the Firebase stand-ins. */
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
}

/*
 * Checks the push token exchange. At sign-in, the token stored as the instance id must reach the
 * server for the test phone and the checked flag must be set. Messages whose click_action is
 * "update" or "ref_tok" are fed straight into MyFirebaseMessagingService through receive(). An
 * "update" message starts the launch activity, which the test hands to onNewIntent to reach the
 * update screen. "ref_tok" sends the stored token again, and a phone the server refuses then loses
 * its credentials.
 */
package es.syberex.allocy.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;

import androidx.appcompat.widget.Toolbar;
import androidx.navigation.Navigation;

import org.junit.Test;
import org.robolectric.Robolectric;

import es.syberex.allocy.AppTestCase;
import es.syberex.allocy.R;
import es.syberex.allocy.core.Firebase.MyFirebaseMessagingService;
import es.syberex.allocy.core.Utils.HelperTools;

/** The push token reaches the server at sign-in; "update" and "ref_tok" messages. */
public class PushTest extends AppTestCase {

    private void receive(String clickAction) {
        // Only the click_action extra is set, and the service is created and started once with
        // that intent.
        Intent message = new Intent().putExtra("click_action", clickAction);
        Robolectric.buildService(MyFirebaseMessagingService.class, message).create().startCommand(0, 1);
    }

    @Test
    public void signInRegistersTheTokenAndUpdateOpensTheUpdate() {
        // Makes the shadow package manager list com.google.android.gms as installed before
        // sign-in, ahead of the token registration this test waits on.
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(gms);
        newLaunchActivity activity = startSignedIn();
        assertTrue(runUntil(() -> server.getToken(PHONE) != null));
        assertEquals(HelperTools.getInstanceID(app), server.getToken(PHONE));
        assertTrue(runUntil(() -> HelperTools.getInstanceIDCheked(app)));

        receive("update");
        Intent update = shadowOf(app).getNextStartedActivity();
        assertNotNull(update);
        assertEquals(newLaunchActivity.class.getName(), update.getComponent().getClassName());
        // The forwarded intent carries the action as "updat"; since the shadow only records the
        // start, the test hands it to onNewIntent itself.
        assertEquals("updat", update.getStringExtra("click_action"));
        activity.onNewIntent(update);
        run(100);
        assertEquals(R.id.updateFragment,
                Navigation.findNavController(activity, R.id.nav_host_fragment).getCurrentDestination().getId());
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The update screen shows the app name as its title and hides the search action.
        assertEquals("the update screen's own bar", app.getString(R.string.app_name), toolbar.getTitle().toString());
        assertFalse(toolbar.getMenu().findItem(R.id.action_search).isVisible());
    }

    @Test
    public void refTokResendsTheTokenAndA403DropsTheCredentials() {
        validatedPhone();
        HelperTools.setInstanceID(app, "token-1");
        receive("ref_tok");
        assertTrue(runUntil(() -> "token-1".equals(server.getToken(PHONE))));
        assertTrue(runUntil(() -> HelperTools.getInstanceIDCheked(app)));

        // After the stored phone switches to 699999999, the number refused in SignInTest as well,
        // the next resend ends with the credentials cleared.
        HelperTools.setPhoneSMSSend(app, "699999999", System.currentTimeMillis());
        HelperTools.setInstanceID(app, "token-2");
        receive("ref_tok");
        assertTrue(runUntil(() -> !HelperTools.checkCredential(app)));
    }
}

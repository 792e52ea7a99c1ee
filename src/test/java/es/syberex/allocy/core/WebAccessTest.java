/*
 * Opens drawer items and reads which address the browser was asked to open. menu opens the drawer
 * through its toolbar button, checks that the navigation view is visible and fires the item.
 * browserOpened empties the started-activity queue and keeps the data of the last view intent. The
 * first test expects the portal address carrying a 32-digit hexadecimal token, then the support
 * site. The second covers a licence refusal, which drops the credentials and shows the
 * expired-licence toast, and a stopped server, which shows the server error but keeps the
 * credentials.
 */
package es.syberex.allocy.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import es.syberex.allocy.AppTestCase;
import es.syberex.allocy.R;
import es.syberex.allocy.core.Utils.HelperTools;

/** The web portal (with the server's access token) and the support site, from the drawer menu. */
public class WebAccessTest extends AppTestCase {

    private newLaunchActivity activity;
    /**
     * A field rather than a local, so the lambda passed to runUntil can fill it and the regex
     * assertion can print it afterwards.
     */
    private String opened;

    private void menu(int item) {
        activity.findViewById(R.id.showMenuButton).performClick();
        NavigationView nav = activity.findViewById(R.id.nav_view);
        assertEquals(View.VISIBLE, nav.getVisibility());
        nav.getMenu().performIdentifierAction(item, 0);
    }

    /** The address the browser was asked to open since the last look, or null. */
    private String browserOpened() {
        // Reset first, so a queue holding no view intent yields null.
        opened = null;
        // The whole queue is consumed: non-view intents are dropped, and when there are several
        // view intents the last one wins.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_VIEW.equals(next.getAction())) {
                opened = next.getDataString();
            }
        }
        return opened;
    }

    @Test
    public void drawerOpensThePortalAndTheSupportSite() {
        activity = startSignedIn();
        menu(R.id.nav_web);
        assertTrue(runUntil(() -> browserOpened() != null));
        // The hex part must be exactly 32 lowercase digits, so an empty or missing token fails the
        // match.
        assertTrue(opened, opened.matches("https://portal\\.example/#/home/[0-9a-f]{32}"));
        menu(R.id.nav_support);
        assertEquals("https://support.example/", browserOpened());
    }

    @Test
    public void portalErrors() {
        activity = startSignedIn();
        // Switches the stored phone to one the server answers with a refusal, which the 403
        // assertion below relies on.
        HelperTools.setPhoneSMSSend(app, "699999999", System.currentTimeMillis());
        menu(R.id.nav_web);
        // Waits until the refusal has cleared the stored credentials, before checking the toast.
        assertTrue(runUntil(() -> !HelperTools.checkCredential(app)));
        assertTrue(ShadowToast.showedToast(app.getString(R.string.license_expired)));
        assertNull("a 403 opens nothing", browserOpened());

        // A validated phone is stored again before the server stops, so the second case starts
        // with credentials present.
        validatedPhone();
        server.stop();
        menu(R.id.nav_web);
        String error = app.getString(R.string.err_server);
        assertTrue(runUntil(() -> error.equals(ShadowToast.getTextOfLatestToast())));
        // Unlike the 403 case, an unreachable server leaves the credentials in place.
        assertTrue("a server error keeps the credentials", HelperTools.checkCredential(app));
        assertNull(browserOpened());
    }
}

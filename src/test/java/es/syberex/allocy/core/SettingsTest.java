/*
 * Opens settings from the drawer, checks the version summary, and then takes the move-to-front
 * switch through the overlay-permission screen twice. The first time, the permission is still
 * missing on return, so a warning dialog is cancelled and both the switch and its preference stay
 * off. The second time, ShadowSettings reports overlays allowed. The preference then turns on, and
 * the hold switch, unselectable until then, can be turned on.
 */
package es.syberex.allocy.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;

import androidx.navigation.Navigation;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import es.syberex.allocy.AppTestCase;
import es.syberex.allocy.R;
import es.syberex.allocy.core.Utils.HelperTools;

/** Settings from the drawer: move-to-front asks for the overlay permission, the call buttons, the version. */
public class SettingsTest extends AppTestCase {

    @Test
    public void moveToFrontNeedsOverlayAndDrivesCallButtons() {
        newLaunchActivity activity = startSignedIn();
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
        run(100);
        assertEquals(R.id.prefFragment,
                Navigation.findNavController(activity, R.id.nav_host_fragment).getCurrentDestination().getId());
        // The preference screen is the primary navigation fragment inside the nav host, reached
        // through its child fragment manager.
        PreferenceFragmentCompat screen = (PreferenceFragmentCompat) activity.getSupportFragmentManager()
                .findFragmentById(R.id.nav_host_fragment).getChildFragmentManager().getPrimaryNavigationFragment();
        Preference version = screen.findPreference("app_version");
        assertEquals("Centralita v.8.1.2", version.getSummary().toString());
        SwitchPreferenceCompat front = screen.findPreference("key_move_to_front");
        SwitchPreferenceCompat hold = screen.findPreference("key_hold");
        // Hold can't be picked while move to front is off.
        assertFalse(hold.isSelectable());

        front.performClick();
        Intent overlay = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        // Both results come back cancelled, so the outcome depends only on whether overlays may be
        // drawn on return.
        shadowOf(activity).receiveResult(overlay, Activity.RESULT_CANCELED, null);
        run(50);
        Dialog warning = ShadowDialog.getLatestDialog();
        warning.findViewById(R.id.btnCancel).performClick();
        run(50);
        assertFalse(HelperTools.getKeyMoveToFrontPreferences(app));
        assertFalse(front.isChecked());

        front.performClick();
        overlay = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The permission is granted before the result arrives, so the check on return sees it.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(activity).receiveResult(overlay, Activity.RESULT_CANCELED, null);
        run(50);
        assertTrue(HelperTools.getKeyMoveToFrontPreferences(app));
        assertTrue(hold.isSelectable());
        hold.performClick();
        assertTrue(HelperTools.getKeyHoldButtonPreferences(app));
    }
}

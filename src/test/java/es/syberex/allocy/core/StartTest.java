/*
 * Starts the launch activity with no saved state and follows the first screens. The terms come
 * first, OK does nothing while the checkbox is clear, and phone validation follows once it is
 * ticked. Idling the main looper after each click lets navigation finish before the destination is
 * read. The test uses the plain Robolectric runner, not the shared base class.
 */
package es.syberex.allocy.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.CheckBox;

import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import es.syberex.allocy.R;

/** A new user's first start shows the terms, which go on to the phone validation only when accepted. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstStartShowsTermsThenValidation() {
        newLaunchActivity activity = Robolectric.buildActivity(newLaunchActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        NavController nav = Navigation.findNavController(activity, R.id.nav_host_fragment);
        assertEquals(R.id.termsFragment, nav.getCurrentDestination().getId());

        activity.findViewById(R.id.termsButtonOk).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With the box unticked, the click leaves navigation where it was.
        assertEquals("unchecked terms go nowhere", R.id.termsFragment, nav.getCurrentDestination().getId());

        ((CheckBox) activity.findViewById(R.id.termsCheckBox)).setChecked(true);
        activity.findViewById(R.id.termsButtonOk).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.id.validationCodeFragment2, nav.getCurrentDestination().getId());
    }
}

/*
 * Exercises the phone validation screen against a licence server that refuses every phone.
 * startOnValidation stores the accepted-terms flag before starting the app, so the app opens on
 * the validation destination. typeAndSend fills one field, presses validate, waits for a named
 * toast and then requires the button to be enabled again. Each test first sends a malformed value
 * to get the local format error, then a well-formed one to get the licence refusal. It then checks
 * that no credential, SMS state or code was kept.
 */
package es.syberex.allocy.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import androidx.navigation.Navigation;
import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import es.syberex.allocy.AppTestCase;
import es.syberex.allocy.R;
import es.syberex.allocy.core.Utils.HelperTools;

/** Phone validation against the licence server, which refuses every phone. */
public class ValidationTest extends AppTestCase {

    /**
     * Set by startOnValidation; every helper reads views from it, so that method must run first in
     * each test.
     */
    private newLaunchActivity activity;

    private void startOnValidation() {
        // apply updates the in-memory preferences at once, so the app started on the next line
        // already sees the flag.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("terms_accepted", true).apply();
        activity = startApp();
        assertValidationShowing();
    }

    private void assertValidationShowing() {
        assertEquals(R.id.validationCodeFragment2,
                Navigation.findNavController(activity, R.id.nav_host_fragment).getCurrentDestination().getId());
    }

    private void typeAndSend(int field, String text, int expectedToast) {
        ((EditText) activity.findViewById(field)).setText(text);
        activity.findViewById(R.id.validateButton).performClick();
        String expected = app.getString(expectedToast);
        // The wait compares the latest toast rather than any shown toast, and the expected text
        // doubles as the failure message.
        assertTrue(expected, runUntil(() -> expected.equals(ShadowToast.getTextOfLatestToast())));
        // Checked only after the toast has arrived, so a button still disabled once the reply is
        // handled fails the test.
        assertTrue("the button is enabled again", activity.findViewById(R.id.validateButton).isEnabled());
    }

    @Test
    public void sendingThePhoneGetsTheNoLicenceMessage() {
        startOnValidation();
        typeAndSend(R.id.validatePhone, "60000000", R.string.errorValidationPhone);
        typeAndSend(R.id.validatePhone, PHONE, R.string.req_license);
        assertValidationShowing();
        assertFalse(HelperTools.checkCredential(app));
        // A getSMSSend value of zero means no SMS-sent time was stored by the refused request.
        assertEquals("no SMS sent, no code entry", 0L, HelperTools.getSMSSend(app));
    }

    /** Behind verifyPhone's refusal (the SMS-sent state stored as the app stores it), checkPhone refuses too. */
    @Test
    public void checkingTheCodeGetsTheNoLicenceMessage() {
        // Storing the SMS-sent state before the app starts makes the screen open at the code-entry
        // step, which the next assertion confirms through the locked phone field.
        HelperTools.setPhoneSMSSend(app, PHONE, System.currentTimeMillis());
        startOnValidation();
        assertFalse("the phone is fixed while the code is awaited", activity.findViewById(R.id.validatePhone).isEnabled());
        typeAndSend(R.id.validateCode, "123", R.string.errorValidationCode);
        typeAndSend(R.id.validateCode, "123456", R.string.req_license);
        assertValidationShowing();
        // After the refusal no validation code is left in preferences.
        assertNull(HelperTools.getValidationCodePreferences(app));
        assertFalse(HelperTools.checkCredential(app));
    }
}

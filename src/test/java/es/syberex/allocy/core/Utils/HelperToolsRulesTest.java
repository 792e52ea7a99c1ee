/*
 * Pins down HelperTools rules using the Robolectric application context: phone normalization, how
 * a call time is worded, what logout keeps, the reconnect and token-expiry flags, and the words
 * for the state codes. Each test works on the app's stored preferences and reads them back through
 * the matching getters.
 */
package es.syberex.allocy.core.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/** The HelperTools rules that the profile, settings, call log and reconnection rest on. */
@RunWith(RobolectricTestRunner.class)
public class HelperToolsRulesTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void phonesCompareAsTheirNineDigits() {
        // The +34 or 0034 prefix, spaces, dashes, dots and brackets are all dropped, leaving the
        // same nine digits in each case.
        assertEquals("600000001", HelperTools.normalizePhone("+34 600 00 00 01"));
        assertEquals("600000001", HelperTools.normalizePhone("0034-600.000.001"));
        assertEquals("600000001", HelperTools.normalizePhone("(600) 000 001"));
    }

    @Test
    public void callTimeIsTodaysHourYesterdayOrTheDate() {
        // Today at 12:05 reads as "12:05"; one day back reads as "Ayer"; ten days back reads as
        // the date in dd/MM/yyyy for the default locale.
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 12);
        day.set(Calendar.MINUTE, 5);
        assertEquals("12:05", HelperTools.getDiffTimeToCurrent(day.getTimeInMillis()));
        day.add(Calendar.DAY_OF_YEAR, -1);
        assertEquals("Ayer", HelperTools.getDiffTimeToCurrent(day.getTimeInMillis()));
        day.add(Calendar.DAY_OF_YEAR, -9);
        assertEquals(new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(day.getTime()),
                HelperTools.getDiffTimeToCurrent(day.getTimeInMillis()));
    }

    @Test
    public void logoutForgetsThePhoneButKeepsTheSettings() {
        HelperTools.setPhoneSMSSend(app, "600000001", 1L);
        HelperTools.setValidationCodePreferences(app, "123456");
        HelperTools.setCifDataPreferences(app, "B00000001");
        HelperTools.setKeyCallButtonsPreferences(app); // a desk-phone user: hold, transfer and three-way on
        HelperTools.setKeyMoveToFrontPreferences(app, true);
        HelperTools.changeViewMode(app);
        assertTrue(HelperTools.checkCredential(app));

        // After deleteCredentials the credential check fails and the CIF is empty, while the call
        // buttons, move to front and the view mode set above all stay.
        HelperTools.deleteCredentials(app);
        assertFalse(HelperTools.checkCredential(app));
        assertEquals("", HelperTools.getCifDataPreferences(app));
        assertTrue(HelperTools.getKeyHoldButtonPreferences(app) && HelperTools.getKeyTransferButtonPreferences(app)
                && HelperTools.getKeyThreeCallButtonPreferences(app) && HelperTools.getKeyMoveToFrontPreferences(app));
        assertTrue(HelperTools.isViewModeList(app));
    }

    @Test
    public void sessionFlagsDecideReconnectAndNewSignIn() {
        // With no error recorded, a reconnection is needed; recording an error blocks it until the
        // mark is set back to zero.
        assertTrue(HelperTools.isNeedToReconectServer(app));
        HelperTools.setLastErrorConnection(app);
        assertFalse("wait after a connection error", HelperTools.isNeedToReconectServer(app));
        HelperTools.setLastErrorConnectionToZero(app);
        assertTrue(HelperTools.isNeedToReconectServer(app));

        // A non-zero server time with the flag clear counts as not expired; setting the flag, or
        // setting the server time back to zero, each counts as expired.
        HelperTools.setServerTime(app, 1_765_800_000_000L);
        assertFalse(HelperTools.isTokenExpired(app));
        HelperTools.setTokenExpired(app, true);
        assertTrue(HelperTools.isTokenExpired(app));
        HelperTools.setTokenExpired(app, false);
        HelperTools.setServerTimeToZero(app);
        assertTrue(HelperTools.isTokenExpired(app));
    }

    @Test
    public void ownStateInWords() {
        String[] words = new String[5];
        // Storing codes 0 to 4 and reading them back gives 0 Ocupado, 1 Libre, 2 Reunión, 3
        // Desconectado, 4 Sonando.
        for (int code = 0; code < 5; code++) {
            HelperTools.setUserState(app, String.valueOf(code));
            words[code] = HelperTools.getUserState(app);
        }
        assertEquals("Ocupado Libre Reunión Desconectado Sonando", String.join(" ", words));
    }
}

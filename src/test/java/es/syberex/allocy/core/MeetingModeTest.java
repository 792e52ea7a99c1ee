/*
 * Checks meeting mode switched from the navigation drawer. It looks at the state label on the main
 * screen, the checked menu item, the toolbar subtitle, the stored preference and the update sent
 * to the database. After each switch, updates() drains every started service from the shadow
 * application and keeps only the FirebaseUpdateService intents. publish() then runs the one
 * expected intent and polls status/B00000001/1001/stat until the state code matches. State codes
 * travel as strings: "2" goes with the meeting label and "1" with the free label.
 */
package es.syberex.allocy.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static es.syberex.allocy.core.Screens.drawer;
import static es.syberex.allocy.core.Screens.value;

import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import es.syberex.allocy.AppTestCase;
import es.syberex.allocy.R;
import es.syberex.allocy.core.Firebase.FirebaseUpdateService;
import es.syberex.allocy.core.Utils.HelperTools;

/** Meeting mode from the menu, the own state on screen and in status/<cif>/<id>. */
public class MeetingModeTest extends AppTestCase {

    @Test
    public void meetingModeShowsAndPublishesTheOwnState() {
        newLaunchActivity activity = startSignedIn();
        TextView state = activity.findViewById(R.id.showMenuButtonText);
        MenuItem meeting = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_meeting);
        assertEquals("Libre", state.getText().toString());
        // Drains the services queued by sign-in, so the next updates() sees only what the switch
        // asks for.
        updates();

        drawer(activity, R.id.nav_meeting);
        assertEquals("En reunión", state.getText().toString());
        assertTrue(meeting.isChecked());
        assertEquals(app.getString(R.string.launch_meeting_on), ((Toolbar) activity.findViewById(R.id.toolbar)).getSubtitle());
        assertTrue(HelperTools.getReunionModePreferences(app));
        // Exactly one update with code "2" must be asked for; publish fails on zero or on several.
        publish(updates(), "2");

        // Picking the same item again switches meeting mode off.
        drawer(activity, R.id.nav_meeting);
        assertEquals("Libre", state.getText().toString());
        assertFalse(meeting.isChecked());
        assertNull(((Toolbar) activity.findViewById(R.id.toolbar)).getSubtitle());
        publish(updates(), "1");
    }

    /** In a call the own state stays busy: meeting mode shows and goes out once the call ends. */
    @Test
    public void meetingModeInACallWaitsForTheCallToEnd() {
        newLaunchActivity activity = startSignedIn();
        TextView state = activity.findViewById(R.id.showMenuButtonText);
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        // The shadow telephony reports an active call, and run(300) gives the app's listener time
        // to see it before the label is read.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        run(300);
        assertEquals("Ocupado", state.getText().toString());
        updates();

        drawer(activity, R.id.nav_meeting);
        assertEquals("Ocupado", state.getText().toString());
        // Picking meeting mode during the call changes neither the label nor the database.
        assertTrue("nothing is published during the call", updates().isEmpty());

        // Once the call goes idle, the held-back meeting state shows and exactly one update with
        // code "2" goes out.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        run(300);
        assertEquals("En reunión", state.getText().toString());
        publish(updates(), "2");
    }

    /** The own-state updates asked for since the last call. */
    private List<Intent> updates() {
        // Every started service is consumed, including those of other classes, so a later call
        // sees only newer starts; an empty list means nothing was asked for.
        List<Intent> updates = new ArrayList<>();
        for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
            if (FirebaseUpdateService.class.getName().equals(service.getComponent().getClassName())) {
                updates.add(service);
            }
        }
        return updates;
    }

    /** Runs the one update asked for and checks what the database then holds for the user. */
    private void publish(List<Intent> updates, String stat) {
        assertEquals(1, updates.size());
        assertEquals("1001", updates.get(0).getStringExtra("userId"));
        assertEquals(stat, updates.get(0).getStringExtra("userStat"));
        // The service is created and handed the intent as start id 1, which writes the state; the
        // assertion fails if runUntil returns false before the code shows up in the database.
        Robolectric.buildService(FirebaseUpdateService.class, updates.get(0)).create().startCommand(0, 1);
        assertTrue(runUntil(() -> stat.equals(value("status/B00000001/1001/stat"))));
    }
}

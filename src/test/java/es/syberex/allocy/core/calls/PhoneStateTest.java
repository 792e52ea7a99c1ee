/*
 * Drives the path of the own phone state with Robolectric. A test changes the call state, writes
 * into the in-process Firebase database or sends a broadcast; then runServices plays Android's
 * part by running each service the app asks to start; finally stat() reads what ended up at NODE.
 * The list started records the service names of the last round only, so a test can check which
 * services a given event led to. The boot test reaches the services through BOOT_COMPLETED and the
 * repeating alarm rather than through startSignedIn.
 */
package es.syberex.allocy.core.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.telephony.TelephonyManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.WorkManager;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import es.syberex.allocy.AppTestCase;
import es.syberex.allocy.R;
import es.syberex.allocy.core.Firebase.FirebaseStateListenerService;
import es.syberex.allocy.core.Screens;
import es.syberex.allocy.core.Firebase.FirebaseUpdateService;
import es.syberex.allocy.core.Firebase.LoginService;
import es.syberex.allocy.core.Utils.HelperTools;

/** The own phone state goes to the Firebase database as calls come and go, and stays in step with it. */
public class PhoneStateTest extends AppTestCase {

    /**
     * The status node of the signed-in user that these tests read and write; its stat child holds
     * the published state.
     */
    private static final String NODE = "status/B00000001/1001";

    /** The services the app asked Android to start, in order, since the last call. */
    private final List<String> started = new ArrayList<>();

    @Test
    public void callStatesArePublished() {
        startSignedIn();
        runServices();
        assertTrue("the receiver starts the state listener", started.contains("FirebaseStateListenerService"));
        assertEquals("idle is free", "1", stat());

        // Each call state is set on the shadow, and runServices lets the app publish it: ringing
        // gives "4", off hook "0", and idle "1" again.
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        runServices();
        assertEquals("4", stat());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        runServices();
        assertEquals("0", stat());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        runServices();
        assertEquals("1", stat());

        // getNotification returns null when nothing was posted with id 1, so a missing
        // notification fails on the next line with a NullPointerException.
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
        assertEquals(R.layout.notification_state, shown.contentView.getLayoutId());
    }

    /** A state the server sets is put right; "99" asks for a new sign-in; a database error reconnects. */
    @Test
    public void serverCopyIsReconciledAndErrorsReconnect() {
        startSignedIn();
        runServices();
        // A write from outside the app sets stat to "3"; after the services run, the app's own "1"
        // must be back.
        FirebaseDatabase.getInstance().getReference(NODE).updateChildren(Collections.singletonMap("/stat", "3"), null);
        runServices();
        assertEquals("disconnected on the server: the own state goes back", "1", stat());
        // runServices clears started, so this is the number of update services started in the
        // round that corrected "3", the figure the later round is compared with.
        int listeners = Collections.frequency(started, "FirebaseUpdateService");
        FirebaseDatabase.getInstance().getReference(NODE).updateChildren(Collections.singletonMap("/stat", "0"), null);
        runServices();
        assertEquals("another writer's state is put right, though the own was sent last", "1", stat());
        Robolectric.buildService(FirebaseStateListenerService.class).create().destroy();
        FirebaseDatabase.getInstance().getReference(NODE).updateChildren(Collections.singletonMap("/stat", "3"), null);
        runServices();
        assertEquals("a destroyed listener service puts nothing right", listeners, Collections.frequency(started, "FirebaseUpdateService"));

        FirebaseDatabase.getInstance().getReference(NODE).updateChildren(Collections.singletonMap("/stat", "99"), null);
        runServices();
        assertTrue("99 signs in again", started.contains("LoginService"));
        // The LoginService branch of runServices has already waited for a fresh token, so the
        // token cannot be expired here.
        assertFalse(HelperTools.isTokenExpired(app));
        assertEquals("1", stat());

        // A local broadcast with event "no-connection" plays a database error; in reply, the state
        // listener must be the only service started, and only once.
        Intent error = new Intent("custom-event-name").putExtra("event", "no-connection");
        LocalBroadcastManager.getInstance(app).sendBroadcast(error);
        runServices();
        assertEquals(Collections.singletonList("FirebaseStateListenerService"), started);
    }

    /** At boot the receiver signs in again, queues the call-log upload and arms its minute alarm, which keeps the listener up. */
    @Test
    public void bootSignsInAndTheMinuteAlarmStartsTheListener() throws Exception {
        validatedPhone();
        // Taken before the broadcast, so the alarm's first trigger can be shown to lie after boot.
        long boot = System.currentTimeMillis();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        runServices();
        assertTrue(started.contains("LoginService"));
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("sendCallLogWorker").get().size());

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        // The repeat interval in milliseconds, one minute.
        assertEquals(60_000, alarm.interval);
        assertTrue("at second 50, still to come", alarm.triggerAtTime > boot);
        assertFalse(started.contains("FirebaseStateListenerService"));
        // The shadow clock never reaches the trigger time, so the alarm's PendingIntent is fired
        // by hand; only then is the listener service started.
        alarm.operation.send();
        runServices();
        assertTrue(started.contains("FirebaseStateListenerService"));
        assertEquals("1", stat());
    }

    /** Plays Android's part: runs the services the app starts, and those they start, until none is left. */
    private void runServices() {
        // Each round starts empty, so started holds only what this round asked for.
        started.clear();
        run(200);
        // Started intents are taken one at a time from the shadow's queue, and run(200) is called
        // again after each service. Services that a service starts are therefore handled in the
        // same call, and the loop ends only when the queue is empty.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; run(200)) {
            // Keeps the simple class name: ".core.Firebase.LoginService" becomes "LoginService".
            String name = intent.getComponent().getShortClassName().replaceAll(".*\\.", "");
            started.add(name);
            // Only these three services are run; any other one is recorded in started but not
            // created.
            if (name.equals("FirebaseUpdateService")) {
                Robolectric.buildService(FirebaseUpdateService.class, intent).create().startCommand(0, 1);
            } else if (name.equals("FirebaseStateListenerService")) {
                Robolectric.buildService(FirebaseStateListenerService.class, intent).create().startCommand(0, 1);
            } else if (name.equals("LoginService")) {
                Robolectric.buildService(LoginService.class, intent).create().startCommand(0, 1);
                // Sign-in finishes later on the main looper, so the round waits for a valid token
                // before taking the next service.
                runUntil(() -> !HelperTools.isTokenExpired(app));
            }
        }
    }

    private static String stat() {
        // An absent value becomes the text "null", so a missing node fails the comparisons with
        // that text.
        return String.valueOf(Screens.value(NODE + "/stat"));
    }
}

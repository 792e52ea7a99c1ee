/*
 * Checks which call buttons show in the bottom sheet and in the floating overlay as the shadow
 * telephony call state changes. settings writes the hold, transfer, three-way and move-to-front
 * preferences, and call sets the call state and runs the looper. shown names the visible buttons
 * as a space-separated string, while nextStarted and overlayWindow find the overlay service's
 * intent and its window. The tests cover ringing versus off-hook button sets, the overlay's
 * buttons, actions and stop on idle, and a self-restart where the new activity must pick up the
 * call. They also check that the overlay needs both the setting and the draw permission.
 */
package es.syberex.allocy.core.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import es.syberex.allocy.AppTestCase;
import es.syberex.allocy.R;
import es.syberex.allocy.core.Utils.HelperTools;
import es.syberex.allocy.core.Views.BubbleOverlay;
import es.syberex.allocy.core.newLaunchActivity;

/** The call buttons of the bottom sheet and of the floating overlay during a call. */
public class CallControlsTest extends AppTestCase {

    @Test
    public void callButtonsFollowTheCallAndTheSettings() {
        settings(true);
        ShadowSettings.setCanDrawOverlays(true);
        newLaunchActivity activity = startSignedIn();
        // An empty string means none of the four buttons is visible while idle.
        assertEquals("idle: no call buttons", "", shown(activity.findViewById(R.id.bottomSheet)));
        call(TelephonyManager.CALL_STATE_RINGING);
        // Ringing offers only end; hold and three-way appear once the call is off hook, and
        // transfer stays hidden because settings switched it off.
        assertEquals("end", shown(activity.findViewById(R.id.bottomSheet)));
        call(TelephonyManager.CALL_STATE_OFFHOOK);
        assertEquals("end hold three", shown(activity.findViewById(R.id.bottomSheet)));

        // The service was only requested through an intent; building it from that intent and
        // calling create runs its setup, which adds the overlay window.
        ServiceController<BubbleOverlay> overlay = Robolectric.buildService(BubbleOverlay.class, nextStarted(BubbleOverlay.class)).create();
        View bubble = overlayWindow();
        assertEquals("end hold three", shown(bubble));
        bubble.findViewById(R.id.holdCallButton).performClick();
        // Hold in the overlay acts by starting an activity with a tel: URI, read here from the
        // application's queue.
        assertEquals("tel:2", shadowOf(app).getNextStartedActivity().getDataString());
        bubble.findViewById(R.id.openApp).performClick();
        assertEquals(newLaunchActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        call(TelephonyManager.CALL_STATE_IDLE);
        assertEquals("", shown(activity.findViewById(R.id.bottomSheet)));
        // Going idle asks the overlay service to stop; the shadow only records the request, so the
        // test destroys the service itself on the next line.
        assertEquals(BubbleOverlay.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        overlay.destroy();
        // Destroying the service removes its view from the window manager.
        assertNull(overlayWindow());
    }

    /** The app restarting itself: the new window's sheet attaches before the old window is destroyed. */
    @Test
    public void callButtonsAfterTheAppRestartsItself() {
        // Move-to-front is off here, so only the bottom sheet is involved.
        settings(false);
        validatedPhone();
        ActivityController<newLaunchActivity> first = Robolectric.buildActivity(newLaunchActivity.class).setup();
        signIn(first.get());
        // triggerRebirth queues the restart intent, and the second activity is built from it
        // before the first is destroyed, giving the order described above.
        HelperTools.triggerRebirth(first.get());
        newLaunchActivity second = Robolectric.buildActivity(newLaunchActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        first.destroy();
        // The call state changes only after the first activity is gone, so the buttons can only
        // come from the second activity's sheet.
        call(TelephonyManager.CALL_STATE_OFFHOOK);
        assertEquals("end hold three", shown(second.findViewById(R.id.bottomSheet)));
    }

    /** The overlay needs both the move-to-front setting and the permission to draw over other apps. */
    @Test
    public void overlayOnlyWithMoveToFrontAndPermission() {
        settings(false);
        ShadowSettings.setCanDrawOverlays(true);
        startSignedIn();
        call(TelephonyManager.CALL_STATE_OFFHOOK);
        // With move-to-front off, no overlay service is started even though drawing over other
        // apps is allowed.
        assertNull(nextStarted(BubbleOverlay.class));

        // Back to idle before the settings change, so the next off-hook is a fresh state change.
        call(TelephonyManager.CALL_STATE_IDLE);
        settings(true);
        ShadowSettings.setCanDrawOverlays(false);
        call(TelephonyManager.CALL_STATE_OFFHOOK);
        // Here the service is started, but after create it adds no window without the draw
        // permission.
        Robolectric.buildService(BubbleOverlay.class, nextStarted(BubbleOverlay.class)).create();
        assertNull(overlayWindow());
    }

    /** Hold and three-way call on, transfer off, as the settings screen stores them. */
    private void settings(boolean moveToFront) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("key_hold", true)
                .putBoolean("key_transfer", false).putBoolean("key_three_call", true)
                .putBoolean("key_move_to_front", moveToFront).apply();
    }

    private void call(int state) {
        // Changing the shadow's call state notifies listeners; run(100) then lets the app's
        // reaction reach the views.
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(state);
        run(100);
    }

    /** The next started service of this class (others are skipped), or null. */
    private Intent nextStarted(Class<?> cls) {
        // Services of other classes are consumed from the queue while searching, so a later call
        // won't see them.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(cls.getName())) {
                return intent;
            }
        }
        return null;
    }

    private View overlayWindow() {
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(WindowManager.class));
        for (View view : windows.getViews()) {
            // The overlay's view is recognised by the openApp button, because the window manager
            // may hold other views as well.
            if (view.findViewById(R.id.openApp) != null) {
                return view;
            }
        }
        return null;
    }

    /** The call buttons shown under this view. */
    private static String shown(View root) {
        StringBuilder names = new StringBuilder();
        // ids and words are parallel arrays, and their order sets the order of the output words.
        int[] ids = {R.id.endCallButton, R.id.holdCallButton, R.id.transferCallButton, R.id.threeWayCallButton};
        String[] words = {"end", "hold", "transfer", "three"};
        for (int i = 0; i < ids.length; i++) {
            // Each of the four ids must exist under root; a missing one makes findViewById return
            // null and this line throw.
            if (root.findViewById(ids[i]).getVisibility() == View.VISIBLE) {
                // A space is added only between words, so a single visible button gives just
                // "end".
                names.append(names.length() > 0 ? " " : "").append(words[i]);
            }
        }
        return names.toString();
    }
}

/*
 * Runs as a started service that adds a small, draggable window of call controls over other apps.
 * onCreate builds the window only when overlay permission is granted, reuses BottomSheetView's
 * static helpers for the call buttons, and adds the window. onDestroy removes it. The LayoutParams
 * are kept in a field because dragging changes their x and y and pushes them back through
 * updateViewLayout.
 */
package es.syberex.allocy.core.Views;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.WindowManager;

import es.syberex.allocy.core.newLaunchActivity;
import es.syberex.allocy.databinding.OverlayCallBinding;

/**
 * Floating call controls (overlay_call) shown over other apps during a call. PhoneCallStateReceiver
 * starts it when a call goes off hook with move-to-front on, and stops it when the call ends.
 */
public class BubbleOverlay extends Service {

    private WindowManager windowManager;
    private OverlayCallBinding binding;
    private WindowManager.LayoutParams params;
    private float offsetX;
    private float offsetY;

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only ever started, never bound.
        return null;
    }

    /** Not restarted by the system: the receiver starts it again on the next call. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Without overlay permission the window cannot be added, so the service stops at once;
        // binding stays null, which onDestroy relies on.
        if (!Settings.canDrawOverlays(this)) {
            stopSelf();
            return;
        }
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        binding = OverlayCallBinding.inflate(LayoutInflater.from(this));
        // TYPE_APPLICATION_OVERLAY is required from Android 8 on; older releases use TYPE_PHONE.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        // TOP|START makes x and y offsets from the top-left corner, which is the frame the drag
        // code assumes.
        params.gravity = Gravity.TOP | Gravity.START;

        BottomSheetView.setCallActions(binding.endCallButton, binding.holdCallButton,
                binding.threeWayCallButton, binding.transferCallButton);
        // Shown as off hook because the service only runs during a call; hold, three-way and
        // transfer still follow their settings.
        BottomSheetView.showCallButtons(TelephonyManager.CALL_STATE_OFFHOOK, binding.endCallButton,
                binding.holdCallButton, binding.threeWayCallButton, binding.transferCallButton);
        binding.openApp.setOnClickListener(v -> {
            Intent intent = new Intent(this, newLaunchActivity.class);
            // NEW_TASK is needed to start an activity from a service; REORDER_TO_FRONT brings a
            // running instance forward instead of stacking a new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        });
        setDragging();
        windowManager.addView(binding.getRoot(), params);
    }

    /** Dragging moveMenu moves the whole window. */
    @SuppressLint("ClickableViewAccessibility")
    private void setDragging() {
        binding.moveMenu.setOnTouchListener((v, event) -> {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Stores the gap between the window and the finger. Example: window x 100 and
                    // raw x 340 give an offset of -240. A move to raw x 400 then puts the window
                    // at 160, so the grip point stays under the finger.
                    offsetX = params.x - event.getRawX();
                    offsetY = params.y - event.getRawY();
                    // Consuming the down event is what makes the following move events arrive
                    // here.
                    return true;
                case MotionEvent.ACTION_MOVE:
                    params.x = (int) (event.getRawX() + offsetX);
                    params.y = (int) (event.getRawY() + offsetY);
                    windowManager.updateViewLayout(binding.getRoot(), params);
                    return true;
                default:
                    // Other actions are left unconsumed.
                    return false;
            }
        });
    }

    @Override
    public void onDestroy() {
        // binding is null when onCreate stopped early, in which case no view was ever added.
        if (binding != null) {
            windowManager.removeView(binding.getRoot());
            binding = null;
        }
        super.onDestroy();
    }
}

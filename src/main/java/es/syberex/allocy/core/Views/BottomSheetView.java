/*
 * Wires the sheet's menu toggle and call buttons once it is inflated, then keeps the call buttons
 * in step with the phone's call state while the sheet is attached. On attach, the sheet hands its
 * callbackBottom to the PhoneCallStateReceiver singleton and reads the receiver's current state.
 * After that, each receiver event is mapped to a TelephonyManager state and passed to
 * showCallButtons. The static showCallButtons and setCallActions take the four buttons as
 * arguments, so any layout with the same buttons can reuse them. A static field records which
 * sheet registered last, so a detaching sheet can tell whether it may unregister.
 */
package es.syberex.allocy.core.Views;

import android.content.Context;
import android.os.Build;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import es.syberex.allocy.R;
import es.syberex.allocy.core.Utils.HelperTools;
import es.syberex.allocy.core.Utils.PhoneCallStateReceiver;
import es.syberex.allocy.databinding.BottomSheetMainBinding;

/**
 * Root of bottom_sheet_main: the menu button opens and closes the menu (nav_view), and the call
 * buttons show while a call is on, following PhoneCallStateReceiver. The call button actions
 * are shared with BubbleOverlay.
 */
public class BottomSheetView extends LinearLayout {

    /**
     * Null until onFinishInflate binds the children; the instance showCallButtons does nothing
     * while it is still null.
     */
    private BottomSheetMainBinding binding;
    /** The callback of the sheet attached last, the one the receiver holds. */
    private static PhoneCallStateReceiver.CallbackBottom attachedCallback;

    /**
     * One final instance per sheet, so onDetachedFromWindow can compare it by identity with
     * attachedCallback; each event becomes the matching TelephonyManager state so a single method
     * decides visibility.
     */
    private final PhoneCallStateReceiver.CallbackBottom callbackBottom = new PhoneCallStateReceiver.CallbackBottom() {
        @Override
        public void callbackFreeBottom() {
            showCallButtons(TelephonyManager.CALL_STATE_IDLE);
        }

        @Override
        public void callbackRingingBottom() {
            showCallButtons(TelephonyManager.CALL_STATE_RINGING);
        }

        @Override
        public void callbackOcupiedBottom() {
            showCallButtons(TelephonyManager.CALL_STATE_OFFHOOK);
        }
    };

    public BottomSheetView(Context context) {
        super(context);
    }

    public BottomSheetView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public BottomSheetView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Binds to this view rather than inflating, because the children already come from the
        // layout; bind only looks them up.
        binding = BottomSheetMainBinding.bind(this);
        // The icon and its text share one listener, so a tap on either toggles the same menu.
        View.OnClickListener toggleMenu = v -> toggleMenu();
        binding.showMenuButton.setOnClickListener(toggleMenu);
        binding.showMenuButtonText.setOnClickListener(toggleMenu);
        setCallActions(binding.endCallButton, binding.holdCallButton,
                binding.threeWayCallButton, binding.transferCallButton);
        // Starts hidden, as if idle; onAttachedToWindow replaces this with the receiver's real
        // state.
        showCallButtons(TelephonyManager.CALL_STATE_IDLE);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        PhoneCallStateReceiver receiver = PhoneCallStateReceiver.getInstance();
        // Registers this sheet and records it in attachedCallback as the most recently attached
        // one, in a single step.
        receiver.updateBottomSheet(attachedCallback = callbackBottom);
        // Reading the current state shows the buttons at once when a call is already ringing or in
        // progress, without waiting for the next event.
        showCallButtons(receiver.getState());
    }

    @Override
    protected void onDetachedFromWindow() {
        // a new window's sheet attaches before the old one detaches: the old one leaves the new callback
        if (attachedCallback == callbackBottom) {
            attachedCallback = null;
            PhoneCallStateReceiver.getInstance().updateBottomSheet(null);
        }
        super.onDetachedFromWindow();
    }

    /** Shows the menu (nav_view) when hidden, hides it when shown. */
    private void toggleMenu() {
        // Searches from the root view because the menu lives outside this sheet; when no nav_view
        // exists, the tap does nothing.
        View menu = getRootView().findViewById(R.id.nav_view);
        if (menu != null) {
            menu.setVisibility(menu.getVisibility() == VISIBLE ? GONE : VISIBLE);
        }
    }

    private void showCallButtons(int callState) {
        // Guards against calls made before onFinishInflate has bound the views.
        if (binding != null) {
            showCallButtons(callState, binding.endCallButton, binding.holdCallButton,
                    binding.threeWayCallButton, binding.transferCallButton);
        }
    }

    /**
     * End shows while the phone rings or is in a call; hold, three-way call and transfer only
     * in a call and when switched on in settings.
     */
    static void showCallButtons(int callState, View end, View hold, View threeWay, View transfer) {
        // All three settings are read through the end button's context, on every call, so a
        // changed setting takes effect on the next state change.
        Context context = end.getContext();
        // Example: CALL_STATE_RINGING shows only end. CALL_STATE_OFFHOOK shows end plus whichever
        // of the other three have their setting on. CALL_STATE_IDLE hides all four.
        boolean inCall = callState == TelephonyManager.CALL_STATE_OFFHOOK;
        end.setVisibility(callState != TelephonyManager.CALL_STATE_IDLE ? VISIBLE : GONE);
        hold.setVisibility(inCall && HelperTools.getKeyHoldButtonPreferences(context) ? VISIBLE : GONE);
        threeWay.setVisibility(inCall && HelperTools.getKeyThreeCallButtonPreferences(context) ? VISIBLE : GONE);
        transfer.setVisibility(inCall && HelperTools.getKeyTransferButtonPreferences(context) ? VISIBLE : GONE);
    }

    /**
     * End ends the active call; hold, three-way call and transfer dial the network's in-call
     * codes for them.
     */
    static void setCallActions(View end, View hold, View threeWay, View transfer) {
        // Each listener takes its context from the clicked view at click time, so the same helper
        // serves both the sheet and the overlay service.
        end.setOnClickListener(v -> endCall(v.getContext()));
        // The code sent for each button comes from a string resource and is dialled through
        // makePhoneCall like an ordinary number.
        hold.setOnClickListener(v -> HelperTools.makePhoneCall(v.getContext(), v.getContext().getString(R.string.in_call_code_hold)));
        threeWay.setOnClickListener(v -> HelperTools.makePhoneCall(v.getContext(), v.getContext().getString(R.string.in_call_code_three_way)));
        transfer.setOnClickListener(v -> HelperTools.makePhoneCall(v.getContext(), v.getContext().getString(R.string.in_call_code_transfer)));
    }

    /** TelecomManager.endCall (Android 9+) needs ANSWER_PHONE_CALLS. */
    private static void endCall(Context context) {
        // On releases older than Android 9, the end button has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
            try {
                if (telecomManager != null) {
                    telecomManager.endCall();
                }
            } catch (SecurityException ex) {
                // A refused permission is reported through showInfo rather than crashing the click
                // handler.
                HelperTools.showInfo("endCall not allowed " + ex.getMessage(), BottomSheetView.class);
            }
        }
    }
}

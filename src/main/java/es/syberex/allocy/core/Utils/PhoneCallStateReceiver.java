/*
 * Keeps the user's call-derived presence state in step with a Firebase backend. onReceive runs at
 * boot and on a one-minute alarm that the receiver arms itself. On each run with credentials it
 * makes sure three things exist: a local event receiver, a call-state listener (TelephonyCallback
 * from Android 12, PhoneStateListener before) and a connection check that either logs in again or
 * starts the Firebase listener service. Call-state changes become state codes, which are compared
 * with the last code sent, stored through HelperTools and pushed to FirebaseUpdateService; they
 * also drive the overlay service and the UI callbacks. Static flags shared by every instance stop
 * repeated broadcasts from registering listeners or starting the retry loop twice.
 */
package es.syberex.allocy.core.Utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import es.syberex.allocy.core.Firebase.FirebaseStateListenerService;
import es.syberex.allocy.core.Firebase.FirebaseUpdateService;
import es.syberex.allocy.core.Firebase.LoginService;
import es.syberex.allocy.core.Models.UserModel;
import es.syberex.allocy.core.Views.BubbleOverlay;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/**
 * The system gives each broadcast its own receiver instance, so state that has to persist between
 * broadcasts is held in static fields.
 */
public class PhoneCallStateReceiver extends BroadcastReceiver {

    /**
     * Set true just before FirebaseStateListenerService is started, and false when a ref-token,
     * no-connection or fire-con-error event arrives, so checkOnline restarts the service only when
     * needed.
     */
    public static boolean isListeningFirebaseState = false;
    /**
     * Set true only by the two listener constructors and never reset in this class, so the
     * listener is created once per process.
     */
    public static boolean isListeningPhoneState = false;
    /**
     * Set after mMessageReceiver is registered with LocalBroadcastManager; nothing in this class
     * resets it.
     */
    public static boolean isLocalListening = false;
    /**
     * Raw TelephonyManager value from the last callback of either listener; it starts as idle, so
     * getState reports idle before any call event.
     */
    private static int phoneState = TelephonyManager.CALL_STATE_IDLE;
    private static TelephonyManager mTelephonyManager;
    /**
     * Guards the checkOnline retry chain: each caller sets it before calling checkOnline and skips
     * the call while it is set, so only one chain of delayed retries is running. It is cleared
     * when the chain ends with the listener started, with no credential, or with a successful
     * login.
     */
    private static boolean checkingConnection = false;
    /**
     * Static, so a callback set on the getInstance object is also reached from listeners created
     * by system-built instances.
     */
    private static CallbackState callbackState;
    private static CallbackBottom callbackBottom;
    /**
     * Used as both the unique work name and the tag, so the KEEP and REPLACE policies apply to
     * this single chain of uploads.
     */
    private final static String TAG_CALL_LOG_WORKER = "sendCallLogWorker";
    protected static PhoneCallStateReceiver phoneCallStateInstance = null;
    // Static: Android holds the listener only weakly, and drops this receiver after onReceive.
    private static MyPhoneStateListener mPhoneStateListener;
    /**
     * Android 12+ counterpart of mPhoneStateListener; onReceive fills one or the other depending
     * on SDK_INT.
     */
    private static TelephonyCallback telephonyCallback;
    /**
     * Application context saved by onReceive and also overwritten by mMessageReceiver.
     * checkOnline, LoginService, the overlay helpers and both listener constructors read it, so
     * one of those receivers must run before any of them.
     */
    static Context context;
    /**
     * Set by LoginService for the duration of one login; the inner loginReceiver unregisters the
     * receiver and then sets this field to null.
     */
    IntentFilter loginIntentFiler;
    BroadcastReceiver loginReceiver;

    /**
     * Creates the shared instance lazily on the first call and returns the same one afterwards;
     * instances the system creates for broadcasts are separate objects.
     */
    public static PhoneCallStateReceiver getInstance() {
        if (phoneCallStateInstance == null) {

            phoneCallStateInstance = new PhoneCallStateReceiver();
        }
        return phoneCallStateInstance;
    }

    /**
     * Writes the static flag, so the change is seen by every instance.
     */
    public void setIsListeningFirebaseState(Boolean isListeningState) {
        isListeningFirebaseState = isListeningState;
    }

    /**
     * Polls until the device is online, retrying every 3 s while offline. Once online with
     * credentials: if a reconnect is due, it starts a login (expired token) or starts the Firebase
     * listener and ends the chain; if no reconnect is due, it retries in 10 s. The login branch
     * leaves checkingConnection set, and loginReceiver later clears it or restarts the loop.
     */
    private void checkOnline() {
        HelperTools.showInfo("checkOnline " + context, PhoneCallStateReceiver.class);
        if (HelperTools.isOnline(context)) {
            if (HelperTools.checkCredential(context)) {

                if (!isLocalListening) {
                    startLocalBroadcast(context);
                }

                if (HelperTools.isNeedToReconectServer(context)) {
                    HelperTools.showInfo("is need to reconectServer pendingRefreshToken ", PhoneCallStateReceiver.class);
                    if (HelperTools.isTokenExpired(context)) {
                        HelperTools.showInfo("tokenService", PhoneCallStateReceiver.class);
                        LoginService();
                    } else {
                        HelperTools.showInfo("check online startFirebaseStateListener " + isListeningFirebaseState, PhoneCallStateReceiver.class);
                        if (!isListeningFirebaseState) {
                            startFirebaseStateListener(context);
                        }
                        checkingConnection = false;
                    }
                } else {
                    HelperTools.showInfo("Reconnect server after x", PhoneCallStateReceiver.class);
                    // new Handler() binds to the calling thread's looper. Callers here run inside
                    // receivers on the main thread, so the retry is posted there.
                    Handler handler = new Handler();
                    handler.postDelayed(() -> checkOnline(), 10000);
                }
            } else {
                HelperTools.showInfo("checkingCon false no credential ", PhoneCallStateReceiver.class);
                checkingConnection = false;
            }
        } else {
            Handler handler = new Handler();
            handler.postDelayed(() -> checkOnline(), 3000);
        }
    }

    /**
     * The outcome receiver is registered before LoginService starts, so a quick result broadcast
     * can't arrive before anyone listens for it. When offline, the method falls back to the
     * checkOnline loop instead.
     */
    private void LoginService() {

        if (HelperTools.isOnline(context)) {
            loginIntentFiler = new IntentFilter();
            loginIntentFiler.addAction("es.allocy.intent.action.LOGIN_FINISHED");
            loginIntentFiler.addAction("es.allocy.intent.action.LOGIN_FINISHED_KO");
            loginReceiver = new loginReceiver();
            // From Android 13 an export flag can be passed; RECEIVER_NOT_EXPORTED keeps broadcasts
            // from other apps out of this receiver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.getApplicationContext().registerReceiver(loginReceiver, loginIntentFiler, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.getApplicationContext().registerReceiver(loginReceiver, loginIntentFiler);
            }
            Intent intent = new Intent(context, LoginService.class);
            // From Android 8 a background app has to use startForegroundService, and the started
            // service must then call startForeground promptly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } else {
            checkingConnection = true;
            checkOnline();
        }

    }


    /**
     * Handles boot and every alarm tick. At boot it resets the stored server time to 0, arms the
     * alarm and queues a call-log upload. Then, if credentials exist, it makes sure the local
     * receiver and the phone listener are present. It starts the connection check if the token has
     * expired or Firebase isn't being listened to, and re-arms the alarm.
     */
    @Override
    public void onReceive(final Context context, Intent intent) {
        // The application context outlives this broadcast, so it is safe to keep in the static
        // field that delayed retries and the listeners read.
        PhoneCallStateReceiver.context = context.getApplicationContext();
        HelperTools.showInfo("get app onReceive ", PhoneCallStateReceiver.class);


        HelperTools.showInfo("On Receive phone state " + intent.getAction(), PhoneCallStateReceiver.class);

        String action = intent.getAction();
        if (action != null && action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            HelperTools.showInfo("ACTION_BOOT_COMPLETED " + isLocalListening, PhoneCallStateReceiver.class);
            HelperTools.setServerTime(context, 0L);
            Intent myIntent = new Intent(context, PhoneCallStateReceiver.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            // Uses request code 2, the same as the re-arm below, so both calls replace one alarm
            // rather than adding a second one.
            setAlarmToCheckFirebaseUserStat(context, 2);
            sendCallLog();
        }

        if (HelperTools.checkCredential(context)) {
            HelperTools.showInfo("On Receive phone state " + isLocalListening + " versin check " + HelperTools.getVersionCheked(context), PhoneCallStateReceiver.class);
            HelperTools.showInfo("checkingConnection " + checkingConnection, PhoneCallStateReceiver.class);


            if (!isLocalListening) {
                startLocalBroadcast(context);
            }
            HelperTools.showInfo("on receive isListeningPhoneState " + isListeningPhoneState + " isListeningFirebaseState" + isListeningFirebaseState, PhoneCallStateReceiver.class);

            // Each constructor registers itself with TelephonyManager and sets
            // isListeningPhoneState, so later broadcasts skip this block.
            if (!isListeningPhoneState) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    telephonyCallback = new MyPhoneStateCallback().getInstance();
                } else {
                    mPhoneStateListener = new MyPhoneStateListener().getInstance();
                    HelperTools.showInfo("on receive telephonyCallback " + isListeningPhoneState + " isListeningFirebaseState" + isListeningFirebaseState, PhoneCallStateReceiver.class);

                }
            }

            // A chain that is already running is left alone; otherwise a new one starts only when
            // there is something to repair.
            if (!checkingConnection) {
                if (HelperTools.isTokenExpired(context) || !isListeningFirebaseState) {
                    checkingConnection = true;
                    checkOnline();
                }
            }
            // Each broadcast cancels the alarm and sets it again with the same request code, so
            // repeated broadcasts still leave exactly one repeating alarm.
            setAlarmToCheckFirebaseUserStat(context, 2);
            getState();

        }


    }

    /**
     * Returns the raw TelephonyManager constant, not the string code sent to Firebase.
     */
    public int getState() {
        HelperTools.showInfo("getSTATE " + phoneState, PhoneCallStateReceiver.class);
        return phoneState;
    }


    private void showOverlay() {
        HelperTools.showInfo("showoverlay ", PhoneCallStateReceiver.class);
        Intent show = new Intent(context, BubbleOverlay.class);
        context.startService(show);
    }

    /**
     * Stopping BubbleOverlay when it isn't running has no effect, so every state path can call
     * this.
     */
    private void quitOverlay() {
        HelperTools.showInfo("quitOverlay ", PhoneCallStateReceiver.class);
        Intent quit = new Intent(context, BubbleOverlay.class);
        context.stopService(quit);
    }


    // "0" occupied, "1" free, "2" meeting, "4" ringing
    private void processState(Context context, String realstate, String incomingNumber) {
        HelperTools.showInfo("processState " + realstate, PhoneCallStateReceiver.class);

        // Free and meeting close the overlay, send the state and queue a call-log upload. Occupied
        // sends the state and shows the overlay only when the move-to-front preference is on.
        // Ringing closes the overlay and sends the state. Any other code, including an empty one,
        // does nothing.
        switch (realstate) {
            case "1":
            case "2":
                quitOverlay();
                changeState(context, realstate, incomingNumber);
                sendCallLog();

                break;
            case "0":
                changeState(context, realstate, incomingNumber);
                HelperTools.showInfo("occupied checking ", PhoneCallStateReceiver.class);

                if (HelperTools.getKeyMoveToFrontPreferences(context)) {
                    showOverlay();
                }
                break;

            case "4":
                quitOverlay();
                changeState(context, realstate, incomingNumber);
                break;
        }


    }

    /**
     * Stores the code as the user state, updates the cached UserModel with the code, the number
     * and the time in whole seconds (1700000000123 ms becomes 1700000000), saves it back and sends
     * it. An exception is logged and reported rather than thrown into the listener.
     */
    public static void changeState(Context context, String realstate, String incomingNumber) {
        try {
            HelperTools.setUserState(context, realstate);
            UserModel user = HelperTools.getUserModelFromPreferences(context);
            user.setStat(realstate);
            user.setInCall(incomingNumber);
            user.setF(System.currentTimeMillis() / 1000L);
            HelperTools.setUserDataPreferences(context, user);
            sendUserStateToFirebase(context, user, incomingNumber);
        } catch (Exception ex) {
            ex.printStackTrace();
            HelperTools.sendCrashlyticsError(context, ex, "PhoneCallStateReceiver / changeState / Exception:");
        }
    }


    /**
     * Only the id, the state and the number reach the service; the timestamp set in changeState
     * stays in preferences only.
     */
    public static void sendUserStateToFirebase(Context context, UserModel user, String incomingNumber) {
        Intent intent = new Intent(context, FirebaseUpdateService.class);
        intent.putExtra("userId", user.getId());
        intent.putExtra("userStat", user.getStat());
        intent.putExtra("inPhone", incomingNumber);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Writes the static field through this, so whichever instance sets it replaces the callback
     * that every listener uses.
     */
    public void updateButtons(CallbackState callbackState) {
        this.callbackState = callbackState;

    }

    public void updateBottomSheet(CallbackBottom callbackBottom) {
        this.callbackBottom = callbackBottom;
    }

    /**
     * Works on the raw TelephonyManager state, so meeting mode (code 2) still appears as free on
     * the buttons. A callback that hasn't been set is skipped.
     */
    private void processStateButtons(int state) {
        switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
                if (callbackState != null) {
                    callbackState.callbackRingingState();
                }
                if (callbackBottom != null) {
                    callbackBottom.callbackRingingBottom();
                }
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                if (callbackState != null) {
                    callbackState.callbackOcupiedState();
                }
                if (callbackBottom != null) {
                    callbackBottom.callbackOcupiedBottom();
                }
                break;

            case TelephonyManager.CALL_STATE_IDLE:
                if (callbackState != null) {
                    callbackState.callbackFreeState();
                }
                if (callbackBottom != null) {
                    callbackBottom.callbackFreeBottom();
                }
                break;
        }
    }


    public static interface CallbackState {
        public void callbackFreeState();

        public void callbackRingingState();

        public void callbackOcupiedState();
    }

    public static interface CallbackBottom {
        public void callbackFreeBottom();

        public void callbackRingingBottom();

        public void callbackOcupiedBottom();
    }


    /**
     * isLocalListening stops callers from registering mMessageReceiver a second time; the receiver
     * registered is the one belonging to whichever instance calls first.
     */
    public void startLocalBroadcast(Context context) {
        LocalBroadcastManager.getInstance(context).registerReceiver(mMessageReceiver,
                new IntentFilter("custom-event-name"));
        isLocalListening = true;
    }

    /**
     * Each event updates the flags and then starts the checkOnline chain unless one is already
     * running. ref-token and fire-con-error mark the listener as stopped and the token as expired.
     * no-connection only marks the listener as stopped. validate-credential only marks the token
     * as expired, which sends checkOnline down the login branch when a reconnect is due.
     */
    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            PhoneCallStateReceiver.context = context;
            String action = intent.getStringExtra("event");
            if (action != null && action.equals("ref-token")) {
                setIsListeningFirebaseState(false);
                HelperTools.setTokenExpired(context, true);
                if (!checkingConnection) {
                    checkingConnection = true;
                    checkOnline();
                }

            }
            if (action != null && action.equals("no-connection")) {
                setIsListeningFirebaseState(false);
                if (!checkingConnection) {
                    checkingConnection = true;
                    checkOnline();
                }
            }
            if (action != null && action.equals("fire-con-error")) {
                setIsListeningFirebaseState(false);
                HelperTools.setTokenExpired(context, true);
                if (!checkingConnection) {
                    checkingConnection = true;
                    checkOnline();
                }

            }
            if (action != null && action.equals("validate-credential")) {
                HelperTools.setTokenExpired(context, true);
                if (!checkingConnection) {
                    checkingConnection = true;
                    checkOnline();
                }
            }

        }
    };


    /**
     * The flag is set before the service starts, so checks that run after this call don't start
     * the service again.
     */
    public void startFirebaseStateListener(Context context) {
        setIsListeningFirebaseState(true);
        Intent intent = new Intent(context, FirebaseStateListenerService.class);
        intent.setAction("startService");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }

    }

    /**
     * Listener for versions before Android 12. Constructing it also registers it for call-state
     * events and sets isListeningPhoneState, which is why onReceive only creates one when that
     * flag is false.
     */
    private class MyPhoneStateListener extends PhoneStateListener {

        private WeakReference<MyPhoneStateListener> phoneStateListenerInstance;

        MyPhoneStateListener() {
            mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (mTelephonyManager != null) {
                mTelephonyManager.listen(this, PhoneStateListener.LISTEN_CALL_STATE);
                isListeningPhoneState = true;
                HelperTools.showInfo("isListeningPhoneState to true", PhoneCallStateReceiver.class);

            }
        }

        /**
         * Returns this object itself; get() can't return null here because the caller still holds
         * a strong reference to this.
         */
        public MyPhoneStateListener getInstance() {
            if (phoneStateListenerInstance == null) {

                phoneStateListenerInstance = new WeakReference<>(this);
            }
            return phoneStateListenerInstance.get();

        }

        /**
         * Maps the raw state to a code: ringing 4, off-hook 0, idle 2 in meeting mode and 1
         * otherwise. It sends when the code differs from the last one sent, when the same code
         * arrives with a new non-empty number, or when a resend is due. Only the first case
         * updates the buttons; the resend calls changeState alone, with no overlay change or call
         * log. Example: off-hook to idle with last code "0" gives "1", which differs, so
         * processState closes the overlay and sends.
         */
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {

            HelperTools.showInfo("onCallStateChanged" + state, PhoneCallStateReceiver.class);


            super.onCallStateChanged(state, incomingNumber);
            // Stored before the credential checks, so getState tracks the phone even when nothing
            // is sent.
            phoneState = state;

            if (HelperTools.checkCredential(context)) {
                if (HelperTools.getVersionCheked(context)) {
                    String lastStateSend = HelperTools.getLastUserStateSend(context);
                    // A state outside the three cases leaves this empty, and processState's switch
                    // ignores it.
                    String realstate = "";
                    switch (state) {
                        case TelephonyManager.CALL_STATE_RINGING:
                            realstate = "4";
                            break;
                        case TelephonyManager.CALL_STATE_OFFHOOK:
                            realstate = "0";
                            break;

                        case TelephonyManager.CALL_STATE_IDLE:
                            if (HelperTools.getReunionModePreferences(context)) {
                                realstate = "2";
                            } else {
                                realstate = "1";
                            }
                            break;
                    }

                    HelperTools.showInfo("realstate " + realstate, PhoneCallStateReceiver.class);
                    HelperTools.showInfo("lastStateSend " + lastStateSend, PhoneCallStateReceiver.class);
                    HelperTools.showInfo("incomingNumber " + incomingNumber, PhoneCallStateReceiver.class);

                    if (!realstate.equals(lastStateSend)) {
                        HelperTools.showInfo("process state lastStateSend diferent", PhoneCallStateReceiver.class);
                        HelperTools.setLastUserStateSend(context, realstate, incomingNumber);
                        processState(context, realstate, incomingNumber);
                        processStateButtons(state);
                    } else if (incomingNumber != null && !incomingNumber.isEmpty()
                            && !incomingNumber.equals(HelperTools.getLastICallSend(context))) {
                        HelperTools.showInfo("process state incomig number or resend state", PhoneCallStateReceiver.class);
                        HelperTools.setLastUserStateSend(context, realstate, incomingNumber);
                        processState(context, realstate, incomingNumber);
                    } else if (HelperTools.isNeedToResendUserState(context)) {
                        HelperTools.showInfo("HelperTools.isNeedToResendUserState(context) " + HelperTools.isNeedToResendUserState(context), PhoneCallStateReceiver.class);
                        HelperTools.setLastUserStateSend(context, realstate, incomingNumber);
                        changeState(context, realstate, incomingNumber);
                    }
                }
            }
        }
    }

    /**
     * Any existing alarm with this request code is cancelled first; FLAG_NO_CREATE returns null
     * when none exists. The alarm is then set to repeat every 60 s from second 50 of the current
     * minute. At 10:15:20 the first firing is 10:15:50. At 10:15:55 that time has already passed,
     * so the first firing is 10:16:50. Repeating alarms are inexact from Android 4.4.
     */
    public void setAlarmToCheckFirebaseUserStat(Context context, int requestCode) {


        HelperTools.showInfo("setAlarm " + requestCode, PhoneCallStateReceiver.class);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, PhoneCallStateReceiver.class);
        // Built with the same request code and intent as the lookup below, so it matches that
        // PendingIntent, and FLAG_UPDATE_CURRENT reuses it.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.SECOND, 50);
        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
            calendar.add(Calendar.MINUTE, 1);
        }

        if (alarmManager != null) {

            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
            if (pendingIntent != null) {
                HelperTools.showInfo("CANCELED BEFORE ALARM ", PhoneCallStateReceiver.class);
                alarmManager.cancel(pendingIntent);
            }
            HelperTools.showInfo("settedAlarm " + requestCode, PhoneCallStateReceiver.class);
            //Set alarm
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), (60 * 1000), alarmIntent);

        }


    }

    /**
     * Android 12+ listener, called on the main executor. This callback gives no phone number, so
     * the number sent is always empty and the new-number branch of the older listener is absent.
     */
    private class MyPhoneStateCallback extends TelephonyCallback
            implements TelephonyCallback.CallStateListener {

        private WeakReference<MyPhoneStateCallback> phoneStateCallbackInstance;

        MyPhoneStateCallback() {
            mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (mTelephonyManager != null) {

                mTelephonyManager.registerTelephonyCallback(context.getMainExecutor(), this);

                isListeningPhoneState = true;
                HelperTools.showInfo("MyPhoneStateCallback isListeningPhoneState to true", MyPhoneStateCallback.class);
            }
        }

        public MyPhoneStateCallback getInstance() {
            if (phoneStateCallbackInstance == null) {
                phoneStateCallbackInstance = new WeakReference<>(this);
            }
            return phoneStateCallbackInstance.get();

        }

        @Override
        public void onCallStateChanged(int state) {

            HelperTools.showInfo("MyPhoneStateCallback onCallStateChanged" + state, MyPhoneStateCallback.class);

            // Stored before the credential checks, so getState stays current even when nothing is
            // sent.
            phoneState = state;
            String incomingNumber = "";
            if (HelperTools.checkCredential(context)) {
                if (HelperTools.getVersionCheked(context)) {
                    String lastStateSend = HelperTools.getLastUserStateSend(context);
                    String realstate = "";
                    switch (state) {
                        case TelephonyManager.CALL_STATE_RINGING:
                            realstate = "4";
                            break;
                        case TelephonyManager.CALL_STATE_OFFHOOK:
                            realstate = "0";
                            break;

                        case TelephonyManager.CALL_STATE_IDLE:
                            if (HelperTools.getReunionModePreferences(context)) {
                                realstate = "2";
                            } else {
                                realstate = "1";
                            }
                            break;
                    }

                    HelperTools.showInfo("MyPhoneStateCallback realstate " + realstate, MyPhoneStateCallback.class);
                    HelperTools.showInfo("MyPhoneStateCallback lastStateSend " + lastStateSend, MyPhoneStateCallback.class);
                    HelperTools.showInfo("MyPhoneStateCallback incomingNumber " + incomingNumber, MyPhoneStateCallback.class);

                    // Without a number the only resend triggers are a changed code and
                    // HelperTools' resend check.
                    if (!realstate.equals(lastStateSend)) {
                        HelperTools.showInfo("MyPhoneStateCallback process state lastStateSend diferent", MyPhoneStateCallback.class);
                        HelperTools.setLastUserStateSend(context, realstate, incomingNumber);
                        processState(context, realstate, incomingNumber);
                        processStateButtons(state);
                    } else {

                        if (HelperTools.isNeedToResendUserState(context)) {
                            HelperTools.showInfo("MyPhoneStateCallback HelperTools.isNeedToResendUserState(context) " + HelperTools.isNeedToResendUserState(context), PhoneCallStateReceiver.class);
                            HelperTools.setLastUserStateSend(context, realstate, incomingNumber);
                            changeState(context, realstate, incomingNumber);
                        }

                    }
                }
            }
        }
    }

    /**
     * With an expired token it starts the connection chain instead of queuing work. Otherwise it
     * queues sendCallLogWorker to run 5 s later once a network is connected, with linear backoff
     * of 10 s, then 20 s, then 30 s. KEEP leaves work that is already queued or running in place,
     * so repeated calls don't pile up. The first launch uses REPLACE once and records that it
     * happened.
     */
    private void sendCallLog() {

        HelperTools.showInfo("SendcallLog Token exp " + HelperTools.isTokenExpired(context), PhoneCallStateReceiver.class);
        if (HelperTools.isTokenExpired(context)) {
            if (!checkingConnection) {
                checkingConnection = true;
                checkOnline();
            }
        } else {
            Constraints constraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED).build();
            OneTimeWorkRequest sendCallLog = new OneTimeWorkRequest.Builder(sendCallLogWorker.class).setInitialDelay(5, TimeUnit.SECONDS)
                    .setConstraints(constraints).addTag(TAG_CALL_LOG_WORKER).setBackoffCriteria(BackoffPolicy.LINEAR, 10000, TimeUnit.MILLISECONDS).build();
            ExistingWorkPolicy existingWorkPolicy = ExistingWorkPolicy.KEEP;
            if (HelperTools.isFirstTimeCallLogLaunch(context)) {
                existingWorkPolicy = ExistingWorkPolicy.REPLACE;
                HelperTools.setFirstTimeCalLogLaunch(context);
            }
            WorkManager.getInstance(context).enqueueUniqueWork(TAG_CALL_LOG_WORKER, existingWorkPolicy, sendCallLog);
        }

    }

    /**
     * On success it clears the expired flag, ends the connection chain and queues the call log. On
     * failure it records a connection error and restarts checkOnline with checkingConnection still
     * set. Either way it unregisters the receiver held in the outer field, so each login produces
     * one result.
     */
    public class loginReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            HelperTools.showInfo("loginReceiver intent.getAction()  " + intent.getAction(), PhoneCallStateReceiver.class);
            if (intent.getAction() != null && intent.getAction().equals("es.allocy.intent.action.LOGIN_FINISHED")) {
                HelperTools.setTokenExpired(context, false);
                HelperTools.showInfo("finish login ok ", PhoneCallStateReceiver.class);
                checkingConnection = false;
                sendCallLog();
            } else {
                if (intent.getAction() != null && intent.getAction().equals("es.allocy.intent.action.LOGIN_FINISHED_KO")) {
                    checkingConnection = true;
                    HelperTools.setLastErrorConnection(context);
                    checkOnline();
                }
            }
            if (loginReceiver != null) {
                context.unregisterReceiver(loginReceiver);
                loginReceiver = null;
            }
        }
    }

    /**
     * Sends the last stored phone state to the callbacks, so callbacks set after the state changed
     * can catch up.
     */
    public void fetchStateButtons() {
        int state = getState();
        processStateButtons(state);
    }

}

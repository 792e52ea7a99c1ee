/*
 * Runs a background login check: it shows a low-importance foreground notification, asks the web
 * service for the user's data and stores the reply's fields as preferences. A success code with a
 * non-empty custom token leads to a Firebase sign-in with that token, then a database lookup of
 * the user by stored company data and uid. Other outcomes clear the credentials or record a
 * connection error. Results go out as a broadcast whose action is FINISHED_ACTION on full success
 * or FINISHED_KO otherwise. The notification field is shared: it first holds the foreground
 * notification and is then overwritten by the update notice.
 */
package es.syberex.allocy.core.Firebase;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.android.volley.VolleyError;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import es.syberex.allocy.R;
import es.syberex.allocy.core.Utils.HelperTools;
import es.syberex.allocy.core.Utils.WebServiceManagerSingleton;
import es.syberex.allocy.core.newLaunchActivity;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Work starts in onHandleIntent, and every later step runs in the callbacks chained from
 * requestUserData.
 */
public class LoginService extends IntentService {

    /**
     * Broadcast action sent once the server reply, the Firebase sign-in and the user lookup have
     * all succeeded.
     */
    public static final String FINISHED_ACTION = "es.allocy.intent.action.LOGIN_FINISHED";
    /**
     * Broadcast action for the failure cases handled below: HTTP errors, bad JSON, non-zero server
     * codes, an empty token, or a failed sign-in or lookup.
     */
    public static final String FINISHED_KO = "es.allocy.intent.action.LOGIN_FINISHED_KO";

    /**
     * Last notification built: genNotification sets it and buildNotification replaces it, so
     * showNotificationUpdate posts whatever buildNotification stored.
     */
    Notification notification;

    public LoginService() {
        super("LoginService");
    }

    /**
     * On API 26 and above, creates the low-importance channel and promotes the service to the
     * foreground with id 3, showing the user name, state and state date; tapping it opens
     * newLaunchActivity in a fresh task. Below API 26 it does nothing.
     */
    private void genNotification(){
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "Validacion de credenciales";
            // Channel id and name are the same string; creating a channel that already exists does
            // not fail.
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setDescription("Proceso de verificación de licencia");
            notificationChannel.setShowBadge(true);
            // Secret visibility hides this notification on the lock screen.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            NotificationManager manager = getApplicationContext().getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(notificationChannel);
            }

            Intent intent = new Intent(this, newLaunchActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // A mutability flag is required for PendingIntents on Android 12 and above.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 , intent, PendingIntent.FLAG_IMMUTABLE);
            startForeground(3, notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setContentTitle(HelperTools.getUserName(getApplicationContext()))
                    .setSmallIcon(R.drawable.app_logo_notif)
                    .setContentText(HelperTools.getUserState(getApplicationContext()) + " - " + HelperTools.getUserStateDate(getApplicationContext()))
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .build());
        }
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        // The foreground notification is put up first, before the network request is made.
        genNotification();
        HelperTools.showInfo("LoginService on handle intent" + intent.toString(), LoginService.class);
        requestUserData();
    }

    private void requestUserData() {
        HelperTools.showInfo("LoginService - requestUserData",getClass());
        // The reply is handled in this callback: success parses the JSON body, and error maps the
        // HTTP status.
        WebServiceManagerSingleton.requestUserData(getApplicationContext(), new WebServiceManagerSingleton.DataCallback() {
            @Override
            public void requestUserDataSuccess(JSONObject result) {
                try {
                    manageRequestUserData(result);
                } catch (JSONException e) {
                    HelperTools.showInfo("JSONException - requestUserData" + e.toString(), getClass());
                    HelperTools.sendCrashlyticsError( getApplicationContext(), e, "LoginService -> requestUserData -> requestUserDataSuccess -> JSONException");
                    // A malformed body is reported as a failure like any other, but preferences
                    // written before the bad field stay written.
                    sendIntentFinish(FINISHED_KO);
                }

            }

            @Override
            public void requestUserDataError(VolleyError error) {
                int httpCode;
                // When no HTTP reply arrived there is no network response, so the code is taken as
                // 0 and handled as a server error.
                if(error.networkResponse != null) {
                    httpCode = error.networkResponse.statusCode;
                }else {httpCode = 0;}
                HelperTools.showInfo("REQUESTUSERDATA @@VOLLEY-ERR: " + error.toString() + " httpCode:" + httpCode, LoginService.class);
                // A 403 means the license is no longer valid, so credentials are wiped and the
                // user is told; any other status only records a connection error.
                if(httpCode == 403){
                    HelperTools.sendCrashlyticsError( getApplicationContext(), new Exception( "403 requestUserData" ), " user" + HelperTools.getUserId(getApplicationContext()));
                    HelperTools.deleteCredentials( getApplicationContext() );
                    HelperTools.showToast(getApplicationContext(), getString(R.string.license_expired));
                }else {
                    HelperTools.setLastErrorConnection(getApplicationContext());
                    HelperTools.showToast(getApplicationContext(), getString(R.string.err_server));
                }
                sendIntentFinish(FINISHED_KO);
            }

            private void manageRequestUserData(JSONObject result) throws JSONException{
                // A missing Err object or cod field throws JSONException, which
                // requestUserDataSuccess catches.
                int errorCode = result.getJSONObject("Err").getInt( "cod" );
                HelperTools.showInfo(" requestUserDataError manageRequestUserData " + errorCode, getClass());
                switch (errorCode) {
                    // Code 0 is success: flags are stored, then the Usr fields are read in order,
                    // and a missing field throws partway through and leaves the earlier writes in
                    // place.
                    case 0: {
                        HelperTools.setVersionCheked(getApplicationContext(), Boolean.TRUE);
                        HelperTools.setLastErrorConnectionToZero(getApplicationContext());
                        // The messaging token is deleted only while the server has not confirmed
                        // it and Google Play Services is present.
                        if(!HelperTools.getInstanceIDCheked(getApplicationContext())
                                && HelperTools.isGooglePlayServicesAvailable(getApplicationContext())) {
                            MyFirebaseMessagingService.regenerateToken();
                        }
                        JSONObject u = result.getJSONObject("Usr");
                        long contactActDate = result.getLong("contactActDate");
                        HelperTools.setSyncServerContacts(getApplicationContext(), contactActDate);
                        HelperTools.setCallLogActivatedPreferences(getApplicationContext(), u.getInt("reg"));
                        HelperTools.setLastLoginUpdate(getApplicationContext());
                        HelperTools.setSupportModePreferences(getApplicationContext(), u.getInt("supportMode"));
                        String cifData = u.getString("idC");
                        String customToken = u.getString("idU");
                        long lastCallLogMillis = u.getLong("fAc");
                        int lastCallicallId = u.getInt("cId");
                        HelperTools.showInfo("customToken received", LoginService.class);
                        HelperTools.setUserRol(getApplicationContext(), u.getString("rol"));
                        // fCu is in seconds, and multiplying by 1000 gives milliseconds; for
                        // example, 90 becomes 90000.
                        long serverTime = u.getLong("fCu") * 1000; //seconds
                        HelperTools.setServerTime(getApplicationContext(), serverTime);
                        int updateapp = u.getInt("updat");
                        HelperTools.showInfo("updateapp " + updateapp, LoginService.class);
                        // An update request both posts a notification and opens newLaunchActivity
                        // with the update action, and the login still continues below.
                        if(updateapp==1){
                            showNotificationUpdate();
                            updateVersionActivity();
                        }
                        // idC and the call-log markers are saved only when idU is non-empty, and
                        // getUserInfo later reads idC back from preferences.
                        if(!customToken.isEmpty()) {
                            HelperTools.setLastCallLogSendedPreferences(getApplicationContext(), lastCallicallId);
                            HelperTools.setLastCallLogDatePreferences(getApplicationContext(), lastCallLogMillis);
                            HelperTools.setCifDataPreferences(getApplicationContext(), cifData);
                            firebaseAuthService(customToken);
                        }else{
                            HelperTools.showInfo("LoginService  customToken.isEmpty()", LoginService.class);
                            HelperTools.sendCrashlyticsError(
                                    getApplicationContext(),
                                    new Exception("manageRequestUserData - LoginService- customToken not defined: "),
                                    "LoginService -> requestUserData -> manageRequestUserData -> customToken " + result.toString() );
                            HelperTools.deleteCredentials(getApplicationContext());
                            sendIntentFinish(FINISHED_KO);
                        }


                        break;
                    }
                    // These codes are handled as revoked access: the error is reported and
                    // credentials are deleted, with no message shown.
                    case 101:
                    case 102:
                    case 103:
                    case 104:
                    case 190:
                    case 191:
                    case 192:{
                        HelperTools.sendCrashlyticsError( getApplicationContext(), new Exception( "403 requestUserData" ), " errCode " + errorCode + " User " + HelperTools.getUserId(getApplicationContext()) );
                        HelperTools.deleteCredentials( getApplicationContext() );
                        sendIntentFinish(FINISHED_KO);
                        break;
                    }
                    // Same as the group above, but also shows the terminal error message.
                    case 193: {
                        HelperTools.showToast(getApplicationContext(),
                                LoginService.this.getResources().getString(R.string.error_terminal));
                        HelperTools.sendCrashlyticsError( getApplicationContext(), new Exception( "403 requestUserData" ), " errCode " + errorCode + " User " + HelperTools.getUserId(getApplicationContext()) );
                        HelperTools.deleteCredentials( getApplicationContext() );
                        sendIntentFinish(FINISHED_KO);
                        break;
                    }
                    // Unknown codes keep the credentials and record a connection error instead.
                    default: {
                        HelperTools.sendCrashlyticsError(
                                getApplicationContext(),
                                new Exception("manageRequestUserData - LoginService- errorCode: " + errorCode),
                                "LoginService -> requestUserData -> requestUserDataError" + result.toString() );
                        HelperTools.setLastErrorConnection(getApplicationContext());
                        sendIntentFinish(FINISHED_KO);
                        break;
                    }
                }
            }
        });

    }

    /**
     * Posts the update notice with id 6, which is separate from the foreground id 3 and so does
     * not replace it. On API 26 and above the high-importance channel is created first; below
     * that, NotificationManagerCompat posts it.
     */
    public void showNotificationUpdate() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            createNotificationChannel(manager);
            PendingIntent pendingIntent = getNotificationPendingIntent();
            buildNotification(pendingIntent);
            if (manager != null) {
                manager.notify(6, notification);
            }
        } else {
            PendingIntent pendingIntent = getNotificationPendingIntent();
            buildNotification(pendingIntent);
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
            notificationManager.notify(6, notification);
        }
    }

    /**
     * The channel id must match the one created in createNotificationChannel.
     */
    private void buildNotification(PendingIntent pendingIntent) {
        notification =
                new NotificationCompat.Builder(this, "Aviso de Nueva Versión Disponible")
                        .setContentTitle("Acción Requerida - Actualización de la APP")
                        .setSmallIcon(R.drawable.app_logo_notif)
                        .setContentText("Actualización Necesaria. Pulse para iniciar")
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true)
                        .build();
    }

    /**
     * The extra makes newLaunchActivity start the update flow, and request code 1020 keeps this
     * PendingIntent distinct from the foreground one with code 0.
     */
    private PendingIntent getNotificationPendingIntent() {
        HelperTools.showInfo("intent extra gen", LoginService.class);
        Intent intent = new Intent(getApplicationContext(), newLaunchActivity.class);
        intent.putExtra("click_action", "updat");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(this, 1020, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * High importance with public visibility lets the update notice pop up and show on the lock
     * screen.
     */
    private void createNotificationChannel(NotificationManager manager) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String chanelId = "Aviso de Nueva Versión Disponible";
            NotificationChannel notificationChannel = new NotificationChannel(chanelId, chanelId, NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription("Acción Requerida - Actualización de la APP");
            notificationChannel.setShowBadge(true);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            manager.createNotificationChannel(notificationChannel);
        }
    }


    /**
     * NEW_TASK is needed because a service has no activity task to start into.
     */
    private void updateVersionActivity() {
        Intent intent = new Intent(getApplicationContext(), newLaunchActivity.class);
        intent.putExtra("click_action", "updat");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Signs in to Firebase with the server's custom token; on success the user record is fetched,
     * otherwise a failure is broadcast.
     */
    private void firebaseAuthService(String customToken) {
        HelperTools.showInfo("firebaseAuthService", LoginService.class);
        FirebaseLoginService firebaseLoginService = new FirebaseLoginService();
        firebaseLoginService.tokenAuthUser(customToken, success -> {
            if( success ) {
                getUserInfo();
            } else {
                sendIntentFinish( FINISHED_KO );
            }
        });

    }

    /**
     * Reads the uid of the user just signed in and looks up the record under the stored idC. A
     * null user makes requireNonNull throw, and the catch turns that into FINISHED_KO.
     */
    private void getUserInfo() {
        try {
            HelperTools.showInfo("getUserInfo", LoginService.class);
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            String uid = Objects.requireNonNull(user).getUid();
            FirebaseDatabaseHelper.getUserFromId( HelperTools.getCifDataPreferences( getApplicationContext() ), uid, user_model -> {
                if(user_model != null) {
                    // The user data is stored before success is broadcast.
                    HelperTools.setUserDataPreferences( getApplicationContext(), user_model );
                    HelperTools.logCrashlyticsUser(getApplicationContext());
                    HelperTools.showInfo("getUserInfo FINISH OK ", LoginService.class);
                    sendIntentFinish( FINISHED_ACTION );
                } else {
                    sendIntentFinish( FINISHED_KO );
                }
            } );
        } catch (Exception e) {
            HelperTools.showInfo("getUserInfo KO "+ e.toString(), LoginService.class);
            e.printStackTrace();
            HelperTools.sendCrashlyticsError(getApplicationContext(), e, "LoginService / getUserInfo / Exception:");
            sendIntentFinish( FINISHED_KO );
        }
    }

    /**
     * Sends an action-only broadcast with no extras and no target package, so any receiver
     * registered for that action gets it.
     */
    private void sendIntentFinish(String packageAction) {
        HelperTools.showInfo("sendIntentFinish " + packageAction, getClass());
        Intent startIntent = new Intent();
        startIntent.setAction(packageAction);
        sendBroadcast(startIntent);
    }
}

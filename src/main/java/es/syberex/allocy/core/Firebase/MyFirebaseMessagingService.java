/*
 * Handles Firebase Cloud Messaging for the app. Each new registration token is stored and, when
 * the user has credentials and the version has been checked, sent to the web service. A success
 * reply marks the token confirmed and may open the update screen; errors clear the stored token
 * or, on HTTP 403, delete the credentials. Incoming data messages with click_action "update" open
 * the update screen, and "ref_tok" resends the stored token. LoginService calls regenerateToken to
 * drop the current token.
 */
package es.syberex.allocy.core.Firebase;

import android.content.Intent;

import com.android.volley.VolleyError;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import es.syberex.allocy.R;
import es.syberex.allocy.core.Utils.HelperTools;
import es.syberex.allocy.core.Utils.WebServiceManagerSingleton;
import es.syberex.allocy.core.newLaunchActivity;

import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        HelperTools.showInfo("FID NEW_TOKEN" + token, MyFirebaseMessagingService.class);
        // The token is stored before the checks, so sendTokensToServer and later ref_tok messages
        // can use it even when it cannot be sent yet.
        HelperTools.setInstanceID(getApplicationContext(), token);
        // Sending waits for saved credentials and a version check, which LoginService sets on a
        // successful reply.
        if(HelperTools.checkCredential(getApplicationContext()) &&
                HelperTools.getVersionCheked(getApplicationContext())) {
            HelperTools.showInfo("FID send Token to server", MyFirebaseMessagingService.class);
            sendTokensToServer();
        }
    }

    /**
     * Static so that LoginService can call it without an instance; the Task returned by
     * deleteToken is not awaited.
     */
    public static void regenerateToken(){
        HelperTools.showInfo("delete instance  ",MyFirebaseMessagingService.class);
        FirebaseMessaging.getInstance().deleteToken();
    }



    private void sendTokensToServer() {
        String token = HelperTools.getInstanceID(getApplicationContext());
        HelperTools.showInfo("FID FirebaseInstanceIDService -> sendTokensToServer -> token: " + token, MyFirebaseMessagingService.class);
        // A missing or empty stored token means nothing is sent.
        if(token != null && !token.isEmpty()) {

            WebServiceManagerSingleton.sendTokensToServer(getApplicationContext(), token, new WebServiceManagerSingleton.TokensCallback() {
                @Override
                public void sendTokensToServerSuccess(JSONObject result) {
                    manageSendTokensToServer(result);
                }

                @Override
                public void sendTokensToServerError(VolleyError error) {
                    int httpCode;
                    if(error.networkResponse != null) {
                        httpCode = error.networkResponse.statusCode;
                    }else {httpCode = 0;}
                    HelperTools.showInfo("SENDTOKENS @@VOLLEY-ERR: " + error.toString() + " httpCode:" + httpCode, MyFirebaseMessagingService.class);
                    HelperTools.sendCrashlyticsError(
                            getApplicationContext(),
                            error,
                            "FirebaseSendTokensService -> manageSendTokensToServer -> VolleyError" + error.toString() + " httpCode:" + httpCode
                    );
                    // A 403 means the license is gone, so credentials are deleted; other failures
                    // only clear the token preference.
                    if(httpCode == 403){
                        HelperTools.sendCrashlyticsError( getApplicationContext(), new Exception( "403 sendTokensToServerError" ), " User " + HelperTools.getUserId(getApplicationContext()) );
                        HelperTools.deleteCredentials( getApplicationContext() );
                        HelperTools.showToast(getApplicationContext(), getString(R.string.license_expired));
                    }else{
                        HelperTools.setTokenPreferences(getApplicationContext(), "");
                    }
                }

                private void manageSendTokensToServer(JSONObject result) {
                    HelperTools.showInfo("FirebaseInstanceIDService Token result: " + result.toString(), MyFirebaseMessagingService.class);
                    try {
                        JSONObject err = result.getJSONObject("Err");
                        int errType = err.getInt("cod");
                        switch (errType){
                            case 0:
                                HelperTools.showInfo("regenerate intance id ok", MyFirebaseMessagingService.class);
                                // Success stores the sent token and marks it confirmed, which
                                // stops LoginService from deleting the token again.
                                HelperTools.setTokenPreferences(getApplicationContext(), token);
                                HelperTools.setInstanceIdCheked(getApplicationContext(), Boolean.TRUE);
                                HelperTools.setLastErrorConnectionToZero(getApplicationContext());

                                // "updat" is read from the top level here. If it is missing, no
                                // update is asked for and the token just stored stays.
                                int updateapp = result.optInt("updat");
                                HelperTools.showInfo("updateapp " + updateapp, LoginService.class);
                                if(updateapp==1){
                                    updateApp();
                                }
                                break;
                            // Any non-zero code clears the stored token and reports the whole
                            // error object.
                            default:
                                HelperTools.setTokenPreferences(getApplicationContext(), "");
                                HelperTools.sendCrashlyticsError(
                                        getApplicationContext(),
                                        new Exception(err.toString()),
                                        "FirebaseSendTokensService -> manageSendTokensToServer -> errorCode" + result.toString()
                                );
                                break;
                        }

                    } catch (JSONException e) {
                        // A reply without Err.cod is handled like a server error.
                        HelperTools.setTokenPreferences(getApplicationContext(), "");
                        HelperTools.sendCrashlyticsError(
                                getApplicationContext(),
                                e,
                                "FirebaseSendTokensService -> manageSendTokensToServer -> JSONException" + result.toString()
                        );
                    }
                }
            });
        }
    }
    /**
     * Opens the launch activity with the update action; NEW_TASK is needed when an activity is
     * started from a service.
     */
    public void updateApp() {
        Intent intent = new Intent(getApplicationContext(), newLaunchActivity.class);
        intent.putExtra("click_action", "updat");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        HelperTools.showInfo("RemoteMessage" + remoteMessage, MyFirebaseMessagingService.class);
        // Only the data payload is read here.
        Map<String, String> data = remoteMessage.getData();
        HelperTools.showInfo("data" + data, MyFirebaseMessagingService.class);
        // click_action values other than update and ref_tok cause no action.
        if(data.containsKey("click_action") && !(data.get("click_action")== null)) {
            if (Objects.equals(data.get("click_action"), "update")) {
                HelperTools.showInfo("update", MyFirebaseMessagingService.class);
                updateApp();
            } else if (Objects.equals(data.get("click_action"), "ref_tok")) {
                HelperTools.showInfo("ref_tok", MyFirebaseMessagingService.class);
                sendTokensToServer();
            }
        }
    }
}

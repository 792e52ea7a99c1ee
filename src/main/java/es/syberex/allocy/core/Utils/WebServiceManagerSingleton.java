package es.syberex.allocy.core.Utils;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import es.syberex.allocy.BuildConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the vendor's server. Each call POSTs a JSON body with the validated phone and its code
 * (plus the call's own fields) to <base>/<name> and hands the reply, or the VolleyError, to its
 * callback on the main thread. The base URL is BuildConfig.WS_URL unless the system property
 * app.ws.url names another one.
 */
public class WebServiceManagerSingleton {

    private static RequestQueue requestQueue;

    private WebServiceManagerSingleton() {
    }

    private static synchronized RequestQueue getRequestQueue(Context context) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }

    private static String getBaseUrl() {
        String url = System.getProperty("app.ws.url", BuildConfig.WS_URL);
        return url.endsWith("/") ? url : url + "/";
    }

    /** The validated phone and its code (a null code leaves the key out) and the app's version. */
    private static JSONObject credentials(Context context) throws JSONException {
        return new JSONObject()
                .put("phone", HelperTools.getPhone(context))
                .put("code", HelperTools.getValidationCodePreferences(context))
                .put("versionCode", BuildConfig.VERSION_CODE);
    }

    private interface BodyBuilder {
        JSONObject build() throws JSONException;
    }

    private static void post(Context context, String name, BodyBuilder body,
                             Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        JSONObject json;
        try {
            json = body.build();
        } catch (JSONException e) {
            errorListener.onErrorResponse(new VolleyError(e));
            return;
        }
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, getBaseUrl() + name, json, listener, errorListener);
        request.setShouldCache(false);
        getRequestQueue(context).add(request);
    }

    public static void verifyPhone(Context context, String phone, verifyPhoneCallback callback) {
        post(context, "verifyPhone",
                () -> new JSONObject().put("phone", phone).put("versionCode", BuildConfig.VERSION_CODE),
                callback::verifyPhoneSuccess, callback::verifyPhoneError);
    }

    public static void checkPhone(Context context, String code, checkPhoneCallback callback) {
        post(context, "checkPhone", () -> credentials(context).put("code", code),
                callback::checkPhoneSuccess, callback::checkPhoneError);
    }

    public static void requestUserData(Context context, DataCallback callback) {
        post(context, "requestUserData", () -> credentials(context),
                callback::requestUserDataSuccess, callback::requestUserDataError);
    }

    public static void requestUserContacts(Context context, ContactsCallback callback) {
        post(context, "requestUserContacts", () -> credentials(context),
                callback::requestContactsSuccess, callback::requestContactsError);
    }

    public static void sendTokensToServer(Context context, String token, TokensCallback callback) {
        post(context, "sendTokensToServer", () -> credentials(context).put("token", token),
                callback::sendTokensToServerSuccess, callback::sendTokensToServerError);
    }

    public static void getWebAccess(Context context, getWebAccessCallback callback) {
        post(context, "getWebAccess", () -> credentials(context),
                callback::getWebAccessSuccess, callback::getWebAccessError);
    }

    public static void uploadUserData(Context context, String name, String email, String ext, UploadUserDataCallback callback) {
        post(context, "uploadUserData", () -> credentials(context).put("name", name).put("email", email).put("ext", ext),
                callback::uploadUserDataSuccess, callback::uploadUserDataError);
    }

    public static void sendCallLog(Context context, JSONArray calls, CallLogCallback callback) {
        post(context, "sendCallLog", () -> credentials(context).put("calls", calls),
                callback::sendCallLogSuccess, callback::sendCallLogError);
    }

    public interface verifyPhoneCallback {
        void verifyPhoneSuccess(JSONObject result);
        void verifyPhoneError(VolleyError error);
    }

    public interface checkPhoneCallback {
        void checkPhoneSuccess(JSONObject result);
        void checkPhoneError(VolleyError error);
    }

    public interface DataCallback {
        void requestUserDataSuccess(JSONObject result);
        void requestUserDataError(VolleyError error);
    }

    public interface ContactsCallback {
        void requestContactsSuccess(JSONObject result);
        void requestContactsError(VolleyError error);
    }

    public interface TokensCallback {
        void sendTokensToServerSuccess(JSONObject result);
        void sendTokensToServerError(VolleyError error);
    }

    public interface getWebAccessCallback {
        void getWebAccessSuccess(JSONObject result);
        void getWebAccessError(VolleyError error);
    }

    public interface UploadUserDataCallback {
        void uploadUserDataSuccess(JSONObject result);
        void uploadUserDataError(VolleyError error);
    }

    public interface CallLogCallback {
        void sendCallLogSuccess(JSONObject result);
        void sendCallLogError(VolleyError error);
    }
}

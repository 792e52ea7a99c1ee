package es.syberex.allocy.core.Utils;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.android.volley.VolleyError;

import es.syberex.allocy.core.Models.CallDetailsModel;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Queued by PhoneCallStateReceiver.sendCallLog. When the call log is switched on for the user, it
 * sends the calls newer than the last sent id and date, of the SIM found at validation, and
 * stores the newest id and date once the server accepts them. A network error asks for a retry;
 * a 403 deletes the credentials and stops.
 */
public class sendCallLogWorker extends Worker {

    public sendCallLogWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        if (HelperTools.getCallLogActivatedPreferences(context) != 1) {
            return Result.success();
        }
        int lastId = HelperTools.getLastCallLogSendedPreferences(context);
        long lastDate = HelperTools.getLastCallLogDatePreferences(context);
        String filterType = HelperTools.getCallLogFilterType(context);
        String sim = HelperTools.getCallLogSIMReference(context);

        JSONArray calls = new JSONArray();
        int newId = lastId;
        long newDate = lastDate;
        try {
            for (CallDetailsModel call : CallLogRepository.getInstance().getCallLogData(context)) {
                if (call.getCall_id() > lastId && call.getCall_date() > lastDate && isFromSim(call, filterType, sim)) {
                    calls.put(new JSONObject()
                            .put("id", call.getCall_id())
                            .put("number", call.getPhone_number())
                            .put("name", call.getPhone_name())
                            .put("type", call.getCall_type())
                            .put("date", call.getCall_date())
                            .put("duration", call.getCall_duration())
                            .put("account", call.getPhone_Account()));
                    newId = Math.max(newId, call.getCall_id());
                    newDate = Math.max(newDate, call.getCall_date());
                }
            }
        } catch (JSONException e) {
            HelperTools.sendCrashlyticsError(context, e, "sendCallLogWorker -> doWork -> JSONException");
            return Result.failure();
        }
        HelperTools.showInfo("sendCallLogWorker calls to send " + calls.length(), sendCallLogWorker.class);
        if (calls.length() == 0) {
            return Result.success();
        }

        // Volley answers on the main thread while this runs on a background one.
        final CountDownLatch answered = new CountDownLatch(1);
        final JSONObject[] reply = new JSONObject[1];
        final VolleyError[] failure = new VolleyError[1];
        WebServiceManagerSingleton.sendCallLog(context, calls, new WebServiceManagerSingleton.CallLogCallback() {
            @Override
            public void sendCallLogSuccess(JSONObject result) {
                reply[0] = result;
                answered.countDown();
            }

            @Override
            public void sendCallLogError(VolleyError error) {
                failure[0] = error;
                answered.countDown();
            }
        });
        try {
            if (!answered.await(60, TimeUnit.SECONDS)) {
                return Result.retry();
            }
        } catch (InterruptedException e) {
            return Result.retry();
        }

        if (failure[0] != null) {
            int httpCode = failure[0].networkResponse != null ? failure[0].networkResponse.statusCode : 0;
            HelperTools.showInfo("SENDCALLLOG @@VOLLEY-ERR: " + failure[0] + " httpCode:" + httpCode, sendCallLogWorker.class);
            if (httpCode == 403) {
                HelperTools.sendCrashlyticsError(context, new Exception("403 sendCallLog"), " User " + HelperTools.getUserId(context));
                HelperTools.deleteCredentials(context);
                return Result.failure();
            }
            return Result.retry();
        }

        try {
            int errorCode = reply[0].getJSONObject("Err").getInt("cod");
            if (errorCode != 0) {
                HelperTools.sendCrashlyticsError(context, new Exception("sendCallLog - errorCode: " + errorCode), "sendCallLogWorker -> doWork " + reply[0]);
                return Result.failure();
            }
        } catch (JSONException e) {
            HelperTools.sendCrashlyticsError(context, e, "sendCallLogWorker -> doWork -> JSONException");
            return Result.failure();
        }
        HelperTools.setLastErrorConnectionToZero(context);
        HelperTools.setLastCallLogSendedPreferences(context, newId);
        HelperTools.setLastCallLogDatePreferences(context, newDate);
        return Result.success();
    }

    /** Filter type "id": that account id; "like": accounts containing it; otherwise every call. */
    private static boolean isFromSim(CallDetailsModel call, String filterType, String sim) {
        String account = call.getPhone_Account() != null ? call.getPhone_Account() : "";
        if ("id".equals(filterType)) {
            return account.equals(sim);
        }
        if ("like".equals(filterType)) {
            return sim != null && account.contains(sim);
        }
        return true;
    }
}

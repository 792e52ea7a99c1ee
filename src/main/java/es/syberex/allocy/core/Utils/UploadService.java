package es.syberex.allocy.core.Utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import com.android.volley.VolleyError;

import es.syberex.allocy.R;
import es.syberex.allocy.core.Firebase.FirebaseStorageHelper;
import es.syberex.allocy.core.Firebase.FirebaseUpdateService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the user's own profile changes. Extra "upload" true with "url": the photo goes to Firebase
 * Storage under <cif>/<id>.jpg and its download URL becomes the user's photo. "upload" false: name,
 * email and extension go to the server. Each success clears its pending flag and passes the new
 * value on to FirebaseUpdateService; on failure the flag stays so UserProfileFragment sends it
 * again later. The service stops itself once every started job has ended.
 */
public class UploadService extends Service {

    private int pendingJobs = 0;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Callers on O and above use startForegroundService, so startForeground runs first for each
     * intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        genNotification();
        pendingJobs++;
        if (intent.getBooleanExtra("upload", false)) {
            uploadPhoto(intent.getStringExtra("url"));
        } else {
            uploadUserData();
        }
        return START_NOT_STICKY;
    }

    private void genNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "Actualización de perfil";
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(notificationChannel);
            }
            startForeground(4, new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setContentTitle(getString(R.string.upload_profile_notification))
                    .setSmallIcon(R.drawable.app_logo_notif)
                    .build());
        }
    }

    private void uploadPhoto(String url) {
        final Context context = getApplicationContext();
        FirebaseStorageHelper.getInstance().uploadImage(Uri.parse(url), HelperTools.getCifDataPreferences(context), HelperTools.getUserId(context),
                new FirebaseStorageHelper.UploadImageCallback() {
                    @Override
                    public void onUploadFailure(String s) {
                        HelperTools.showInfo("UploadService photo failure " + s, UploadService.class);
                        jobEnded();
                    }

                    @Override
                    public void onUploadSuccess(String downloadUrl) {
                        HelperTools.setUserPhoto(context, downloadUrl);
                        HelperTools.setChangeUserPhoto(context, false);
                        updateFirebase("url", downloadUrl);
                        jobEnded();
                    }

                    @Override
                    public void onUploadProgress(Double progress) {
                        HelperTools.showInfo("UploadService photo progress " + progress, UploadService.class);
                    }

                    @Override
                    public void onUploadPause(Double progress) {
                        HelperTools.showInfo("UploadService photo paused " + progress, UploadService.class);
                    }
                });
    }

    private void uploadUserData() {
        final Context context = getApplicationContext();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        final String name = settings.getString("userName", "");
        WebServiceManagerSingleton.uploadUserData(context, name, settings.getString("userEmail", ""), settings.getString("userExt", ""),
                new WebServiceManagerSingleton.UploadUserDataCallback() {
                    @Override
                    public void uploadUserDataSuccess(JSONObject result) {
                        try {
                            int errorCode = result.getJSONObject("Err").getInt("cod");
                            if (errorCode == 0) {
                                HelperTools.setLastErrorConnectionToZero(context);
                                HelperTools.setChangeUserData(context, false);
                                updateFirebase("name", name);
                            } else {
                                HelperTools.sendCrashlyticsError(context, new Exception("uploadUserData - errorCode: " + errorCode), "UploadService -> uploadUserData " + result);
                            }
                        } catch (JSONException e) {
                            HelperTools.sendCrashlyticsError(context, e, "UploadService -> uploadUserData -> JSONException");
                        }
                        jobEnded();
                    }

                    @Override
                    public void uploadUserDataError(VolleyError error) {
                        int httpCode = error.networkResponse != null ? error.networkResponse.statusCode : 0;
                        HelperTools.showInfo("UPLOADUSERDATA @@VOLLEY-ERR: " + error + " httpCode:" + httpCode, UploadService.class);
                        if (httpCode == 403) {
                            HelperTools.sendCrashlyticsError(context, new Exception("403 uploadUserData"), " User " + HelperTools.getUserId(context));
                            HelperTools.deleteCredentials(context);
                            HelperTools.showToast(context, getString(R.string.license_expired));
                        }
                        jobEnded();
                    }
                });
    }

    /** Writes the new photo URL or name to the user's record, keeping the state last published. */
    private void updateFirebase(String key, String value) {
        Context context = getApplicationContext();
        Intent intent = new Intent(context, FirebaseUpdateService.class);
        intent.putExtra("userId", HelperTools.getUserId(context));
        intent.putExtra("userStat", HelperTools.getLastUserStateSend(context));
        intent.putExtra(key, value);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    private void jobEnded() {
        pendingJobs--;
        if (pendingJobs == 0) {
            stopSelf();
        }
    }
}

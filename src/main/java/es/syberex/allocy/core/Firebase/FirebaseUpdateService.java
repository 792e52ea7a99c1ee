/*
 * Writes one user's state to Firebase Realtime Database under status/<cif>/<userId> for each start
 * intent and shows the outcome on the shared notification. IntentService runs onHandleIntent for
 * queued intents one at a time on a worker thread. Each run first posts the foreground
 * notification, then checks the extras, the cif and the credential. It sends stat, a server
 * timestamp and optional url, name and iCall fields in one updateChildren call, and the completion
 * sets a tick on success or the sync icon on error.
 */
package es.syberex.allocy.core.Firebase;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.bumptech.glide.request.target.NotificationTarget;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;

import es.syberex.allocy.R;
import es.syberex.allocy.core.Utils.GlideApp;
import es.syberex.allocy.core.Utils.HelperTools;
import es.syberex.allocy.core.newLaunchActivity;

import java.util.HashMap;
import java.util.Map;

public class FirebaseUpdateService extends IntentService {

    /**
     * Rebuilt by every genNotification call and reused by updateNotification for id 1; null before
     * Android O.
     */
    private NotificationCompat.Builder builder;
    private NotificationManager notificationManager;

    Notification notification;

    public FirebaseUpdateService() {
        super("FirebaseUpdateService");
    }

    /**
     * Builds the same layout, channel and id 1 as FirebaseStateListenerService.createNotification,
     * so it replaces that notification instead of adding a second one; it starts with the sync
     * icon and has no content text. The startForeground call here meets the startForegroundService
     * requirement of callers on O and later.
     */
    private void genNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            RemoteViews rv = new RemoteViews(getPackageName(), R.layout.notification_state);

            String CHANNEL_ID = "Sincronización de estado";
            int importance = NotificationManager.IMPORTANCE_LOW;

            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_ID, importance);
            notificationChannel.setDescription("Estado de sincronización del estado del terminal con el servidor");
            notificationChannel.setShowBadge(true);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {

                notificationManager.createNotificationChannel(notificationChannel);
            }

            Intent intent = new Intent(this, newLaunchActivity.class);
            // NEW_TASK with CLEAR_TOP clears the activities above an existing newLaunchActivity,
            // where the listener service clears the whole task instead.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |Intent.FLAG_ACTIVITY_CLEAR_TOP);

            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);

            rv.setImageViewResource(R.id.imagenotiright, R.drawable.ic_sync);
            rv.setTextViewText(R.id.title,HelperTools.getUserName(getApplicationContext()));
            rv.setTextViewText(R.id.state ,HelperTools.getUserState(getApplicationContext()));
            rv.setTextViewText(R.id.time ,HelperTools.getUserStateDate(getApplicationContext()));

            builder = new NotificationCompat.Builder(this,CHANNEL_ID).
                    setContentTitle(HelperTools.getUserName(getApplicationContext())).setSmallIcon(R.drawable.app_logo_notif)
                    .setContentIntent(pendingIntent).setContent(rv).setAutoCancel(false);

            notification = builder.build();
            startForeground(1,notification);
            NotificationTarget notificationTarget = new NotificationTarget(
                    getApplicationContext(),
                    R.id.imagenotileft,
                    rv,
                    notification,
                    1);
            String userPhoto = HelperTools.getUserPhoto(getApplicationContext());
            if (userPhoto != null && userPhoto.length() != 0) {
                GlideApp
                        .with(getApplicationContext())
                        .asBitmap()
                        .load(HelperTools.getUserPhoto(getApplicationContext()))
                        .error(R.drawable.user_grey_300) //Default image
                        .into(notificationTarget);
            } else {
                GlideApp
                        .with(getApplicationContext())
                        .asBitmap()
                        .load(R.drawable.user_grey_300)
                        .into(notificationTarget);
            }

        } else {
            builder = null;
        }
    }


    @Override
    protected void onHandleIntent(Intent intent) {


        // Called for every intent, including ones rejected below, so the foreground requirement is
        // always met.
        genNotification();

        // FirebaseStateListenerService.updateState sends only userId and userStat; url, name and
        // inPhone are optional.
        String userId = intent.getStringExtra("userId");
        String userStat = intent.getStringExtra("userStat");
        String url = intent.getStringExtra("url");
        String name = intent.getStringExtra("name");
        String inPhone = intent.getStringExtra("inPhone");
        final String cif = HelperTools.getCifDataPreferences(getApplicationContext());

        // Every condition must hold; otherwise nothing is written, only a log line is left, and
        // the notification keeps the sync icon.
        if (userId != null && !userId.isEmpty() && !cif.isEmpty() && userStat != null && !userStat.isEmpty() && HelperTools.checkCredential(getApplicationContext())) {

            // Keys below begin with "/" and are applied relative to status/<cif>/<userId> by
            // updateChildren, which writes them together as one update.
            DatabaseReference dbRef = FirebaseDatabase.getInstance().getReference("status/" + cif);

            Map<String, Object> usersUpdates = new HashMap<>();
            usersUpdates.put("/stat", userStat);
            // The server fills in its own time; the listener reads it back as f and treats any
            // positive value as a fresh state date.
            usersUpdates.put("/f", ServerValue.TIMESTAMP);
            if (url != null && !url.isEmpty()) {
                usersUpdates.put("/url", url);
            }
            if (name != null && !name.isEmpty()) {
                usersUpdates.put("/name", name);
            }

            // With the call-log setting at 0, iCall is cleared; otherwise it is written only when
            // the intent carries inPhone, and the stored value is left untouched when it does not.
            if(HelperTools.getCallLogActivatedPreferences(getApplicationContext()) == 0){

                usersUpdates.put("/iCall", "");
            }else{
                if (inPhone!=null){

                    usersUpdates.put("/iCall", inPhone);
                }
            }

            dbRef.child(userId).updateChildren(usersUpdates, (error, ref) -> {
                // Firebase runs this on the main thread once the server confirms or rejects the
                // write; a null error shows the tick.
                updateNotification(getApplicationContext(), error == null);

            });
        } else {
            HelperTools.showInfo("FirebaseUpdateService - Not auth", getClass());
        }




    }



    private Notification getNotification(NotificationCompat.Builder mBuilder, Boolean OK ){


        RemoteViews rv = new RemoteViews(getPackageName(),R.layout.notification_state);
        rv.setTextViewText(R.id.state ,HelperTools.getUserState(getApplicationContext()));
        rv.setTextViewText(R.id.time ,HelperTools.getUserStateDate(getApplicationContext()));
        rv.setTextViewText(R.id.title ,HelperTools.getUserName(getApplicationContext()));

        if(OK!=null) {
            if (OK) {
                rv.setImageViewResource(R.id.imagenotiright, R.drawable.ic_done);
            } else {
                rv.setImageViewResource(R.id.imagenotiright, R.drawable.ic_sync);
            }
        }
        mBuilder.setContent(rv);

        return mBuilder.build();
    }

    /**
     * On Android O and later, redraws id 1 through the builder from genNotification, or cancels it
     * if there is none; before O it does nothing. Exceptions are printed and not rethrown.
     */
    public void updateNotification(final Context context, Boolean OK) {

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                if (builder != null) {

                    notificationManager.notify(1, getNotification(builder, OK));

                } else {

                    notificationManager.cancel(1);

                }
            }
        }catch (Exception e){

            e.printStackTrace();
        }

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}

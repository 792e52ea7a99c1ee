/*
 * Keeps this device's call-derived state in step with a per-user node in Firebase Realtime
 * Database while the service runs. onCreate flags the shared PhoneCallStateReceiver, posts a
 * foreground notification and attaches one value listener to status/<cif>/<userId>. Each snapshot
 * must pass a credential check; its f, stat, url and name children are then copied into
 * preferences. When the received stat differs from the state computed from the call state,
 * updateState hands the new value to FirebaseUpdateService, whose write echoes back to this
 * listener. Listener errors become local "custom-event-name" broadcasts, and onDestroy detaches
 * the listener and clears the flag.
 */
package es.syberex.allocy.core.Firebase;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.request.target.NotificationTarget;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import es.syberex.allocy.R;
import es.syberex.allocy.core.Models.UserModel;
import es.syberex.allocy.core.Utils.GlideApp;
import es.syberex.allocy.core.Utils.HelperTools;
import es.syberex.allocy.core.Utils.PhoneCallStateReceiver;
import es.syberex.allocy.core.newLaunchActivity;

public class FirebaseStateListenerService extends  Service  {

    /**
     * Set by createNotification and reused by updateNotification to redraw notification id 1; it
     * is null before Android O, where updateNotification does nothing.
     */
    private NotificationCompat.Builder builder;
    private NotificationManager notificationManager;
    /**
     * Passed to the Glide NotificationTarget so that the loaded photo is drawn into this same
     * notification.
     */
    static Notification notification;
    /**
     * The same singleton that getState reads; onCreate sets its listening flag and onDestroy
     * clears it.
     */
    private PhoneCallStateReceiver receiver;
    private DatabaseReference databaseReference;
    /**
     * Handle returned by addValueEventListener, kept so that onDestroy can detach exactly this
     * listener.
     */
    private ValueEventListener stateListener;


    // The service is starting, due to a call to startService()
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        HelperTools.showInfo("Servicio FirebaseStateListenerService iniciado...", getClass());
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // something starts it again; the real work is set up in onCreate.
        return START_NOT_STICKY;
    }

    /**
     * On Android O and later, creates the low-importance channel (hidden on the lock screen) and
     * builds a notification from the stored name, state and state date with a tick on the right.
     * It then makes the service foreground under id 1 and loads the user photo into the left image
     * asynchronously. manageOnChildChanged calls it again when the photo URL changes, which
     * rebuilds the builder and reloads the photo.
     */
    public void createNotification()   {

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
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            // Tapping opens newLaunchActivity in a fresh task; from Android 12 a PendingIntent
            // must state its mutability, hence FLAG_IMMUTABLE.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);

            rv.setImageViewResource(R.id.imagenotiright, R.drawable.ic_done);
            rv.setTextViewText(R.id.title, HelperTools.getUserName(getApplicationContext()));
            rv.setTextViewText(R.id.state, HelperTools.getUserState(getApplicationContext()));
            rv.setTextViewText(R.id.time, HelperTools.getUserStateDate(getApplicationContext()));

            builder = new NotificationCompat.Builder(this, CHANNEL_ID).
                    setContentTitle(HelperTools.getUserName(getApplicationContext())).setSmallIcon(R.drawable.app_logo_notif)
                    .setContentText(HelperTools.getUserState(getApplicationContext()) + " - " + HelperTools.getUserStateDate(getApplicationContext()) + " Updating")
                    .setContentIntent(pendingIntent).setContent(rv).setAutoCancel(false);

            notification = builder.build();
            // Runs before the NotificationTarget below is created, and that target redraws the
            // same id 1 once the bitmap arrives.
            startForeground(1, notification);
            NotificationTarget notificationTarget = new NotificationTarget(
                    getApplicationContext(),
                    R.id.imagenotileft,
                    rv,
                    notification,
                    1);
            String userPhoto = HelperTools.getUserPhoto(getApplicationContext());
            // A non-empty stored URL is loaded with the grey placeholder as its error image;
            // otherwise the placeholder itself is loaded, so the left image still gets a picture.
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
            // Before Android O no notification is posted here, and updateNotification skips all
            // work.
            builder = null;
        }
    }

    @Override
    public void onCreate() {

        super.onCreate();

        receiver = PhoneCallStateReceiver.getInstance();

        receiver.setIsListeningFirebaseState(true);
        createNotification();
        // A stored user model is needed here; its id and the cif from preferences select the node,
        // so this listener watches only this user.
        UserModel currentUser = HelperTools.getUserModelFromPreferences(getApplicationContext());

        final String cif = HelperTools.getCifDataPreferences(getApplicationContext());
        databaseReference = FirebaseDatabase.getInstance().getReference("status/" + cif + "/" + currentUser.getId());
        // Removed again in onDestroy.
        stateListener = databaseReference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // An expired credential only shows a toast and leaves preferences and the
                // notification untouched; manageOnChildChanged repeats the same check.
                if(HelperTools.checkCredential(getApplicationContext())) {
                    manageOnChildChanged(dataSnapshot);
                }else{
                    HelperTools.showToast(getApplicationContext(),getString(R.string.license_expired));
                }



            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

                HelperTools.showInfo("FirebaseStateListenerService -> onCreate -> onDataChange - onCancelled" + databaseError, getClass());
                HelperTools.sendCrashlyticsError(getApplicationContext(), new Exception("dataBaseError Firebase "+databaseError), "msg"+ databaseError.getMessage() + " det:"+databaseError.getDetails());

                // Codes are grouped by the broadcast they send: -7 and -6 ask for a token refresh,
                // -4 and -24 report no connection, and any other code is sent to Crashlytics a
                // second time and reported as a connection error. Every path switches the
                // notification to the sync icon, and Firebase delivers no further events to a
                // cancelled listener.
                int errorCode = databaseError.getCode();

                switch (errorCode) {

                    case -7:
                    case -6:
                        Intent intent = new Intent("custom-event-name");
                        intent.putExtra("event", "ref-token");
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                        updateNotification(getApplicationContext(), false);

                        break;
                    case -4:
                    case -24:

                        Intent noConnectionIntent = new Intent("custom-event-name");
                        noConnectionIntent.putExtra("event", "no-connection");
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(noConnectionIntent);
                        updateNotification(getApplicationContext(), false);
                        break;
                    default:
                        HelperTools.sendCrashlyticsError(getApplicationContext(), databaseError.toException(), "FirebaseStateListener Database Cancelled");
                        intent = new Intent("custom-event-name");
                        intent.putExtra("event", "fire-con-error");
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                        updateNotification(getApplicationContext(), false);
                }

            }

            // Each snapshot is read as four optional children; a missing child leaves f at 0 or
            // its string empty, so that field is skipped below. A snapshot with a null value is
            // ignored.
            private void manageOnChildChanged(DataSnapshot dataSnapshot){
                if(HelperTools.checkCredential(getApplicationContext()) && dataSnapshot.getValue() != null) {

                    long f = 0;
                    Object obF = dataSnapshot.child("f").getValue();
                    if(obF!=null){
                        f = HelperTools.stringToLong(obF.toString());

                    }
                    String stat = "";
                    Object obStat = dataSnapshot.child("stat").getValue();
                    if(obStat!=null){
                       stat = obStat.toString();
                    }


                    String urlAv = "";
                    Object obUrlAv = dataSnapshot.child("url").getValue();
                    if(obUrlAv!=null){
                        // Spaces are stripped before the URL is compared with the stored photo and
                        // stored as the photo.
                        urlAv = obUrlAv.toString().replace(" ","");
                    }
                    String nameAv = "";
                    Object obNameAv = dataSnapshot.child("name").getValue();
                    if(obNameAv!=null){
                        nameAv = obNameAv.toString();
                    }



                    // Any positive timestamp, including the echo of this device's own write,
                    // refreshes the stored state date shown in the notification.
                    if (f > 0) {
                        HelperTools.setUserStateDate(getApplicationContext());
                    }
                    // Only a new non-empty URL triggers createNotification; a repeated URL causes
                    // no rebuild.
                    if (!urlAv.isEmpty() && !urlAv.equals(HelperTools.getUserPhoto(getApplicationContext()))) {
                        HelperTools.setUserPhoto(getApplicationContext(), urlAv);
                        createNotification();
                    }
                    // The name is saved before updateNotification, which reads it back from
                    // preferences, so the title shows the new name.
                    if (!nameAv.isEmpty() && !nameAv.equals(HelperTools.getUserName(getApplicationContext()))) {
                        HelperTools.setUserName(getApplicationContext(), nameAv);
                        updateNotification(getApplicationContext(), true);
                    }
                    if(!stat.isEmpty()) {
                        // Every non-empty stat is recorded as the last server state before the
                        // branches below decide what to push.
                        HelperTools.setLastUserState(getApplicationContext(), stat);
                          // Trace: a server stat of "99" stores "99", broadcasts
                          // validate-credential and pushes "3". The echoed "3" takes the next
                          // branch, which pushes the computed state such as "1", and the echo of
                          // "1" then matches in the final branch and shows the tick.
                          if (stat.equals("99")) {

                            HelperTools.showInfo("validate credential state ", FirebaseStateListenerService.class);
                            HelperTools.setUserState(getApplicationContext(), "99");
                            Intent in = new Intent("custom-event-name");
                            in.putExtra("event", "validate-credential");
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(in);
                            updateNotification(getApplicationContext(), false);
                            updateState("3");

                        } else if (stat.equals("3")) {

                            // A received "3" is always answered with the state computed from the
                            // current call state, with no comparison against what was last sent.
                            String stateS = getState(getApplicationContext());
                            HelperTools.showInfo("update listener state " + stateS, FirebaseStateListenerService.class);
                            updateNotification(getApplicationContext(), false);
                            updateState(stateS);

                        } else {


                            // lastSend appears only in the log line; the decision below uses stat
                            // and stateShould alone.
                            String lastSend = HelperTools.getLastUserStateSend(getApplicationContext());
                            String stateShould = getState(getApplicationContext());


                            HelperTools.showInfo("update listener state " + stateShould + " lastsend" + lastSend + " statReceived " + stat, FirebaseStateListenerService.class);


                            // This check ends the echo loop: after a push, the echoed stat equals
                            // stateShould and only the tick is shown. Example: an idle phone with
                            // reunion mode off gives "1"; the server holds "4", so "1" is pushed,
                            // even when "1" was the last value sent, and its echo "1" then matches.
                            if (stat.equals(stateShould)) {
                                updateNotification(getApplicationContext(), true);


                            } else {

                                HelperTools.showInfo("updateState " + stateShould, getClass());

                                // Shows the sync icon until the echo of the pushed value arrives
                                // and matches.
                                updateNotification(getApplicationContext(), false);
                                updateState(stateShould);
                            }
                        }
                    }

                }else{
                    HelperTools.showInfo("lic expirada", getClass());
                }
            }

            // Maps the receiver's call state to the pushed code: idle gives "2" with reunion mode
            // on and "1" otherwise, ringing gives "4", off-hook gives "0", and any other value
            // keeps the default "3". It also stores the receiver singleton in the service field.
            public  String  getState(Context context){

                boolean reunionMode = HelperTools.getReunionModePreferences(context);
                String state = "3";
                receiver = PhoneCallStateReceiver.getInstance();
                int callState = receiver.getState();

                switch(callState){

                    case TelephonyManager.CALL_STATE_IDLE:

                        if(reunionMode){
                            state = "2";
                        }else {
                            state = "1";
                        }

                        break;
                    case TelephonyManager.CALL_STATE_RINGING:

                        state = "4";
                        break;
                    case TelephonyManager.CALL_STATE_OFFHOOK:

                        state = "0";
                        break;
                    default:


                }
                return state;
            }

        });
    }

    /**
     * Builds a fresh RemoteViews from current preferences on every call instead of editing the
     * previous one. OK true shows the tick, false shows the sync icon, and null leaves the right
     * image as the layout defines it.
     */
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
     * On Android O and later, redraws id 1 through the shared builder, or cancels it when there is
     * no builder; before O it does nothing. Any exception is swallowed, so a failed redraw does
     * not interrupt the Firebase callbacks that call this.
     */
    public void updateNotification(Context context,Boolean OK) {

        try {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                if (builder != null) {

                    notificationManager.notify(1, getNotification(builder, OK));

                } else {

                    notificationManager.cancel(1);

                }
            }
        }catch(Exception e){


        }

    }


    /**
     * Hands the state to FirebaseUpdateService, which does the database write; the userId comes
     * from the same stored user model as the listened node, so the write echoes back here.
     */
    private void updateState(String stat) {
        UserModel currentUser = HelperTools.getUserModelFromPreferences(getApplicationContext());
        Intent intent = new Intent(getApplicationContext(), FirebaseUpdateService.class);

            intent.putExtra("userId", currentUser.getId());
            intent.putExtra("userStat", stat);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                // startForegroundService obliges the started service to call startForeground
                // promptly, and FirebaseUpdateService does so in genNotification on O and later.
                getApplicationContext().startForegroundService(intent);
            } else {
                // Pre-O behavior.
                getApplicationContext().startService(intent);
            }



    }

    @Override
    public void onDestroy() {
        HelperTools.showInfo("FIREBASE STATE LISTENER ON DESTROY", FirebaseStateListenerService.class);
        super.onDestroy();
        // Null when onCreate stopped before the listener was set up; detaching stops snapshots
        // that would otherwise keep pushing state after the service is gone.
        if (databaseReference != null) {
            databaseReference.removeEventListener(stateListener);
        }
        PhoneCallStateReceiver.getInstance().setIsListeningFirebaseState(false);
        HelperTools.showInfo("no listening", FirebaseStateListenerService.class);

    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Returning null means clients cannot bind; the service is only started.
        return null;
    }
}

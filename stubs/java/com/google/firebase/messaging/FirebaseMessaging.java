/*
 * Stand-in for Firebase Cloud Messaging: deleteToken replaces the device token with a newly made
 * random one and, as the real service does, hands it to the app's messaging service (the service that
 * the manifest declares for com.google.firebase.MESSAGING_EVENT) through onNewToken.
 */
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.math.BigInteger;
import java.security.SecureRandom;

public class FirebaseMessaging {

    private static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    private static final FirebaseMessaging instance = new FirebaseMessaging();
    private static final SecureRandom random = new SecureRandom();

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    /** Completes at once; the new token reaches the app's messaging service on the main thread. */
    public Task<Void> deleteToken() {
        Application app = ActivityThread.currentApplication();
        String token = new BigInteger(256, random).toString(36);
        new Handler(Looper.getMainLooper()).post(() -> deliverToken(app, token));
        return Tasks.forResult(null);
    }

    private static void deliverToken(Application app, String token) {
        Intent query = new Intent(ACTION_MESSAGING_EVENT).setPackage(app.getPackageName());
        Intent intent = new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN)
                .putExtra(FirebaseMessagingService.EXTRA_TOKEN, token);
        for (ResolveInfo info : app.getPackageManager().queryIntentServices(query, 0)) {
            FirebaseMessagingService service;
            try {
                // The stub makes the service object here by reflection and drives it through
                // attach, onCreate, handle and onDestroy on the main thread; in Firebase, Android
                // starts the app's messaging service instead.
                service = (FirebaseMessagingService) app.getClassLoader().loadClass(info.serviceInfo.name)
                        .getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot start " + info.serviceInfo.name, e);
            }
            service.attach(app);
            service.onCreate();
            service.handle(intent);
            service.onDestroy();
        }
    }
}

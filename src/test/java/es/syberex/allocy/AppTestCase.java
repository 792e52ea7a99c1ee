/*
 * Gives every test a fresh host. Before each test, startHost starts the server on a free port,
 * points the app at it through system properties and clears Firebase data and sign-in. It then
 * wipes the static fields of libraries that would otherwise keep the first test's Application, and
 * runs the startup provider again so WorkManager is built for this test. stopHost stops the server
 * and drops WorkManager's instance. Subclasses combine validatedPhone, startApp, signIn and
 * startSignedIn, and call run or runUntil to pump the main looper while other threads answer.
 */
package es.syberex.allocy;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.core.content.FileProvider;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;
import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.function.BooleanSupplier;

import es.syberex.allocy.core.Firebase.LoginService;
import es.syberex.allocy.core.LoginActivity;
import es.syberex.allocy.core.Utils.HelperTools;
import es.syberex.allocy.core.Utils.PhoneCallStateReceiver;
import es.syberex.allocy.core.newLaunchActivity;
import stub.server.VendorServer;

/**
 * Base of the tests that run the app as its host would: the vendor's server stand-in on a free loopback port with
 * the app's server setting pointed at it, the Firebase database stand-in seeded from the same data file, WorkManager
 * started by the manifest's startup provider. Tests that need a validated phone begin behind the licence check
 * (the server always refuses validation) by storing the validated state as the app itself stores it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    /** Ana Torres in stubs/server-data.json: firebase id 1001, admin, call log on. */
    protected static final String PHONE = "600000001";
    /**
     * A single file seeds both the HTTP server and the database, so the downloaded directory and
     * the live statuses describe the same users.
     */
    protected static final String DATA = "stubs/server-data.json";

    protected Application app;
    protected VendorServer server;

    @Before
    public void startHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = VendorServer.start(0, DATA);
        // Port 0 above lets the OS choose a free port, which getPort reads back. The property must
        // be set before any app code reads it.
        System.setProperty("app.ws.url", "http://127.0.0.1:" + server.getPort() + "/");
        System.setProperty("firebase.database.seed", DATA);
        // Without these two steps, database contents and the signed-in user from an earlier test
        // in the same JVM would carry over.
        FirebaseDatabase.reset();
        FirebaseAuth.getInstance().signOut();
        // WorkManager keeps its first instance (the first test's Application, database and prefs), and the startup
        // library that makes it remembers it has: a new one each test
        resetStatics(WorkManagerImpl.class);
        // This must come before setupContentProvider. With AppInitializer's record of finished
        // initializers cleared, the provider creates WorkManager again against this test's
        // Application.
        resetStatics(AppInitializer.class);
        Robolectric.setupContentProvider(InitializationProvider.class, "es.syberex.allocy.androidx-startup");
        resetStatics(PhoneCallStateReceiver.class);
        resetStatics(LocalBroadcastManager.class);
        // the view models' factory keeps the first test's Application: each test's view models get their own
        resetStatics(ViewModelProvider.AndroidViewModelFactory.class);
        // the FileProvider keeps the first test's folders under its authority
        Field fileProviderPaths = FileProvider.class.getDeclaredField("sCache");
        // The map is private and static, so reflection opens it. Once it is cleared, the provider
        // rebuilds its paths from this test's files directory on first use.
        fileProviderPaths.setAccessible(true);
        ((Map<?, ?>) fileProviderPaths.get(null)).clear();
    }

    /** Static fields outlive a test in this JVM: the phone-state receiver and the local broadcasts start afresh. */
    private static void resetStatics(Class<?> cls) throws IllegalAccessException {
        for (Field field : cls.getDeclaredFields()) {
            // Only non-final statics are reset, so constants keep their values. Each field gets
            // false, 0 or null by type, and a static of another primitive type such as long would
            // make set throw IllegalArgumentException.
            if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                field.setAccessible(true);
                field.set(null, field.getType() == boolean.class ? false : field.getType() == int.class ? 0 : null);
            }
        }
    }

    @After
    public void stopHost() {
        server.stop();
        // Drops the WorkManager instance used in this test, so the next startHost builds its own.
        WorkManagerImpl.setDelegate(null);
    }

    /** The state the app stores once phone validation has passed, and the terms accepted before it. */
    protected void validatedPhone() {
        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // app code that reads them straight after sees the terms as accepted.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("terms_accepted", true).apply();
        HelperTools.setPhoneSMSSend(app, PHONE, System.currentTimeMillis());
        HelperTools.setValidationCodePreferences(app, "123456");
        // A filter type stored earlier in the test is kept, and one is written only when none
        // exists.
        if (HelperTools.getCallLogFilterType(app) == null) {
            HelperTools.setCallLogFilterType(app, "all"); // the SIM check's answer for an empty call log
        }
    }

    /** Runs the main looper for a while, so that replies from other threads (Volley, workers) are delivered. */
    protected static void run(long millis) {
        // The do-while idles the looper at least once, even when millis is 0.
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            sleep();
        } while (System.currentTimeMillis() < end);
    }

    /** Runs the main looper until the condition holds (true) or ten seconds pass (false). */
    protected static boolean runUntil(BooleanSupplier condition) {
        // The condition is checked after every idle, so one that is already true returns on the
        // first pass. Returning false lets the caller choose whether to assert or throw.
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            sleep();
        }
        return false;
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            // Restores the interrupt flag. Every later sleep then returns at once, so the loop
            // spins until its deadline instead of sleeping.
            Thread.currentThread().interrupt();
        }
    }

    /** Starts the app from its launcher activity and lets it settle. */
    protected newLaunchActivity startApp() {
        // setup runs create, start, postCreate, resume and visible. The extra idle then delivers
        // the messages those callbacks posted.
        ActivityController<newLaunchActivity> controller = Robolectric.buildActivity(newLaunchActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /**
     * Starts the app with a validated phone and plays Android's part in its sign-in: opens the LoginActivity it
     * asks for, runs the LoginService that activity starts against the server stand-in, and hands the activity's
     * result back to the launcher. Returns the launcher once it has taken the result.
     */
    protected newLaunchActivity startSignedIn() {
        validatedPhone();
        newLaunchActivity activity = startApp();
        signIn(activity);
        run(300);
        return activity;
    }

    /** Runs one sign-in that the launcher asked for and returns the LoginActivity's result code. */
    protected int signIn(newLaunchActivity activity) {
        // Robolectric records the launcher's startActivityForResult but does not run it. Its
        // intent is reused here to build the LoginActivity and again below to send the result
        // back.
        Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
        Activity loginActivity = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        // Robolectric records started services without running them, so the service is built and
        // started here. startCommand(0, 1) passes no flags and start id 1.
        Intent service = shadowOf(app).getNextStartedService();
        assertNotNull("LoginActivity starts the LoginService", service);
        Robolectric.buildService(LoginService.class, service).create().startCommand(0, 1);
        // Sign-in counts as done once LoginActivity finishes itself. Ten seconds without that
        // fails the test.
        if (!runUntil(loginActivity::isFinishing)) {
            throw new AssertionError("sign-in did not finish");
        }
        int code = shadowOf(loginActivity).getResultCode();
        // receiveResult matches the intent to the launcher's original request and calls its
        // onActivityResult with the code and data.
        shadowOf(activity).receiveResult(login, code, shadowOf(loginActivity).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        return code;
    }
}

/*
 * Checks which calls the call-log worker sends to the test server, and what it does when the
 * server can't be reached or refuses. Setup writes three calls into the device log. One test lets
 * sign-in queue the unique work "sendCallLogWorker" and waits for WorkManager to finish it; the
 * others build the worker and call doWork directly, changing the HelperTools preferences between
 * runs. Those preferences (activation, filter type, SIM reference, last sent id and date) are
 * state shared across runs: each run reads them, and a successful upload moves the last id and
 * date forward, so the order of steps inside a test matters. Results are read back from the
 * server's store for PHONE as an id list.
 */
package es.syberex.allocy.core.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.provider.CallLog;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.time.Duration;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import es.syberex.allocy.AppTestCase;
import es.syberex.allocy.core.Utils.HelperTools;
import es.syberex.allocy.core.Utils.sendCallLogWorker;

/** The calls of the validated SIM go to the server, newer than the last ones sent. */
public class CallLogUploadTest extends AppTestCase {

    /**
     * Taken once in setup, so the three call dates and every expected last date are offsets from
     * the same instant.
     */
    private long now;

    @Before
    public void callLog() {
        CallLogProvider.install();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG);
        now = System.currentTimeMillis();
        // Ids 1, 2 and 3 follow the order of these adds, as the expected lists show. The last
        // argument is what the SIM filter is matched against, and the dates lie 60, 50 and 40
        // seconds before now.
        CallLogProvider.add(app, "600000002", CallLog.Calls.INCOMING_TYPE, now - 60000, 30, "1");
        CallLogProvider.add(app, "911222333", CallLog.Calls.OUTGOING_TYPE, now - 50000, 10, "sim-12345-b");
        CallLogProvider.add(app, "600000004", CallLog.Calls.MISSED_TYPE, now - 40000, 0, "2");
    }

    @Test
    public void callsOfTheSimAreUploadedAfterACall() throws Exception {
        HelperTools.setCallLogFilterType(app, "id"); // as the phone validation stores them
        // With filter "id" and reference "1", only call 1 matches: call 3's "2" differs and so
        // does call 2's "sim-12345-b".
        HelperTools.setCallLogSIMReference(app, "1");
        // the device's network is up and validated, as WorkManager's network constraint asks
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // This is set before startSignedIn, so the work queued there finds its network constraint
        // already met and can run.
        NetworkCapabilities validated = ShadowNetworkCapabilities.newInstance();
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), validated);

        startSignedIn(); // the receiver sees the phone idle and queues the upload
        // uploaded() gives back the last state it saw, so work still pending after its deadline
        // fails here instead of hanging the test.
        assertEquals(WorkInfo.State.SUCCEEDED, uploaded().getState());
        assertEquals("[1]", ids(server.getCalls(PHONE)));
        // After the run, the last sent id and date are those of call 1, the only call sent: id 1
        // and now - 60000.
        assertEquals(1, HelperTools.getLastCallLogSendedPreferences(app));
        assertEquals(now - 60000, HelperTools.getLastCallLogDatePreferences(app));
    }

    /** Switched off: nothing goes; "id": that SIM; "like": SIMs holding it; none: every call; only newer ones. */
    @Test
    public void simFilterTypesAndLastSent() throws Exception {
        validatedPhone();
        // Activation has not been set yet, so the run succeeds and sends nothing.
        assertEquals(ListenableWorker.Result.success(), doWork());
        assertEquals("[]", ids(server.getCalls(PHONE)));

        HelperTools.setCallLogActivatedPreferences(app, 1);
        HelperTools.setCallLogFilterType(app, "id");
        HelperTools.setCallLogSIMReference(app, "1");
        doWork();
        assertEquals("[1]", ids(server.getCalls(PHONE)));

        // Marks id 1 and now - 45000 as already sent. With no filter type every SIM counts, so
        // call 2 (now - 50000) is skipped as older and only call 3 (now - 40000) is added, giving
        // [1, 3].
        HelperTools.setLastCallLogSendedPreferences(app, 1);
        HelperTools.setLastCallLogDatePreferences(app, now - 45000);
        HelperTools.setCallLogFilterType(app, null);
        doWork();
        assertEquals("the second call is older than the last date", "[1, 3]", ids(server.getCalls(PHONE)));

        // Both marks go back to 0, so every call counts as new again; "like" with "12345" then
        // matches only call 2's "sim-12345-b".
        HelperTools.setLastCallLogSendedPreferences(app, 0);
        HelperTools.setLastCallLogDatePreferences(app, 0);
        HelperTools.setCallLogFilterType(app, "like");
        HelperTools.setCallLogSIMReference(app, "12345");
        doWork();
        assertEquals("[1, 2, 3]", ids(server.getCalls(PHONE)));
        // Only call 2 was sent in this run, so the marks become its id and date, not those of call
        // 3, which was sent earlier.
        assertEquals(2, HelperTools.getLastCallLogSendedPreferences(app));
        assertEquals(now - 50000, HelperTools.getLastCallLogDatePreferences(app));
    }

    /** A network error retries later and keeps everything; the server's 403 drops the credentials. */
    @Test
    public void networkErrorRetriesAndForbiddenDeletesCredentials() throws Exception {
        validatedPhone();
        HelperTools.setCallLogActivatedPreferences(app, 1);
        // With the server down, the worker asks for a retry and leaves the credentials and the
        // last sent id (0) untouched.
        server.stop();
        assertEquals(ListenableWorker.Result.retry(), doWork());
        assertTrue(HelperTools.checkCredential(app));
        assertEquals(0, HelperTools.getLastCallLogSendedPreferences(app));

        // The server is started on port 0 and its real port read back, so the web service URL must
        // be built again from getPort.
        server = stub.server.VendorServer.start(0, DATA);
        System.setProperty("app.ws.url", "http://127.0.0.1:" + server.getPort() + "/");
        HelperTools.setPhoneSMSSend(app, "699999999", now); // a phone the server doesn't know (any more)
        assertEquals(ListenableWorker.Result.failure(), doWork());
        assertFalse(HelperTools.checkCredential(app));
    }

    /** Idles the main looper's clock and real time, both of which WorkManager reads, until the upload has run. */
    private WorkInfo uploaded() throws Exception {
        // Twenty seconds of wall time bound the loop. Each pass moves the looper's clock 500 ms
        // and sleeps 100 ms of real time, so work on other threads can progress.
        long end = System.currentTimeMillis() + 20_000;
        WorkInfo info;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(100);
            // get(0) expects the unique work to be queued already; an empty list throws
            // IndexOutOfBoundsException instead of waiting.
            info = WorkManager.getInstance(app).getWorkInfosForUniqueWork("sendCallLogWorker").get().get(0);
        } while (!info.getState().isFinished() && System.currentTimeMillis() < end);
        return info;
    }

    /** Runs the worker on a thread of its own, as WorkManager does, while the main looper delivers Volley's reply. */
    private ListenableWorker.Result doWork() throws Exception {
        // A fresh id, empty input, no tags and a run attempt count of 0. The remaining WorkManager
        // parts are left null, since doWork is called directly rather than through startWork.
        WorkerParameters parameters = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, 0, Runnable::run, null, null, null, null);
        sendCallLogWorker worker = new sendCallLogWorker(app, parameters);
        // supplyAsync runs doWork on the common pool, leaving this thread free to drive the main
        // looper in runUntil until the future is done.
        CompletableFuture<ListenableWorker.Result> result = CompletableFuture.supplyAsync(worker::doWork);
        assertTrue("the worker ends", runUntil(result::isDone));
        return result.get();
    }

    /**
     * Lists each call's "id" in array order, so a reply with calls 1 and 3 reads "[1, 3]" and an
     * empty array reads "[]".
     */
    private static String ids(JSONArray calls) throws Exception {
        StringBuilder ids = new StringBuilder("[");
        for (int i = 0; i < calls.length(); i++) {
            ids.append(i > 0 ? ", " : "").append(calls.getJSONObject(i).getInt("id"));
        }
        return ids.append("]").toString();
    }
}

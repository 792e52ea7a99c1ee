/*
 * Runs work off the main thread, with main-thread callbacks before, during and after it. execute
 * runs onPreExecute on the main thread and only then queues doInBackground on the shared executor.
 * Results, progress and exceptions come back through the main Handler. The volatile cancelled flag
 * is checked on both sides.
 */
package es.syberex.allocy.core.Utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Background task base: onPreExecute on the main thread, doInBackground on a background thread,
 * onProgressUpdate for each publishProgress and then onPostExecute on the main thread. Tasks run
 * one after another on a single background thread, so a task that replaces a cancelled one never
 * overlaps it. A cancelled task does not deliver progress nor onPostExecute.
 */
public abstract class CoroutinesAsyncTask<Params, Progress, Result> {

    /**
     * One daemon thread is shared by all tasks, so queued tasks run in submission order, and the
     * thread never keeps the process from exiting.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "CoroutinesAsyncTask");
        thread.setDaemon(true);
        return thread;
    });
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private volatile boolean cancelled = false;
    private volatile Future<?> future;

    public void onPreExecute() {
    }

    public abstract Result doInBackground(Params... params);

    public void onProgressUpdate(Progress... values) {
    }

    public void onPostExecute(Result result) {
    }

    @SafeVarargs
    public final void execute(final Params... params) {
        runOnMain(() -> {
            onPreExecute();
            future = EXECUTOR.submit(() -> {
                // A task cancelled while still queued skips doInBackground entirely.
                if (cancelled) {
                    return;
                }
                try {
                    final Result result = doInBackground(params);
                    MAIN.post(() -> {
                        // Checked again here because cancel may come after doInBackground returned
                        // but before this post runs.
                        if (!cancelled) {
                            onPostExecute(result);
                        }
                    });
                } catch (RuntimeException e) {
                    // Not swallowed by the executor: raised again on the main thread.
                    if (!cancelled) {
                        MAIN.post(() -> {
                            throw e;
                        });
                    }
                }
            });
        });
    }

    @SafeVarargs
    protected final void publishProgress(final Progress... values) {
        if (!cancelled) {
            MAIN.post(() -> {
                if (!cancelled) {
                    onProgressUpdate(values);
                }
            });
        }
    }

    /**
     * Returns false when the task was already cancelled or had finished.
     */
    public final boolean cancel(boolean mayInterruptIfRunning) {
        // Example: a cancel before execute reaches the executor sees future null and returns true;
        // a cancel after completion sees isDone and returns false; a second cancel returns false.
        boolean wasRunning = !cancelled && (future == null || !future.isDone());
        cancelled = true;
        Future<?> running = future;
        if (running != null) {
            // Interrupts only when the flag is true; otherwise doInBackground runs on and should
            // poll isCancelled to stop early.
            running.cancel(mayInterruptIfRunning);
        }
        return wasRunning;
    }

    public final boolean isCancelled() {
        return cancelled;
    }

    private static void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            MAIN.post(runnable);
        }
    }
}

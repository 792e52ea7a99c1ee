/*
 * Stand-in for Firebase Storage: an upload that copies a file into the storage folder. Listeners are
 * called on the main thread; one added after an event still hears of the latest progress and of the end.
 */
package com.google.firebase.storage;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The upload cannot be paused, resumed or cancelled, and this class is not a Task, unlike
 * Firebase's UploadTask.
 */
public class UploadTask {

    private static final int CHUNK = 16 * 1024;

    private final List<OnProgressListener<? super TaskSnapshot>> progressListeners = new ArrayList<>();
    private final List<OnSuccessListener<? super TaskSnapshot>> successListeners = new ArrayList<>();
    private final List<OnFailureListener> failureListeners = new ArrayList<>();
    private TaskSnapshot progress;
    private TaskSnapshot success;
    private Exception failure;

    public class TaskSnapshot {

        private final long bytesTransferred;
        private final long totalByteCount;

        TaskSnapshot(long bytesTransferred, long totalByteCount) {
            this.bytesTransferred = bytesTransferred;
            this.totalByteCount = totalByteCount;
        }

        public long getBytesTransferred() {
            return bytesTransferred;
        }

        public long getTotalByteCount() {
            return totalByteCount;
        }
    }

    UploadTask() {
    }

    public UploadTask addOnProgressListener(OnProgressListener<? super TaskSnapshot> listener) {
        TaskSnapshot last;
        synchronized (this) {
            progressListeners.add(listener);
            last = progress;
        }
        if (last != null) {
            onMainThread(() -> listener.onProgress(last));
        }
        return this;
    }

    /** This stand-in never pauses an upload, so the listener is never called. */
    public UploadTask addOnPausedListener(OnPausedListener<? super TaskSnapshot> listener) {
        return this;
    }

    public UploadTask addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> listener) {
        TaskSnapshot done;
        synchronized (this) {
            successListeners.add(listener);
            done = success;
        }
        if (done != null) {
            onMainThread(() -> listener.onSuccess(done));
        }
        return this;
    }

    public UploadTask addOnFailureListener(OnFailureListener listener) {
        Exception error;
        synchronized (this) {
            failureListeners.add(listener);
            error = failure;
        }
        if (error != null) {
            onMainThread(() -> listener.onFailure(error));
        }
        return this;
    }

    /** Runs on the main thread: reads the whole source, then writes it out chunk by chunk. */
    void run(Context app, Uri source, File target) {
        try {
            byte[] data;
            try (InputStream in = app.getContentResolver().openInputStream(source)) {
                if (in == null) {
                    throw new FileNotFoundException("Cannot read " + source);
                }
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[CHUNK];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
                data = bytes.toByteArray();
            }
            File folder = target.getParentFile();
            if (folder != null && !folder.isDirectory() && !folder.mkdirs()) {
                throw new IOException("Cannot create " + folder);
            }
            try (OutputStream out = new FileOutputStream(target)) {
                int written = 0;
                do {
                    int n = Math.min(CHUNK, data.length - written);
                    out.write(data, written, n);
                    written += n;
                    reportProgress(new TaskSnapshot(written, data.length));
                } while (written < data.length);
            }
        } catch (IOException | SecurityException e) {
            // Failure listeners get the IOException or SecurityException itself, where Firebase
            // would hand them a StorageException.
            List<OnFailureListener> listeners;
            synchronized (this) {
                failure = e;
                listeners = new ArrayList<>(failureListeners);
            }
            for (OnFailureListener listener : listeners) {
                listener.onFailure(e);
            }
            return;
        }
        List<OnSuccessListener<? super TaskSnapshot>> listeners;
        TaskSnapshot done;
        synchronized (this) {
            done = success = progress;
            listeners = new ArrayList<>(successListeners);
        }
        for (OnSuccessListener<? super TaskSnapshot> listener : listeners) {
            listener.onSuccess(done);
        }
    }

    private void reportProgress(TaskSnapshot snapshot) {
        List<OnProgressListener<? super TaskSnapshot>> listeners;
        synchronized (this) {
            progress = snapshot;
            listeners = new ArrayList<>(progressListeners);
        }
        for (OnProgressListener<? super TaskSnapshot> listener : listeners) {
            listener.onProgress(snapshot);
        }
    }

    private static void onMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}

/*
 * Stand-in for Firebase Storage: a path in the storage folder of the app's files dir.
 */
package com.google.firebase.storage;

import android.app.ActivityThread;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;

public class StorageReference {

    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String pathString) {
        String joined = (path + "/" + pathString).replaceAll("/+", "/");
        return new StorageReference(joined.replaceAll("^/|/$", ""));
    }

    /** Copies the file at the Uri to this path on the main thread, reporting progress, then success or failure. */
    public UploadTask putFile(Uri uri, StorageMetadata metadata) {
        Context app = ActivityThread.currentApplication();
        UploadTask task = new UploadTask();
        // The metadata argument is ignored, whereas Firebase stores its content type with the
        // object.
        new Handler(Looper.getMainLooper()).post(() -> task.run(app, uri, file(app)));
        return task;
    }

    /** The stored file's file:// Uri; fails when nothing was stored at this path. */
    public Task<Uri> getDownloadUrl() {
        // The answer comes at once, unlike Firebase, which asks its server.
        File file = file(ActivityThread.currentApplication());
        if (!file.isFile()) {
            return Tasks.forException(new FileNotFoundException("Object does not exist at location " + path));
        }
        return Tasks.forResult(Uri.fromFile(file));
    }

    private File file(Context app) {
        return new File(new File(app.getFilesDir(), "storage"), path);
    }
}

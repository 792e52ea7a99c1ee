/*
 * Uploads one JPEG image to Firebase Storage at <cif>/<id>.jpg and reports progress, pause,
 * failure and the final download URL through UploadImageCallback. The storage reference is
 * assigned in getInstance, the only way to obtain the singleton, so it is set before any
 * uploadImage call.
 */
package es.syberex.allocy.core.Firebase;

import android.net.Uri;

import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

public class FirebaseStorageHelper {


    private static final FirebaseStorageHelper ourInstance = new FirebaseStorageHelper();
    private static StorageReference storageRef;
    /**
     * Shared by all uploads and reset at the start of each one; pause callbacks report its last
     * value.
     */
    private static double progress = 0;


    public static FirebaseStorageHelper getInstance() {
        final FirebaseStorage storage = FirebaseStorage.getInstance();
        storageRef = storage.getReference();
        return ourInstance;
    }

    private FirebaseStorageHelper() {
    }


    public void uploadImage(Uri pathName, String cif, String id,
                            UploadImageCallback uploadImageCallback
    ){
        progress = 0;
        // A null Uri starts no upload and calls no callback.
        if (pathName != null) {
            StorageMetadata metadata = new StorageMetadata.Builder()
                    .setContentType("image/jpeg")
                    .build();



            UploadTask uploadTask = storageRef.child(cif + "/" + id + ".jpg").putFile(pathName, metadata);


            uploadTask.addOnProgressListener(taskSnapshot -> {
                // Percentage of bytes sent; for example, 512 of 2048 bytes gives 25.0.
                progress = (100.0 * taskSnapshot.getBytesTransferred()) / taskSnapshot.getTotalByteCount();
                uploadImageCallback.onUploadProgress(progress);
            });

            uploadTask.addOnPausedListener(taskSnapshot -> uploadImageCallback.onUploadPause(progress));

            uploadTask.addOnFailureListener(exception -> uploadImageCallback.onUploadFailure(exception.getMessage()));

            uploadTask.addOnSuccessListener(taskSnapshot -> {

                // Success is reported only once the download URL resolves, and it carries that
                // URL; a URL that does not resolve is reported as a failure.
                storageRef.child(cif + "/" + id + ".jpg").getDownloadUrl().addOnSuccessListener(uri -> uploadImageCallback.onUploadSuccess(uri.toString())
                ).addOnFailureListener(exception -> uploadImageCallback.onUploadFailure(exception.getMessage()));

            });


        }

    }

    public interface UploadImageCallback {
        void onUploadFailure(String s);
        void onUploadSuccess(String url);
        void onUploadProgress(Double progress);
        void onUploadPause(Double progress);
    }
}

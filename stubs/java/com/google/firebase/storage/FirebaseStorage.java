/*
 * Stand-in for Firebase Storage: stores uploaded files in the app's own files dir, under
 * files/storage/<path>, and hands out their file:// Uri as the download URL.
 */
package com.google.firebase.storage;

public class FirebaseStorage {

    private static final FirebaseStorage instance = new FirebaseStorage();

    private FirebaseStorage() {
    }

    public static FirebaseStorage getInstance() {
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference("");
    }
}

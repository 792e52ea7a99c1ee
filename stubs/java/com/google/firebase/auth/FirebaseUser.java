/*
 * Stand-in for Firebase Authentication's signed-in user: the user id taken from the custom token.
 */
package com.google.firebase.auth;

import androidx.annotation.NonNull;

/**
 * Unlike Firebase's user, only a uid.
 */
public class FirebaseUser {

    private final String uid;

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    @NonNull
    public String getUid() {
        return uid;
    }
}

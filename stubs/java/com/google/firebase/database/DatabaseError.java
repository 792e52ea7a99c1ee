/*
 * Stand-in for Firebase Realtime Database: the error a cancelled listener receives.
 */
package com.google.firebase.database;

import androidx.annotation.NonNull;

public class DatabaseError {

    private final int code;
    private final String message;
    private final String details;

    public DatabaseError(int code, String message, String details) {
        this.code = code;
        this.message = message;
        this.details = details;
    }

    public int getCode() {
        return code;
    }

    @NonNull
    public String getMessage() {
        return message;
    }

    @NonNull
    public String getDetails() {
        return details;
    }

    @NonNull
    public RuntimeException toException() {
        // Firebase returns a DatabaseException here; this stub returns a plain RuntimeException.
        return new RuntimeException("Firebase Database error: " + message);
    }

    @NonNull
    @Override
    public String toString() {
        return "DatabaseError: " + message;
    }
}

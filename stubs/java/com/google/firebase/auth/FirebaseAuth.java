/*
 * Stand-in for Firebase Authentication (a sign-in service): signs in with the custom token that the
 * server stand-in issues as Usr.idU, "ct.<user id>.<16 hex chars>", and keeps that user as the
 * current one. Any other token fails.
 */
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FirebaseAuth {

    private static final Pattern CUSTOM_TOKEN = Pattern.compile("ct\\.(\\d+)\\.[0-9a-f]{16}");
    private static final FirebaseAuth instance = new FirebaseAuth();

    private final List<AuthStateListener> listeners = new CopyOnWriteArrayList<>();
    private volatile FirebaseUser currentUser;

    public interface AuthStateListener {
        void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth);
    }

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return instance;
    }

    /** Succeeds with the signed-in user for a token in the server's form, fails for anything else. */
    public Task<FirebaseUser> signInWithCustomToken(String token) {
        // Firebase checks a signed token with its service and completes the task later; this stub
        // only checks the token's form and returns a task that is already complete.
        Matcher matcher = CUSTOM_TOKEN.matcher(token == null ? "" : token);
        if (!matcher.matches()) {
            return Tasks.forException(new IllegalArgumentException("Invalid custom token"));
        }
        FirebaseUser user = new FirebaseUser(matcher.group(1));
        setCurrentUser(user);
        return Tasks.forResult(user);
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        setCurrentUser(null);
    }

    /** The listener is told the current state now and after each sign-in or sign-out, on the main thread. */
    public void addAuthStateListener(@NonNull AuthStateListener listener) {
        listeners.add(listener);
        tell(listener);
    }

    public void removeAuthStateListener(@NonNull AuthStateListener listener) {
        listeners.remove(listener);
    }

    private void setCurrentUser(FirebaseUser user) {
        currentUser = user;
        for (AuthStateListener listener : listeners) {
            tell(listener);
        }
    }

    private void tell(AuthStateListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listeners.contains(listener)) {
                listener.onAuthStateChanged(this);
            }
        });
    }
}

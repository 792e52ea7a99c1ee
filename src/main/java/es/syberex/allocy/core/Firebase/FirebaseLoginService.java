/*
 * Android started service that signs the app into Firebase Authentication with a custom token and
 * logs sign-in state changes. The auth-state listener is built in onCreate, registered in
 * onStartCommand and removed in onDestroy. onDestroy also signs the user out. tokenAuthUser
 * reports only whether sign-in succeeded. Binding is not supported, since onBind throws.
 */
package es.syberex.allocy.core.Firebase;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.NonNull;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import es.syberex.allocy.core.Utils.HelperTools;

public class FirebaseLoginService extends Service {

    /**
     * Taken at construction, so it is ready before onCreate. It is the same default instance that
     * onDestroy signs out.
     */
    private final FirebaseAuth mAuth;
    private FirebaseAuth.AuthStateListener mAuthListener;


    public interface loginServiceCallback {
        void loginServiceCallbackSuccess(boolean success);
    }

    public FirebaseLoginService() {
        mAuth = FirebaseAuth.getInstance();
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // Only logs the signed-in uid or the signed-out state; it notifies no caller.
        mAuthListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                FirebaseUser user = firebaseAuth.getCurrentUser();
                if (user != null) {
                    HelperTools.showInfo("onAuthStateChanged:signed_in:" + user.getUid(), getClass());

                } else {
                    HelperTools.showInfo("onAuthStateChanged:signed_out: " + firebaseAuth.getCurrentUser(), getClass());
                }
            }
        };

    }


    /**
     * The callback fires once the task completes, with true on success and false on any failure.
     */
    public void tokenAuthUser(String Token, final loginServiceCallback callback) {
        mAuth.signInWithCustomToken(Token).addOnCompleteListener(task ->
                callback.loginServiceCallbackSuccess(task.isSuccessful()));

    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {


        // The listener is registered on each start command, once: the previous registration goes
        // first. FirebaseAuth calls it once with the current state on registration.
        mAuth.removeAuthStateListener(mAuthListener);
        mAuth.addAuthStateListener(mAuthListener);

        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mAuthListener != null) {
            mAuth.removeAuthStateListener(mAuthListener);
        }
        // Signing out the default instance ends the session for the whole app, not just for this
        // service.
        FirebaseAuth.getInstance().signOut();
    }

}

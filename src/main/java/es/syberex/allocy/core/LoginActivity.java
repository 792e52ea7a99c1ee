package es.syberex.allocy.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import es.syberex.allocy.R;
import es.syberex.allocy.core.Firebase.LoginService;
import es.syberex.allocy.core.Utils.HelperTools;

public class LoginActivity extends AppCompatActivity {
    BroadcastReceiver loginReceiver;
    IntentFilter loginIntentFiler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_loading);

        HelperTools.showInfo("onCreate", LoginActivity.class);

        requestUserData();
    }

    @Override
    protected void onDestroy() {
        // A receiver still waiting for the login result goes with the activity.
        if (loginReceiver != null) {
            unregisterReceiver(loginReceiver);
            loginReceiver = null;
        }
        super.onDestroy();
    }

    public void returnResult(int res, Intent data) {
        setResult(res, data);
    }

    private void requestUserData() {
        HelperTools.showInfo("Login service by mainactivity ", LoginActivity.class);
        loginIntentFiler = new IntentFilter();
        loginIntentFiler.addAction("es.allocy.intent.action.LOGIN_FINISHED");
        loginIntentFiler.addAction("es.allocy.intent.action.LOGIN_FINISHED_KO");

        loginReceiver = new loginReceiver();
        // The receiver is registered before the service starts so no login broadcast is missed.
        // RECEIVER_NOT_EXPORTED means only broadcasts sent from inside this app reach it.
        ContextCompat.registerReceiver(this, loginReceiver, loginIntentFiler, ContextCompat.RECEIVER_NOT_EXPORTED);

        Intent loginServiceIntent = new Intent(getApplicationContext(), LoginService.class);

        // From Android O, startForegroundService is needed to start a service from here, and the
        // service must then call startForeground promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getApplicationContext().startForegroundService(loginServiceIntent);
        } else {
            getApplicationContext().startService(loginServiceIntent);
        }
    }

    /**
     * This inner class has the same name as the field. It is non-static so it can call
     * returnResult, getString and finish on the activity.
     */
    public class loginReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Intent result = new Intent();
            if (intent.getAction() != null && intent.getAction().equals("es.allocy.intent.action.LOGIN_FINISHED")) {

                result.setData(Uri.parse("Result to be returned...."));
                returnResult(RESULT_OK, result);

            } else if (intent.getAction() != null && intent.getAction().equals("es.allocy.intent.action.LOGIN_FINISHED_KO")) {
                HelperTools.showToast(getApplicationContext(), getString(R.string.err_server));
                result.setData(Uri.parse(getString(R.string.err_server)));
                returnResult(RESULT_CANCELED, result);
            }

            // The receiver handles only the first broadcast. It unregisters itself and clears the
            // field so later broadcasts are not delivered.
            if (loginReceiver != null) {
                context.unregisterReceiver(loginReceiver);
                loginReceiver = null;
            }
            finish();
        }
    }

}

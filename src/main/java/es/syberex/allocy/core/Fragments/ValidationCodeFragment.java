/*
 * Runs a two-step phone check: the user sends their 9-character phone number to the web service,
 * then types the 6-character code it issues within a five-minute window. A single button does both
 * steps, and the boolean sendSMSstate decides which one a click runs. The time of the last send is
 * stored through HelperTools, so onResume can restore the countdown with the time left or go back
 * to the send step. Before the code is checked, the call log is searched and the chosen filter
 * type is saved for later use. A successful check saves the code and moves on to the loading
 * fragment.
 */
package es.syberex.allocy.core.Fragments;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.CallLog;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.Navigation;

import com.android.volley.VolleyError;

import es.syberex.allocy.R;
import es.syberex.allocy.core.Utils.ExtensionsKt;
import es.syberex.allocy.core.Utils.HelperTools;
import es.syberex.allocy.core.Utils.PrefixEditText;
import es.syberex.allocy.core.Utils.WebServiceManagerSingleton;
import es.syberex.allocy.core.Views.newLaunchActivityView;
import es.syberex.allocy.core.newLaunchActivity;

import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class ValidationCodeFragment extends Fragment {

    /**
     * Static and set from the application context in onViewCreated, so every callback and helper
     * uses the same context whichever instance set it last.
     */
    private static Context appContext;
    /**
     * Used both as the full countdown after a new send and, in setViewState, as the limit that the
     * elapsed time since the last send is compared against.
     */
    final private Long maxTimeWaiting = 300000L; // 5min
    private newLaunchActivityView viewModel;

    private Button buttonValidate;
    private EditText validateCode;
    private PrefixEditText validatePhone;
    private TextView textWarning;
    private TextView textCodeTime;
    private TextView textViewPhone;
    private ProgressBar progressBar;
    private TextView textInfoCall;

    /**
     * Assigned on every entry into the validate step and cancelled in onPause, so no timer is left
     * ticking while the fragment is not shown.
     */
    private CountDownTimer counter;
    /**
     * True means a button click sends the phone number, false means it checks the typed code; only
     * startToSendSMS and startToValidatecode change it.
     */
    private Boolean sendSMSstate = true;

    /**
     * Static holder of the code last passed to checkPhone, so manageCheckPhone can save that exact
     * code once the server accepts it.
     */
    private static String codeSend;

    public ValidationCodeFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_validation_code, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Must run before any helper below, because each of them reads appContext.
        appContext =requireActivity().getApplicationContext();
        
        validateCode = view.findViewById(R.id.validateCode);

        buttonValidate = view.findViewById(R.id.validateButton);
        validatePhone = view.findViewById(R.id.validatePhone);
        textCodeTime = view.findViewById(R.id.textViewCode);
        textViewPhone = view.findViewById(R.id.textViewPhone);
        textWarning = view.findViewById(R.id.textWarning);
        progressBar = view.findViewById(R.id.progressBar);
        textInfoCall = view.findViewById(R.id.txtInfoCall);

        // Scoped to the activity, so the view model is shared with the host activity and its other
        // fragments.
        viewModel = new ViewModelProvider(requireActivity()).get(newLaunchActivityView.class);
        // Runs only on first creation; after a recreation with saved state the shared view model
        // is not initialised again.
        if (savedInstanceState == null) {
            viewModel.initValidationCodeFragment();
        }

        // The button's meaning is read at click time, so the same listener keeps working after the
        // step changes.
        buttonValidate.setOnClickListener(v -> {
            if (sendSMSstate) {
                sendSMS();
            } else {
                validateCode();
            }
        });
    }

    /**
     * Puts the screen in the send step: the code field is cleared and hidden, and the phone field
     * shows the stored phone and can be edited again.
     */
    private void startToSendSMS() {
        textInfoCall.setVisibility(View.VISIBLE);
        sendSMSstate = true;
        buttonValidate.setText(R.string.button_send_sms);
        validateCode.setText("");
        validateCode.setVisibility(View.INVISIBLE);
        textCodeTime.setVisibility(View.INVISIBLE);
        validatePhone.setText(HelperTools.getPhone(appContext));
        validatePhone.setEnabled(true);
    }

    /**
     * Puts the screen in the code step with pendingTime milliseconds on the countdown, and locks
     * the phone field so the number that was sent cannot change while its code is pending.
     */
    private void startToValidatecode(Long pendingTime) {

        sendSMSstate = false;
        textInfoCall.setVisibility(View.GONE);
        buttonValidate.setText(R.string.button_validate_code);
        validateCode.setText("");
        validateCode.setVisibility(View.VISIBLE);
        textCodeTime.setVisibility(View.VISIBLE);
        validatePhone.setText(HelperTools.getPhone(appContext));
        validatePhone.setEnabled(false);
        createCounter(pendingTime);
    }

    private void createCounter(final Long pendingTime) {
        // Ticks once per second; when the time runs out onFinish returns the screen to the send
        // step.
        counter = new CountDownTimer(pendingTime, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division drops the part-second, so 179500 ms left is shown as 179.
                textCodeTime.setText(String.format(Locale.getDefault(), "%s%d segundos",
                        getString(R.string.insert_code), millisUntilFinished / 1000));
            }

            @Override
            public void onFinish() {
                startToSendSMS();
            }
        }.start();
    }

    private void sendSMS() {

        Editable phone = validatePhone.getText();

        // Only an exact length of 9 is accepted, so a field holding 8 or 10 characters gets the
        // phone error toast and no request is made.
        if ((phone == null) || (phone.length() != 9)) {
            HelperTools.showToast(appContext, getString(R.string.errorValidationPhone));
        } else {

            if (HelperTools.isOnline(appContext)) {
                // The button stays disabled until a verifyPhone callback finishes, which blocks a
                // second send while one is in flight.
                deactivateButton();
                verifyPhone(phone.toString());
            } else {
                HelperTools.showToast(appContext, getString(R.string.not_connected));
            }
        }
    }

    private void activateButton() {
        buttonValidate.setEnabled(true);
    }

    private void deactivateButton() {
        buttonValidate.setEnabled(false);
    }

    private void verifyPhone(String phone) {

        WebServiceManagerSingleton.verifyPhone(requireContext(), phone, new WebServiceManagerSingleton.verifyPhoneCallback() {
            @Override
            public void verifyPhoneSuccess(JSONObject jsonObject) {
                try {
                    manageRequestVerifyPhone(jsonObject);
                } catch (JSONException e) {
                    HelperTools.sendCrashlyticsError(appContext, e, "ValidationCodeFragment -> verifyPhone -> verifyPhoneSuccess -> JSONException");
                    HelperTools.showToast(appContext, getString(R.string.json_exp));
                    activateButton();
                }
            }

            @Override
            public void verifyPhoneError(VolleyError error) {

                // Volley errors without a network response, such as timeouts, are reported with
                // code 0.
                int httpCode = (error.networkResponse != null) ? error.networkResponse.statusCode : 0;

                HelperTools.showInfo("VERIFYPHONE @@VOLLEY-ERR: " + error.toString() + " httpCode:" + httpCode, this.getClass());
                HelperTools.sendCrashlyticsError(appContext, error, "ValidationCodeFragment -> verifyPhone -> verifyPhoneError -> VolleyError" + error.toString() + " httpCode:" + httpCode);

                HelperTools.showInfo("WQE REQUESTUSERDATA @@VOLLEY-ERR: " + error.toString() + " httpCode:" + httpCode, this.getClass());
                HelperTools.showToast(appContext, getString(R.string.err_server));
                activateButton();
            }

            private void manageRequestVerifyPhone(JSONObject response) throws JSONException {

                // A reply without an "Err" object or its "cod" field throws JSONException, which
                // verifyPhoneSuccess catches to show a toast and turn the button back on.
                JSONObject err = response.getJSONObject("Err");
                int tipo = err.getInt("cod");

                switch (tipo) {
                    case 0:
                        int updateApp = response.getInt("updat");
                        HelperTools.showInfo("updateapp " + updateApp, ValidationCodeFragment.class);

                        // An "updat" of 1 opens the launch activity instead of starting the code
                        // step, so no send time is saved in that case.
                        if (updateApp == 1) {
                            updateVersionActivity();
                        } else {
                            // The send time saved here is what setViewState later subtracts from
                            // the current time, and what checkValidSim uses as its lower date
                            // bound in the call log.
                            long dateSend = new Date().getTime();
                            HelperTools.setLastErrorConnectionToZero(appContext);
                            HelperTools.setPhoneSMSSend(appContext, Objects.requireNonNull(validatePhone.getText()).toString(), dateSend);
                            // A new send always starts from the full 300000 ms.
                            startToValidatecode(maxTimeWaiting);
                        }
                        break;

                    case 101:
                        //no hay licencia
                        HelperTools.showToast(appContext, getString(R.string.req_license));
                        break;

                    case 102:
                        //codigo existe por espera, intenta de nuevo
                        HelperTools.showToast(appContext, getString(R.string.code_wait));
                        break;

                    case 690:
                        //error formato telefono
                        HelperTools.showToast(appContext, getString(R.string.errorValidationPhone));
                        break;

                    case 691:
                        ////error SIM
                        HelperTools.showToast(appContext, getString(R.string.err_sim));
                        break;

                    default:
                        HelperTools.showInfo("WQE REQUESTUSERDATA @@VOLLEY-ERR: " + err.toString() + " httpCode:" + tipo, this.getClass());
                        HelperTools.sendCrashlyticsError(appContext, new Exception(err.toString()), "ValidationCodeFragment -> verifyPhone -> manageRequestVerifyPhone" + response.toString());
                        HelperTools.showToast(appContext, getString(R.string.err_server));
                        break;

                }

                // Reached after every case, including success, so the button is always enabled
                // again once the reply has been handled.
                activateButton();
            }
        });
    }





    /**
     * Starts the launch activity with click_action "updat"; NEW_TASK with CLEAR_TOP clears the
     * activities above it if it is already on the stack.
     */
    private void updateVersionActivity() {
        Intent intent = new Intent(requireContext(), newLaunchActivity.class);
        intent.putExtra("click_action", "updat");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void validateCode() {

        Editable code = validateCode.getText();
        // The code must be exactly 6 characters; otherwise a toast is shown and nothing else runs.
        if ((code == null) || (code.length() != 6)) {
            HelperTools.showToast(appContext, getString(R.string.errorValidationCode));
        } else {
            deactivateButton();
            checkSIM();
        }
    }

    private void checkSIM() {

        // Runs before the network check, so the call log filter type is saved even when the device
        // is offline and the code is not sent.
        checkValidSim();


        if (HelperTools.isOnline(appContext)) {
            // The button was disabled by validateCode; the checkPhone callbacks or the offline
            // branch below turn it back on.
            checkPhone(validateCode.getText().toString());
        } else {
            HelperTools.showToast(appContext, getString(R.string.not_connected));
            activateButton();
        }
    }

    /**
     * Runs only after the server accepts the code; it reads back the filter type that
     * checkValidSim saved earlier.
     */
    private void phoneValidated() {

        String callLogFilterType = HelperTools.getCallLogFilterType(requireContext());
        HelperTools.showInfo("callLogFilterType " + callLogFilterType, ValidationCodeFragment.class);


        // Only "id" and "like" count as an identified SIM; "alldouble" and "all" both get the
        // second message.
        if (callLogFilterType.equals("id") || callLogFilterType.equals("like")) {
            HelperTools.showToast(appContext, "Identificada cuenta de SIM en Registro de Llamadas");
        } else {
            HelperTools.showToast(appContext, "No se ha podido identificar la cuenta de SIM en el Registro de Llamadas. Se enviarán todos los registros de llamadas");

        }

        HelperTools.setServerTimeToZero(appContext);
        // Goes to the loading fragment and then sets state 22 on the shared view model, in that
        // order.
        Navigation.findNavController(requireActivity(), R.id.nav_host_fragment).navigate(R.id.action_validationCodeFragment2_to_loadingFragment);
        viewModel.setStateActivity(22);
    }

    private void checkValidSim() {


        // The lower date bound is the saved send time, so only calls logged after the last send
        // are searched; the number must contain "91".
        String selection = "number LIKE ?  AND date > " + HelperTools.getSMSSend(appContext);

        String[] selectionArgs = {"%91%"};
        HelperTools.showInfo("checkValidaSIM selection " + selection, ValidationCodeFragment.class);

        boolean esEmulador;
        String callLogFilterType;
        String simInCallLog;

        // Rows come back oldest first, so the loop below reads them in the order the calls were
        // made.
        Cursor phones = Objects.requireNonNull(appContext).getContentResolver().query(CallLog.Calls.CONTENT_URI, null, selection, selectionArgs, "date ASC");

        if (ExtensionsKt.hasData(phones)) {

            int indexSIM = phones.getColumnIndex("subscription_id");
            int indexNumber = phones.getColumnIndex("number");


            String phone = "";
            esEmulador = false;
            simInCallLog = "";

            // Stops after the first row whose number equals "910000000". In that case
            // simInCallLog keeps that row's subscription_id.
            while ((phones.moveToNext()) && (!esEmulador)) {
                phone = phones.getString(indexNumber);
                simInCallLog = phones.getString(indexSIM);

                // A null number is skipped instead of throwing; on a match the loop stops and
                // simInCallLog keeps that row's subscription_id.
                if ((phone != null) && (phone.equals("910000000"))) {
                    esEmulador = true;
                }

            }

        } else {
            esEmulador = false;
            simInCallLog = "";
        }

        ExtensionsKt.closeCursor(phones);


        // !esEmulador, quiere decir que hay registros de llamada suficientes para intentar identificar la SIM
        // Si !esEmulador y simInCallLog == "" => debemos comprobar el formato en que el dispositivo almacena el id de la sim
        if ((esEmulador) || ((simInCallLog != null) && (!simInCallLog.equals("")))) {
            callLogFilterType = "id";
        } else {
            HelperTools.showInfo("Pdte revisar formato sim", ValidationCodeFragment.class);
            HelperTools.showInfo("checkValidaSIM selection " + selection, ValidationCodeFragment.class);


            // Fallback that searches the whole call log with no filter, newest call first, so the
            // first row is the most recent call.
            phones = appContext.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, "date DESC ");

            if (ExtensionsKt.hasData(phones)) {
                int indexSIM = phones.getColumnIndex("subscription_id");
                phones.moveToFirst();
                simInCallLog = phones.getString(indexSIM);

                // A subscription_id of at least 19 characters gives "like", and a shorter or null
                // one gives "alldouble"; for example "1" gives "alldouble".
                if ((simInCallLog != null) && (simInCallLog.length() >= 19)) {
                    callLogFilterType = "like";
                } else {
                    callLogFilterType = "alldouble";
                }

            } else {
                // An empty call log, or none returned, leaves the type as "all".
                callLogFilterType = "all";
            }

            ExtensionsKt.closeCursor(phones);

        }

        HelperTools.showInfo("callLogFilterType " + callLogFilterType + " simInCallLog " + simInCallLog, ValidationCodeFragment.class);

        HelperTools.setCallLogFilterType(appContext, callLogFilterType);
        // A SIM reference is stored only for the two types that found one; for "alldouble" and
        // "all" the old reference is left as it was.
        if (callLogFilterType.equals("id") || callLogFilterType.equals("like")) {
            HelperTools.setCallLogSIMReference(appContext, simInCallLog);
        }
    }

    private void checkPhone(String code) {
        codeSend = code;
        HelperTools.showInfo("WQE checkPhone  ", this.getClass());

        // Sends the typed code; each callback path below ends by turning the button back on, and
        // in the accept case it also navigates away.
        WebServiceManagerSingleton.checkPhone(appContext, code, new WebServiceManagerSingleton.checkPhoneCallback() {
            @Override
            public void checkPhoneSuccess(JSONObject jsonObject) {
                try {
                    manageCheckPhone(jsonObject);
                } catch (JSONException e) {
                    HelperTools.sendCrashlyticsError(appContext, e, "ValidationCodeFragment -> checkPhone -> checkPhoneSuccess -> JSONException");
                    HelperTools.showToast(appContext, getString(R.string.json_exp));
                    activateButton();
                }
            }

            @Override
            public void checkPhoneError(VolleyError error) {

                int httpCode = (error.networkResponse != null) ? error.networkResponse.statusCode : 0;

                HelperTools.showInfo("CHECKPHONE @@VOLLEY-ERR: 101 - " + error.toString() + " httpCode:" + httpCode, this.getClass());
                HelperTools.sendCrashlyticsError(appContext, error, "ValidationCodeFragment -> checkPhone -> checkPhoneError -> VolleyError" + error.toString() + " httpCode:" + httpCode);

                HelperTools.showInfo("WQE REQUESTUSERDATA @@VOLLEY-ERR: " + error.toString() + " httpCode:" + httpCode, this.getClass());
                HelperTools.showToast(appContext, getString(R.string.err_server));
                activateButton();
            }

            private void manageCheckPhone(JSONObject response) throws JSONException {

                // Both "Err" and "Usr" are required, even on an error reply; if either is missing
                // a JSONException is thrown and handled in checkPhoneSuccess.
                JSONObject err = response.getJSONObject("Err");
                JSONObject usr = response.getJSONObject("Usr");

                int tipo = err.getInt("cod");
                boolean desktopPhone = usr.getBoolean("desktopPhone");
                HelperTools.showInfo("manageCheckPhone " + tipo, ValidationCodeFragment.class);

                switch (tipo) {
                    case 0:
                        // Only devices reported with desktopPhone set get the call button
                        // preferences.
                        if (desktopPhone)
                            HelperTools.setKeyCallButtonsPreferences(appContext);
                        HelperTools.setValidationCodePreferences(appContext, codeSend);

                        // Copies the SIM value queued for checking into the checked slot, so it is
                        // only marked checked after the server accepts the code.
                        HelperTools.setValidationSIMChecked(appContext, HelperTools.getValidationSIMToCheck(appContext));
                        HelperTools.setLastErrorConnectionToZero(appContext);

                        HelperTools.setVersionCheked(appContext, true);
                        phoneValidated();
                        break;
                    case 101:
                        //no hay licencia
                        HelperTools.showToast(appContext, getString(R.string.req_license));
                        break;

                    case 102:
                        //código caducado
                        HelperTools.showToast(appContext, getString(R.string.code_expired));
                        break;

                    // Codes 103 and 192 both show the invalid code toast.
                    case 103:
                    case 192:
                        HelperTools.showToast(appContext, getString(R.string.errorValidationCode));
                        break;

                    case 191:
                        ////error SIM
                        HelperTools.showToast(appContext, getString(R.string.err_sim));
                        break;

                    case 190:
                        //error formato telefono
                        HelperTools.showToast(appContext, getString(R.string.errorValidationPhone));
                        break;

                    default:
                        HelperTools.showInfo("WQE REQUESTUSERDATA @@VOLLEY-ERR: " + err.toString() + " httpCode:" + tipo, this.getClass());
                        HelperTools.sendCrashlyticsError(appContext, new Exception(err.toString()), "ValidationCodeFragment -> verifyPhone -> manageRequestVerifyPhone" + response.toString());

                        HelperTools.showToast(appContext, getString(R.string.err_server));
                        break;


                }
                // Runs after every case, including case 0 where phoneValidated has already started
                // navigating away.
                activateButton();
            }
        });
    }


    @Override
    public void onPause() {
        super.onPause();
        // Stops the countdown so no ticks reach a hidden view; onResume starts a new one from the
        // stored send time.
        if(counter != null)
            counter.cancel();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Hides the main controls before setViewState chooses the step, and setViewState then
        // makes them visible again.
        buttonValidate.setVisibility(View.GONE);
        validateCode.setVisibility(View.GONE);
        validatePhone.setVisibility(View.GONE);
        textCodeTime.setVisibility(View.GONE);
        textViewPhone.setVisibility(View.GONE);

        setViewState();

    }

    private void setViewState() {

        // The step is worked out again from stored values on every resume, not from the state held
        // in fields.
        Date today = new Date();

        long smsSend = HelperTools.getSMSSend(appContext);
        // Example: a send made 120000 ms ago leaves 300000 - 120000 = 180000 ms, so the countdown
        // starts at 180 seconds.
        long differentTimes = TimeUnit.MILLISECONDS.toMillis(today.getTime() - smsSend);

        textInfoCall.setVisibility(View.GONE);
        textWarning.setVisibility(View.GONE);
        buttonValidate.setVisibility(View.VISIBLE);
        validateCode.setVisibility(View.VISIBLE);
        validatePhone.setVisibility(View.VISIBLE);
        textCodeTime.setVisibility(View.VISIBLE);
        textViewPhone.setVisibility(View.VISIBLE);

        String codeValidation = HelperTools.getValidationCodePreferences(appContext);
        validatePhone.setText(HelperTools.getPhone(appContext));

        // A saved code with no filter type yet means a check was left unfinished, so the saved
        // code is filled in and checked again without asking the user.
        if ((HelperTools.getCallLogFilterType(appContext) == null) && (codeValidation != null)) {

            validateCode.setText(codeValidation);
            HelperTools.setValidationSIMToCheck(appContext, codeValidation);
            checkSIM();
        } else if (differentTimes < maxTimeWaiting) {
            // A send still inside the five-minute window goes back to the code step with only the
            // time left.
            startToValidatecode(maxTimeWaiting - differentTimes);
        } else {
            // With no recent send, or once the window has passed, the screen starts at the send
            // step.
            startToSendSMS();
        }

    }
}

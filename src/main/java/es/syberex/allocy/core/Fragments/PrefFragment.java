/*
 * Keeps the app's settings screen in step with the stored "move to front" choice, so that the
 * hold, transfer and three-call switches only work while that choice is on. While the screen is
 * resumed, a shared-preferences listener watches for changes to that key and calls changeViewMode.
 * Turning the choice on also starts checkOverlay. checkOverlay sends the user to the system
 * overlay-permission screen, and the result callback shows a warning dialog if permission is still
 * missing. From that dialog the user can either retry, which goes back through checkOverlay, or
 * switch the choice off.
 */
package es.syberex.allocy.core.Fragments;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.navigation.Navigation;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import es.syberex.allocy.R;
import es.syberex.allocy.core.Utils.HelperTools;
import es.syberex.allocy.core.newLaunchActivity;

public class PrefFragment extends PreferenceFragmentCompat {
    /**
     * Kept in a field so that onPause can unregister the same object, and because
     * SharedPreferences keeps only weak references to its listeners, so a lambda held nowhere else
     * could be collected and stop firing.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener listener;
    /**
     * Looked up once in onCreate. The preference tree already exists by then because
     * onCreatePreferences runs inside super.onCreate.
     */
    private SwitchPreferenceCompat overlay,hold,transfer, threeCall;
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences_layout, rootKey);

    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The contextual action bar serves as this screen's title bar. Closing it runs
        // onDestroyActionMode, which pops the navigation back stack, so closing the bar leaves the
        // settings screen.
        if (getActivity() != null) getActivity().startActionMode(new ActionBarCallBackPreferences());
        overlay = findPreference("key_move_to_front");
        hold = findPreference("key_hold");
        transfer = findPreference("key_transfer");
        threeCall = findPreference("key_three_call");

        // Sets up the dependent switches from the stored value without touching the overlay switch
        // itself, which already shows that stored value.
        initViewMode(HelperTools.getKeyMoveToFrontPreferences(requireContext()));

        Preference preference = findPreference("app_version");
        // The summary reads as the app name, then " v.", then the version string from HelperTools.
        // Nothing is set if the layout has no "app_version" entry.
        if (null != preference)
            preference.setSummary( String.format("%s v.%s",getString(R.string.app_name), HelperTools.getAppVersion(requireContext())));

    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered in onResume and removed in onPause, so changes only update the views while
        // the screen is in the foreground.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(listener = (preferences, key) -> {
            HelperTools.showInfo("onShared pref change " + key,PrefFragment.class);
            if (key.equals("key_move_to_front")) {
                // If the key has no stored value, the listener treats it as on (default true) and
                // so enables the dependent switches.
                changeViewMode(preferences.getBoolean(key, true));
            }
        });
    }

    @Override
    public void onPause() {
        if (null != listener) {
            // The null check guards a pause that comes without a matching resume. The field is
            // cleared afterwards so that a second pause does not unregister twice.
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(listener);
        }
        listener = null;
        super.onPause();
    }



    /**
     * Fills the contextual bar from a menu but handles none of its items. Its only job is the
     * title and the navigate-back-on-close behaviour.
     */
    class ActionBarCallBackPreferences implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.contextual_action_bar, menu);
            return true;
        }

        @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            mode.setTitle(R.string.preferences);
            // Returning false tells the framework that the menu was not changed. Only the title is
            // set here.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            Navigation.findNavController(requireActivity(),R.id.nav_host_fragment).popBackStack();
        }
    }



    /**
     * Shows a custom dialog, with no title bar, explaining that overlay permission is needed. Each
     * way of leaving it either retries the permission request or turns move-to-front off.
     */
    private void showOverlayWarningDialog(){
        final Dialog dialog = new Dialog(requireContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_alert_dialog);
        // Dismissing by back or by touching outside is handled the same as the cancel button: the
        // stored move-to-front value is set to false.
        dialog.setOnCancelListener(di->{
            HelperTools.showInfo("canceled ", PrefFragment.class);
            HelperTools.setKeyMoveToFrontPreferences(requireContext(),false);
            di.dismiss();
        });
        TextView title = dialog.findViewById(R.id.textTitle);
        title.setText(R.string.warning);
        TextView text = dialog.findViewById(R.id.textWarning);
        text.setText(R.string.req_overlay);
        Button dialogCancelBtn = dialog.findViewById(R.id.btnCancel);
        Button dialogActionBtn = dialog.findViewById(R.id.btnSave);
        dialogActionBtn.setText(getString(R.string.go_setting));
        dialogCancelBtn.setText(R.string.unable);
        dialogCancelBtn.setOnClickListener(view ->{
            dialog.dismiss();
            HelperTools.setKeyMoveToFrontPreferences(requireContext(),false);
        });
        dialogActionBtn.setOnClickListener(view ->{
            dialog.dismiss();
            // Closes the dialog before checkOverlay so that the system settings screen opens over
            // a clean fragment. If permission is still missing on return, the result callback
            // shows this dialog again.
            checkOverlay();
        });
        // Avoids showing a dialog on an activity that is finishing, which the window manager would
        // reject.
        if (!requireActivity().isFinishing()) dialog.show();
    }



    private void checkOverlay(){
        // Does nothing when permission is already granted, so calling this repeatedly from
        // initViewMode and changeViewMode only opens settings while permission is missing.
        if (!Settings.canDrawOverlays(requireContext())) {
            Intent myIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + requireContext().getPackageName()));
            overlayActivityResultLauncher.launch(myIntent);
        }
    }
    /**
     * Registered as a field initializer because AndroidX requires registerForActivityResult to be
     * called before the fragment is created. Registering later, for example in a click handler,
     * throws.
     */
    ActivityResultLauncher<Intent> overlayActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                HelperTools.showInfo("ActivityResultCallback  result.getResultCode() " + result.getResultCode(),newLaunchActivity.class);
                // The result code is only logged. The decision rests solely on canDrawOverlays, so
                // a user who returns without granting permission gets the warning dialog again.
                if (!Settings.canDrawOverlays(getContext())) showOverlayWarningDialog();
            });


    /**
     * Runs on live preference changes. Unlike initViewMode it also sets the overlay switch, so the
     * UI follows a change made elsewhere, for example the dialog turning the choice off.
     */
    private void changeViewMode(Boolean moveToFrontValue){
        HelperTools.showInfo(" setViewMode " + moveToFrontValue,PrefFragment.class);
        if (moveToFrontValue) {
            overlay.setChecked(true);
            hold.setSelectable(true);
            threeCall.setSelectable(true);
            transfer.setSelectable(true);
            // The stored values are restored when re-enabling, so the children show what was saved
            // before instead of staying cleared.
            hold.setChecked(HelperTools.getKeyHoldButtonPreferences(requireContext()));
            threeCall.setChecked(HelperTools.getKeyThreeCallButtonPreferences(requireContext()));
            transfer.setChecked(HelperTools.getKeyTransferButtonPreferences(requireContext()));

            checkOverlay();
        } else {
            // Each child is unchecked before being made unselectable, so a disabled feature never
            // appears checked.
            overlay.setChecked(false);
            hold.setChecked(false);
            hold.setSelectable(false);
            threeCall.setChecked(false);
            threeCall.setSelectable(false);
            transfer.setChecked(false);
            transfer.setSelectable(false);
        }
    }

    /**
     * Runs once from onCreate. For example, a stored value of true enables all three children and
     * may open the overlay settings if permission is missing.
     */
    private void initViewMode(Boolean moveToFront){
        HelperTools.showInfo(" initViewMode " + moveToFront,PrefFragment.class);
        if (moveToFront) {
            hold.setSelectable(true);
            threeCall.setSelectable(true);
            transfer.setSelectable(true);
            hold.setChecked(HelperTools.getKeyHoldButtonPreferences(requireContext()));
            threeCall.setChecked(HelperTools.getKeyThreeCallButtonPreferences(requireContext()));
            transfer.setChecked(HelperTools.getKeyTransferButtonPreferences(requireContext()));
            checkOverlay();
        } else {
            hold.setChecked(false);
            hold.setSelectable(false);
            threeCall.setChecked(false);
            threeCall.setSelectable(false);
            transfer.setChecked(false);
            transfer.setSelectable(false);
        }
    }
}

/*
 * Shows and edits the user's profile: name, extension, email and photo, plus read-only lines for
 * phone number, SIM status and device. Each editable field is bound to a key in the default
 * SharedPreferences through a live-data wrapper, so its text follows the stored value. Edits are
 * not written to the fields directly; they go through the activity-scoped view model. Tapping a
 * field opens one shared edit dialog, and an integer tag picks its title, hint, input type and
 * validation. A photo is picked through one of two registered result launchers, chosen by Android
 * version, and both pass the resulting URI to the view model, which onViewCreated must assign
 * before any callback runs.
 */
package es.syberex.allocy.core.Fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;

import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import es.syberex.allocy.R;
import es.syberex.allocy.core.Utils.GlideApp;
import es.syberex.allocy.core.Utils.HelperTools;
import es.syberex.allocy.core.Utils.SharedPreferenceStringLiveData;
import es.syberex.allocy.core.Views.newLaunchActivityView;
import es.syberex.allocy.core.newLaunchActivity;

import java.lang.ref.WeakReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UserProfileFragment extends AbsFragmentToolbar {

    /**
     * The same value is used for both halves of the aspect ratio, which gives a square 1:1 crop.
     */
    private static final int IMAGE_ASPECT_XY = 1;
    /**
     * Cropped output is scaled to fit inside 400x400 pixels (RESIZE_INSIDE).
     */
    private static final int IMAGE_OUTPUT_XY = 400;
    private static final int RESULT_LOAD_IMG = 543;

    /**
     * These tags are passed to showDialog to choose the field being edited. Because they are final
     * fields with constant initialisers, they can be switch case labels, so they must stay
     * distinct.
     */
    private final int userNameEditTAG = 0;
    private final int userExtEditTAG = 1;
    private final int userEmailEditTAG = 2;

    private EditText userNameEdit;
    private EditText userExtEdit;
    private EditText userEmailEdit;
    private Button buttonSelect;
    private Button logoutButton;

    private ImageView personPhotoFire;
    private newLaunchActivityView viewModel;
    /**
     * Held weakly so the cached fragment can still be garbage-collected.
     */
    private WeakReference<Fragment> UserProfileFragmentInstance;

    //Return the fragment instance
    public UserProfileFragment getInstance() {
        Fragment instance = null == UserProfileFragmentInstance ? null : UserProfileFragmentInstance.get();
        if (null == instance) {
            instance = new UserProfileFragment();
            UserProfileFragmentInstance = new WeakReference<>(instance);
        }
        return (UserProfileFragment) instance;
    }

    @Override
    public View provideYourFragmentView(LayoutInflater inflater,
                                        ViewGroup parent,
                                        Bundle savedInstanceState) {
        // The view is not attached here; parent only supplies the layout parameters.
        return inflater.inflate(R.layout.fragment_user_profile, parent, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        HelperTools.showInfo("onViewCreated ",UserProfileFragment.class);
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(requireContext());
        // Scoped to the activity, so this fragment shares the same view model instance with
        // anything else in that activity.
        viewModel = new ViewModelProvider(requireActivity()).get(newLaunchActivityView.class);

        if (getActivity() != null) {
            setToolbar(R.menu.contextual_action_bar, R.string.user_profile);
            getActivity().startActionMode(new ActionBarCallBack());
        }

        personPhotoFire = view.findViewById(R.id.person_photo_fire);
        buttonSelect = view.findViewById(R.id.button_sel);
        userNameEdit = view.findViewById(R.id.user_name_edit);
        userExtEdit = view.findViewById(R.id.ext_edit);
        userEmailEdit = view.findViewById(R.id.email_edit);
        TextView terminalText = view.findViewById(R.id.textTerminal);
        TextView simText = view.findViewById(R.id.textSim);
        TextView phoneText = view.findViewById(R.id.textPhone);


        logoutButton = view.findViewById(R.id.logoutButton);

        // Observers are tied to the view lifecycle, so they stop when the view is destroyed; a
        // missing key yields the empty-string default.
        new SharedPreferenceStringLiveData(pref, "userName", "")
                .observe(getViewLifecycleOwner(),s -> userNameEdit.setText(s));

        new SharedPreferenceStringLiveData(pref, "userUrlPhoto", "")
                .observe(getViewLifecycleOwner(), s ->{

                    // An empty or null URL loads the grey placeholder; any other URL loads the
                    // image and falls back to the same placeholder if loading fails.
                    if(s==null || s.length()==0) {
                        GlideApp.with(this)
                                .load(R.drawable.user_grey_300)
                                .into(personPhotoFire);
                    }else{
                        GlideApp.with(this)
                                .load(s)
                                .error(R.drawable.user_grey_300)
                                .into(personPhotoFire);
                    }
                });

        new SharedPreferenceStringLiveData(pref, "userEmail", "")
                .observe(getViewLifecycleOwner(),s -> userEmailEdit.setText(s));

        new SharedPreferenceStringLiveData(pref, "userExt", "")
                .observe(getViewLifecycleOwner(),s -> userExtEdit.setText(s));

        // The stored user number is shown after a localized prefix string.
        phoneText.setText(String.format("%s%s",getString(R.string.number_es),HelperTools.getUserNumber(getContext())));
        String filterType = HelperTools.getCallLogFilterType(requireContext());
        // A filter type of "id" or "like" counts as a detected SIM; any other value shows the SIM
        // validation error.
        if (filterType.equals("id") || filterType.equals("like")){
            simText.setText(getString(R.string.sim_detected));
        }else{
            simText.setText(getString(R.string.errorValidationSIMall));
        }
        // Shows, for example, the terminal label followed by "MANUFACTURER-MODEL".
        terminalText.setText(String.format("%s%s-%s",getString(R.string.terminal),Build.MANUFACTURER,Build.MODEL));


        // Runs after viewModel is assigned, because checkPhotoFile sends its work through it.
        checkPhotoFile();
        setUpButtons();

    }

    /**
     * Check if the user made any pending changes and send them to the server
     */
    private void checkPhotoFile() {

        String userPhotoDefault = HelperTools.getUserPhoto(getContext());
        if (HelperTools.getChangeUserPhoto(getContext()) && URLUtil.isFileUrl(userPhotoDefault)) {
            viewModel.setUserPhoto(Uri.parse(userPhotoDefault));
        } else if (HelperTools.getChangeUserData(getContext())) {
            viewModel.uploadUserData();
        }
    }

    /**
     * Used on Android 11 and later. The URI is null when the user cancels, and that case is
     * ignored.
     */
    ActivityResultLauncher<String> mGetContent = registerForActivityResult(new ActivityResultContracts.GetContent(),
            new ActivityResultCallback<Uri>() {
                @Override
                public void onActivityResult(Uri uri) {
                    HelperTools.showInfo("onActivityResult " + uri, newLaunchActivity.class);
                    HelperTools.showInfo("Crop RESULT_OK " + uri, UserProfileFragment.class);
                    if (uri != null){
                        viewModel.setUserPhoto(uri);
                    }
                    // Handle the returned Uri
                }
            });

    /**
     * Used below Android 11 to receive the cropper's result.
     */
    ActivityResultLauncher<Intent> cropActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                HelperTools.showInfo("cropActivityResultLauncher  result.getResultCode() " + result, newLaunchActivity.class);

                // Read before the result code is checked. Result codes other than OK and the crop
                // error code, such as a cancel, do nothing.
                CropImage.ActivityResult activityResult = CropImage.getActivityResult(result.getData());
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Uri resultUri = activityResult.getUri();

                    HelperTools.showInfo("Crop RESULT_OK " + resultUri, UserProfileFragment.class);
                    viewModel.setUserPhoto(resultUri);

                } else if (result.getResultCode() == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                    Exception error = activityResult.getError();
                    HelperTools.showToast(getContext(), getString(R.string.change_photo_cancel));
                    HelperTools.showInfo("Crop error " + error.toString(), UserProfileFragment.class);
                }
            });

    /**
     * Function to show the edit dialog
     * @param editText text to show in field
     */
    private void showDialog(String editText, int editField) {

        final Dialog dialog = new Dialog(requireContext());
        dialog.setContentView(R.layout.custom_edit_text_field_dialog);

        EditText txtEditField = dialog.findViewById(R.id.txtEditField);
        TextView textTitle = dialog.findViewById(R.id.textTitle);
        TextView textComments = dialog.findViewById(R.id.textComments);
        Button btnCancel = dialog.findViewById(R.id.btnCancel);
        Button btnSave = dialog.findViewById(R.id.btnSave);

        String title;
        String comments;


        switch (editField) {
            case userNameEditTAG: {
                title = getString(R.string.set_contact_name);
                comments = getString(R.string.contact_name_info);
                break;
            }

            case userEmailEditTAG: {
                title = getString(R.string.set_email);
                comments = getString(R.string.email_comment);
                break;
            }

            // The extension case shares its branch with default, so an unknown tag gets the
            // extension title and numeric input.
            case userExtEditTAG:
            default: {
                title = getString(R.string.set_contact_ext);
                comments = getString(R.string.contact_ext_info);
                txtEditField.setInputType(InputType.TYPE_CLASS_NUMBER);
                break;
            }
        }

        textTitle.setText(title);
        txtEditField.setText(editText);
        textComments.setText(comments);

        btnCancel.setOnClickListener(v -> dialog.dismiss());

        btnSave.setOnClickListener(v -> {
            // There is no default branch here, so a tag other than the three known ones makes Save
            // do nothing.
            switch (editField) {
                case userNameEditTAG: {
                    viewModel.setUserName(txtEditField.getText().toString());
                    dialog.dismiss();
                    break;
                }

                case userEmailEditTAG: {
                    // The text is read twice; validation and saving both use the dialog's current
                    // contents.
                    if (isValidEmail(txtEditField.getText().toString())) {
                        viewModel.setUserEmail(txtEditField.getText().toString());
                        dialog.dismiss();
                    }
                    else {
                        HelperTools.showToast(getContext(), getString(R.string.val_email));
                    }
                    break;
                }

                case userExtEditTAG: {
                    boolean isValid = true;

                    // An empty extension is accepted, which stores an empty value. Otherwise the
                    // extension must be 3 to 9 digits with no leading zero: "105" passes, while
                    // "0105" and "12" are rejected.
                    if (txtEditField.getText().length() != 0 && !txtEditField.getText().toString().matches("[1-9][0-9]{2,8}")) {
                        HelperTools.showToast(getContext(), getString(R.string.val_ext));
                        isValid = false;
                    }

                    if (isValid) {
                        viewModel.setUserExt(txtEditField.getText().toString());
                        dialog.dismiss();
                    }
                    break;
                }
            }
        });

        dialog.show();
    }

    private void setUpButtons() {

        // On Android 11 and later, this opens the system picker with no cropping step.
        buttonSelect.setOnClickListener(view -> cropTakedPhoto());

        userNameEdit.setOnClickListener(view -> showDialog(userNameEdit.getText().toString(), userNameEditTAG));

        userExtEdit.setOnClickListener(v -> showDialog(userExtEdit.getText().toString(), userExtEditTAG));

        userEmailEdit.setOnClickListener(v -> showDialog(userEmailEdit.getText().toString(), userEmailEditTAG));

        // Logout asks for confirmation first. On confirm, the user id is read for the error report
        // before the credentials are deleted, and then the app is reopened.
        logoutButton.setOnClickListener(view -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.warning);

            builder.setMessage(R.string.logoutText)
                    .setPositiveButton(R.string.logoutConfirm, (dialog, id) -> {

                        HelperTools.sendCrashlyticsError(
                                getContext(), new Exception("Clear App"), " User " + HelperTools.getUserId(getActivity()));
                        HelperTools.deleteCredentials(getContext());
                        HelperTools.reopenApp(getContext());
                    })
                    .setNegativeButton(R.string.cancelar, (dialog, id) -> {

                    });
            builder.show();
        });
    }

    private boolean isValidEmail(String email){
        String regex = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }

    private void cropTakedPhoto() {

        HelperTools.showInfo("Build.VERSION.SDK_INT " + Build.VERSION.SDK_INT, newLaunchActivity.class);
        // Below Android 11, the cropper activity is used. Crop shape is a rectangle on Android 9
        // and 10 and an oval below 9. Flipping and rotation are turned off, and the output is
        // resized to fit inside IMAGE_OUTPUT_XY.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            Intent intent = CropImage.activity()
                    .setAspectRatio(IMAGE_ASPECT_XY, IMAGE_ASPECT_XY)
                    .setCropShape((Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ?
                            CropImageView.CropShape.RECTANGLE : CropImageView.CropShape.OVAL)
                    .setCropMenuCropButtonTitle("Ok")
                    .setAllowFlipping(false)
                    .setAllowRotation(false)
                    .setRequestedSize(IMAGE_OUTPUT_XY, IMAGE_OUTPUT_XY, CropImageView.RequestSizeOptions.RESIZE_INSIDE)
                    .getIntent(getContext());
            cropActivityResultLauncher.launch(intent);
        } else {
            mGetContent.launch("image/*");
        }
    }

    //Abstract method implementation
    @Override
    public MenuItem clickToolbarIcon(MenuItem item) {
        return null;
    }
}

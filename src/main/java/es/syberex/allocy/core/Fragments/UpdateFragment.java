/*
 * Turns the activity-scoped view model's download progress into screen state: showProgress maps
 * each observed value to the bar, the label and the button. The button starts
 * viewModel.downloadApp until progress reaches 100, and then calls install, which opens the
 * downloaded apk through a FileProvider content URI.
 */
package es.syberex.allocy.core.Fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import java.io.File;

import es.syberex.allocy.R;
import es.syberex.allocy.core.Views.newLaunchActivityView;
import es.syberex.allocy.databinding.FragmentUpdateBinding;

/**
 * Actualización de la app: descarga la nueva apk con su progreso y ofrece instalarla.
 */
public class UpdateFragment extends Fragment {

    private FragmentUpdateBinding binding;
    private newLaunchActivityView viewModel;
    private int progress = -1; // -1 sin iniciar, 0-99 descargando, 100 descargada, -2 error

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = FragmentUpdateBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewModel = new ViewModelProvider(requireActivity()).get(newLaunchActivityView.class);

        binding.appName.setText(R.string.app_name);
        binding.newVersionText.setText(R.string.launch_update_new_version);
        binding.downloadButton.setOnClickListener(v -> {
            // Only 100 installs; -1 and -2 both start a download, so after an error the same
            // button retries, and during 0–99 it is disabled.
            if (progress == 100) {
                install();
            } else {
                viewModel.downloadApp();
            }
        });
        // Using the view lifecycle owner stops updates after onDestroyView, when binding is null.
        viewModel.getDownloadProgress().observe(getViewLifecycleOwner(), this::showProgress);
    }

    private void showProgress(Integer value) {
        progress = value;
        // For example, 42 shows the bar at 42, disables the button and fills in the progress text;
        // -2 hides the bar, re-enables the button and relabels it retry.
        boolean downloading = value >= 0 && value < 100;
        binding.progressBar.setVisibility(value >= 0 ? View.VISIBLE : View.INVISIBLE);
        // Math.max turns the negative codes into 0, so the bar never receives a negative value.
        binding.progressBar.setProgress(Math.max(value, 0));
        binding.downloadButton.setEnabled(!downloading);
        if (downloading) {
            binding.progressText.setText(getString(R.string.launch_update_progress, value));
        } else if (value == 100) {
            binding.progressText.setText(R.string.launch_update_done);
            binding.downloadButton.setText(R.string.launch_update_install);
        } else if (value == -2) {
            binding.progressText.setText(R.string.launch_update_error);
            binding.downloadButton.setText(R.string.launch_update_retry);
        } else {
            // Any other value, -1 included, clears the text and restores the download label.
            binding.progressText.setText("");
            binding.downloadButton.setText(R.string.launch_update_download);
        }
    }

    // la apk se guarda (newLaunchActivityView.AsyncDownloadFile) en Download con el nombre de su url
    private void install() {
        String url = getString(R.string.apk_download_mobile);
        // The file name is the url text after its last '/', so ".../app.apk" gives app.apk; a url
        // with no '/' is used whole.
        File apk = new File(requireContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), url.substring(url.lastIndexOf('/') + 1));
        // The authority is the app's package name plus ".provider".
        Uri uri = FileProvider.getUriForFile(requireContext(), requireContext().getPackageName() + ".provider", apk);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // The read grant lets the app that handles the intent open the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        binding = null;
    }
}

/*
 * Shows the terms screen and calls the activity-scoped view model's initTermsFragment on first
 * creation only. The link opens BuildConfig.LEGAL_TERMS with an ACTION_VIEW intent. With the box
 * unchecked, OK shows a toast and the screen stays; with it checked, OK stores TERMS_ACCEPTED as
 * true and navigates along action_termsFragment_to_validationCodeFragment2. The binding lives from
 * onCreateView to onDestroyView.
 */
package es.syberex.allocy.core.Fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.fragment.NavHostFragment;
import androidx.preference.PreferenceManager;

import es.syberex.allocy.BuildConfig;
import es.syberex.allocy.R;
import es.syberex.allocy.core.Utils.HelperTools;
import es.syberex.allocy.core.Views.newLaunchActivityView;
import es.syberex.allocy.databinding.FragmentTermsBinding;

/**
 * Términos y condiciones: se muestran hasta que el usuario los acepta; después, la validación del
 * teléfono.
 */
public class TermsFragment extends Fragment {

    /**
     * Public so other code can read the same key from the default preferences; this class only
     * ever writes true to it.
     */
    public static final String TERMS_ACCEPTED = "terms_accepted"; // preferencia con la aceptación

    private FragmentTermsBinding binding;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = FragmentTermsBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Scoping to requireActivity gives every fragment of the activity the same view model
        // instance.
        newLaunchActivityView viewModel = new ViewModelProvider(requireActivity()).get(newLaunchActivityView.class);
        // savedInstanceState is non-null after a recreation such as a rotation, so the init call
        // is not repeated then.
        if (savedInstanceState == null) {
            viewModel.initTermsFragment();
        }

        binding.termsLink.setOnClickListener(v ->
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(BuildConfig.LEGAL_TERMS))));

        // solo se sigue con la casilla marcada; la aceptación se guarda para no volver a mostrarlos
        binding.termsButtonOk.setOnClickListener(v -> {
            if (!binding.termsCheckBox.isChecked()) {
                HelperTools.showToast(requireContext(), getString(R.string.launch_terms_required));
                return;
            }
            // apply writes in the background, so navigation does not wait for the disk write.
            PreferenceManager.getDefaultSharedPreferences(requireContext()).edit().putBoolean(TERMS_ACCEPTED, true).apply();
            NavHostFragment.findNavController(this).navigate(R.id.action_termsFragment_to_validationCodeFragment2);
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the reference frees the old view hierarchy, while the fragment itself may
        // outlive its view.
        binding = null;
    }
}

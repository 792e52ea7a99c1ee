/*
 * Inflates the loading layout through its view binding and returns the root without keeping the
 * binding, so nothing has to be released when the view is destroyed.
 */
package es.syberex.allocy.core.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import es.syberex.allocy.databinding.FragmentLoadingBinding;

/**
 * Pantalla de carga (logo): se muestra mientras la actividad decide qué enseñar e inicia sesión.
 */
public class LoadingFragment extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return FragmentLoadingBinding.inflate(inflater, container, false).getRoot();
    }
}

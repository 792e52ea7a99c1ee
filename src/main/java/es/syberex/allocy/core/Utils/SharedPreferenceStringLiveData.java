package es.syberex.allocy.core.Utils;

import android.content.SharedPreferences;

import androidx.lifecycle.LiveData;

/**
 * Holds a string preference while observed and follows its changes.
 */
public class SharedPreferenceStringLiveData extends LiveData<String> {

    private final SharedPreferences sharedPrefs;
    private final String key;
    private final String defValue;

    private final SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener;

    public SharedPreferenceStringLiveData(SharedPreferences prefs, String key, String defValue) {
        this.sharedPrefs = prefs;
        this.key = key;
        this.defValue = defValue;
        preferenceChangeListener = (sharedPreferences, changedKey) -> {
            // A null key means the preferences were cleared.
            if (changedKey == null || key.equals(changedKey)) {
                setValue(sharedPreferences.getString(key, defValue));
            }
        };
    }

    @Override
    protected void onActive() {
        super.onActive();
        setValue(sharedPrefs.getString(key, defValue));
        sharedPrefs.registerOnSharedPreferenceChangeListener(preferenceChangeListener);
    }

    @Override
    protected void onInactive() {
        sharedPrefs.unregisterOnSharedPreferenceChangeListener(preferenceChangeListener);
        super.onInactive();
    }
}

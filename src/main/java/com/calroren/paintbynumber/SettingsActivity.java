/*
 * Hosts a preference screen built from the preferences resource. Its border and number colour rows
 * open MainActivity's colour pickers instead of a default editor. The fragment listens for
 * preference changes only between onResume and onPause, and on any change it repaints both colour
 * rows from Prefs.
 */
package com.calroren.paintbynumber;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

/**
 * The settings that Prefs reads; the two colour rows open MainActivity's grey pickers.
 */
public class SettingsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on first creation; after recreation the fragment manager restores the fragment, and
        // replacing again would swap it for a new instance.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment()).commit();
    }

    public static class SettingsFragment extends PreferenceFragmentCompat
            implements SharedPreferences.OnSharedPreferenceChangeListener {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.preferences, rootKey);
            showColors();
        }

        @Override
        public void onResume() {
            super.onResume();
            // Registered here and removed in onPause, so the fragment hears changes only while it
            // is shown.
            getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause() {
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            super.onPause();
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Whatever key changed, both colour rows are refreshed from Prefs.
            showColors();
        }

        @Override
        public boolean onPreferenceTreeClick(Preference preference) {
            // The two colour keys are consumed here and open MainActivity's pickers; every other
            // row gets the default handling.
            if ("pref_bordercolor".equals(preference.getKey()))
                MainActivity.borderColor(requireActivity());
            else if ("pref_numbercolor".equals(preference.getKey()))
                MainActivity.numberColor(requireActivity());
            else
                return super.onPreferenceTreeClick(preference);
            return true;
        }

        private void showColors() {
            // Both keys must name ColorPreference entries in the preferences resource for these
            // lookups and setColor calls to work.
            ColorPreference border = findPreference("pref_bordercolor");
            ColorPreference number = findPreference("pref_numbercolor");
            border.setColor(Prefs.getBorderColor(requireContext()));
            number.setColor(Prefs.getNumberColor(requireContext()));
        }
    }
}

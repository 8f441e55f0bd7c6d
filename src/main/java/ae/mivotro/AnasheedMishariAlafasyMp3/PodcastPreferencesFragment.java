/*
 * Shows the preferences from podcast_preferences and keeps each list preference's summary equal to
 * its chosen entry. The change listener is registered only between onResume and onPause, so the
 * summary is refreshed on resume to catch changes made while paused.
 */
package ae.mivotro.AnasheedMishariAlafasyMp3;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
    implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.podcast_preferences);

        // Same key that PodcastPreferences.getDefaultPlayMode reads.
        playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();
        final SharedPreferences sharedPreferences
                = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPreferences != null) {
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // getEntry() returns null when the stored value matches no entry, and toString() would
        // then throw, so the preference needs a default that matches one entry.
        playModePreference.setSummary((CharSequence) playModePreference.getEntry().toString());

        final SharedPreferences sharedPreferences
                = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPreferences != null) {
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                           String key) {
        // findPreference returns null for keys not on this screen, which the instanceof test
        // rejects; only list summaries are updated.
        Preference preference = findPreference(key);
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            preference.setSummary(listPreference.getEntry());
        }
    }
}

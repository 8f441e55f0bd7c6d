package ae.mivotro.AnasheedMishariAlafasyMp3;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * Keeps each list preference's summary showing its current entry. It listens for changes only
 * while the fragment is resumed.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat
    implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    @Override
    public final void a() {
        // The preference manager only exists once super.onCreate has run.
        if (this.a == null) {
            throw new RuntimeException(
                    "This should be called after super.onCreate.");
        }
        final PreferenceScreen newPrefScreen
            = this.a.a(d_3,
                this.a.c);
        // Swap in the inflated screen if it differs from the current one
        final PreferenceManager preferenceManager = this.a;
        final boolean result;
        // The old screen is detached only when the newly inflated one is a different object.
        if (newPrefScreen != preferenceManager.c) {
            if (preferenceManager.c != null) {
                preferenceManager.c.l();
            }
            preferenceManager.c = newPrefScreen;
            result = true;
        } else {
            result = false;
        }
        if (result && newPrefScreen != null) {
            b = true;
            // Message 1 is posted at most once, even if several swaps happen before the handler
            // runs.
            if (c
                    && !e.hasMessages(1)) {
                e.obtainMessage(1).sendToTarget();
            }
        }

        // The play-mode preference is looked up after the screen is in place, because it lives in
        // that screen.
        playModePreference = (ListPreference) this.a.c
                .c("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering in onPause, paired with registering in onResume, keeps a paused fragment
        // from getting change callbacks.
        final SharedPreferences sharedPreferences
                = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPreferences != null) {
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The summary is refreshed on resume, because changes made while paused were not heard.
        playModePreference.a((CharSequence) playModePreference.f().toString());

        final SharedPreferences sharedPreferences
                = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPreferences != null) {
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                           String key) {
        Preference preference = a(key);
        // Only list preferences have their summary updated to the selected entry. Other keys are
        // ignored.
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            preference.a(listPreference.f());
        }
    }
}

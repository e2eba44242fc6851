package com.mivorio.dev459376.app648814;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;

/**
 * Keeps each list preference's summary in step with its chosen value while the fragment is
 * resumed.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    private ListPreference playModePreference;


    /**
     * Must run after super.onCreate, or it throws. onResume depends on playModePreference, which
     * is set at the end.
     */
    @Override
    public final void a() {
        if (this.a_4 == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        } else {
            PreferenceScreen newPreferenceScreen = this.a_4.a(d_3, this.a_4.b);
            android.support.v7.preference.c preferenceManager = this.a_4;
            boolean preferenceChanged = false;
            if (newPreferenceScreen != preferenceManager.b) {
                if (preferenceManager.b != null) {
                    preferenceManager.b.l();
                }

                preferenceManager.b = newPreferenceScreen;
                preferenceChanged = true;
            }

            if (preferenceChanged && newPreferenceScreen != null) {
                b = true;
                if (c_3) {
                    // Checking first keeps at most one message 1 in the queue.
                    if (!e.hasMessages(1)) {
                        e.obtainMessage(1).sendToTarget();
                    }
                }
            }

            playModePreference = (ListPreference) this.a_4.b.b("DEFAULT_PLAY_MODE");
        }
    }

    /**
     * Unregistered while paused, so changes made elsewhere meanwhile reach this fragment only
     * through the refresh in onResume.
     */
    @Override
    public void onPause() {
        super.onPause();

        SharedPreferences preferences = android.support.v7.preference.c.a(getActivity());

        if (preferences != null) {
            preferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Throws NullPointerException if the screen has no DEFAULT_PLAY_MODE entry.
        CharSequence summary = playModePreference.f();
        playModePreference.a((CharSequence) summary.toString());

        SharedPreferences preferences = android.support.v7.preference.c.a(getActivity());

        if (preferences != null) {
            preferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference preference = a(key);
        // Only list preferences are updated; all other keys are ignored.
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            preference.a(listPreference.f());
        }
    }
}

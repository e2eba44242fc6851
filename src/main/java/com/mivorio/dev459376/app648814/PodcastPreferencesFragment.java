/*
 * Preference fragment that inflates the podcast_preferences XML and keeps each list preference's
 * summary showing its chosen entry's label. It listens to the default SharedPreferences only
 * between onResume and onPause. onResume refreshes the play-mode summary, since changes made while
 * the fragment was paused were not delivered to it.
 */
package com.mivorio.dev459376.app648814;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    private ListPreference playModePreference;


    @Override
    public final void onCreatePreferences() {
        if (preferenceManager == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        } else {
            PreferenceScreen newPreferenceScreen = preferenceManager.inflateFromResource(styledContext,
                    R.xml.podcast_preferences, preferenceManager.preferenceScreen);
            boolean preferenceChanged = false;
            if (newPreferenceScreen != preferenceManager.preferenceScreen) {
                if (preferenceManager.preferenceScreen != null) {
                    preferenceManager.preferenceScreen.onDetached();
                }

                preferenceManager.preferenceScreen = newPreferenceScreen;
                preferenceChanged = true;
            }

            if (preferenceChanged && newPreferenceScreen != null) {
                havePrefs = true;
                if (initDone) {
                    if (!handler.hasMessages(1)) {
                        handler.obtainMessage(1).sendToTarget();
                    }
                }
            }

            // onResume uses this without a null check, so the XML has to define a ListPreference
            // with the key DEFAULT_PLAY_MODE.
            playModePreference = (ListPreference) preferenceManager.preferenceScreen.findPreference("DEFAULT_PLAY_MODE");
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        if (preferences != null) {
            preferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        CharSequence summary = playModePreference.getEntry();
        playModePreference.setSummary(summary.toString());

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        if (preferences != null) {
            preferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference preference = preferenceManager.preferenceScreen.findPreference(key);
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            preference.setSummary(listPreference.getEntry());
        }
    }
}

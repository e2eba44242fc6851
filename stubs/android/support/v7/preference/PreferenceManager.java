// Stand-in for the support library's PreferenceManager, over the framework preferences.
package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceFragment;

public class PreferenceManager {
    /** The screen the owning fragment shows. */
    public PreferenceScreen preferenceScreen;
    private final PreferenceFragment fragment;

    PreferenceManager(PreferenceFragment fragment) {
        this.fragment = fragment;
    }

    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Inflates the preferences XML into the fragment's screen and returns that screen (the
     * fragment's own screen serves as root).
     */
    public PreferenceScreen inflateFromResource(Context context, int resId, PreferenceScreen rootPreferences) {
        fragment.addPreferencesFromResource(resId);
        return new PreferenceScreen(fragment.getPreferenceScreen());
    }
}

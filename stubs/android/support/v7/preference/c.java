// Stand-in for the support library's PreferenceManager under its obfuscated name c, over the
// framework preferences. It carries the preferences XML lost from the obfuscated call:
// R.xml.podcast_preferences.
package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.mivorio.dev459376.app648814.R;

public class c {
    /** The screen the owning fragment shows. */
    public PreferenceScreen b;
    private final PreferenceFragment fragment;

    c(PreferenceFragment fragment) {
        this.fragment = fragment;
    }

    /** getDefaultSharedPreferences. */
    public static SharedPreferences a(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * inflateFromResource: inflates R.xml.podcast_preferences into the fragment's screen and
     * returns that screen (the fragment's own screen serves as root).
     */
    public PreferenceScreen a(Context context, PreferenceScreen root) {
        fragment.addPreferencesFromResource(R.xml.podcast_preferences);
        return new PreferenceScreen(fragment.getPreferenceScreen());
    }
}

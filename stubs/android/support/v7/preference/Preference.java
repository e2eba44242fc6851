// Stand-in for the support library's Preference: wraps the framework
// android.preference.Preference.
package android.support.v7.preference;

public class Preference {
    final android.preference.Preference preference;

    Preference(android.preference.Preference preference) {
        this.preference = preference;
    }

    public void setSummary(CharSequence summary) {
        preference.setSummary(summary);
    }

    /** The wrapper for a framework preference (null for none). */
    static Preference wrap(android.preference.Preference preference) {
        if (preference == null) {
            return null;
        }
        if (preference instanceof android.preference.ListPreference) {
            return new ListPreference((android.preference.ListPreference) preference);
        }
        return new Preference(preference);
    }
}

// Stand-in for the support library's PreferenceScreen (obfuscated members): wraps the framework
// android.preference.PreferenceScreen.
package android.support.v7.preference;

public class PreferenceScreen {
    final android.preference.PreferenceScreen screen;

    PreferenceScreen(android.preference.PreferenceScreen screen) {
        this.screen = screen;
    }

    /** Detached from its manager: the framework screen needs nothing. */
    public void l() {
    }

    /** findPreference; a list preference comes back as a ListPreference. */
    public Preference b(String key) {
        return Preference.wrap(screen.findPreference(key));
    }
}

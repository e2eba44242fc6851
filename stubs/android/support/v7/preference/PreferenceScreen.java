// Stand-in for the support library's PreferenceScreen: wraps the framework
// android.preference.PreferenceScreen.
package android.support.v7.preference;

public class PreferenceScreen {
    final android.preference.PreferenceScreen screen;

    PreferenceScreen(android.preference.PreferenceScreen screen) {
        this.screen = screen;
    }

    /** Detached from its manager: the framework screen needs nothing. */
    public void onDetached() {
    }

    /** A list preference comes back as a ListPreference. */
    public Preference findPreference(CharSequence key) {
        return Preference.wrap(screen.findPreference(key));
    }
}

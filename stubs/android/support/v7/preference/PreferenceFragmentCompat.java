// Stand-in for the support library's PreferenceFragmentCompat (obfuscated members) over the
// framework PreferenceFragment, so the framework FragmentManager can host it.
package android.support.v7.preference;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceFragment;

public abstract class PreferenceFragmentCompat extends PreferenceFragment {
    /** The preference manager. */
    protected c a_4;
    /** The context the preferences are inflated with. */
    protected Context d_3;
    /** A screen is waiting to be bound. */
    protected boolean b;
    /** The view exists, so a screen can be bound at once. */
    protected boolean c_3;
    /** Message 1 binds the screen. */
    protected Handler e = new Handler(Looper.getMainLooper(), message -> {
        if (message.what == 1) {
            bindPreferences();
        }
        return true;
    });

    /** onCreatePreferences: runs at the end of onCreate. */
    public abstract void a();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        d_3 = getActivity();
        a_4 = new c(this);
        a();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        c_3 = true;
        if (b) {
            bindPreferences();
        }
    }

    /** findPreference. */
    public Preference a(CharSequence key) {
        return Preference.wrap(findPreference(key));
    }

    private void bindPreferences() {
        setPreferenceScreen(a_4.b.screen);
    }
}

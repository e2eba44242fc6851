// Stand-in for the support library's PreferenceFragmentCompat over the framework
// PreferenceFragment, so the framework FragmentManager can host it.
package android.support.v7.preference;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceFragment;

public abstract class PreferenceFragmentCompat extends PreferenceFragment {
    protected PreferenceManager preferenceManager;
    /** The context the preferences are inflated with. */
    protected Context styledContext;
    /** A screen is waiting to be bound. */
    protected boolean havePrefs;
    /** The view exists, so a screen can be bound at once. */
    protected boolean initDone;
    /** Message 1 binds the screen. */
    protected Handler handler = new Handler(Looper.getMainLooper(), message -> {
        if (message.what == 1) {
            bindPreferences();
        }
        return true;
    });

    /** Runs at the end of onCreate. */
    public abstract void onCreatePreferences();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        styledContext = getActivity();
        preferenceManager = new PreferenceManager(this);
        onCreatePreferences();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initDone = true;
        if (havePrefs) {
            bindPreferences();
        }
    }

    private void bindPreferences() {
        setPreferenceScreen(preferenceManager.preferenceScreen.screen);
    }
}

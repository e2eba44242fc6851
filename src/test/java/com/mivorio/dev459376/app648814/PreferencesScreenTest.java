/*
 * Drives the preferences activity under Robolectric to check its play-mode setting: the default
 * the app reports before any screen opens, the list preference's summary, choosing an entry
 * through the list's dialog, and Up. Each test builds the activity with setup() and then idles the
 * main looper, so that work posted during creation has run before views and preferences are looked
 * up. The second test stores a choice before the screen is built and then recreates it. It checks
 * that the content container still holds one child and that the summary shows the stored choice.
 */
package com.mivorio.dev459376.app648814;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Application;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The preferences screen: the play-mode list under its toolbar, choosing a mode, and Up.
 */
@RunWith(RobolectricTestRunner.class)
public class PreferencesScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Finds the preference fragment by the id of the container it is shown in. If no fragment is
     * there, the cast passes null on and the test fails at first use.
     */
    private static PreferenceFragment fragment(PodcastPreferences activity) {
        return (PreferenceFragment) activity.getFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
    }

    /**
     * The play-mode entry is found under the same key whose stored string is read back from the
     * default shared preferences further down.
     */
    private static ListPreference playMode(PodcastPreferences activity) {
        return (ListPreference) fragment(activity).findPreference("DEFAULT_PLAY_MODE");
    }

    @Test
    public void showsPlayModeUnderToolbarStoresTheChoiceAndUpCloses() {
        // This runs before any activity exists, so it checks the mode getDefaultPlayMode reports
        // when the screen has written nothing.
        assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(app));

        ActivityController<PodcastPreferences> controller =
                Robolectric.buildActivity(PodcastPreferences.class).setup();
        shadowOf(getMainLooper()).idle();
        PodcastPreferences activity = controller.get();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(app.getString(R.string.options_menu_preferences), toolbar.getTitle().toString());
        // Up is tested by masking the action bar's display options for the home-as-up bit.
        assertTrue((activity.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        ListPreference list = playMode(activity);
        assertEquals(app.getString(R.string.play_mode_stream), list.getSummary().toString());

        // Tap the list, then "Download first" in its dialog.
        fragment(activity).getListView().performItemClick(null, 0, 0);
        // Clicking row 0 of the fragment's list opened the play-mode dialog, and Robolectric
        // records it as the latest dialog. Row 1 in it is the entry whose stored value, checked
        // below, is DOWNLOAD.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, 1, 1);
        // ListPreference posts the dismiss to the dialog's window, which Robolectric leaves
        // unattached: dismiss it here as that post would.
        dialog.dismiss();
        // Idling runs anything posted by the choice and the dismissal before the stored value and
        // the summary are read.
        shadowOf(getMainLooper()).idle();

        // The stored string is the mode's name, and getDefaultPlayMode maps it back to
        // PlayMode.DOWNLOAD. The summary of the same preference object follows the choice without
        // reopening the screen.
        assertEquals("DOWNLOAD", PreferenceManager.getDefaultSharedPreferences(app)
                .getString("DEFAULT_PLAY_MODE", null));
        assertEquals(app.getString(R.string.play_mode_download), list.getSummary().toString());
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(app));

        // Clicking the home item must finish this activity.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recreatedScreenShowsOneListWithTheStoredChoice() {
        // commit() writes synchronously, so the value is in place before setup() builds the screen
        // that reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        ActivityController<PodcastPreferences> controller =
                Robolectric.buildActivity(PodcastPreferences.class).setup();
        // recreate() takes the same controller through a full destroy and create. Counting the
        // container's children afterwards shows whether a restored fragment and a newly added one
        // sit side by side.
        controller.recreate();
        shadowOf(getMainLooper()).idle();

        PodcastPreferences activity = controller.get();
        ViewGroup content = activity.findViewById(R.id.podcast_pref_content);
        assertEquals(1, content.getChildCount());
        assertEquals(app.getString(R.string.play_mode_download),
                playMode(activity).getSummary().toString());
    }
}

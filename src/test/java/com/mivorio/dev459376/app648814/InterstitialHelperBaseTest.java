/*
 * Checks when InterstitialHelperBase runs the action handed to show, relative to the show attempt
 * and the later dismiss and load-failure callbacks, for each AdState, and how its static broadcast
 * receiver picks the paused item. The Helper subclass turns each run into one space-joined log, so
 * a single string captures the order of events. The receiver state lives in static fields, so
 * tearDown unregisters the receiver and resets those fields after every test.
 */
package com.mivorio.dev459376.app648814;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InterstitialHelperBaseTest {

    /** Logs "show" when it tries to show and "action" when the pending action runs. */
    private static final class Helper extends InterstitialHelperBase {
        /**
         * Shared by tryShow, run and the pending action: an event name is logged before its
         * callback runs, so "dismissed action" means the action ran inside onDismissed.
         */
        final List<String> log = new ArrayList<>();
        final int state;
        final boolean shows;

        Helper(int state, boolean shows) {
            this.state = state;
            this.shows = shows;
        }

        @Override
        protected int getState() {
            return state;
        }

        @Override
        protected boolean isAvailable() {
            return true;
        }

        @Override
        protected boolean tryShow(Activity activity) {
            log.add("show");
            return shows;
        }

        @Override
        protected boolean canShow(Activity activity) {
            return true;
        }

        /**
         * Calls show with a null activity, then replays each named event in order; any name other
         * than "dismissed" counts as a load failure.
         */
        String run(String... then) {
            show(null, () -> log.add("action"));
            for (String event : then) {
                log.add(event);
                if (event.equals("dismissed")) {
                    onDismissed();
                } else {
                    onLoadFailed();
                }
            }
            return String.join(" ", log);
        }
    }

    @After
    public void tearDown() {
        InterstitialHelperBase.unregisterReceiver(RuntimeEnvironment.getApplication());
        InterstitialHelperBase.pausedItem = null;
        InterstitialHelperBase.awaitingItem = false;
    }

    @Test
    public void showRunsThePendingActionOnceWhenItsStateSays() {
        // BEFORE_SHOW runs the action ahead of the show attempt whether or not it succeeds;
        // AFTER_SHOW runs it right after a successful attempt.
        assertEquals("action show dismissed", new Helper(AdState.BEFORE_SHOW, true).run("dismissed"));
        assertEquals("action show", new Helper(AdState.BEFORE_SHOW, false).run());
        assertEquals("show action dismissed", new Helper(AdState.AFTER_SHOW, true).run("dismissed"));
        // ON_DISMISS ignores the failure, runs the action on the first dismiss and not on the
        // second; if tryShow returns false it runs at once, and ON_DISMISS_OR_FAILURE also runs it
        // on a failure.
        assertEquals("show failed dismissed action dismissed",
                new Helper(AdState.ON_DISMISS, true).run("failed", "dismissed", "dismissed"));
        assertEquals("show action dismissed", new Helper(AdState.ON_DISMISS, false).run("dismissed"));
        assertEquals("show failed action dismissed",
                new Helper(AdState.ON_DISMISS_OR_FAILURE, true).run("failed", "dismissed"));
    }

    private static Intent stateChanged(String state, String uri) {
        AudioItem item = new AudioItem();
        item.uri = uri;
        return new Intent("com.mivorio.dev459376.app648814.broadcast.STATE_CHANGED")
                .putExtra("com.mivorio.dev459376.app648814.extra.STATE", state)
                .putExtra("com.mivorio.dev459376.app648814.extra.CURRENT_ITEM", item);
    }

    @Test
    public void receiverKeepsTheItemOfTheFirstPausedBroadcastWhileAwaitingOne() {
        Application app = RuntimeEnvironment.getApplication();
        InterstitialHelperBase.registerReceiver(app);
        InterstitialHelperBase.awaitingItem = true;
        app.sendBroadcast(stateChanged("Playing", "http://example.com/a.mp3"));
        // Broadcasts are delivered through the main looper, so it is idled before each check; a
        // Playing broadcast leaves pausedItem unset.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(InterstitialHelperBase.pausedItem);

        // With two Paused broadcasts queued, the first one's item is kept and awaitingItem is
        // cleared, so the second one changes nothing.
        app.sendBroadcast(stateChanged("Paused", "http://example.com/b.mp3"));
        app.sendBroadcast(stateChanged("Paused", "http://example.com/c.mp3"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://example.com/b.mp3", InterstitialHelperBase.pausedItem.uri);
        assertFalse(InterstitialHelperBase.awaitingItem);
    }
}

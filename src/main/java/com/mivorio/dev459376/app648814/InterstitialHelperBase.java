/*
 * Base for interstitial ad helpers, where show() stores a caller's action and runs it at the point
 * getState() picks: before showing, right after, on dismissal, or on dismissal or load failure.
 * Subclasses supply the ad logic and call onDismissed and onLoadFailed; each path ends with
 * AdHelper.onAdClosed. A static receiver, shared by all helpers, listens for playback state
 * broadcasts and stores the current item from a Paused broadcast while awaitingItem is set.
 */
package com.mivorio.dev459376.app648814;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
    static boolean wasPlaying;
    static AudioItem pausedItem;
    /**
     * When true, the next Paused broadcast fills pausedItem and clears this flag.
     */
    static boolean awaitingItem;
    static Context appContext;

    private static AudioServiceReceiver stateReceiver;

    static void registerReceiver(Context context) {
        // One static receiver serves all helpers; a second register call does nothing.
        if(stateReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev459376.app648814.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new AudioServiceReceiver();
            context.registerReceiver(stateReceiver, filter);
        }
    }

    static void unregisterReceiver(Context context) {
        if(stateReceiver != null) {
            try {
                context.unregisterReceiver(stateReceiver);
            } catch (IllegalArgumentException ex) {
                new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(ex.getMessage());
                ex.printStackTrace();
            }
            // Cleared even when unregistering threw, so the next register call creates and
            // registers a new receiver.
            stateReceiver = null;
        }
    }

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent != null) {
                String action = intent.getAction();
                if("com.mivorio.dev459376.app648814.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev459376.app648814.extra.STATE");
                    // valueOf needs the STATE extra to name a PlaybackState constant exactly;
                    // states other than Paused are ignored.
                    switch(AudioService.PlaybackState.valueOf(state)) {
                        case Paused:
                            if(awaitingItem) {
                                pausedItem = intent.getParcelableExtra("com.mivorio.dev459376.app648814.extra.CURRENT_ITEM");
                                awaitingItem = false;
                            }
                            break;
                    }
                }
            }
        }
    }

    private Runnable pendingAction;
    boolean enabled = true;

    /**
     * Cleared after running, so later callbacks for the same show call cannot run it again.
     */
    private void runPendingAction() {
        if(pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    protected abstract int getState();
    protected void onActivityChanged(Activity activity) {}
    protected abstract boolean isAvailable();
    protected abstract boolean tryShow(Activity activity);
    protected abstract boolean canShow(Activity activity);

    public final boolean show(Activity activity, Runnable action) {
        pendingAction = action;
        int state = getState();
        // Run the pending action before showing when the mode asks for it.
        if(state == AdState.BEFORE_SHOW) {
            runPendingAction();
            AdHelper.onAdClosed();
        }

        boolean success = tryShow(activity);

        // E.g. AFTER_SHOW with success runs the action now; ON_DISMISS with success waits for
        // onDismissed, but on failure runs it now. After BEFORE_SHOW the action is already
        // cleared.
        if(!success || getState() == AdState.AFTER_SHOW) {
            // The show failed, or the mode runs the pending action right after showing.
            runPendingAction();
            AdHelper.onAdClosed();
        }

        return success;
    }

    protected final void onDismissed() {
        if(getState() == AdState.ON_DISMISS || getState() == AdState.ON_DISMISS_OR_FAILURE)
            runPendingAction();

        AdHelper.onAdClosed();
    }

    protected final void onLoadFailed() {
        if(getState() == AdState.ON_DISMISS_OR_FAILURE)
            runPendingAction();

        AdHelper.onAdClosed();
    }
}

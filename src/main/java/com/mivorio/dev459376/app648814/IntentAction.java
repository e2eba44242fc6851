/*
 * Wraps one activity launch as a Runnable, so the stored context and intent can be passed around
 * and started later by run().
 */
package com.mivorio.dev459376.app648814;

import android.content.Context;
import android.content.Intent;

/**
 * Starts an activity when run.
 */
public class IntentAction implements Runnable {
    private final Context context;
    private final Intent intent;

    public IntentAction(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    @Override
    public void run() {
        context.startActivity(intent);
    }
}

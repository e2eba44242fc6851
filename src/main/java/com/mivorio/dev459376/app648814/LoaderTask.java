package com.mivorio.dev459376.app648814;

import android.os.AsyncTask;

/**
 * A track-info lookup off the main thread. doInBackground returns the stats, or null after
 * calling fail; onPostExecute then calls the callback on the main thread. A cancelled task calls
 * nothing.
 *
 * @param <P> the task's input
 */
public abstract class LoaderTask<P> extends AsyncTask<P, Void, ListenerStats> {
    private final LoaderTaskCallback callback;
    private String failureMessage;
    private int failureCode = -1;

    protected LoaderTask(LoaderTaskCallback callback) {
        this.callback = callback;
    }

    /**
     * Records why the lookup failed; doInBackground then returns null.
     */
    protected final void fail(String message, int code) {
        failureMessage = message;
        failureCode = code;
    }

    @Override
    protected void onPostExecute(ListenerStats stats) {
        if (isCancelled()) {
            return;
        }
        if (stats != null) {
            callback.onLoadingComplete(stats);
        } else {
            callback.onLoadingFailed(failureMessage, failureCode);
        }
    }
}

package com.mivorio.dev459376.app648814;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * A {@link Binder} that holds only a weak reference to its referent.
 *
 * @param <S> type of the referent
 */
public final class WeakBinder<S> extends Binder {
    private String tag = "LocalBinder";
    /**
     * Package-private. Readers must handle get() returning null once the referent has been
     * collected.
     */
    WeakReference<S> reference;

    /**
     * Sets reference to referent.
     *
     * @param referent the instance that the binder is associated with
     */
    public WeakBinder(S referent) {
        reference = new WeakReference<S>(referent);
    }
}

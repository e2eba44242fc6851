package com.mivorio.dev459376.app648814;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of the optional features: whether one is on, how it attaches to a screen, and its type.
 */
public abstract class BaseFeature implements Feature {
    protected abstract boolean isEnabled();

    protected abstract boolean attach(Activity activity, View view);

    public abstract boolean attach(Activity activity, ViewGroup container, int itemCount);

    protected abstract int getType();
}

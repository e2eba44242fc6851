/*
 * Inert BaseFeature that behaves like NoOpFeatureA: it reports itself disabled, declines both
 * attach calls by returning false, and gives type 0.
 */
package com.mivorio.dev459376.app648814;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NoOpFeatureB extends BaseFeature {

    @Override
    protected final boolean isEnabled() {
        return false;
    }

    @Override
    protected final boolean attach(Activity activity, View synergyBinding) {
        return false;
    }

    @Override
    public final boolean attach(Activity activity, ViewGroup moPubBinding, int itemCount) {
        return false;
    }

    @Override
    protected final int getType() {
        return 0;
    }
}

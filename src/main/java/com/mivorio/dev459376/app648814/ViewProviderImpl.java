package com.mivorio.dev459376.app648814;

import android.databinding.ViewDataBinding;
import android.view.View;

import com.mivorio.dev459376.app648814.databinding.ItemLayoutBinding;

/**
 * Implements ViewProvider for ItemLayoutBinding by returning its firstView and secondView fields;
 * any other binding type throws ClassCastException at the cast.
 */
public final class ViewProviderImpl implements ViewProvider {
    @Override
    public final View getFirstView(ViewDataBinding binding) {
        return ((ItemLayoutBinding) binding).firstView;
    }

    @Override
    public final View getSecondView(ViewDataBinding binding) {
        return ((ItemLayoutBinding) binding).secondView;
    }
}

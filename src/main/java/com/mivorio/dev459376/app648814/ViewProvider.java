package com.mivorio.dev459376.app648814;

import android.databinding.ViewDataBinding;
import android.view.View;

/**
 * Pulls specific child views out of an item's data binding.
 */
public interface ViewProvider {
    /**
     * Returns the first view of a binding.
     */
    View getFirstView(ViewDataBinding binding);

    /**
     * Returns the second view of a binding.
     */
    View getSecondView(ViewDataBinding binding);
}

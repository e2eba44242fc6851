/*
 * Binds item_layout by hand. The constructor looks up both child views by id once, and they stay
 * fixed after that. setVariable takes only variable id 23: it casts the value to BindingViewHolder
 * and keeps it. Any other id returns false, which tells the caller the variable was not taken.
 */
package com.mivorio.dev459376.app648814.databinding;

import android.databinding.ViewDataBinding;
import android.view.View;

import com.mivorio.dev459376.app648814.BindingViewHolder;
import com.mivorio.dev459376.app648814.R;

/**
 * Binding of item_layout, written by hand: its two views and the holder variable (id 23).
 */
public class ItemLayoutBinding extends ViewDataBinding {
    public final View firstView;
    public final View secondView;
    private BindingViewHolder holder;

    public ItemLayoutBinding(View root) {
        super(root);
        firstView = root.findViewById(R.id.first_view);
        secondView = root.findViewById(R.id.second_view);
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        if (variableId == 23) {
            // The cast throws ClassCastException for a value of any other type, while null is
            // accepted and stored.
            holder = (BindingViewHolder) value;
            return true;
        }
        return false;
    }
}

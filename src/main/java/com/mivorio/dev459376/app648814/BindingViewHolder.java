/*
 * RecyclerView holder that keeps a ViewDataBinding for its root view and passes itself into that
 * binding as variable id 23. It also carries a settable image Request slot and a set of color
 * listeners.
 */
package com.mivorio.dev459376.app648814;

import android.databinding.ViewDataBinding;
import android.support.v4.util.ArraySet;
import android.support.v7.widget.RecyclerView;

import com.bumptech.glide.request.Request;

import java.util.Set;

public final class BindingViewHolder extends RecyclerView.ViewHolder implements RequestHolder {
    public final ViewDataBinding binding;
    private Request request;
    public Set<ColorListener> listeners = new ArraySet<ColorListener>();

    public BindingViewHolder(ViewDataBinding binding) {
        super(binding.getRoot());
        this.binding = binding;
        binding.setVariable(23, this);
    }

    @Override
    public final Request getRequest() {
        return request;
    }

    @Override
    public final void setRequest(Request request) {
        this.request = request;
    }
}

/*
 * Callback given the clicked view and its BindingViewHolder; BaseItemModel holds one.
 */
package com.mivorio.dev459376.app648814;

import android.view.View;

public interface OnItemClickListener {
    void onItemClick(View v, BindingViewHolder holder);
}

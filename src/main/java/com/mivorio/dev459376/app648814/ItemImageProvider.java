/*
 * Returns the view holding an item's image from its data binding.
 */
package com.mivorio.dev459376.app648814;

import android.databinding.ViewDataBinding;
import android.view.View;

public interface ItemImageProvider {
    View getItemImageViewFromBinding(ViewDataBinding binding);
}

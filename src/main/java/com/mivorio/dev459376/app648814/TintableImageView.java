/*
 * An ImageView that tints its drawable with a color filter taken from a ColorStateList attribute.
 * initTint reads the list once during construction. drawableStateChanged then reapplies the color
 * that matches the new state whenever the list is stateful, for example when the view is pressed
 * or disabled.
 */
package com.mivorio.dev459376.app648814;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    private ColorStateList tintList;

    /**
     * SRC_IN paints the tint color only where the drawable has pixels, so its shape and alpha are
     * kept.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTint(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initTint(context, attrs, defStyle);
    }

    private void applyTint() {
        if (tintList != null) {
            // Falls back to 0, which is fully transparent, when no state in the list matches.
            int color = tintList.getColorForState(getDrawableState(), 0);
            setColorFilter(color, tintMode);
        }
    }

    private void initTint(Context context, AttributeSet attrs, int defStyle) {
        // A missing resource is swallowed, which leaves tintList null and the image untinted.
        try {
            if (context != null) {
                TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, AttrIds.Styleables.TintableImageView, defStyle, 0);
                // A resource id is resolved through AppCompatResources; without an id, the
                // attribute is read as an inline color.
                int colorStateListId = a.getResourceId(0, 0);
                if (colorStateListId != 0) {
                    tintList = AppCompatResources.getColorStateList(context, colorStateListId);
                } else {
                    tintList = a.getColorStateList(0);
                }
                a.recycle();
                applyTint();
            }
        } catch (Resources.NotFoundException e) {
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Any call made before initTint has run finds tintList null and does nothing. A list that
        // is not stateful needs no reapplying.
        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }
}

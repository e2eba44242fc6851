/*
 * Linear layout that, on its first hardware-accelerated draw, copies the canvas's largest allowed
 * bitmap width and height into TextureLimits. The constructors clear willNotDraw because
 * LinearLayout otherwise skips onDraw.
 */
package com.mivorio.dev459376.app648814;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {
    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH && canvas.isHardwareAccelerated()) {
            TextureLimits.maxWidth = canvas.getMaximumBitmapWidth();
            TextureLimits.maxHeight = canvas.getMaximumBitmapHeight();
        }
        // Turns drawing off after the first pass either way, so a first software-rendered draw
        // records no limits and none is tried again.
        this.setWillNotDraw(true);
    }
}

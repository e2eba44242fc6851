/*
 * Linear layout that paints a scrim drawable over the system-window insets it receives: a
 * full-width band at the top and at the bottom, plus side strips between them. The drawable comes
 * from index 0 of the styleable named ScrimInsetsFrameLayout. The view draws itself only after
 * fitSystemWindows supplies insets and a scrim exists, and the drawable's callback is set only
 * while the view is attached.
 */
package com.mivorio.dev459376.app648814;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {
    private Drawable scrim;
    private Rect insets;
    private Rect tempRect = new Rect();
    private OnInsetsCallback onInsetsCallback;

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        // Drawing starts switched off, because no insets have arrived yet.
        TypedArray array = context.obtainStyledAttributes(attrs, AttrIds.Styleables.ScrimInsetsFrameLayout, defStyle, 0);
        if (array != null) {
            this.scrim = array.getDrawable(0);
            array.recycle();
            this.setWillNotDraw(true);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // Children draw first in super.draw, and the scrim goes on top. Translating by the scroll
        // offset pins the bands to the visible area. For a 1080x1920 view with top 63, bottom 126
        // and side insets of 0, the bands are 0,0-1080,63 and 0,1794-1080,1920, and both side
        // strips are empty.
        super.draw(canvas);
        int width = this.getWidth();
        int height = this.getHeight();
        if (this.insets != null && this.scrim != null) {
            int save = canvas.save();
            canvas.translate(this.getScrollX(), this.getScrollY());
            this.tempRect.set(0, 0, width, this.insets.top);
            this.scrim.setBounds(this.tempRect);
            this.scrim.draw(canvas);
            this.tempRect.set(0, height - this.insets.bottom, width, height);
            this.scrim.setBounds(this.tempRect);
            this.scrim.draw(canvas);
            this.tempRect.set(0, this.insets.top, this.insets.left, height - this.insets.bottom);
            this.scrim.setBounds(this.tempRect);
            this.scrim.draw(canvas);
            this.tempRect.set(width - this.insets.right, this.insets.top, width, height - this.insets.bottom);
            this.scrim.setBounds(this.tempRect);
            this.scrim.draw(canvas);
            // Returns the canvas to the saved state, which undoes the translation.
            canvas.restoreToCount(save);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Copies the insets and enables drawing only if a scrim exists. It then asks for a redraw
        // on the next animation frame. Returning true reports the insets as consumed.
        this.insets = new Rect(insets);
        this.setWillNotDraw(this.scrim == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (this.scrim != null) {
            // Lets the drawable invalidate this view, for instance while it animates. The callback
            // is removed on detach, so the drawable does not keep a reference to a detached view.
            this.scrim.setCallback(this);
        }

    }

    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (this.scrim != null) {
            this.scrim.setCallback(null);
        }

    }

    public void setOnInsetsCallback(OnInsetsCallback onInsetsCallback) {
        this.onInsetsCallback = onInsetsCallback;
    }

    public interface OnInsetsCallback {
    }
}

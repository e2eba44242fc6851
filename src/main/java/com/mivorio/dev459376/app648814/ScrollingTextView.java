/*
 * TextView that always reports itself as focused and ignores losses of focus, so focus-dependent
 * TextView behaviour such as marquee scrolling keeps running without real focus.
 */
package com.mivorio.dev459376.app648814;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {
    public ScrollingTextView(Context context) {
        super(context);
    }

    public ScrollingTextView(Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean isFocused() {
        return true;
    }

    /**
     * Only focus gains reach TextView. A loss is dropped, so TextView's state stays as if the view
     * were focused.
     */
    @Override
    protected void onFocusChanged(final boolean focused, final int direction, final Rect previouslyFocusedRect) {
        if (focused) {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }

    /**
     * Window focus is handled the same way: only gains are passed on, and losing window focus
     * never reaches TextView.
     */
    @Override
    public void onWindowFocusChanged(final boolean focused) {
        if (focused) {
            super.onWindowFocusChanged(focused);
        }
    }
}

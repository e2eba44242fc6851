// Stand-in for the support library's NestedScrollingChildHelper: walks the view's parents with the framework ViewParent nested-scroll calls.
package android.support.v4.view;

import android.view.View;
import android.view.ViewParent;

/**
 * This stub has neither onDetachedFromWindow nor onStopNestedScroll(View), which the library's
 * helper offers to end a nested scroll from the view's own callbacks.
 */
public class NestedScrollingChildHelper {
    private final View view;
    private ViewParent nestedScrollingParent;
    private boolean isNestedScrollingEnabled;

    public NestedScrollingChildHelper(View view) {
        this.view = view;
    }

    /**
     * Turning it off (or on again) ends a nested scroll in progress.
     */
    public void setNestedScrollingEnabled(boolean enabled) {
        if (isNestedScrollingEnabled) {
            // The library's helper ends the scroll through the view's own stopNestedScroll here,
            // so an override in the view runs; this stub ends it in the helper directly.
            stopNestedScroll();
        }
        isNestedScrollingEnabled = enabled;
    }

    public boolean isNestedScrollingEnabled() {
        return isNestedScrollingEnabled;
    }

    public boolean hasNestedScrollingParent() {
        return nestedScrollingParent != null;
    }

    /**
     * Finds the first ancestor that accepts the scroll; true if there is one (or already was).
     */
    public boolean startNestedScroll(int axes) {
        if (hasNestedScrollingParent()) {
            return true;
        }
        if (isNestedScrollingEnabled) {
            ViewParent parent = view.getParent();
            View child = view;
            while (parent != null) {
                if (parent.onStartNestedScroll(child, view, axes)) {
                    nestedScrollingParent = parent;
                    parent.onNestedScrollAccepted(child, view, axes);
                    return true;
                }
                if (parent instanceof View) {
                    child = (View) parent;
                }
                parent = parent.getParent();
            }
        }
        return false;
    }

    public void stopNestedScroll() {
        if (nestedScrollingParent != null) {
            nestedScrollingParent.onStopNestedScroll(view);
            nestedScrollingParent = null;
        }
    }

    /**
     * Reports a scroll step to the parent; offsetInWindow gets how far the parent moved the view.
     */
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        if (isNestedScrollingEnabled && nestedScrollingParent != null) {
            if (dxConsumed != 0 || dyConsumed != 0 || dxUnconsumed != 0 || dyUnconsumed != 0) {
                int startX = 0;
                int startY = 0;
                if (offsetInWindow != null) {
                    view.getLocationInWindow(offsetInWindow);
                    startX = offsetInWindow[0];
                    startY = offsetInWindow[1];
                }
                nestedScrollingParent.onNestedScroll(view, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
                if (offsetInWindow != null) {
                    view.getLocationInWindow(offsetInWindow);
                    offsetInWindow[0] -= startX;
                    offsetInWindow[1] -= startY;
                }
                return true;
            } else if (offsetInWindow != null) {
                offsetInWindow[0] = 0;
                offsetInWindow[1] = 0;
            }
        }
        return false;
    }

    /**
     * Offers a scroll step to the parent first; true if the parent consumed part of it.
     */
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        if (isNestedScrollingEnabled && nestedScrollingParent != null) {
            if (dx != 0 || dy != 0) {
                int startX = 0;
                int startY = 0;
                if (offsetInWindow != null) {
                    view.getLocationInWindow(offsetInWindow);
                    startX = offsetInWindow[0];
                    startY = offsetInWindow[1];
                }
                if (consumed == null) {
                    consumed = new int[2];
                }
                consumed[0] = 0;
                consumed[1] = 0;
                nestedScrollingParent.onNestedPreScroll(view, dx, dy, consumed);
                if (offsetInWindow != null) {
                    view.getLocationInWindow(offsetInWindow);
                    offsetInWindow[0] -= startX;
                    offsetInWindow[1] -= startY;
                }
                return consumed[0] != 0 || consumed[1] != 0;
            } else if (offsetInWindow != null) {
                offsetInWindow[0] = 0;
                offsetInWindow[1] = 0;
            }
        }
        return false;
    }

    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        if (isNestedScrollingEnabled && nestedScrollingParent != null) {
            return nestedScrollingParent.onNestedFling(view, velocityX, velocityY, consumed);
        }
        return false;
    }

    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        if (isNestedScrollingEnabled && nestedScrollingParent != null) {
            return nestedScrollingParent.onNestedPreFling(view, velocityX, velocityY);
        }
        return false;
    }
}

// Stand-in for the support library's ViewCompat: the vertical scroll-axis constant and
// postInvalidateOnAnimation, over the framework View.
package android.support.v4.view;

import android.view.View;

public class ViewCompat {
    public static final int SCROLL_AXIS_VERTICAL = View.SCROLL_AXIS_VERTICAL;

    public static void postInvalidateOnAnimation(View view) {
        view.postInvalidateOnAnimation();
    }
}

// Stand-in for the support library's MotionEventCompat: getActionMasked over the framework MotionEvent.
package android.support.v4.view;

import android.view.MotionEvent;

public final class MotionEventCompat {
    public static int getActionMasked(MotionEvent event) {
        return event.getActionMasked();
    }
}

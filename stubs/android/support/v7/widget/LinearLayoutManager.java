// Stand-in for the support library's LinearLayoutManager: the vertical layout of the stand-in
// RecyclerView, with its scroll-to and first-fully-visible queries.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public LinearLayoutManager(Context context) {
    }

    /** Brings the item to the top of the list at the next layout. */
    public void scrollToPosition(int position) {
        if (recyclerView != null) {
            recyclerView.scrollToPosition(position);
        }
    }

    /** The first item whose row lies wholly inside the visible area, -1 when there is none. */
    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView == null) {
            return -1;
        }
        int top = recyclerView.getScrollY() + recyclerView.getPaddingTop();
        int bottom = recyclerView.getScrollY() + recyclerView.getHeight() - recyclerView.getPaddingBottom();
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View child = recyclerView.getChildAt(i);
            if (child.getTop() >= top && child.getBottom() <= bottom) {
                return recyclerView.getChildLayoutPosition(child);
            }
        }
        return -1;
    }
}

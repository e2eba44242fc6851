// Stand-in for the support library's RecyclerView: a vertical list that holds one row per adapter
// item as its direct children (no recycling), with item decorations, touch drag and fling scrolling.
package android.support.v7.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.OverScroller;

import java.util.ArrayList;

/**
 * Unlike the library's RecyclerView, this one is not a nested-scrolling child, so its drags and
 * flings are never offered to a nested-scrolling parent.
 */
public class RecyclerView extends ViewGroup {
    private Adapter adapter;
    private LayoutManager layoutManager;
    private final ArrayList<ViewHolder> holders = new ArrayList<ViewHolder>();
    private final ArrayList<ItemDecoration> decorations = new ArrayList<ItemDecoration>();
    private final State state = new State();
    private final Rect itemOffsets = new Rect();
    private final OverScroller scroller;
    private final int touchSlop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    private VelocityTracker velocityTracker;
    private int activePointerId;
    private float lastY;
    private boolean dragging;
    private int contentHeight;
    private int pendingPosition = -1;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new OverScroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    /** Every row is measured and laid out anyway, so the hint changes nothing. */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setLayoutManager(LayoutManager layout) {
        if (layoutManager != null) {
            layoutManager.recyclerView = null;
        }
        layoutManager = layout;
        // A layout manager that is still set on another RecyclerView is simply taken over here,
        // where the library throws IllegalArgumentException.
        if (layout != null) {
            layout.recyclerView = this;
        }
        requestLayout();
    }

    @SuppressWarnings("unchecked")
    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.recyclerViews.remove(this);
        }
        removeAllViews();
        holders.clear();
        this.adapter = adapter;
        if (adapter != null) {
            adapter.recyclerViews.add(this);
        }
        scrollTo(0, 0);
        onDataSetChanged();
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void addItemDecoration(ItemDecoration decoration) {
        decorations.add(decoration);
        setWillNotDraw(false);
        requestLayout();
    }

    public ViewHolder getChildViewHolder(View child) {
        // A view whose parent is another ViewGroup gives index -1 here, so this throws
        // IndexOutOfBoundsException where the library throws IllegalArgumentException.
        return holders.get(indexOfChild(child));
    }

    /** Rows are the children in item order, so a row's child index is its position. */
    public int getChildLayoutPosition(View child) {
        return indexOfChild(child);
    }

    /** Adds or removes rows at the end to match the item count, then binds every row. */
    @SuppressWarnings("unchecked")
    void onDataSetChanged() {
        int count = adapter == null ? 0 : adapter.getItemCount();
        while (holders.size() > count) {
            holders.remove(holders.size() - 1);
            removeViewAt(holders.size());
        }
        while (holders.size() < count) {
            // The view type passed is always 0, unlike the library, which passes the adapter's
            // item view type for each position.
            ViewHolder holder = adapter.onCreateViewHolder(this, 0);
            holders.add(holder);
            addView(holder.itemView);
        }
        for (int i = 0; i < count; i++) {
            adapter.onBindViewHolder(holders.get(i), i);
        }
        requestLayout();
        invalidate();
    }

    /** Puts the item's row at the top of the list at the next layout. */
    void scrollToPosition(int position) {
        pendingPosition = position;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        // A given width is the rows' width; rows grow downwards as far as they need.
        int rowsWidthSpec = widthMode == MeasureSpec.UNSPECIFIED
                ? widthMeasureSpec : MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY);
        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int height = getPaddingTop() + getPaddingBottom();
        int width = horizontalPadding;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            lp.insets.setEmpty();
            for (ItemDecoration decoration : decorations) {
                itemOffsets.setEmpty();
                decoration.getItemOffsets(itemOffsets, child, this, state);
                lp.insets.left += itemOffsets.left;
                lp.insets.top += itemOffsets.top;
                lp.insets.right += itemOffsets.right;
                lp.insets.bottom += itemOffsets.bottom;
            }
            int widthUsed = horizontalPadding + lp.leftMargin + lp.rightMargin + lp.insets.left + lp.insets.right;
            int childHeightSpec = lp.height >= 0
                    ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            child.measure(getChildMeasureSpec(rowsWidthSpec, widthUsed, lp.width), childHeightSpec);
            width = Math.max(width, widthUsed + child.getMeasuredWidth());
            height += lp.insets.top + lp.topMargin + child.getMeasuredHeight() + lp.bottomMargin + lp.insets.bottom;
        }
        setMeasuredDimension(widthMode == MeasureSpec.UNSPECIFIED ? width : widthSize,
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int y = getPaddingTop();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int left = getPaddingLeft() + lp.insets.left + lp.leftMargin;
            int top = y + lp.insets.top + lp.topMargin;
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            y = child.getBottom() + lp.bottomMargin + lp.insets.bottom;
        }
        contentHeight = y + getPaddingBottom();
        if (pendingPosition >= 0 && pendingPosition < getChildCount()) {
            View child = getChildAt(pendingPosition);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            scrollTo(0, child.getTop() - lp.topMargin - lp.insets.top - getPaddingTop());
        } else {
            // Keeps the offset inside the content, which may have shrunk.
            scrollTo(0, getScrollY());
        }
        pendingPosition = -1;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (ItemDecoration decoration : decorations) {
            decoration.onDraw(canvas, this, state);
        }
    }

    private int maxScrollY() {
        return Math.max(0, contentHeight - getHeight());
    }

    /** Scrolls vertically only, within the content. */
    @Override
    public void scrollTo(int x, int y) {
        // Unlike the library, whose scrollTo only logs a warning and scrolls nothing, this moves
        // the view's own scroll offset, clamped to 0..maxScrollY(), with x forced to 0.
        super.scrollTo(0, Math.max(0, Math.min(y, maxScrollY())));
    }

    @Override
    protected int computeVerticalScrollRange() {
        return Math.max(contentHeight, getHeight());
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(0, scroller.getCurrY());
            postInvalidateOnAnimation();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        trackTouch(event);
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        trackTouch(event);
        return true;
    }

    /** Vertical drag past the touch slop scrolls the rows; a fast release flings them. */
    private void trackTouch(MotionEvent event) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                activePointerId = event.getPointerId(0);
                lastY = event.getY();
                // A touch during a fling stops it and takes over as a drag.
                if (!scroller.isFinished()) {
                    scroller.forceFinished(true);
                    dragging = true;
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                activePointerId = event.getPointerId(event.getActionIndex());
                lastY = event.getY(event.getActionIndex());
                break;
            case MotionEvent.ACTION_POINTER_UP:
                if (event.getPointerId(event.getActionIndex()) == activePointerId) {
                    int other = event.getActionIndex() == 0 ? 1 : 0;
                    activePointerId = event.getPointerId(other);
                    lastY = event.getY(other);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                int index = event.findPointerIndex(activePointerId);
                if (index < 0) {
                    break;
                }
                float y = event.getY(index);
                if (!dragging && Math.abs(y - lastY) > touchSlop) {
                    dragging = true;
                    lastY += y > lastY ? touchSlop : -touchSlop;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (dragging) {
                    int dy = (int) (lastY - y);
                    scrollBy(0, dy);
                    lastY -= dy;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                    int velocityY = (int) -velocityTracker.getYVelocity(activePointerId);
                    if (Math.abs(velocityY) > minFlingVelocity) {
                        scroller.fling(0, getScrollY(), 0, velocityY, 0, 0, 0, maxScrollY());
                        postInvalidateOnAnimation();
                    }
                }
                // fall through
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                velocityTracker.recycle();
                velocityTracker = null;
                break;
        }
    }

    /** Rows keep no saved state of their own: they are rebuilt from the adapter. */
    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        dispatchFreezeSelfOnly(container);
    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        dispatchThawSelfOnly(container);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof MarginLayoutParams ? new LayoutParams((MarginLayoutParams) p) : new LayoutParams(p);
    }

    /** Supplies the rows; notifyDataSetChanged rebinds them in every RecyclerView showing it. */
    public abstract static class Adapter<VH extends ViewHolder> {
        final ArrayList<RecyclerView> recyclerViews = new ArrayList<RecyclerView>();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public final void notifyDataSetChanged() {
            for (RecyclerView recyclerView : recyclerViews) {
                recyclerView.onDataSetChanged();
            }
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    /** Reserves space around rows (getItemOffsets) and draws under them (onDraw). */
    public abstract static class ItemDecoration {
        public void onDraw(Canvas c, RecyclerView parent, State state) {
        }

        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
            outRect.set(0, 0, 0, 0);
        }
    }

    public static class State {
    }

    /** Positions the rows; the RecyclerView it is set on is kept for queries. */
    public abstract static class LayoutManager {
        RecyclerView recyclerView;
    }

    public static class LayoutParams extends ViewGroup.MarginLayoutParams {
        /** The decorations' offsets around the row, summed at measure time. */
        final Rect insets = new Rect();

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.MarginLayoutParams source) {
            super(source);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }
}

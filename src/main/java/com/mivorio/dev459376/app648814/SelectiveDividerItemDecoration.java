/*
 * Reserves space for, and draws, a divider before RecyclerView items whose divider is switched on,
 * with extra padding at the list's edges. getItemOffsets and onDraw both skip layout position 0
 * and both ask isDividerVisible, so a divider is painted only where a gap for it was reserved. A
 * view holder that implements Selectable decides for itself; other holders follow the
 * hasSelectionSupport flag. The drawable is the list divider resolved from the given attributes
 * and theme, and orientation decides whether gaps go above items or to their left.
 */
package com.mivorio.dev459376.app648814;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Resolved from android.R.attr.listDivider. Its intrinsic height (vertical) or width
     * (horizontal) sets the divider's thickness, both in the reserved offsets and in drawing.
     */
    private Drawable divider;

    /**
     * The answer for holders that don't implement Selectable. It defaults to false, which hides
     * their divider.
     */
    private boolean hasSelectionSupport;

    private int orientation;

    /**
     * When true, the leading edge padding moves from position 0 to position 1. The constructor
     * sets it to true.
     */
    private boolean showFirstDivider;

    private int dividerPadding;

    /**
     * Extra gap before the item at the padded first position and after the last item. It starts
     * equal to dividerPadding.
     */
    private int edgePadding;

    /**
     * Indicates whether the item has been selected
     */
    public interface Selectable {

        public boolean isSelected();
    }

    /**
     * @param context     Current context, it will be used to access resources.
     * @param orientation Divider orientation. Should be {@link LinearLayout#HORIZONTAL} or {@link LinearLayout#VERTICAL}.
     */
    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        // obtainStyledAttributes resolves the list divider from the attribute set or, failing
        // that, from the context theme. The array is recycled right after reading.
        final TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.listDivider });
        divider = a.getDrawable(0);
        a.recycle();
        // The orientation check runs after the drawable is read, so an invalid value throws before
        // orientation or either padding is set.
        if (orientation != LinearLayout.HORIZONTAL && orientation != LinearLayout.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        this.showFirstDivider = true;
        this.dividerPadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        this.edgePadding = dividerPadding;
    }

    /**
     * A Selectable holder answers for itself; every other holder gets the same shared answer.
     */
    private boolean isDividerVisible(View view, RecyclerView parent) {
        final RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
        if (holder instanceof Selectable) {
            // The item implements selection support
            return ((Selectable) holder).isSelected();
        }
        // Follow default behavior
        return hasSelectionSupport;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Layout position, not adapter position, so the decision follows where the item is
        // currently laid out.
        final int itemPosition = parent.getChildLayoutPosition(view);
        parent.getAdapter().getItemCount();
        int start = 0;
        int end = 0;
        // Example with showFirstDivider true, both paddings P and a divider of height h. A shown
        // divider at position 1 gives top 2P + h. At a middle position it gives top P + h, and at
        // the last position top P + h with bottom P. A hidden divider at position 1 gives only top
        // P. Because of the else-if, an item that is both the padded first item and the last item
        // gets only the leading padding.
        if (itemPosition == ((showFirstDivider) ? 1 : 0)) {
            start = edgePadding;
        } else if (itemPosition == (parent.getAdapter().getItemCount() - 1)) {
            end = edgePadding;
        }
        // Position 0 never gets divider space, which matches the skip in onDraw.
        if (itemPosition > 0
                && isDividerVisible(view, parent)) {
            if (orientation == LinearLayout.VERTICAL) {
                start += dividerPadding;
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                outRect.set(0, start + divider.getIntrinsicHeight(), 0,
                        end);
            } else {
                start += dividerPadding;
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(start + divider.getIntrinsicWidth(), 0,
                        end, 0);
            }
        } else {
            // We make space even if the item is not selected
            if (orientation == LinearLayout.VERTICAL) {
                outRect.set(0, start, 0, end);
            } else {
                outRect.set(start, 0, end, 0);
            }
        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayout.VERTICAL) {
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();

            final int childCount = parent.getChildCount();
            final int intrinsicHeight = divider.getIntrinsicHeight();
            // Position 0 never has a divider drawn above it, as getItemOffsets reserves none.
            for (int i = 0; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (parent.getChildLayoutPosition(child) <= 0 || !isDividerVisible(child, parent)) {
                    continue;
                }

                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                // Adds half a pixel before truncating, so a positive translation rounds to the
                // nearest pixel (2.6 becomes 3). This keeps the divider moving with an animating
                // child.
                final int translation = (int) (child.getTranslationY() + 0.5f);
                // The divider ends at the item's top edge outside its margin, inside the space
                // getItemOffsets reserved.
                final int top = child.getTop() - params.topMargin - intrinsicHeight
                        + translation;
                final int bottom = top + intrinsicHeight;
                divider.setBounds(left, top, right, bottom);
                divider.draw(canvas);
            }
        } else {
            // In horizontal mode the divider spans the parent's height inside its vertical padding
            // and sits just left of the child's left margin.
            final int top = parent.getPaddingTop();
            final int bottom = parent.getHeight() - parent.getPaddingBottom();

            final int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (parent.getChildLayoutPosition(child) <= 0 || !isDividerVisible(child, parent)) {
                    continue;
                }
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child
                        .getLayoutParams();
                final int translation = (int) (child.getTranslationX() + 0.5f);
                final int left = child.getLeft() - params.leftMargin - divider.getIntrinsicWidth() + translation;
                final int right = left + divider.getIntrinsicWidth();

                divider.setBounds(left, top, right, bottom);
                divider.draw(canvas);
            }
        }
    }
}

/*
 * Exercises SelectiveDividerItemDecoration, which adds gaps and draws dividers tied to selected
 * Selectable rows, and ObjectPool, which maps positions onto a ring of slots that wraps and can
 * grow. list() builds a RecyclerView of fixed-size rows with the decoration, then measures, lays
 * out and draws it onto PatchCanvas, which records each divider's bounds. The divider test reads
 * child offsets and the recorded rectangles in both orientations. Pool records the elements it is
 * asked to recycle, so the pool test can see when a slot passes to another position.
 */
package com.mivorio.dev459376.app648814;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ListPiecesTest {

    /** Row holder that can be selected. */
    private static final class SelectableRow extends RecyclerView.ViewHolder
            implements SelectiveDividerItemDecoration.Selectable {
        boolean selected;

        SelectableRow(View itemView) {
            super(itemView);
        }

        @Override
        public boolean isSelected() {
            return selected;
        }
    }

    /** Rows 10 px high; a null entry gets a holder that is not Selectable. */
    private static final class Rows extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        final Boolean[] selected;
        int created;

        Rows(Boolean... selected) {
            this.selected = selected;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View row = new View(parent.getContext());
            // Rows are 10 px high, which is where the 10s in the expected vertical tops come from.
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 10));
            // A holder takes its kind from the next unused entry of selected, so this relies on
            // each position getting its holder once and in order; a null entry yields a plain
            // holder that is not Selectable.
            return selected[created++] == null ? new RecyclerView.ViewHolder(row) {} : new SelectableRow(row);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof SelectableRow) {
                ((SelectableRow) holder).selected = selected[position];
            }
        }

        @Override
        public int getItemCount() {
            return selected.length;
        }
    }

    /** Records where nine-patches are drawn. */
    private static final class PatchCanvas extends Canvas {
        /**
         * A copy of each destination rect is stored, so the record holds the bounds as they were
         * at the call.
         */
        final List<Rect> drawn = new ArrayList<>();

        @Override
        public void drawPatch(NinePatch patch, Rect dst, Paint paint) {
            drawn.add(new Rect(dst));
        }
    }

    /** Lays out five rows (0 and 1 selected, 2 not Selectable, 3 not selected, 4 selected). */
    private static RecyclerView list(int orientation, PatchCanvas canvas) {
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        // A 14x1 divider, so width and height differ.
        SelectiveDividerItemDecoration decoration = new SelectiveDividerItemDecoration(context,
                Robolectric.buildAttributeSet().addAttribute(android.R.attr.listDivider,
                        "@android:drawable/divider_horizontal_textfield").build(), orientation);
        RecyclerView recycler = new RecyclerView(context, null);
        recycler.addItemDecoration(decoration);
        recycler.setAdapter(new Rows(true, true, null, false, true));
        // Width is fixed at 100 while height may grow up to 1000, so the measured height is the
        // rows plus every gap the decoration adds, which the test checks.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        recycler.layout(0, 0, 100, recycler.getMeasuredHeight());
        // Drawing runs the decoration's divider pass, whose nine-patch calls land in PatchCanvas.
        recycler.draw(canvas);
        return recycler;
    }

    @Test
    public void dividersOnlyForSelectedSelectableRowsVerticallyAndHorizontally() {
        int pad = RuntimeEnvironment.getApplication().getResources()
                .getDimensionPixelOffset(R.dimen.material_padding);

        PatchCanvas vertical = new PatchCanvas();
        RecyclerView v = list(LinearLayout.VERTICAL, vertical);
        // Row 1: edge padding + divider padding + divider height above it; row 4 (last): divider
        // padding + height above, edge padding below.
        int top1 = 10 + 2 * pad + 1;
        // Rows 2 and 3 follow with no gap, so row 4 starts 30 below row 1 plus its own divider
        // padding and 1 px divider; with a pad of 8, for example, top1 is 27 and top4 is 66.
        int top4 = top1 + 30 + pad + 1;
        int[] tops = new int[5];
        for (int i = 0; i < 5; i++) {
            tops[i] = v.getChildAt(i).getTop();
        }
        assertEquals(Arrays.toString(new int[] { 0, top1, top1 + 10, top1 + 20, top4 }), Arrays.toString(tops));
        // The last row's edge padding below it is counted in the wrap-content height.
        assertEquals(top4 + 10 + pad, v.getMeasuredHeight());
        // Each divider fills the gap just above its row, not the row itself.
        assertEquals(Arrays.asList(new Rect(0, top1 - 1, 100, top1), new Rect(0, top4 - 1, 100, top4)),
                vertical.drawn);

        PatchCanvas horizontal = new PatchCanvas();
        RecyclerView h = list(LinearLayout.HORIZONTAL, horizontal);
        // Horizontally the divider's 14 px width takes the place of its 1 px height in each gap,
        // and rows with no gap before them report a left of 0.
        int left1 = 2 * pad + 14;
        int left4 = pad + 14;
        int[] lefts = new int[5];
        for (int i = 0; i < 5; i++) {
            lefts[i] = h.getChildAt(i).getLeft();
        }
        assertEquals(Arrays.toString(new int[] { 0, left1, 0, 0, left4 }), Arrays.toString(lefts));
        // Each recorded divider is 14 wide and ends exactly at the left of the row it precedes.
        assertEquals(Arrays.asList(new Rect(left1 - 14, 0, left1, 50), new Rect(left4 - 14, 0, left4, 50)),
                horizontal.drawn);
    }

    /** Pool of StringBuilders with 4 slots per step and positions up to 20. */
    private static final class Pool extends ObjectPool<StringBuilder> {
        final List<StringBuilder> recycled = new ArrayList<>();

        Pool() {
            // The pool starts with 4 slots, so positions are taken modulo 4 until it grows.
            super(4, 20);
        }

        @Override
        protected void recycleElement(StringBuilder element) {
            // Keeps every element handed back for recycling, in order, so the test can count them
            // and check which object it was.
            recycled.add(element);
        }

        @Override
        protected StringBuilder[] newArray(int size) {
            return new StringBuilder[size];
        }

        @Override
        protected StringBuilder createElement() {
            return new StringBuilder();
        }
    }

    @Test
    public void objectPoolKeepsElementsPerPositionRecyclesTakenSlotsAndKeepsOwnersWhenGrowing() {
        Pool pool = new Pool();
        StringBuilder one = pool.get(1);
        StringBuilder two = pool.get(2);
        assertNotSame(one, two);
        // A position that asks again while it still owns its slot gets the same element, and
        // nothing is recycled.
        assertSame(one, pool.get(1));
        assertEquals(0, pool.recycled.size());

        // Position 5 wraps onto slot 1 of 4: its element is recycled and handed to position 5.
        assertSame(one, pool.get(5));
        assertEquals(Arrays.asList(one), pool.recycled);

        // Eight slots: position 5 moves to slot 5, 2 stays; 1 now has a slot of its own.
        pool.ensureCapacity(5, 20);
        assertSame(one, pool.get(5));
        assertSame(two, pool.get(2));
        // Growing moved position 5's element without recycling it, so the count is still one.
        assertEquals(1, pool.recycled.size());
        // Position 1 lost its element to 5 earlier, so it now gets a newly created one.
        StringBuilder three = pool.get(1);
        assertNotSame(one, three);
        assertNotSame(two, three);
        // 13 wraps onto 5's slot.
        assertSame(one, pool.get(13));
        // The same object is recycled a second time and then kept by its new owner, so it appears
        // twice in the list.
        assertEquals(Arrays.asList(one, one), pool.recycled);
    }
}

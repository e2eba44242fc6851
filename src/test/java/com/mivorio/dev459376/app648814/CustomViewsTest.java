/*
 * Exercises the app's custom views under Robolectric by building each one from an attribute set
 * and checking what it draws, which colour filter it carries, how it keeps focus, which limits it
 * records and what state it saves. Views are created against a theme-wrapped context so their
 * custom attributes resolve. ScrimCanvas stands in for a real canvas and captures only the
 * rectangles painted in the scrim colour. The texture test resets the static TextureLimits fields
 * first, since those values outlive a single test.
 */
package com.mivorio.dev459376.app648814;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.os.Parcel;
import android.util.AttributeSet;
import android.view.AbsSavedState;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.animation.Animation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {

    /**
     * Same ARGB value as the #80FF0000 attribute passed below; ScrimCanvas compares paint colours
     * against it exactly.
     */
    private static final int SCRIM = 0x80FF0000;

    /**
     * Wrapping the application in AppTheme lets the views' themed attributes resolve when they are
     * constructed.
     */
    private final Context context =
            new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);

    /** Records the rectangles drawn in the scrim colour. */
    private static final class ScrimCanvas extends Canvas {
        final List<Rect> rects = new ArrayList<>();

        @Override
        public void drawRect(Rect r, Paint paint) {
            // Forwarding to the float overload means rectangles drawn through either overload end
            // up in rects.
            drawRect(r.left, r.top, r.right, r.bottom, paint);
        }

        @Override
        public void drawRect(float l, float t, float r, float b, Paint paint) {
            // Only scrim-coloured paint is recorded, so backgrounds or other drawing by the
            // layouts never appear in the list.
            if (paint.getColor() == SCRIM) {
                rects.add(new Rect((int) l, (int) t, (int) r, (int) b));
            }
        }
    }

    /**
     * Builds an AttributeSet holding one attribute, the way an inflated layout would supply it.
     */
    private AttributeSet attrs(int attr, String value) {
        return Robolectric.buildAttributeSet().addAttribute(attr, value).build();
    }

    @Test
    public void scrimInsetsLayoutsPaintTheInsetStripsAndConsumeThem() {
        AttributeSet set = attrs(R.attr.insetForeground, "#80FF0000");
        ViewGroup[] layouts = {
                new ScrimInsetsFrameLayout(context, set),
                new ScrimInsetsLinearLayout(context, set),
                new ScrimInsetsRelativeLayout(context, set) };
        for (ViewGroup layout : layouts) {
            // One-element array so the lambda can store the top inset the child receives; -1 marks
            // that the listener was never called.
            int[] childInsetTop = { -1 };
            View child = new View(context);
            child.setOnApplyWindowInsetsListener((v, insets) -> {
                childInsetTop[0] = insets.getSystemWindowInsetTop();
                return insets;
            });
            layout.addView(child);
            layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
            layout.layout(0, 0, 100, 200);
            ScrimCanvas before = new ScrimCanvas();
            layout.draw(before);
            // Before any insets arrive there is nothing to paint, so no scrim rectangle is
            // expected.
            assertTrue(before.rects.isEmpty());

            WindowInsets result = layout.dispatchApplyWindowInsets(new WindowInsets.Builder()
                    .setSystemWindowInsets(Insets.of(5, 10, 7, 20)).build());
            // A returned top of 0 shows that the layout consumed the insets. The child then sees a
            // top inset of at most 0, or is never called and keeps -1.
            assertEquals(0, result.getSystemWindowInsetTop());
            assertTrue(childInsetTop[0] <= 0);
            assertFalse(layout.willNotDraw());

            ScrimCanvas after = new ScrimCanvas();
            layout.draw(after);
            // For a 100x200 layout with insets left 5, top 10, right 7 and bottom 20, the expected
            // strips are: top 0..10 across the full width, bottom 200-20=180..200, and, between 10
            // and 180, left 0..5 and right 100-7=93..100. The order matters, and the message names
            // the failing layout class.
            assertEquals(layout.getClass().getSimpleName(), Arrays.asList(
                    new Rect(0, 0, 100, 10), new Rect(0, 180, 100, 200),
                    new Rect(0, 10, 5, 180), new Rect(93, 10, 100, 180)), after.rects);
        }
    }

    @Test
    public void tintableImageViewTintsFromItsAttributeAndOnStateChanges() {
        TintableImageView plain = new TintableImageView(context, attrs(R.attr.tintColor, "#FF00FF00"));
        // A plain colour attribute gives a fixed SRC_IN filter of that colour.
        assertEquals(new PorterDuffColorFilter(0xFF00FF00, PorterDuff.Mode.SRC_IN), plain.getColorFilter());

        TintableImageView stateful = new TintableImageView(context,
                attrs(R.attr.tintColor, "@android:color/primary_text_light"));
        ColorStateList list = context.getColorStateList(android.R.color.primary_text_light);
        // These are the colour for the enabled state and the colour for no states. They must
        // differ, or the disabled check below would prove nothing.
        int enabled = list.getColorForState(new int[] { android.R.attr.state_enabled }, 0);
        int disabled = list.getColorForState(new int[0], 0);
        assertTrue(enabled != disabled);
        assertEquals(new PorterDuffColorFilter(enabled, PorterDuff.Mode.SRC_IN), stateful.getColorFilter());
        // Disabling the view changes its drawable state, and the filter is expected to switch to
        // the stateless colour.
        stateful.setEnabled(false);
        assertEquals(new PorterDuffColorFilter(disabled, PorterDuff.Mode.SRC_IN), stateful.getColorFilter());
    }

    @Test
    public void scrollingTextViewStaysFocused() {
        View root = LayoutInflater.from(context).inflate(R.layout.audio_main, null);
        View other = root.findViewById(R.id.time_current);
        // Another view takes focus in touch mode, yet the scrolling title must still report itself
        // focused afterwards.
        other.setFocusableInTouchMode(true);
        assertTrue(other.requestFocus());
        assertTrue(root.findViewById(R.id.track_title) instanceof ScrollingTextView);
        assertTrue(root.findViewById(R.id.track_title).isFocused());
    }

    @Test
    public void maxTextureSizeLinearLayoutRecordsLimitsOnAHardwareCanvasThenStopsDrawing() {
        // TextureLimits fields are static and survive between tests, so they are reset to 0 before
        // the layout can record new values.
        TextureLimits.maxWidth = 0;
        TextureLimits.maxHeight = 0;
        MaxTextureSizeLinearLayout layout =
                new MaxTextureSizeLinearLayout(context, Robolectric.buildAttributeSet().build());
        assertFalse(layout.willNotDraw());
        // This canvas claims hardware acceleration and fixed maximum bitmap sizes; the layout is
        // expected to copy 4096 and 8192 into TextureLimits.
        layout.draw(new Canvas() {
            @Override
            public boolean isHardwareAccelerated() {
                return true;
            }

            @Override
            public int getMaximumBitmapWidth() {
                return 4096;
            }

            @Override
            public int getMaximumBitmapHeight() {
                return 8192;
            }
        });
        assertEquals(4096, TextureLimits.maxWidth);
        assertEquals(8192, TextureLimits.maxHeight);
        // After recording once, the layout marks itself willNotDraw, so later draw passes skip its
        // own drawing.
        assertTrue(layout.willNotDraw());
    }

    @Test
    public void slidingPanelReadsItsDurationAndAnimationAndKeepsVisibilityThroughAParcel() {
        SlidingPanel panel = new SlidingPanel(context, attrs(R.attr.slideDuration, "450"));
        // Private fields are read by reflection: the slideDuration attribute of 450 must appear
        // both in animationDuration and as the animation's duration.
        assertEquals(450, (int) ReflectionHelpers.getField(panel, "animationDuration"));
        Animation fade = ReflectionHelpers.getField(panel, "slideAnimation");
        assertNotNull(fade);
        assertEquals(450, fade.getDuration());
        // Ending the animation through the panel's listener is expected to hide the panel with
        // GONE.
        panel.animationListener.onAnimationEnd(fade);
        assertEquals(View.GONE, panel.getVisibility());

        Parcel in = Parcel.obtain();
        // Writes the superclass state and then the visibility int, the layout SavedState's creator
        // reads back.
        new View.BaseSavedState(AbsSavedState.EMPTY_STATE).writeToParcel(in, 0);
        in.writeInt(View.INVISIBLE);
        // Rewinds the parcel so the creator reads from the first byte.
        in.setDataPosition(0);
        SlidingPanel.SavedState state = SlidingPanel.SavedState.CREATOR.createFromParcel(in);
        Parcel out = Parcel.obtain();
        state.writeToParcel(out, 0);
        out.setDataPosition(0);
        // Round trip: the INVISIBLE value read from in must survive writeToParcel into out.
        assertEquals(View.INVISIBLE, SlidingPanel.SavedState.CREATOR.createFromParcel(out).visibility);
        in.recycle();
        out.recycle();
    }
}

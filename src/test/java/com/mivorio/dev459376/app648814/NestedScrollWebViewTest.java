package com.mivorio.dev459376.app648814;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NestedScrollWebViewTest {

    /** A nested-scrolling parent that takes preConsume of each offered step and logs the calls. */
    private static final class RecordingParent extends FrameLayout {
        final List<String> calls = new ArrayList<>();
        int preConsume;
        int moveUp;

        RecordingParent(Context context) {
            super(context);
        }

        @Override
        public boolean onStartNestedScroll(View child, View target, int axes) {
            return (axes & View.SCROLL_AXIS_VERTICAL) != 0;
        }

        @Override
        public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
            calls.add("pre " + dy);
            consumed[1] = preConsume;
            target.offsetTopAndBottom(-moveUp);
        }

        @Override
        public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
            calls.add("scroll " + dyConsumed + " " + dyUnconsumed);
        }

        @Override
        public void onStopNestedScroll(View target) {
            calls.add("stop");
        }
    }

    private static void touch(View view, int action, int y) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, 10, y, 0);
        view.onTouchEvent(event);
        event.recycle();
    }

    @Test
    public void dragsGoToTheParentFirstThenTheConsumedAndUnconsumedRestIsReported() {
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        RecordingParent parent = new RecordingParent(context);
        LayoutInflater.from(context).inflate(R.layout.webview_main, parent, true);
        NestedScrollWebView webView = parent.findViewById(R.id.webView1);

        touch(webView, MotionEvent.ACTION_DOWN, 500);
        // Finger up by 20 at scroll 100: the parent takes 5 first, the page scrolls by the other 15.
        parent.preConsume = 5;
        webView.scrollTo(0, 100);
        touch(webView, MotionEvent.ACTION_MOVE, 480);
        // Finger down by 25 at scroll 10: the page stops at the top after 10, 15 are left over.
        parent.preConsume = 0;
        webView.scrollTo(0, 10);
        touch(webView, MotionEvent.ACTION_MOVE, 505);
        touch(webView, MotionEvent.ACTION_UP, 505);

        assertEquals(Arrays.asList("pre 20", "scroll 15 0", "pre -25", "scroll -10 -15", "stop"), parent.calls);

        // The parent moves the page up by 5 as it takes its share: the next step is shifted for
        // the page, not in the caller's event.
        Robolectric.setupActivity(Activity.class).setContentView(parent);
        parent.preConsume = 5;
        parent.moveUp = 5;
        touch(webView, MotionEvent.ACTION_DOWN, 500);
        touch(webView, MotionEvent.ACTION_MOVE, 480);
        MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 470, 0);
        webView.onTouchEvent(event);
        assertEquals(470, event.getY(), 0);
    }
}

/*
 * Lets a WebView act as a nested scrolling child, so a scrolling parent can take part of each
 * vertical drag. onTouchEvent works on a copy of each event. It offers the drag to the parent
 * before the WebView's own scroll and offers the remainder after it. It shifts the copy by how far
 * the view has moved in its window, summed over the gesture in nestedOffset. Every
 * NestedScrollingChild method forwards to one NestedScrollingChildHelper, which each constructor
 * creates through initialize.
 */
package com.mivorio.dev459376.app648814;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView implements NestedScrollingChild
{
	/*
	 * ******************************************************************************************************************
	 * Constants
	 * ******************************************************************************************************************
	 */

	public static final String TAG = NestedScrollWebView.class.getSimpleName();

	/*
	 * ******************************************************************************************************************
	 * Variables and controls
	 * ******************************************************************************************************************
	 */

	private NestedScrollingChildHelper childHelper;
	
	/**
	 * Y of the previous event, rebased by any window shift since then, so the next MOVE measures
	 * only the finger's own travel.
	 */
	private int lastY;
	/**
	 * Filled by dispatchNestedPreScroll as its consumed array; index 1 is the y distance the
	 * parent took.
	 */
	private final int[] scrollOffset = new int[2];
	/**
	 * Filled by both dispatch calls as the offset-in-window array; index 1 is how far the parent
	 * moved this view.
	 */
	private final int[] scrollConsumed = new int[2];
	/**
	 * Sum of those shifts in the current gesture, added to every event copy; reset to 0 on
	 * ACTION_DOWN.
	 */
	private int nestedOffset;

	/*
	 * ******************************************************************************************************************
	 * Constructor and initialization code
	 * ******************************************************************************************************************
	 */

	public NestedScrollWebView(Context context)
	{
		super(context);
		initialize();
	}

	public NestedScrollWebView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initialize();
	}

	public NestedScrollWebView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initialize();
	}

	private void initialize()
	{
		// Created before the enabling call below, because the overridden setNestedScrollingEnabled
		// forwards to this field and would throw on null.
		this.childHelper = new NestedScrollingChildHelper(this);
		setNestedScrollingEnabled(true);
	}

	// Offers vertical drags to the nested scrolling parent before and after the WebView scrolls itself
	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		// A copy, so the offsets added below never change the caller's event.
		final MotionEvent vtev = MotionEvent.obtain(ev);

		final int action = MotionEventCompat.getActionMasked(ev);

		if(action == MotionEvent.ACTION_DOWN)
		{
			this.nestedOffset = 0;
		}

		// Read from the caller's event, which is never shifted, so lastY and deltaY stay in unshifted
		// coordinates.
		final int y = (int)ev.getY();
		vtev.offsetLocation(0, this.nestedOffset);

		boolean returnValue = false;
		switch(action)
		{
			case MotionEvent.ACTION_DOWN:
				this.lastY = y;
				// Finds an ancestor that accepts vertical nested scrolling; later dispatches reach
				// only that parent until stopNestedScroll.
				startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
				returnValue = super.onTouchEvent(vtev);
				break;
			case MotionEvent.ACTION_MOVE:
				// Positive when the finger moves up: lastY 500 and y 480 give 20.
				int deltaY = this.lastY-y;
				// When a parent takes part of the drag first, deltaY keeps only the rest, and the
				// copy and nestedOffset follow the view's shift.
				if(dispatchNestedPreScroll(0, deltaY, this.scrollOffset, this.scrollConsumed))
				{
					deltaY -= this.scrollOffset[1];
					vtev.offsetLocation(0, this.scrollConsumed[1]);
					this.nestedOffset += this.scrollConsumed[1];
				}
				final int oldY = getScrollY();
				this.lastY = y-this.scrollConsumed[1];
				// Estimates the WebView's share, as scrollY stops at 0: scrollY 10 with deltaY -30
				// gives newScrollY 0, dyConsumed -10 and dyUnconsumed -20 offered to the parent.
				final int newScrollY = Math.max(0, oldY+deltaY);
				final int dyConsumed = newScrollY-oldY;
				final int dyUnconsumed = deltaY-dyConsumed;
				// Reports the WebView's share and offers the remainder; if the parent then moves
				// this view, lastY, the copy and nestedOffset all absorb that shift.
				if(dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, this.scrollConsumed))
				{
					this.lastY -= this.scrollConsumed[1];
					vtev.offsetLocation(0, this.scrollConsumed[1]);
					this.nestedOffset += this.scrollConsumed[1];
				}
				returnValue = super.onTouchEvent(vtev);
				vtev.recycle();
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				// Ends the nested scroll on release, cancel or a change of pointers, so the parent
				// gets no more dispatches for this gesture.
				stopNestedScroll();
				returnValue = super.onTouchEvent(vtev);
				break;
			default:
				break;
		}
		return returnValue;
	}

	/*
	 * ******************************************************************************************************************
	 * NestedScrollingChild implementation
	 * ******************************************************************************************************************
	 */

	@Override
	public void setNestedScrollingEnabled(boolean enabled)
	{
		this.childHelper.setNestedScrollingEnabled(enabled);
	}

	@Override
	public boolean isNestedScrollingEnabled()
	{
		return this.childHelper.isNestedScrollingEnabled();
	}

	@Override
	public boolean startNestedScroll(int axes)
	{
		return this.childHelper.startNestedScroll(axes);
	}

	@Override
	public void stopNestedScroll()
	{
		this.childHelper.stopNestedScroll();
	}

	@Override
	public boolean hasNestedScrollingParent()
	{
		return this.childHelper.hasNestedScrollingParent();
	}

	@Override
	public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow)
	{
		return this.childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
	}

	@Override
	public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow)
	{
		return this.childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
	}

	@Override
	public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed)
	{
		return this.childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
	}

	@Override
	public boolean dispatchNestedPreFling(float velocityX, float velocityY)
	{
		return this.childHelper.dispatchNestedPreFling(velocityX, velocityY);
	}
}

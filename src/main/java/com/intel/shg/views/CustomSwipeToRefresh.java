/*
 * Swipe-to-refresh container that stops claiming a gesture once the finger has moved sideways
 * beyond the touch slop. This leaves horizontal drags to scrollable children.
 */
package com.intel.shg.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class CustomSwipeToRefresh extends SwipeRefreshLayout
{
		public CustomSwipeToRefresh(Context context, AttributeSet attrs)
		{
			super(context, attrs);
			touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		}
	
		public int touchSlop;public float downX;
	
		@Override
		public boolean onInterceptTouchEvent(MotionEvent ev)
		{
			int action = ev.getAction();
			switch (action) 
			{
		        case MotionEvent.ACTION_DOWN:
		            // The down position is kept so later moves measure horizontal distance from
		            // it.
		            final MotionEvent eventDown = MotionEvent.obtain(ev);
		            downX = eventDown.getX();
		            eventDown.recycle();
		            break;
		        case MotionEvent.ACTION_MOVE:
	
		            // For example, with a slop of 24 and a down at x 100, a move to x 130 gives
		            // 30. That is above 24, so the layout declines to intercept. Smaller moves
		            // fall through to the default handling.
		            if (Math.abs(ev.getX() - downX) > touchSlop)
		            {
		                return false;
		            }
	 	}
			return super.onInterceptTouchEvent(ev);
		}
	}

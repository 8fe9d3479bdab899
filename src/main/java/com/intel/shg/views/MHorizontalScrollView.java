/*
 * Horizontal scroller that snaps to one of three positions: the left panel, the center panel, or
 * the right panel. It snaps when a drag ends or when scrolling has been quiet for 100 ms. setup
 * supplies the panel widths and the listener. The two edge flags record which side panel is
 * showing. snapToNearestPage reads them to return to the center instead of crossing to the
 * opposite side. onTouchEvent reads them to pass on touches outside the visible area.
 */
package com.intel.shg.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

import app.device.util.DeviceUtils2;
import app.device.util.Logger;

public class MHorizontalScrollView extends HorizontalScrollView
{

	public interface PageSnapListener {
		public void onPageSnapped(int page);
	}

	public PageSnapListener pageListener;
	public int leftWidth,centerWidth,rightWidth;
	public int screenWidth;
	public int targetPage;
	public boolean scrolling,dragging;
	public boolean atRightEdge=false,atLeftEdge=false;
	public boolean touchLocked;

	public Runnable scrollEndRunnable;

	public MHorizontalScrollView(Context context) {
		this(context, null);
	}

	public MHorizontalScrollView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Scroll offset at which the center panel starts. In right-to-left layouts it also includes
	 * the right panel's width.
	 */
	private int getLeftScrollWidth()
	{
		if (DeviceUtils2.isRightToLeft())
		{
			return leftWidth + rightWidth;
		}

		return leftWidth;
	}

	private int getRightScrollWidth()
	{
		if (DeviceUtils2.isRightToLeft())
		{
			return centerWidth;
		}

		return rightWidth + centerWidth;
	}

	/**
	 * With left 200, center 400 and right 200 in left-to-right: a position below 100 goes to 0, or
	 * back to center 200 if the right edge was showing. A position up to 400 goes to center 200. A
	 * larger one goes to 800, or back to center if the left edge was showing.
	 */
	public void snapToNearestPage()
	{
		int xscroll=getScrollX();
		if (xscroll < (leftWidth / 2))
		{
			if (atRightEdge==true)
			{
				atLeftEdge = false;
				atRightEdge = false;
				smoothScrollTo(getLeftScrollWidth(), 0);
				return;
			}
			else
			{
				smoothScrollTo(0, 0);
				atRightEdge = false;
				atLeftEdge = true;
			}
		}
		else if( (xscroll > (leftWidth/2) && xscroll < (getLeftScrollWidth()+centerWidth/2)) || xscroll <= getLeftScrollWidth()+centerWidth/2   )
		{
			smoothScrollTo(getLeftScrollWidth(),0);
			atRightEdge=false;
			atLeftEdge=false;
			return;
		}
		else
		{
			if (atLeftEdge)
			{
				atRightEdge = false;
				atLeftEdge = false;
				smoothScrollTo(getLeftScrollWidth(), 0);
				return;
			}
			else
			{
				smoothScrollTo(getLeftScrollWidth() + getRightScrollWidth(), 0);
				atRightEdge = true;
				atLeftEdge = false;
			}
		}
		// Reached only when snapping to a side panel, since the center branches return early. It
		// reports the page given to setup, which this method never changes.
		pageListener.onPageSnapped(targetPage);
	}

	/**
	 * Must be called before any snap, because the listener is invoked without a null check in
	 * snapToNearestPage.
	 */
	public void setup(PageSnapListener pageListener, int currentPage,int leftWidth,int CenterWidth,int rightWidth)
	{
		this.pageListener=pageListener;
		DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
		screenWidth = displaymetrics.widthPixels;

		targetPage=currentPage;
		this.leftWidth=leftWidth;
		this.centerWidth=CenterWidth;
		this.rightWidth=rightWidth;
	}

	@Override
	public void onScrollChanged(int x, int y, int oldx, int oldy) {
		super.onScrollChanged(x, y, oldx, oldy);

		scrolling=true;

		// Each horizontal change cancels and reposts the end check. It therefore fires only once
		// no scroll change has arrived for 100 ms, and it snaps only if the finger is no longer
		// down.
		if (Math.abs(oldx-x)>0)
		{
			if (scrollEndRunnable!=null)
			{
				removeCallbacks(scrollEndRunnable);
			}

			scrollEndRunnable=new Runnable() {
				@Override
				public void run() {
					if (scrolling&&!dragging)
					{
						Logger.logInfo("horizontal scrollview end scroll");

						if (pageListener!=null) snapToNearestPage();
					}
					scrolling=false;
					scrollEndRunnable=null;
				}
			};

			postDelayed(scrollEndRunnable,100);

		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {

		int action=ev.getAction();

		// While locked, every touch is consumed without scrolling.
		if (touchLocked) return true;

		if (action==MotionEvent.ACTION_MOVE)
		{
			dragging=true;
		}
		else if (action==MotionEvent.ACTION_UP)
		{
			// A drag released while no scroll is in progress snaps here. Otherwise the delayed
			// scroll-end check does the snapping.
			if (dragging&&!scrolling)
			{
				snapToNearestPage();
			}
			dragging=false;
		}

		// When settled at an edge, touches on the area outside the visible range return false and
		// are not handled by this view.
		if (!scrolling&&pageListener!=null)
		{

			if (atLeftEdge)
			{
				if (ev.getX()<getLeftScrollWidth())
				{
					return false;
				}
			}
			else if (atRightEdge)
			{
				if (ev.getX()>screenWidth)
				{
					return false;
				}
			}
		}
		return super.onTouchEvent(ev);
	}
}

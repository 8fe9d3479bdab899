/*
 * ScrollView that forwards each scroll change to an optional listener after the default handling
 * has run.
 */
package com.intel.shg.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class PrivacyScrollView extends ScrollView
{
    /**
     * Null until setScrollViewListener is called. Passing null there stops the callbacks.
     */
    public ScrollChangeListener scrollListener=null;

    public static interface ScrollChangeListener
    {
        public void onScrolled(ScrollView view, int deltaX, int deltaY,int oldX,int oldY);
    }

    public PrivacyScrollView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setScrollViewListener(ScrollChangeListener scrollViewListener)
    {
        this.scrollListener = scrollViewListener;
    }

    /**
     * Despite their names, the first two values are the new horizontal and vertical scroll
     * positions, not deltas. The last two are the previous positions.
     */
    @Override
    public void onScrollChanged(int deltaX, int deltaY,int oldX,int oldY)
    {
        super.onScrollChanged(deltaX,deltaY,oldX,oldY);
        if (scrollListener != null)
            scrollListener.onScrolled(this, deltaX,deltaY,oldX,oldY);
    }
}

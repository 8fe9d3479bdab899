/*
 * Turns single taps on RecyclerView items into onItemClick callbacks that carry the tapped child
 * view and its adapter position. Each event offered for interception is checked for a child under
 * the touch point and fed to a GestureDetector that reports single tap-ups. The listener never
 * consumes events, so scrolling and the children's own touch handling still go ahead.
 */
package app.ui.dialog;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class ItemClickTouchListener implements RecyclerView.OnItemTouchListener {

    public interface OnItemClickListener {
        void onItemClick(RecyclerView parent, View view, int position);
    }

    public final GestureDetector gestureDetector;
    public final OnItemClickListener itemListener;

    public ItemClickTouchListener(Context context, OnItemClickListener clickListener) {
        this.itemListener = clickListener;
        // Only onSingleTapUp returns true, so gestureDetector.onTouchEvent is true on the up event
        // that ends a tap, and false for downs and scroll moves.
        this.gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
        // Null when the touch falls between items or outside all children, and then no callback is
        // made.
        View childView = view.findChildViewUnder(e.getX(), e.getY());
        if (childView != null && itemListener != null && gestureDetector.onTouchEvent(e)) {
            // getChildAdapterPosition can return RecyclerView.NO_POSITION (-1) while the layout is
            // changing, and that value is passed on to the listener unchanged.
            itemListener.onItemClick(view, childView, view.getChildAdapterPosition(childView));
        }
        // Returning false leaves the event with the RecyclerView, so scrolling still works after a
        // tap is reported.
        return false;
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean b) {
    }

    @Override
    public void onTouchEvent(RecyclerView view, MotionEvent motionEvent) {
    }
}

/*
 * Gives fragments swipe handling for the sliding panels hosted by MainActivity, plus a check on
 * whether the fragment can still reach its activity. Both attach methods install a touch listener
 * that first offers each event to a shared GestureDetector. A detected fling ends the gesture by
 * either opening the given panel or snapping to the nearest one. Otherwise, vertical steps larger
 * than 10 px scroll MainActivity directly; on lift, a scroll snaps and a plain tap opens the
 * panel. Every view this fragment attaches to shares the Y position fields.
 */
package app.fragments;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.intel.shg.activities.MainActivity;

public class BaseFragment extends Fragment {
    /**
     * One detector per fragment, shared by every view passed to either attach method.
     */
    public final GestureDetector gestureDetector = new GestureDetector(new SwipeGestureListener());
    /**
     * The raw screen Y of the previous event and of the current one, and their difference;
     * currentY is truncated to int before it is stored.
     */
    public float lastY, currentY, deltaY;
    /**
     * Set once a move step passes the threshold. It decides whether lifting the finger snaps or
     * opens the panel, and it is reset whenever a gesture ends.
     */
    public boolean scrolling;

    public class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Counts as a fling only when start and end Y differ by more than 5 px, whatever the
            // speed; purely horizontal flings do not count.
            return Math.abs((e1.getY() - e2.getY())) > 5.0F;
        }
    }

    public void attachSwipeUpListener(View view, final int position) {
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // A fling either snaps back or opens the panel, depending on its direction
                if(gestureDetector.onTouchEvent(motionEvent)) {
                    // The Y fields are not yet updated for this event, so they give the direction
                    // of the last move. Screen Y grows downward, so lastY <= currentY means the
                    // finger moved down or not at all. Example: lastY 400 and currentY 380 is an
                    // upward move, so the panel opens.
                    if(lastY <= currentY) {
                        ((MainActivity)getActivity()).snapToNearestPanel();
                    } else {
                        ((MainActivity)getActivity()).navigateToPanel(position);
                    }
                    scrolling = false;
                    return true;
                }

                // The old Y is saved before the new one is read, so that MOVE can measure the
                // step.
                lastY = currentY;
                currentY = (int) motionEvent.getRawY();
                switch(motionEvent.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        deltaY = currentY - lastY;
                        // Steps of 10 px or less are ignored, so jitter does not count as
                        // scrolling. Example: a move from 500 to 488 scrolls by -12.
                        if (Math.abs(deltaY) > 10.0F) {
                            scrolling = true;
                            ((MainActivity)getActivity()).scrollBy((int)deltaY);
                        }
                        return true;
                    case MotionEvent.ACTION_UP:
                        // A lift after scrolling snaps; a lift without scrolling counts as a tap
                        // on the panel.
                        if(scrolling) {
                            ((MainActivity)getActivity()).snapToNearestPanel();
                        } else {
                            ((MainActivity)getActivity()).navigateToPanel(position);
                        }
                        scrolling = false;
                        return true;
                    // Cancel never opens the panel; it only snaps back if a scroll was in
                    // progress.
                    case MotionEvent.ACTION_CANCEL:
                        if(scrolling) {
                            ((MainActivity)getActivity()).snapToNearestPanel();
                        }
                        scrolling = false;
                        return true;
                }
                // Other actions are not consumed.
                return false;
            }
        });
    }

    /**
     * Works like attachSwipeUpListener; only the fling direction test is reversed.
     */
    public void attachSwipeDownListener(View view, final int position) {
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // A fling either snaps back or opens the panel, depending on its direction
                if(gestureDetector.onTouchEvent(motionEvent)) {
                    // Here lastY >= currentY, an upward move or none, snaps back, while a downward
                    // fling opens the panel.
                    if(lastY >= currentY) {
                        ((MainActivity)getActivity()).snapToNearestPanel();
                    } else {
                        ((MainActivity)getActivity()).navigateToPanel(position);
                    }
                    scrolling = false;
                    return true;
                }

                lastY = currentY;
                currentY = (int) motionEvent.getRawY();
                switch(motionEvent.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        deltaY = currentY - lastY;
                        if (Math.abs(deltaY) > 10.0F) {
                            scrolling = true;
                            ((MainActivity)getActivity()).scrollBy((int)deltaY);
                        }
                        return true;
                    case MotionEvent.ACTION_UP:
                        if(scrolling) {
                            ((MainActivity)getActivity()).snapToNearestPanel();
                        } else {
                            ((MainActivity)getActivity()).navigateToPanel(position);
                        }
                        scrolling = false;
                        return true;
                    case MotionEvent.ACTION_CANCEL:
                        if(scrolling) {
                            ((MainActivity)getActivity()).snapToNearestPanel();
                        }
                        scrolling = false;
                        return true;
                }
                return false;
            }
        });
    }

    /**
     * Async callbacks call this before they touch the view or the activity. It returns true when
     * the fragment is not added, is detached, or has no activity.
     */
    public boolean isFragmentGone() {
        if(!isAdded() || isDetached() || getActivity() == null) {
            return true;
        }
        return false;
    }

}

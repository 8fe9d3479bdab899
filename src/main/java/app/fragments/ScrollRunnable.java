/*
 * Returns a row's horizontal scroll to its starting point, targetX in right-to-left layouts and 0
 * otherwise, so the pause menu starts hidden, then posts a RevealRunnable 50 ms later.
 */
package app.fragments;

import android.view.View;

import com.intel.shg.views.MHorizontalScrollView;

import app.device.util.DeviceUtils2;

class ScrollRunnable implements Runnable
{
    private final MHorizontalScrollView scrollView;
    private final int targetX;
    final View itemView;

    ScrollRunnable(ProfileListFragment.ProfileAdapter adapter, MHorizontalScrollView scrollView, final int targetX, final View itemView)
    {
        this.scrollView = scrollView;
        this.targetX = targetX;
        this.itemView = itemView;
    }

    @Override
    public void run() {
        if (DeviceUtils2.isRightToLeft()) {
            scrollView.scrollTo(targetX, 0);
        } else {
            scrollView.scrollTo(0, 0);
        }
        scrollView.postDelayed(new RevealRunnable(this), 50);
    }
}

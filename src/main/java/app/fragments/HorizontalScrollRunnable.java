/*
 * Scrolls a device row's horizontal scroll view to its resting offset once it runs after layout:
 * the edit width plus the boost width in right-to-left layouts, and the block width otherwise.
 * Fifty milliseconds later a RevealRunnable shows the row's reveal container.
 */
package app.fragments;

import android.view.View;

import com.intel.shg.views.MHorizontalScrollView;

import app.device.util.DeviceUtils2;

public class HorizontalScrollRunnable implements Runnable {

    public final MHorizontalScrollView container;
    public final int editDevcWidth;
    public final int boostWidth;
    public final int blockWidth;
    public final View view;

    public HorizontalScrollRunnable(DeviceFragment.DeviceListAdapter adapter, MHorizontalScrollView container, int editDevcWidth, int boostWidth, int blockWidth, View view) {
        this.container = container;
        this.editDevcWidth = editDevcWidth;
        this.boostWidth = boostWidth;
        this.blockWidth = blockWidth;
        this.view = view;
    }

    @Override
    public void run() {
        if (DeviceUtils2.isRightToLeft()) {
            container.scrollTo(editDevcWidth + boostWidth, 0);
        } else {
            container.scrollTo(blockWidth, 0);
        }
        container.postDelayed(new RevealRunnable(this), 50);
    }


}

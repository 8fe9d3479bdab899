package app.fragments;

import android.view.View;

import com.dlink.mcafee.defend.R;

/**
 * Shows the row's reveal container once HorizontalScrollRunnable has moved the row to rest.
 */
public class RevealRunnable implements Runnable {

    public final HorizontalScrollRunnable runnable;

    public RevealRunnable(HorizontalScrollRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void run() {
        runnable.view.findViewById(R.id.revealBehindViewContainer).setVisibility(View.VISIBLE);
    }
}

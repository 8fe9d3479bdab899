package app.fragments;

import android.view.View;

import com.dlink.mcafee.defend.R;

/**
 * Shows the row's reveal container once HorizontalScrollRunnable has moved the row to rest, or
 * shows the menu container only after ScrollRunnable has scrolled the row closed.
 */
public class RevealRunnable implements Runnable {

    public final HorizontalScrollRunnable runnable;
    private final ScrollRunnable scrollRunnable;

    public RevealRunnable(HorizontalScrollRunnable runnable) {
        this.runnable = runnable;
        this.scrollRunnable = null;
    }

    RevealRunnable(ScrollRunnable scrollRunnable) {
        this.runnable = null;
        this.scrollRunnable = scrollRunnable;
    }

    @Override
    public void run() {
        if (scrollRunnable != null) {
            scrollRunnable.itemView.findViewById(R.id.revealBehindViewContainer).setVisibility(View.VISIBLE);
            return;
        }
        runnable.view.findViewById(R.id.revealBehindViewContainer).setVisibility(View.VISIBLE);
    }
}

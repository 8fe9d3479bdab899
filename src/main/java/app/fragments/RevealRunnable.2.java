package app.fragments;

import android.view.View;

import com.dlink.mcafee.defend.R;

/**
 * Shows the menu container only after the row has been scrolled closed.
 */
class RevealRunnable implements Runnable
{
    private final ScrollRunnable scrollRunnable;

    RevealRunnable(ScrollRunnable scrollRunnable)
    {
        this.scrollRunnable = scrollRunnable;
    }

    @Override
    public void run() {
        scrollRunnable.itemView.findViewById(R.id.revealBehindViewContainer).setVisibility(View.VISIBLE);
    }
}

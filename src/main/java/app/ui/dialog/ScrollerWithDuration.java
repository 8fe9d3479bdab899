/*
 * Wraps Scroller so that every scroll runs for the duration given at construction, in Scroller's
 * milliseconds, whatever duration the caller asks for.
 */
package app.ui.dialog;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * Scroller whose scrolls all take the same fixed duration, for slow paging.
 */
public class ScrollerWithDuration extends Scroller {

	public final int duration;

	public ScrollerWithDuration(Context context, Interpolator interpolator, int duration) {
		super(context, interpolator);
		this.duration = duration;
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy) {
		super.startScroll(startX, startY, dx, dy, duration);
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy, int ignoredDuration) {
		super.startScroll(startX, startY, dx, dy, duration);
	}
}

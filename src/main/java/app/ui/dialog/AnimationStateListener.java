/*
 * Adapts Animation.AnimationListener into one onStateChanged callback with a state number (0
 * start, 1 repeat, 2 end) plus the caller-set tag.
 */
package app.ui.dialog;

import android.view.animation.Animation;

public abstract class AnimationStateListener implements Animation.AnimationListener {
	public Object tag;
	public abstract void onStateChanged(int state, Object tag);
	@Override
	public void onAnimationEnd(Animation anim) {
		onStateChanged(2, tag);
	}

	@Override
	public void onAnimationRepeat(Animation anim) {
		onStateChanged(1, tag);
	}

	@Override
	public void onAnimationStart(Animation anim) {
		onStateChanged(0, tag);
	}
}

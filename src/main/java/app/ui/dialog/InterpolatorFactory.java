/*
 * Maps an effect number to a new Android animation interpolator: 0 is accelerate-decelerate, 3 is
 * anticipate-overshoot, 7 is linear and 8 is overshoot.
 */
package app.ui.dialog;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;

public class InterpolatorFactory {

    public static Interpolator getInterpolator(int effectNumber) {

        // Each call builds a new instance, so callers do not share interpolator objects.
        switch (effectNumber) {
            case 0:
                return new AccelerateDecelerateInterpolator();
            case 3:
                return new AnticipateOvershootInterpolator();
            case 7:
                return new LinearInterpolator();
            case 8:
                return new OvershootInterpolator();
        }
        // Any other number, such as 1, 2 or 4 to 6, gives null instead of a default.
        return null;

    }

}

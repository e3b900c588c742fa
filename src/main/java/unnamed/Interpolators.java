/*
 * Holds one accelerate-decelerate, one accelerate and one decelerate interpolator, each created
 * once when the class loads, with default factors, and reused by every caller.
 */
package unnamed;

import android.animation.TimeInterpolator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

/**
 * Shared interpolator instances, so equal timings also share their interpolator.
 */
public final class Interpolators {
    public static final TimeInterpolator accelerateDecelerate = new AccelerateDecelerateInterpolator();
    public static final TimeInterpolator accelerate = new AccelerateInterpolator();
    public static final TimeInterpolator decelerate = new DecelerateInterpolator();

    private Interpolators() {
        // Throwing here makes even reflective construction fail.
        throw new AssertionError("No instances");
    }
}
